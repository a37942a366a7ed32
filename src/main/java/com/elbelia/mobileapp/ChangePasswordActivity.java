/*
 * Lets a signed-in user change their password. onCreate sets up the screen and sends a screen-view
 * hit. initViews binds the three fields and the submit button. A submit click checks connectivity,
 * then validateInputs, and then starts ChangePasswordTask. The task posts the old and new
 * passwords, with the stored user ID, token and login ID, to the ChangePassword endpoint off the
 * main thread, while a non-cancelable progress dialog covers the screen. A 200/SUCCESS reply shows
 * the server's message and closes the screen on OK; any other reply raises an alert, and an empty
 * reply shows a no-internet toast.
 */
package com.elbelia.mobileapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import analytics.AnalyticsManager;
import analytics.HitBuilder;
import analytics.Tracker;

import alert.AlertUtil;

import api.ApiClient;

import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private ActionBar actionBar;
    private Button submitButton;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private ApiClient apiClient;


    /**
     * Checks the fields in a fixed order and stops at the first failure, so only one error shows
     * at a time: empty old password, empty new password, either password shorter than six
     * characters (reported on the new-password field), then a confirmation that differs from the
     * new password. For example, old "abcdef" and new "abc" fail the length rule before the
     * confirmation is ever compared. Returns true only when every check passes.
     */
    private boolean validateInputs() {
        boolean isValid = false;
        String OldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String confirmPass = confirmPasswordField.getText().toString();
        View focusView = null;

        if (TextUtils.isEmpty(OldPassword)) {
            oldPasswordField.setError(getString(R.string.oldPasswdAlert));
            focusView = oldPasswordField;
        } else if (TextUtils.isEmpty(newPassword)) {
            newPasswordField.setError(getString(R.string.newPasswdAlert));
            focusView = newPasswordField;
        } else if (newPassword.length() < 6 || OldPassword.length() < 6) {
            newPasswordField.setError(getString(R.string.pass_valid));
            focusView = newPasswordField;
        } else if (!newPassword.equals(confirmPass)) {
            confirmPasswordField.setError(getString(R.string.confirmPasswdAlert));
            focusView = confirmPasswordField;
        } else {
            isValid = true;
        }

        // Every failing branch sets focusView, so it is non-null whenever isValid is false.
        if (!isValid) {
            focusView.requestFocus();
        }

        return isValid;

    }

    private void initViews() {

        oldPasswordField = (EditText) findViewById(R.id.old_password);
        newPasswordField = (EditText) findViewById(R.id.new_password);

        confirmPasswordField = (EditText) findViewById(R.id.confirm_Password);

        submitButton = (Button) findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);
        // Clearing the transformation method shows the button label in the case it was written,
        // not the all-caps form buttons get from the default style.
        submitButton.setTransformationMethod(null);

        apiClient = new ApiClient();


    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btnSubmit:
                // Connectivity is checked before validation, so with no network the user gets the
                // no-internet toast even if the fields are empty.
                if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    if (validateInputs()) {

                        // The fields are read again here because validateInputs returns only a
                        // flag. The confirmation is not sent, since it was only compared locally.
                        String OldPassword = oldPasswordField.getText().toString();
                        String newPassword = newPasswordField.getText().toString();

                        new ChangePasswordTask().execute(OldPassword, newPassword);

                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.NO_INTERNET), Toast.LENGTH_LONG)
                            .show();
                }

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_changepassword);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // The cast throws ClassCastException unless the running Application is a T247Appliction.
        // The hit is sent on every onCreate, including after a rotation.
        T247Appliction application = (T247Appliction) getApplication();
        Tracker t = application.getTracker(T247Appliction.TrackerType.APP_TRACKER);
        t.setScreenName(getString(R.string.changePaswdHeader));
        t.send(new HitBuilder().build());
        // Must follow setContentView, because findViewById searches the layout set there.
        initViews();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // reportActivityStart here and reportActivityStop in onStop pair up each time the screen
        // becomes visible and then hidden.
        AnalyticsManager.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getInstance(this).reportActivityStop(this);
    }

    /**
     * onPreExecute, doInBackground and onPostExecute run in that order, the first and last on the
     * main thread. The progress dialog created before the request is therefore the same one
     * dismissed after it.
     */
    private class ChangePasswordTask extends AsyncTask<String, Void, String> {
        String OldPassword = null;
        String newPassword = null;
        String responseBody = null;
        ProgressDialog progressDialog;


        @Override
        protected String doInBackground(String... params) {

            // If a put throws, the exception is only printed, and the keys added before it are
            // still posted.
            JSONObject jsonObjectListing = new JSONObject();

            try {

                this.OldPassword = params[0];
                this.newPassword = params[1];

                jsonObjectListing.put("DeviceType", getString(R.string.DeviceType));
                jsonObjectListing.put("UserID", PrefsHelper.getPref(getApplicationContext(), "userID"));
                jsonObjectListing.put("ACCESSTOKEN", PrefsHelper.getPref(getApplicationContext(), "token"));
                jsonObjectListing.put("LoginId", PrefsHelper.getPref(getApplicationContext(), "loginid"));
                jsonObjectListing.put("OldPassword", params[0]);
                jsonObjectListing.put("NewPassword", params[1]);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            // responseBody stays null when apiClient is null, and onPostExecute treats that the
            // same as an empty reply.
            if (apiClient != null) {
                responseBody = apiClient.post("ChangePassword", jsonObjectListing.toString());
            }


            return responseBody;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A screen destroyed meanwhile (rotated or closed) took its dialogs with it, and a
            // dismiss or alert on it would throw.
            if (isDestroyed()) return;
            progressDialog.dismiss();

            // A null or empty body skips parsing and goes to the no-internet toast in the else
            // branch.
            if (!(result == null || result.isEmpty())) {
                String status_code = null;
                String status_msg = null;
                String responseMsg = null;

                try {

                    JSONObject jsonObjectListing = new JSONObject(result);

                    status_code = jsonObjectListing.optString("status_code");
                    status_msg = jsonObjectListing.optString("status_msg");
                    responseMsg = jsonObjectListing.optString("response");

                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                // Both "200" and "SUCCESS" must match exactly. optString gives "" for a missing
                // key, and a parse failure leaves both values null, so either case falls to the
                // failure alert.
                if ((status_code != null && status_code.equals("200")) && (status_msg != null && status_msg.equals("SUCCESS"))) {

                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                ChangePasswordActivity.this);
                        // The server's response text is shown as sent. The dialog cannot be
                        // cancelled, so OK, which closes the screen, is the only way out.
                        builder.setMessage(responseMsg + " ")
                                .setCancelable(false)
                                .setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        ChangePasswordActivity.this.finish();

                                    }

                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    } catch (Exception exception) {
                        exception.printStackTrace();

                    }
                } else {


                    // Every non-success reply, whatever the status, shows this same fixed text.
                    AlertUtil.showAlert("Invalid Old Password.", ChangePasswordActivity.this);


                }

            } else {

                Toast.makeText(getApplicationContext(), getString(R.string.NO_INTERNET),
                        Toast.LENGTH_LONG).show();

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Non-cancelable, so the screen cannot be used while the request runs; onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(ChangePasswordActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }
}
