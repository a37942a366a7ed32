/*
 * Shows the signed-in user's subscription orders in a list. On creation the activity logs a screen
 * view. It then calls loadSubscriptionDetails, which builds a JSON request from stored preferences
 * and, when a network is present, starts FetchDetailTask; with no network it shows an alert
 * instead. The task posts the request off the main thread. Back on the main thread it turns each
 * element of the reply's response array into a SubscriptionDetBean, appends it to the shared
 * subscriptions list and binds that list to the ListView through a new adapter.
 */
package com.elbelia.mobileapp;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.adapter.SubscriptionDetailAdapter;

import com.elbelia.bean.SubscriptionDetBean;

import analytics.AnalyticsManager;
import analytics.HitBuilder;
import analytics.Tracker;

import java.util.ArrayList;

import alert.AlertUtil;

import api.ApiClient;

import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionDetActivity extends AppCompatActivity{

    /**
     * Created in loadSubscriptionDetails and used by FetchDetailTask.doInBackground, so it must be
     * set before the task is started.
     */
    private ApiClient api;
    /**
     * Starts empty on each call of loadSubscriptionDetails and is filled by
     * FetchDetailTask.onPostExecute.
     */
    private ArrayList<SubscriptionDetBean> subscriptions;
    private SubscriptionDetailAdapter adapter;
    private ListView listView;

    /**
     * Must run after setContentView, because it looks up the list and empty views in the inflated
     * layout.
     */
    private void loadSubscriptionDetails(){
        listView = (ListView) findViewById(R.id.subscriptionDet_listView);
        // Until a reply binds an adapter, the list shows this empty view.
        listView.setEmptyView(findViewById(R.id.empty_View));
        api = new ApiClient();
        subscriptions = new ArrayList<>();

        if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            try {
                JSONObject request = new JSONObject();
                request.put("DeviceType", getResources().getString(R.string.DeviceType));
                // Each of these values is read from stored preferences, and each key name is sent
                // exactly as written.
                request.put("UserID", PrefsHelper.getPref(getApplicationContext(), "userID"));
                request.put("ACCESSTOKEN", PrefsHelper.getPref(getApplicationContext(), "token"));
                request.put("LoginId", PrefsHelper.getPref(getApplicationContext(), "loginid"));
                request.put("COMPANYSERVICEID", PrefsHelper.getPref(getApplicationContext(), "companyServiceIds"));

                // The serialized request is the task's single parameter and is read there as
                // params[0].
                new FetchDetailTask().execute(request.toString());
            } catch (JSONException e) {
                // If a put fails, no request is sent and the user sees nothing.
                e.printStackTrace();
            }
        } else {
            try {
                AlertUtil.showAlert(getString(R.string.NO_INTERNET), this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_details);

        T247Appliction application = (T247Appliction) getApplication();
        Tracker mTracker = application.getTracker(T247Appliction.TrackerType.APP_TRACKER);
        mTracker.setScreenName("Subscription Details");
        mTracker.send(new HitBuilder().build());

        // Runs on every creation, including after a configuration change, because the list is not
        // restored from saved state.
        loadSubscriptionDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle home click
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows a blocking progress dialog, makes the network call on a worker thread, then parses and
     * binds on the main thread.
     */
    private class FetchDetailTask extends AsyncTask<String,String,String>{

        ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog=new ProgressDialog(SubscriptionDetActivity.this);
            progressDialog.setMessage("Loading...");
            // Not cancelable, so the user can't dismiss it while the call is pending;
            // onPostExecute dismisses it before doing anything else.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            // Runs on a worker thread, and the returned string is handed to onPostExecute.
            String response = api.post("FetchServiceActivationDetail", params[0]);
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progressDialog.dismiss();
            try{
                // A null or empty reply is treated as no connection and shows the no-internet
                // alert.
                if(s!=null && !s.isEmpty()){
                    JSONObject jsonObject = new JSONObject(s);
                    String statusCodeStr = jsonObject.optString("status_code");
                    // Only a status_code of exactly "200" is handled; any other code, or none,
                    // leaves the list as it was and shows no message.
                    if(!TextUtils.isEmpty(statusCodeStr) && statusCodeStr.equals("200")){
                        JSONArray detailArray = jsonObject.optJSONArray("response");
                        if(detailArray!=null && detailArray.length()>0){
                            for(int i=0;i<detailArray.length();i++){
                                // Fields missing from an element become empty strings through
                                // optString.
                                JSONObject detail = detailArray.optJSONObject(i);
                                SubscriptionDetBean bean = new SubscriptionDetBean();
                                bean.setOrderNo(detail.optString("OrderNo"));
                                bean.setAmount(detail.optString("Amount"));
                                bean.setServiceName(detail.optString("ServiceName"));
                                bean.setPlanName(detail.optString("PlanName"));
                                bean.setActivationDate(detail.optString("ActivationDate"));
                                bean.setExpiresOn(detail.optString("ExpiresOn"));
                                bean.setDisplayQuery(detail.optString("DisplayQuery"));

                                subscriptions.add(bean);
                            }
                        }
                        // The adapter is bound even when the array is empty or absent, so in that
                        // case the empty view stays visible.
                        adapter = new SubscriptionDetailAdapter(SubscriptionDetActivity.this,subscriptions);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();

                    }
                }
                else{
                    AlertUtil.showAlert(getString(R.string.NO_INTERNET), SubscriptionDetActivity.this);

                }

            }catch(Exception e){
                // Any parse or view error is only printed; the dialog has already been dismissed
                // above.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the start of the visible period to the analytics manager; onStop reports its
        // end.
        AnalyticsManager.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getInstance(this).reportActivityStop(this);
    }
}
