/*
 * Lists the subscription plans returned by "FetchSubscriptionPlan" in an expandable list and lets
 * the user pick one. onCreate reads the user ID, login ID, token and email from preferences. When
 * all four are non-empty, it relabels the next button "Submit", and the click handler later reads
 * that label back to choose a path. Otherwise the selected plan goes to
 * SubscriptionActivationStep2. With "Submit", SubmitUserTask checks the stored email. Its status
 * code leads to ActivateUserTask, straight to WebViewActivity, or to an alert. A successful
 * ActivateUserTask also opens WebViewActivity with the returned user ID. The plans list is shared
 * between FetchPlansTask, which fills it, and the click handler, which searches it.
 */
package com.elbelia.mobileapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbelia.bean.SubscriptionBean;

import analytics.AnalyticsManager;
import analytics.HitBuilder;
import analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import alert.AlertUtil;
import api.ApiClient;
import app.adapter.SubscriptionPlanAdapter;
import app.tender247.util.AppConstants;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class SubscriptionActivationWithoutLogin extends AppCompatActivity {

	private ExpandableListView planListView;
	private TextView emptyText;
	private View footerView;
	private Button nextButton;
	private ActionBar actionBar;

	/**
	 * Stays null until a fetch succeeds; the click handler treats null as "no plan selected".
	 */
	private ArrayList<SubscriptionBean> plans;
	/**
	 * Each plan is mapped to itself; the map is handed to the adapter together with the list.
	 */
	private HashMap<SubscriptionBean , SubscriptionBean> planMap;
	private SubscriptionPlanAdapter planAdapter;

	private ApiClient apiService;
	/**
	 * Read once in onCreate and used only to decide whether the button reads "Submit".
	 */
	private String emailId , token  , loginId , userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscription_activation_without_login);

		Tracker mTracker = ((T247Appliction) getApplication())
				.getTracker(T247Appliction.TrackerType.APP_TRACKER);

		mTracker.setScreenName("Subscribe - Select Plan");

		//Send a screen view.
		mTracker.send(new HitBuilder().build());

		planListView = (ExpandableListView) findViewById(R.id.expandable_listView);
		emptyText = (TextView) findViewById(R.id.empty_View);
		// The empty view also shows status text: the no-internet and network-error messages are
		// written into it.
		planListView.setEmptyView(emptyText);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The footer is inflated without a parent and added here, before FetchPlansTask sets an
		// adapter.
		footerView = inflater.inflate(R.layout.footer_subscription_button, null);
		planListView.addFooterView(footerView);

		nextButton = (Button)findViewById(R.id.btnNext);
		nextButton.setTransformationMethod(null);
		apiService = new ApiClient();

		actionBar = getSupportActionBar();

		if(actionBar != null){
			actionBar.setTitle("Subscribe Now");
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		token = PrefsHelper.getPref(getApplicationContext() , "token");
		loginId = PrefsHelper.getPref(getApplicationContext() , "loginid");
		userId = PrefsHelper.getPref(getApplicationContext() , "userID");
		emailId = PrefsHelper.getPref(getApplicationContext() , "emailId");

		// All four stored values must be non-empty; if any is missing, the layout's own label
		// stays and the click goes to the Step 2 screen.
		if(!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(loginId) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(emailId)){
			nextButton.setText("Submit");
		}

		planListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			// -1 means no group has been expanded yet. Each expand collapses the one before it, so
			// for example expanding group 2 after group 0 collapses 0, and at most one plan stays
			// open.
			int lastExpandedGroupPosition = -1;

			@Override
			public void onGroupExpand(int groupPosition) {
				if (groupPosition != lastExpandedGroupPosition) {
					planListView.collapseGroup(lastExpandedGroupPosition);
				}
				lastExpandedGroupPosition = groupPosition;
			}
		});

		planListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {

				// Returning true consumes the click, so this handler does the expand or collapse
				// itself and swaps the arrow drawable to match. expandGroup still fires the expand
				// listener above.
				ImageView indicator = (ImageView)v.findViewById(R.id.indicator);

				if(parent.isGroupExpanded(groupPosition)){
					parent.collapseGroup(groupPosition);
					indicator.setBackground(getResources().getDrawable(R.drawable.group_header_arrow));
				}else{
					parent.expandGroup(groupPosition);
					indicator.setBackground(getResources().getDrawable(R.drawable.group_up_header_arrow));
				}

				return true;
			}
		});

		if (NetworkUtils.isNetworkConnected(getApplicationContext())) {

			// The plan request carries only DeviceType.
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("DeviceType" , getString(R.string.DeviceType));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			new FetchPlansTask().execute(jsonObject.toString());
		} else {
			// Without a network no request is sent; the message appears in the empty view instead
			// of an alert.
			emptyText.setText(getString(R.string.NO_INTERNET));
		}


		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//Validate Selected Plan
				SubscriptionBean selectedSubscriptionBean = null;
				// The first selected plan in list order wins. The plans != null guard covers a
				// click before any fetch has succeeded.
				for (int i = 0; plans != null && i < plans.size(); i++) {
					if(plans.get(i).isSelected()){
						selectedSubscriptionBean = plans.get(i);
						break;
					}
				}

				if(selectedSubscriptionBean == null){
					AlertUtil.showAlert("Please select plan" , SubscriptionActivationWithoutLogin.this);
				}else{

					String nextBtnText = nextButton.getText().toString();
					// The check is case-insensitive, so a label of "SUBMIT" would also take this
					// branch.
					if(!TextUtils.isEmpty(nextBtnText) && nextBtnText.equalsIgnoreCase("submit")){
						// The stored email becomes params[0] of the duplicate-email check.
						new SubmitUserTask(selectedSubscriptionBean).execute(PrefsHelper.getPref(getApplicationContext() , "emailId"));
					}else{
						Intent intent = new Intent(SubscriptionActivationWithoutLogin.this, SubscriptionActivationStep2.class);
						// Passing the bean as an extra requires SubscriptionBean to be
						// Serializable or Parcelable. finish() takes this screen off the back
						// stack.
						intent.putExtra("subscripntionBean", selectedSubscriptionBean);
						startActivity(intent);
						finish();
					}
				}
			}
		});

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate simply closes this screen.
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class FetchPlansTask extends AsyncTask<String, Void, String> {

		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(String... params) {
			return apiService.post("FetchSubscriptionPlan",
                    params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			if (!TextUtils.isEmpty(result)) {
				try {
					Log.i("Subscription" , result);
					Log.i("subscription" , "Sam");
					JSONObject response = new JSONObject(result);

					String statusCode = response.optString("status_code");
					// Unlike the other screen, this status check ignores case.
					if (!TextUtils.isEmpty(statusCode) && statusCode.equalsIgnoreCase("200")) {

						JSONArray responseArray = response.optJSONArray("response");

						// A "200" reply with an empty array sets no adapter and shows no message,
						// so the empty view keeps its layout text.
						if (responseArray != null && responseArray.length() > 0) {
							// Both collections are rebuilt on each successful fetch, replacing any
							// earlier selection state.
							plans = new ArrayList<SubscriptionBean>();
							planMap = new HashMap<SubscriptionBean , SubscriptionBean>();

							for (int i = 0; i < responseArray.length(); i++) {
								JSONObject object = responseArray.optJSONObject(i);
								SubscriptionBean bean = new SubscriptionBean();
								bean.setAmount(object.optString("Amount"));
								// Brief is HTML. For example, Brief "Basic" with ValidityInMonths
								// "12" gives "Basic <hr> &nbsp;&nbsp;&nbsp;&nbsp;12 Months
								// Validity".
								bean.setBrief(object.optString("Brief") + " <hr> &nbsp;&nbsp;&nbsp;&nbsp;" + object.optString("ValidityInMonths") + " Months Validity");
								bean.setPlanName(object.optString("PlanName"));
								bean.setSubscriptionPlanID(object.optString("SubscriptionPlanID"));
								bean.setValidityInMonths(object.optString("ValidityInMonths"));
								plans.add(bean);
							}

							if (plans != null && plans.size() > 0) {
								for (int i = 0; i < plans.size(); i++) {
									planMap.put(plans.get(i),plans.get(i));
								}
							}

							if (planMap != null && plans != null) {
								if(planMap.size() > 0 && plans.size() > 0){
									planAdapter = new SubscriptionPlanAdapter(SubscriptionActivationWithoutLogin.this, plans , planMap);
									planListView.setAdapter(planAdapter);
								}
							}
						}
					} else {
						// Any status other than "200" is shown as a network error in the empty
						// view.
						emptyText.setText(getString(R.string.NETWORK_ERROR));
					}

				} catch (JSONException e) {
					// Malformed JSON is only logged; the list keeps whatever adapter it had.
					e.printStackTrace();
				}
			} else {
				emptyText.setText(getString(R.string.NETWORK_ERROR));
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(SubscriptionActivationWithoutLogin.this);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			progressDialog.setCancelable(false);
		}

	}

	/**
	 * Sends the stored email to AppConstants.checkEmailDuplicateMethod, then branches on
	 * status_code; the plan chosen at click time is kept for the follow-up activation request.
	 */
	private class SubmitUserTask extends AsyncTask<String , Void , String>{

		ProgressDialog progressDialog;
		SubscriptionBean selectedPlan;

		SubmitUserTask(SubscriptionBean subscriptionBean){
			this.selectedPlan = subscriptionBean;
		}

		@Override
		protected String doInBackground(String... params) {
			// The request body is {"DeviceType": ..., "EmailID": <params[0]>}.
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("DeviceType" , getString(R.string.DeviceType));
				jsonObject.put("EmailID", params[0]);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return apiService.post(AppConstants.checkEmailDuplicateMethod , jsonObject.toString());
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);

			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}

			if(!TextUtils.isEmpty(s)){
				try {
					JSONObject jsonObject = new JSONObject(s);

					String statusCode = jsonObject.optString("status_code");
					String statusMsg = jsonObject.optString("status_msg");

					// For "100", UserId and status_msg must both be non-empty. The activation
					// request is then built from the stored login ID, email and token, plus the
					// selected plan's ID and amount, and is sent by ActivateUserTask.
					if(statusCode != null && statusCode.equals("100")){
						String user = jsonObject.optString("UserId");
						if(!TextUtils.isEmpty(user) && !TextUtils.isEmpty(statusMsg)){

							JSONObject jsonObject1 = new JSONObject();
							try {
								jsonObject1.put("DeviceType" , getString(R.string.DeviceType));
								jsonObject1.put("LoginId", PrefsHelper.getPref(getApplicationContext() , "loginid"));
								jsonObject1.put("UserId", user);
								jsonObject1.put("EmailId" , PrefsHelper.getPref(getApplicationContext() , "emailId"));
								jsonObject1.put("AccessToken", PrefsHelper.getPref(getApplicationContext() , "token"));
								jsonObject1.put("PlanID", selectedPlan.getSubscriptionPlanID());
								jsonObject1.put("Amount", selectedPlan.getAmount());
							} catch (JSONException e) {
								e.printStackTrace();
							}

							new ActivateUserTask().execute(jsonObject1.toString());
						}

					}else if(statusCode != null && statusCode.equals("111")){
						String user = jsonObject.optString("UserId");
						if(!TextUtils.isEmpty(user) && !TextUtils.isEmpty(statusMsg)){
							openWebView(user);
						}
					}else if(statusCode != null && statusCode.equals("110")){
						String msg = Html.fromHtml(statusMsg).toString();
						AlertUtil.showAlert(msg, SubscriptionActivationWithoutLogin.this);
					}else if(statusCode != null && statusCode.equals("109")){
						String msg = Html.fromHtml(statusMsg).toString();
						AlertUtil.showAlert(msg, SubscriptionActivationWithoutLogin.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

				progressDialog = new ProgressDialog(SubscriptionActivationWithoutLogin.this);
				progressDialog.setMessage("Loading...");
				progressDialog.setCancelable(false);
				progressDialog.show();

		}
	}
	/**
	 * Posts the activation JSON to AppConstants.subscribeUserMethod. Success is status "111" (any
	 * case) with a non-empty UserId, which opens WebViewActivity and closes this screen; any other
	 * reply shows the NETWORK_ERROR alert.
	 */
	private class ActivateUserTask extends AsyncTask<String , Void , String>{

		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(String... params) {
			return apiService.post(AppConstants.subscribeUserMethod , params[0]);
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);

			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}

			if(!TextUtils.isEmpty(s)){
				try {
					JSONObject jsonObject = new JSONObject(s);
					String statusCode = jsonObject.optString("status_code");
					String userId = jsonObject.optString("UserId");
					if(!TextUtils.isEmpty(statusCode) && statusCode.equalsIgnoreCase("111") && !TextUtils.isEmpty(userId)){
						Intent intent = new Intent(SubscriptionActivationWithoutLogin.this , WebViewActivity.class);
						intent.putExtra("userId", userId);
						startActivity(intent);
						finish();
					}else{
						AlertUtil.showAlert(getString(R.string.NETWORK_ERROR), SubscriptionActivationWithoutLogin.this);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				AlertUtil.showAlert(getString(R.string.NETWORK_ERROR), SubscriptionActivationWithoutLogin.this);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(SubscriptionActivationWithoutLogin.this);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// to start the analytics data collection
		AnalyticsManager.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// to stop the analytics data collection
		AnalyticsManager.getInstance(this).reportActivityStop(this);
	}

	/**
	 * Shared with the "111" branch of SubmitUserTask. It passes the user ID as the "userId" extra
	 * and calls finish(), so back does not return to the plan list.
	 */
	public void openWebView(String userId){
		Intent intent = new Intent(SubscriptionActivationWithoutLogin.this , WebViewActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
		finish();
	}

}
