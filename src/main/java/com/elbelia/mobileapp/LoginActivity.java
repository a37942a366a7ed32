/*
 * Handles email and password sign-in. onCreate wires the fields, the buttons and the show-password
 * box, reads any cached push token into gcmId, and, when the screen is opened from a notification,
 * enqueues a one-off worker that carries the notification type. A login click hides the keyboard,
 * checks connectivity and validateInputs, then LoginTask posts the credentials and gcmId to the
 * "UserLogin" endpoint off the main thread. onPostExecute stores the returned profile fields in
 * preferences and, on status 200 with SUCCESS and a token, restarts the app at SplashScreen in a
 * fresh task; other status codes lead to a store prompt or an alert.
 */
package com.elbelia.mobileapp;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;

import app.tender247.util.AppConstants;
import app.tender247.util.AppVersionUtil;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsHelper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.elbelia.jobs.PushNotificationWorker;

import alert.AlertUtil;

import analytics.AnalyticsManager;
import analytics.HitBuilder;
import analytics.Tracker;

import api.ApiClient;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements
        View.OnClickListener {
    private EditText emailField, passwordField;
    private Button loginButton, signUpButton, forgotPasswordButton;
    private CheckBox showPasswordCheckBox;

    private ApiClient apiClient;

    /**
     * Filled from the "fcmToken" preference by loadFcmToken and read by LoginTask on its worker
     * thread. LoginTask may overwrite it with its placeholder, and later attempts in the same
     * screen then send that placeholder.
     */
    private String gcmId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The cast assumes the manifest names T247Appliction as the application class; any other
        // application type throws ClassCastException here.
        T247Appliction application = (T247Appliction) getApplication();
        Tracker tracker = application.getTracker(T247Appliction.TrackerType.APP_TRACKER);

        // The screen name is set before the hit is built and sent, so the hit is attributed to the
        // login title.
        tracker.setScreenName(getString(R.string.title_activity_login));
        tracker.send(new HitBuilder().build());

        // One client per activity, shared by every LoginTask started from this screen.
        apiClient = new ApiClient();

        emailField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);

        loginButton = (Button) findViewById(R.id.btnLogin);
        signUpButton = (Button) findViewById(R.id.btnSignUp);
        forgotPasswordButton = (Button) findViewById(R.id.btnForgotPassword);

        showPasswordCheckBox = (CheckBox) findViewById(R.id.showHidePass);

        // A null transformation shows the button labels exactly as written, without any
        // transformation such as all-caps that a button style may apply.
        loginButton.setTransformationMethod(null);
        signUpButton.setTransformationMethod(null);
        forgotPasswordButton.setTransformationMethod(null);

        loginButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);

        showPasswordCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Changing the input type can move the cursor, which is why the selection
                        // is put back after the last character once the type is swapped.
                        if (isChecked) {
                            showPasswordCheckBox.setText("Hide Password");
                            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        } else {
                            showPasswordCheckBox.setText("Show Password");
                            passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        }
                        // move cursor to last index
                        passwordField.setSelection(passwordField.getText()
                                .length());
                    }
                });

        // The cached token is read here, before any click can start LoginTask, so the request sees
        // whatever token was stored on an earlier launch.
        loadFcmToken();

        Intent intent = getIntent();

        if (intent != null) {
            // Work is scheduled only when the flag extra is present and true. A missing type extra
            // defaults to 4 here, and a scheduling failure is printed and swallowed so the login
            // screen still opens.
            if (intent.hasExtra(AppConstants.isNotificationKey)) {
                boolean isNotification = intent.getBooleanExtra(AppConstants.isNotificationKey, false);
                int notificationType = intent.getIntExtra(AppConstants.notificationTypeKey, 4);

                if (isNotification) {
                    try {
                        scheduleNotification(notificationType);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private boolean validateInputs() {
        boolean isDataValid = false;

        View focusView = null;

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.email_blank));
            focusView = emailField;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError(getString(R.string.email_valid));
            focusView = emailField;
        } else if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.pass_blank));
            focusView = passwordField;
        } else if (password.length() < 6) {
            passwordField.setError(getString(R.string.pass_valid));
            focusView = passwordField;
        } else {
            isDataValid = true;
        }
        if (focusView != null) {
            focusView.requestFocus();
        }


        return isDataValid;
    }

    /**
     * Wraps the type in WorkManager input data under the same key it was read from, and enqueues a
     * single PushNotificationWorker run. WorkManager runs that work apart from this activity's
     * lifecycle.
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
     * The token cached under "fcmToken" is preferred, and Firebase is asked only when it is empty.
     * A failed fetch or an empty result is not stored, so the next launch asks again.
     */
    private void loadFcmToken() {

        // The completion callback below writes only the preference and does not update gcmId. A
        // token fetched during this launch therefore reaches a login request only after the screen
        // is created again.
        gcmId = PrefsHelper.getPref(LoginActivity.this, "fcmToken");

        if (TextUtils.isEmpty(gcmId)) {
            FirebaseMessaging.getInstance()
                    .getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {

                            // getResult is read only for a successful task, because calling it on
                            // a failed task throws.
                            String fcmToken = task.isSuccessful() ? task.getResult() : null;

                            if (!TextUtils.isEmpty(fcmToken)) {
                                PrefsHelper.savePref(LoginActivity.this, "fcmToken", fcmToken);
                            }
                        }
                    });
        }
    }

    @Override
    public void onClick(View view) {

        Intent intent = null;

        switch (view.getId()) {

            case R.id.btnLogin:

                // Any failure while hiding the keyboard is ignored, so the login attempt still
                // goes ahead.
                try {
                    InputMethodManager inputManager = (InputMethodManager) LoginActivity.this
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(
                            passwordField.getWindowToken(), 0);
                } catch (Exception e) {
                }

                // Connectivity is checked before validation, so an offline user sees only the
                // toast and no field errors.
                if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    if (validateInputs()) {
                        String email = emailField.getText().toString();
                        String password = passwordField.getText().toString();

                        // Both values are read on the main thread and passed as parameters,
                        // because doInBackground must not touch the views.
                        new LoginTask().execute(email, password);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.btnForgotPassword:
                intent = new Intent(LoginActivity.this, ForgotPasswdActivity.class);
                startActivity(intent);
                break;

            case R.id.btnSignUp:

                // With no saved "mobileNoBeforeLogin", the user is sent to MobileNumberActivity in
                // a cleared task and this screen closes. Otherwise RegistrationActivity opens on
                // top of it, so Back returns to login.
                String mobileNo = PrefsHelper.getPref(getApplicationContext(), "mobileNoBeforeLogin");

                if (TextUtils.isEmpty(mobileNo)) {
                    intent = new Intent(LoginActivity.this, MobileNumberActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    intent = new Intent(LoginActivity.this, RegistrationActivity.class);
                    startActivity(intent);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The task runs in three steps. onPreExecute shows a blocking dialog on the UI thread,
     * doInBackground builds and posts the request, and onPostExecute parses the reply back on the
     * UI thread. As an inner class it reads the activity's gcmId, apiClient and emailField
     * directly.
     */
    private class LoginTask extends AsyncTask<String, Void, String> {
        String email = null, password = null;
        /**
         * This holds the raw reply body. It stays null when no client is available, which
         * onPostExecute treats as an empty response.
         */
        String response = null;

        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... strings) {

            // A null, empty or "null" gcmId is replaced by the placeholder "GCMIDBlank", so the
            // GCMID field is never absent or blank in the request.
            if ((gcmId == null || gcmId.equalsIgnoreCase("null"))
                    || (gcmId == null || TextUtils.isEmpty(gcmId))) {
                gcmId = "GCMIDBlank";
            }

            // The body uses the server's key names. DeviceType, UserAgent and IPAddress are fixed
            // literals and are not read from the device. If a put throws, the partly filled object
            // is still posted.
            JSONObject jsonObject = new JSONObject();

            try {
                email = strings[0];
                password = strings[1];

                jsonObject.put("DeviceType", "Mobile");
                jsonObject.put("EmailID", strings[0]);
                jsonObject.put("Password", strings[1]);
                jsonObject.put("UserAgent", "Mozila firefox");
                jsonObject.put("GCMID", gcmId);
                jsonObject.put("IPAddress", "10.81.232.7");
                jsonObject.put("MOBILEAPPVERSIONID", AppVersionUtil.getVersionId(LoginActivity.this.getApplicationContext()));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(apiClient != null ) {
                response = apiClient.post("UserLogin", jsonObject.toString());
            }

            return response;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so no second login can be started while one is
            // pending. It is dismissed only in onPostExecute.
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // A screen destroyed meanwhile (rotated or closed) took its dialogs with it, and a
            // dismiss or alert on it would throw.
            if (isDestroyed()) return;
            progressDialog.dismiss();

            // An empty or null body skips all parsing and preference writes and ends in the
            // network-error toast.
            if (!TextUtils.isEmpty(response)) {

                String token = null;
                String response_msg = null;
                String response_code = null;
                String alertMsg = null;
                String userStatus = null;
                String userName = null;
                String filterCriteriaApplied = null;

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // optString returns "" for a missing key and "null" for a JSON null value.
                    // That is why the checks below test for both emptiness and the text "null"
                    // before saving.
                    userStatus = jsonObject.optString("UserStaus");
                    userName = jsonObject.optString("PersonName");
                    String userId = jsonObject.optString("UserId");
                    String companyServiceIds = jsonObject.optString("CompanyServiceids");
                    token = jsonObject.optString("token");
                    String loginId = jsonObject.optString("LoginId");

                    response_code = jsonObject.optString("status_code");
                    response_msg = jsonObject.optString("status_msg");
                    alertMsg = jsonObject.optString("status_msg");
                    filterCriteriaApplied = jsonObject.optString("FilterCriteriaApplied");


                    // These fields are saved before the status code is examined, so a failed reply
                    // that still carries them writes them as well. WordHighlight is stored only
                    // for userStatus "1", and only when it is present and not null.
                    if (!TextUtils.isEmpty(userStatus) && !userStatus.equals("null")) {
                        PrefsHelper.savePref(LoginActivity.this, "userStatus", userStatus);

                        if (userStatus.equalsIgnoreCase("1")) {
                            if (jsonObject.has("WordHighlight")) {

                                String wordHighlightObj = jsonObject.optString("WordHighlight");

                                if (!TextUtils.isEmpty(wordHighlightObj) && !wordHighlightObj.equalsIgnoreCase("null")) {

                                    PrefsHelper.savePref(LoginActivity.this.getApplicationContext(), "WordHighlight", jsonObject.optString("WordHighlight"));
                                }
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(userName) && !userName.equals("null")) {
                        PrefsHelper.savePref(LoginActivity.this, "personaName", userName);
                    }

                    if (!TextUtils.isEmpty(userId) && !userId.equals("null")) {
                        PrefsHelper.savePref(LoginActivity.this, "userID", userId);
                    }

                    if (!TextUtils.isEmpty(companyServiceIds) && !companyServiceIds.equals("null")) {
                        PrefsHelper.savePref(LoginActivity.this, "companyServiceIds", companyServiceIds);

                        // Only the values "1" and "2" are copied to searchInType; any other value
                        // leaves the earlier searchInType untouched.
                        if (companyServiceIds.equalsIgnoreCase("2")) {
                            PrefsHelper.savePref(LoginActivity.this.getApplicationContext(), "searchInType", "2");
                        } else if (companyServiceIds.equalsIgnoreCase("1")) {
                            PrefsHelper.savePref(LoginActivity.this.getApplicationContext(), "searchInType", "1");
                        }
                    }

                    if (!TextUtils.isEmpty(token) && !token.equals("null")) {
                        PrefsHelper.savePref(LoginActivity.this, "token", token);
                    }

                    if (!TextUtils.isEmpty(loginId)) {
                        PrefsHelper.savePref(LoginActivity.this, "loginid", loginId);
                    }

                    // The stored email comes from the input field, not from the reply.
                    if (!TextUtils.isEmpty(emailField.getText().toString())) {
                        PrefsHelper.savePref(LoginActivity.this.getApplicationContext(), "emailId", emailField.getText().toString());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // All three conditions must hold. For example,
                // {"status_code":"200","status_msg":"SUCCESS","token":""} fails the token test and
                // ends in the final else branch with the invalid-credentials alert.
                if ((response_code != null && response_code.equals("200")
                        && response_msg != null && response_msg.equals("SUCCESS")) && (!TextUtils.isEmpty(token) && !token.equals("null"))) {

                    // The sort preferences are reset to these defaults on every successful login.
                    PrefsHelper.savePref(LoginActivity.this.getApplicationContext(), "sort_type", "2");
                    PrefsHelper.savePref(LoginActivity.this.getApplicationContext(), "sort_order", "1");

                    Intent intent = new Intent(LoginActivity.this, SplashScreen.class);

                    // isFilter is added only when FilterCriteriaApplied is "false" and userStatus
                    // is "2". SplashScreen forwards it to the logged-in home for users whose
                    // status is not "1".
                    if (!TextUtils.isEmpty(filterCriteriaApplied) && filterCriteriaApplied.equalsIgnoreCase("false")) {
                        if (!TextUtils.isEmpty(userStatus) && userStatus.equals("2")) {
                            intent.putExtra("isFilter", true);
                        }
                    }

                    // Clearing the task means Back from the next screens cannot return to this
                    // login screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else if (!TextUtils.isEmpty(response_code) && response_code.equalsIgnoreCase("113")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setMessage(alertMsg + " ")
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int id) {
                                            try {
                                                startActivity(new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse("market://details?id=com.elbelia.mobileapp")));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            dialog.dismiss();
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if ((response_code != null && response_code.equals("114"))) {
                    String alertMsg1 = response_msg + "";
                    AlertUtil.showAlert(alertMsg1, LoginActivity.this);
                } else if ((response_code != null && response_code.equals("115"))) {
                    String alertMsg1 = response_msg + "";
                    AlertUtil.showAlert(alertMsg1, LoginActivity.this);
                } else {
                    // Every other code, "101" included, shows the same fixed message.
                    String alertMsg1 = "Invalid Email ID or Password";
                    if ((response_code != null && response_code.equals("101"))) {
                        alertMsg1 = "Invalid Email ID or Password";
                    }
                    AlertUtil.showAlert(alertMsg1, LoginActivity.this);
                }

            } else {
                //Handle empty response
                Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    // getCurrentFocus may be null, and the resulting exception is caught so the
                    // screen still finishes.
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Report the activity start to analytics.
        AnalyticsManager.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Report the activity stop to analytics.
        AnalyticsManager.getInstance(this).reportActivityStop(this);
    }
}
