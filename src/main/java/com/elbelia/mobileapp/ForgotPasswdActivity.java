/*
 * Collects an email address, checks it on the device, and posts it with the device type to the
 * "ForgotPassword" endpoint on a background task, then reports the outcome in dialogs. The click
 * handler checks connectivity, then validates the field, builds the JSON body and starts
 * ForgotPasswordTask. That task's onPreExecute shows a blocking progress dialog, and its
 * onPostExecute dismisses it before choosing a result dialog. A "106" reply goes through
 * showMessageDialog, whose Okay button picks the next screen by whether a pre-login mobile number
 * is stored in preferences. Analytics gets a screen hit in onCreate and start/stop reports from
 * the lifecycle.
 */
package com.elbelia.mobileapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsHelper;

import androidx.appcompat.app.AppCompatActivity;

import analytics.AnalyticsManager;
import analytics.HitBuilder;
import analytics.Tracker;

import alert.AlertUtil;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswdActivity extends AppCompatActivity implements View.OnClickListener{
    private ApiClient apiClient;

    private EditText emailField;
    private Button forgotButton;

    private boolean validateEmail() {
        boolean isValid=true;
        String email_id=emailField.getText().toString();

        if (TextUtils.isEmpty(email_id)) {
            emailField.setError(getString(R.string.email_blank));
            emailField.requestFocus();
            isValid=false;
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(email_id).matches()) {
            emailField.setError(getString(R.string.email_valid));

            emailField.requestFocus();
            isValid=false;
        }
        return isValid;
    }

    /**
     * Okay handler for the "106" dialog. If no "mobileNoBeforeLogin" value is stored,
     * MobileNumberActivity starts as the root of a fresh task, and the flags clear the existing
     * back stack. Otherwise RegistrationActivity opens on top of the current task. This screen
     * finishes in both cases.
     */
    private void navigateAfterAlert(DialogInterface dialog, int which) {
        dialog.dismiss();

        Intent intent = null;
        String regMobile=PrefsHelper.getPref(getApplicationContext(),"mobileNoBeforeLogin");
        if (TextUtils.isEmpty(regMobile)) {
            intent = new Intent(ForgotPasswdActivity.this, MobileNumberActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        } else {
            intent = new Intent(ForgotPasswdActivity.this, RegistrationActivity.class);

        }
        startActivity(intent);
        finish();
    }

    /**
     * Cancel only closes the dialog, so the user stays here and can send again.
     */
    private static void dismissAlert(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void initViews() {
        forgotButton=(Button)findViewById(R.id.btnForgot_Password);
        emailField=(EditText)findViewById(R.id.forgot_passwdemail);

        // apiClient is created here, so initViews must run before any click can start
        // ForgotPasswordTask, which reads it.
        apiClient=new ApiClient();

        forgotButton.setOnClickListener(this);
    }

    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Cannot be dismissed by Back or an outside tap, so the user must choose Okay or Cancel.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Okay", (dialog, which) -> navigateAfterAlert(dialog, which))
                .setNegativeButton("Cancel", (dialog, which) -> dismissAlert(dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A non-static inner class, so it can use apiClient, the activity's dialogs and finish(). A
     * new instance is made for each click because an AsyncTask can execute only once.
     */
    private class ForgotPasswordTask extends AsyncTask<String, Void, String> {
        /**
         * Created in onPreExecute on the UI thread before doInBackground runs, so it is set by the
         * time onPostExecute dismisses it.
         */
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... param) {
            // param[0] is the JSON body string built in onClick. The raw reply string is handed
            // unchanged to onPostExecute.
            return apiClient.post("ForgotPassword",param[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // A screen destroyed meanwhile (rotated or closed) took its dialogs with it, and a
            // dismiss or alert on it would throw.
            if (isDestroyed()) return;
            progressDialog.dismiss();
            try {
                // A null or empty response is reported as no internet. Code "200" shows the
                // server's "response" text and closes the screen on OK. "106" offers the
                // registration route. Any other code shows status_msg, or a generic network error
                // when that is blank, as does a body that is not JSON.
                if (response != null && !response.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString gives "" for a missing key, so a body without status_code falls to
                    // the status_msg or generic-error branches instead of throwing.
                    String status_code=jsonObject.optString("status_code");
                    String status_msg=jsonObject.optString("status_msg");
                    if(status_code.equals("200")) {
                        String email_resp = jsonObject.optString("response");
                        AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswdActivity.this);
                        builder.setMessage(email_resp)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    else if(status_code.equalsIgnoreCase("106")){
                        showMessageDialog("Only subscribers are allowed");//status_code is 106
                    }
                    else if(!TextUtils.isEmpty(status_msg)) {
                        AlertUtil.showAlert(status_msg, ForgotPasswdActivity.this);
                    } else {
                        AlertUtil.showAlert(getString(R.string.NETWORK_ERROR), ForgotPasswdActivity.this);
                    }
                } else {
                    AlertUtil.showAlert(getString(R.string.NO_INTERNET), ForgotPasswdActivity.this);
                }
            }
            catch (Exception e){
                e.printStackTrace();
                AlertUtil.showAlert(getString(R.string.NETWORK_ERROR), ForgotPasswdActivity.this);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ForgotPasswdActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    @Override
    public void onClick(View v) {
        // Only the forgot button registers this activity as its listener.
        int idToSearch=v.getId();
        switch(idToSearch){
            case R.id.btnForgot_Password:
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the soft keyboard first, so it is closed whichever branch follows.
                imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

                // Connectivity is checked before validation, so an offline user sees the
                // no-internet alert even when the field is blank.
                if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    try {
                        AlertUtil.showAlert(getString(R.string.NO_INTERNET), ForgotPasswdActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                if(!validateEmail()){
                    return;
                }

                String emailId=emailField.getText().toString();
                JSONObject jsonParam = null;
                try {
                    // The task starts inside this try, so if building the body throws, no request
                    // is sent.
                    jsonParam = new JSONObject();
                    jsonParam.put("DeviceType", getResources().getString(R.string.DeviceType));
                    jsonParam.put("EmailID", emailId);

                    ForgotPasswordTask forgotPasswordTask = new ForgotPasswordTask();
                    forgotPasswordTask.execute(jsonParam.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpasswd);
        initViews();

        // Sends one "Forgot Password" screen hit for each onCreate, including every recreation of
        // the activity.
        Tracker t = ((T247Appliction) getApplication()).getTracker(T247Appliction.TrackerType.APP_TRACKER);
        t.setScreenName("Forgot Password");
        t.send(new HitBuilder().build());

        // A null transformation method shows the button label exactly as written, instead of any
        // all-caps transformation the theme would apply.
        forgotButton.setTransformationMethod(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up arrow closes the screen the same way Back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with the stop report in onStop, so each visible period is reported as one start
        // and one stop.
        AnalyticsManager.getInstance(this).reportActivityStart(ForgotPasswdActivity.this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        AnalyticsManager.getInstance(this).reportActivityStop(ForgotPasswdActivity.this);
    }
}
