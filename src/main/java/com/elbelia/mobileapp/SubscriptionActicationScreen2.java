/*
 * Shows the plan name, order number and amount of the stored user's pending subscription order,
 * and offers a payment-mode spinner whose first row is a prompt. onCreate binds the views, sends a
 * screen-view hit and reads "userID" from preferences. If a network is available, it posts
 * DeviceType and UserID to "FetchSubscriptionOrderDetail" through FetchOrderDetailTask. The task's
 * onPostExecute then fills the views from the first order in the reply. onStart and onStop report
 * the activity's visible lifetime to the analytics manager.
 */
package com.elbelia.mobileapp;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import analytics.AnalyticsManager;
import analytics.HitBuilder;
import analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import alert.AlertUtil;
import api.ApiClient;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;

public class SubscriptionActicationScreen2 extends AppCompatActivity  implements View.OnClickListener{

    private ApiClient apiService;

    private TextView orderNoView;
    private TextView planNameView;
    private Spinner paymentModeSpinner;
    private EditText amountField;
    private Button submitButton;

    /**
     * Fixed spinner rows: index 0 is the "Payment mode*" prompt, 1 is Online and 2 is Offline.
     */
    private List<String> paymentModes;

    /**
     * Must run after setContentView, because findViewById only finds views in the inflated layout;
     * it also makes this activity the submit button's click listener.
     */
    private void initViews(){
        orderNoView = findViewById(R.id.orderNo);
        planNameView = findViewById(R.id.planName);
        paymentModeSpinner = findViewById(R.id.plan_spinner);
        amountField = findViewById(R.id.amount);
        submitButton = findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_actication_screen2);

        initViews();

        // The cast requires the application object to be a T247Appliction.
        Tracker mTracker = ((T247Appliction) getApplication()).getTracker(T247Appliction.TrackerType.APP_TRACKER);
        mTracker.setScreenName("Subscribe - Registration");

        //Send a screen view.
        mTracker.send(new HitBuilder().build());

        // A null transformation turns off the button's default all-caps text, so the label shows
        // as written.
        submitButton.setTransformationMethod(null);
        apiService = new ApiClient();

        String userId = PrefsHelper.getPref(getApplicationContext() , "userID");

        if(TextUtils.isEmpty(userId)){
            finish();
        }

        paymentModes = new ArrayList<String>();
        paymentModes.add("Payment mode*");
        paymentModes.add("Online");
        paymentModes.add("Offline");

        // The adapter wraps paymentModes, so row positions match the list indexes.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, paymentModes);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paymentModeSpinner.setAdapter(dataAdapter);

        if(NetworkUtils.isNetworkConnected(getApplicationContext())){

            // The request body has the form {"DeviceType": <device string>, "UserID": <stored
            // id>}.
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("DeviceType" , getString(R.string.DeviceType));
                jsonObject.put("UserID" , userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            new FetchOrderDetailTask().execute(jsonObject.toString());

        }else{
            AlertUtil.showAlert(getString(R.string.NO_INTERNET) , this);
        }

    }

    @Override
    public void onClick(View v) {

    }

    /**
     * doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the UI
     * thread, which is why the views are only touched there.
     */
    private class FetchOrderDetailTask extends AsyncTask<String , Void , String>{

        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {

            // params[0] is the JSON string built in onCreate; an empty result is reported as a
            // network error in onPostExecute.
            return apiService.post("FetchSubscriptionOrderDetail" , params[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // The loading dialog is closed before the reply is handled, on every path.
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }

            if(!TextUtils.isEmpty(response)){
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String statusCode = jsonObject.optString("status_code");

                    // Only an exact "200" fills the views. Other codes, or a missing or empty
                    // "response" array, leave the layout text unchanged and show no alert.
                    if(!TextUtils.isEmpty(statusCode) && statusCode.equals("200")){
                        JSONArray jsonArray = jsonObject.optJSONArray("response");

                        if(jsonArray != null && jsonArray.length() > 0){
                            // Only the first order in the array is used; for example, an Amount of
                            // "500" puts "500" into the editable amount field.
                            JSONObject object = jsonArray.optJSONObject(0);
                            planNameView.setText("Plan Name : " + object.optString("PlanName"));
                            orderNoView.setText("Order No. : " + object.optString("orderNo"));
                            amountField.setText(object.optString("Amount"));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                // A null or empty reply shows the NETWORK_ERROR alert; malformed JSON above is
                // only logged.
                AlertUtil.showAlert(getString(R.string.NETWORK_ERROR) , SubscriptionActicationScreen2.this);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(SubscriptionActicationScreen2.this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            progressDialog.setCancelable(false);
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
}
