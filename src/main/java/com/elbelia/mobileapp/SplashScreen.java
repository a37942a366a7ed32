/*
 * Picks the first screen on launch. onCreate saves the SIM country, hides the action bar, checks
 * Play services and, when opened from a notification, enqueues a notification worker. It then
 * routes by stored state: a token with userStatus "1" fetches the user's query details before the
 * logged-in home, other tokens go straight there, and without a token a saved mobile number leads
 * through a promotional-offer fetch to the logged-out home, otherwise to MobileNumberActivity.
 * Offline users without a token go to NoInternetActivity. It finally requests and caches the
 * Firebase token when none is stored.
 */
package com.elbelia.mobileapp;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.work.Data;

import app.tender247.util.AppConstants;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsCleaner;
import app.tender247.util.PrefsHelper;
import app.tender247.util.UserQueryRestorer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.FirebaseMessaging;
import com.elbelia.bean.UserQueryDetail.FetchUserQueryDetailModel;
import com.elbelia.jobs.PushNotificationWorker;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null) {
			// getSimCountryIso gives an empty string when no SIM country is known, and that value
			// is saved as is.
			String countryCodeValue = tm.getSimCountryIso();

			PrefsHelper.savePref(SplashScreen.this, "mobile_location", countryCodeValue);
		}

		ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			// A plain Activity uses the platform action bar, which can be absent depending on the
			// theme, hence the null check.
			getActionBar().hide();
		}

		checkPlayServices(this);

		boolean isNotification = false;

		int notificationType = 3;

		Intent intent = getIntent();

		if (intent != null) {
			if (intent.hasExtra(AppConstants.isNotificationKey)) {
				isNotification = intent.getBooleanExtra(AppConstants.isNotificationKey, false);
				// A missing type extra defaults to 3 here; LoginActivity uses 4 for the same case.
				notificationType = intent.getIntExtra(AppConstants.notificationTypeKey, 3);

				if (isNotification) {
					try {
						scheduleNotification(notificationType);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		boolean isEmployer = false;

		String token = PrefsHelper.getPref(getApplicationContext(), "token");
		String mobileNo = PrefsHelper.getPref(getApplicationContext(), "mobileNoBeforeLogin");

		// isEmployer is true only when a token exists and the userStatus saved by LoginActivity is
		// exactly "1".
		if (!TextUtils.isEmpty(token)) {

			String userStatus = PrefsHelper.getPref(getApplicationContext(), "userStatus");

			if (!TextUtils.isEmpty(userStatus)) {
				if (userStatus.equals("1")) {
					isEmployer = true;
				}
			}
		}

		// Example routing: with token and status "1" the query details are fetched. With token and
		// status "2", HomeScreenWithLoginNew opens at once. Without a token but with a saved
		// mobile number and a connection, the promotional offers are fetched.
		if (!TextUtils.isEmpty(token)) {
			boolean isFilter = false;
			if (isEmployer) {
				if (getIntent().hasExtra("isFilter")) {
					isFilter = getIntent().getBooleanExtra("isFilter", false);
				}

				// No connectivity check is made on this branch; an empty reply is handled inside
				// FetchUserQueryTask.
				fetchUserDetails(isFilter);
			} else {
				openHomeScreen(getIntent().getBooleanExtra("isFilter", false));
			}
		} else {
			if (TextUtils.isEmpty(mobileNo)) {
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
					openMobileNumberScreen();
				} else {
					openNoInternetActivity();
				}
			} else {
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
					fetchPromotionalOffers();
				} else {
					openNoInternetActivity();
				}
			}
		}

		// This runs whatever route was chosen above, after the next screen has already been
		// requested. A failed task makes getResult throw, and the catch keeps the callback from
		// crashing.
		String fcmToken = PrefsHelper.getPref(SplashScreen.this, "fcmToken");

		if (TextUtils.isEmpty(fcmToken)) {
			FirebaseMessaging.getInstance()
					.getToken()
					.addOnCompleteListener(new OnCompleteListener<String>() {
						@Override
						public void onComplete(Task<String> task) {
							try {
								String fcmToken = task.getResult();

								if (!TextUtils.isEmpty(fcmToken)) {
									PrefsHelper.savePref(SplashScreen.this, "fcmToken", fcmToken);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	/**
	 * Posts the JSON in params[0] and carries the filter flag through to openHomeScreen once the
	 * reply succeeds.
	 */
	private class FetchUserQueryTask extends AsyncTask<String, Void, String> {
		private boolean filterApplied;

		public FetchUserQueryTask(boolean isFilterApplied) {
			this.filterApplied = isFilterApplied;
		}

		@Override
		protected String doInBackground(String... params) {
			ApiClient apiClient = new ApiClient();
			return apiClient.post("FetchUserServiceQueryDetail", params[0]);
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);

			if(!TextUtils.isEmpty(response)) {

				try {
					ObjectMapper objectMapper = new ObjectMapper();

					// A Jackson mapping failure is caught by the outer catch. Nothing else happens
					// then, so the splash stays on screen.
					FetchUserQueryDetailModel fetchUserQueryDetailModel = objectMapper.readValue(response, FetchUserQueryDetailModel.class);

					String status_code = fetchUserQueryDetailModel.getStatusCode();

					if (TextUtils.isEmpty(fetchUserQueryDetailModel.getStatusCode()) || !status_code.equalsIgnoreCase("200")) {

						// Status "112" clears the saved preferences, finishes, and relaunches with
						// the same intent, so routing runs again on whatever preferences remain.
						// Any other non-200 status shows a toast and leaves the splash open.
						if (!TextUtils.isEmpty(status_code) && status_code.equals("112")) {

							new PrefsCleaner().clearSavedPrefs(SplashScreen.this);
							SplashScreen.this.finish();
							startActivity(SplashScreen.this.getIntent());

						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
						}
					} else {
						try {
							// The raw reply is saved before the queries are restored and the home
							// screen opens. An exception in either step is printed, and the home
							// screen is then not opened.
							PrefsHelper.savePref(SplashScreen.this, AppConstants.fetchProfileResponseKey, response);

							UserQueryRestorer queryRestorer = new UserQueryRestorer();

							queryRestorer.restoreUserQueries(SplashScreen.this);

							openHomeScreen(filterApplied);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				//Handle empty response
				Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
				// On an empty reply the splash closes without opening any other screen.
				SplashScreen.this.finish();
			}
		}
	}

	private void fetchUserDetails(boolean isFilterApplied) {

		JSONObject jsonObject = new JSONObject();
		try {
			// UserID comes from the preference that LoginActivity writes on login.
			jsonObject.put("UserID", PrefsHelper.getPref(getApplicationContext(), "userID"));
			jsonObject.put("DeviceType", getString(R.string.DeviceType));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new FetchUserQueryTask(isFilterApplied).execute(jsonObject.toString());
	}

	private void openHomeScreen(boolean isFilterApplied) {
		Intent intent2 = new Intent(SplashScreen.this, HomeScreenWithLoginNew.class);

		// The extra is added only when true, so receivers see it as absent rather than false.
		if (isFilterApplied) {
			intent2.putExtra("isFilter", true);
		}
		startActivity(intent2);
		finish();
	}

	private void openMobileNumberScreen() {
		Intent mobileNumIntent = new Intent(SplashScreen.this, MobileNumberActivity.class);

		startActivity(mobileNumIntent);
		finish();
	}

	/**
	 * The cleared task leaves NoInternetActivity as the only screen, so Back cannot return to the
	 * splash.
	 */
	private void openNoInternetActivity() {
		Intent intent2 = new Intent(SplashScreen.this, NoInternetActivity.class);
		intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent2);
		finish();
	}

	private void fetchPromotionalOffers() {
		new PromotionalOfferTask().execute();
	}

	/**
	 * When the status is "200", collects the Title of each object in "sliderDtl". For example,
	 * [{"Title":"A"},{},"x"] gives ["A",""]: the missing Title becomes "", and "x" is skipped
	 * because it is not an object.
	 */
	private class PromotionalOfferTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("GETSLIDER", "TRUE");
				jsonObject.put("DeviceType", getString(R.string.DeviceType));

			} catch (JSONException e) {
				e.printStackTrace();
			}

			ApiClient apiClient = new ApiClient();

			return apiClient.post("FetchPromotionalOfferDetail", jsonObject.toString());
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);

			Intent intent;

			if (!TextUtils.isEmpty(response)) {
				List<String> promotions = new ArrayList<>();

				try {
					JSONObject responseObject = new JSONObject(response);

					String statusCode = responseObject.optString("status_code");

					if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
						JSONArray promotionDetails = responseObject.optJSONArray("sliderDtl");

						if (promotionDetails != null && promotionDetails.length() > 0) {
							for (int i = 0; i < promotionDetails.length(); i++) {
								JSONObject promotionalOffer = promotionDetails.optJSONObject(i);

								if (promotionalOffer != null) {
									String offerDetail = promotionalOffer.optString("Title");
									promotions.add(offerDetail);
								}
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The logged-out home opens on every path, with a possibly empty list when a reply
				// arrived. The cast selects the ArrayList extra overload.
				intent = new Intent(SplashScreen.this, HomeScreenWithoutLoginNew.class);
				intent.putExtra(AppConstants.promotionsKey, (ArrayList<String>)promotions);

			} else {
				//Handle error
				intent = new Intent(SplashScreen.this, HomeScreenWithoutLoginNew.class);
			}

			SplashScreen.this.startActivity(intent);
			SplashScreen.this.finish();
		}
	}

	/**
	 * Same scheduling as in LoginActivity: the type is wrapped in input data and one
	 * PushNotificationWorker run is enqueued.
	 */
	private void scheduleNotification(int notificationType) {

		Data inputData = new Data.Builder()
				.putInt(AppConstants.notificationTypeKey, notificationType)
				.build();

		WorkManager instance = WorkManager.getInstance(this);

		OneTimeWorkRequest notificationWork = new OneTimeWorkRequest.Builder(PushNotificationWorker.class)
				.setInputData(inputData)
				.build();

		instance.enqueue(notificationWork);
	}

	/**
	 * Only resolvable errors show Google's resolution dialog; other errors are ignored. Routing in
	 * onCreate continues without waiting for the dialog.
	 */
	public void checkPlayServices(Activity act) {
		final GoogleApiAvailability gooapi = GoogleApiAvailability
				.getInstance();
		int result = gooapi.isGooglePlayServicesAvailable(act);
		if (result != ConnectionResult.SUCCESS) {
			if (gooapi.isUserResolvableError(result)) {

				gooapi.getErrorDialog(act, result, 2404).show();
			}

		}

	}
}
