/*
 * This sign-up screen gathers account details and submits them to the server. On creation it loads
 * a country list, preselects the entry named India and loads the states for country ID "101". The
 * chosen country and state appear as removable chips that take the place of their autocomplete
 * fields. The sign-up button validates the form, and then RegisterUserTask posts the details as
 * JSON to "NewRegisterUser". Depending on status_code, it stores the returned session values in
 * preferences and opens the home screen, a market page, an alert or the activation step. The
 * fields selectedCountry, selectedState, companyServiceId and fcmToken carry state between
 * listeners and tasks, and the chosen country also decides which optional fields are shown.
 */
package com.elbelia.mobileapp;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import alert.AlertUtil;
import app.tender247.util.AnalyticsUtils;
import app.tender247.util.AppConstants;
import app.tender247.util.AppVersionUtil;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsHelper;
import api.ApiClient;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.elbelia.bean.CountryBean;
import com.elbelia.bean.StateBean;
import com.elbelia.jobs.PushNotificationWorker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is itself the click listener for the sign-up and reset buttons, and onClick tells
 * them apart by view id.
 */
public class RegistrationActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText companyNameField;
    private EditText contactPersonField;
    private EditText mobileNoField;
    private Button signUpButton;
    private Button resetButton;
    private ApiClient apiService;
    private ActionBar actionBar;
    private ScrollView scrollView;
    private List<CountryBean> countries;
    private AutoCompleteTextView countryAutoText;
    private AutoCompleteTextView stateAutoText;
    private List<StateBean> states;
    private EditText skypeIdField;
    private EditText websiteField;
    private EditText cityField;
    private EditText phoneField;
    private EditText tenderInterestedField;
    /**
     * This is null until the user picks a country or the country load applies its default.
     * validateSignUpForm requires it to be set, and its ID "101" makes a state selection required
     * as well.
     */
    private CountryBean selectedCountry;
    /**
     * Set only by a pick in the state dropdown. Validation requires it only when the selected
     * country's ID is "101".
     */
    private StateBean selectedState;
    private LayoutInflater inflater;
    private LinearLayout countryChipLayout;
    private LinearLayout stateChipLayout;
    private RelativeLayout phoneLayout;
    /**
     * Loaded from preferences by fetchFcmToken. RegisterUserTask replaces an empty value with
     * "GCMIDBlank" before sending, so the GCMID key is never empty.
     */
    private String fcmToken = null;
    /**
     * This is "1" for the default country and for a pick of country "101", and "2" for any other
     * pick. It is sent as CompanyServiceID and stays "" if no country was ever set.
     */
    private String companyServiceId = "";
    /**
     * Filled from the intent extra of the same name. It is sent with the registration only when it
     * is non-empty.
     */
    private String searchCategory = "";

    @Override
    public void onClick(View view) {
        // Dispatches on the id of the clicked view, and any other id is ignored.
        switch (view.getId()) {
            case R.id.btnSignUp:
                // getCurrentFocus() returns null when no view has focus, and dereferencing it
                // would throw. The catch swallows that so that sign-up still goes ahead.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                }
                // Connectivity is checked before validation, so an offline press shows only the
                // toast and no validation alert.
                if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    if (validateSignUpForm()) {
                        // The task's constructor captures email, password, company, contact person
                        // and mobile right away. The remaining fields are read later in
                        // onPreExecute, on the UI thread.
                        new RegisterUserTask().execute("aas", "asa");
                    }

                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
                }
                break;
            // Reset empties every input and returns the location pickers to their starting layout:
            // no chips, the country autocomplete visible and the state autocomplete hidden. Both
            // selections are nulled, so validation will again demand a country.
            case R.id.Reset:
                emailField.setText(null);
                passwordField.setText(null);
                confirmPasswordField.setText(null);
                companyNameField.setText(null);
                contactPersonField.setText(null);
                // TextKeyListener.clear empties the autocomplete's Editable in place and also
                // resets any held meta-key state.
                TextKeyListener.clear(countryAutoText.getText());
                TextKeyListener.clear(stateAutoText.getText());
                selectedCountry = null;
                selectedState = null;
                countryChipLayout.removeAllViews();
                stateChipLayout.removeAllViews();
                countryChipLayout.setVisibility(View.GONE);
                stateChipLayout.setVisibility(View.GONE);
                countryAutoText.setVisibility(View.VISIBLE);
                stateAutoText.setVisibility(View.GONE);

                // City and Skype are cleared only while visible, which matches onPreExecute
                // reading them only while visible.
                if (cityField.getVisibility() == View.VISIBLE) {
                    cityField.setText(null);
                }
                if (skypeIdField.getVisibility() == View.VISIBLE) {
                    skypeIdField.setText(null);
                }
                mobileNoField.setText(null);
                phoneField.setText(null);
                websiteField.setText(null);
                tenderInterestedField.setText(null);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // screen tracking
        analytics.Tracker t = ((T247Appliction) getApplication()).getTracker(
                T247Appliction.TrackerType.APP_TRACKER);
        t.setScreenName(getString(R.string.title_activity_registration));
        t.send(new analytics.HitBuilder().build());

        String strOne = "qwerty12@3456";
        String pattern = "[A-Za-z0-9]+";
        Log.i("alphanumeric", String.valueOf(strOne.matches(pattern)));

        // getSupportActionBar() returns null when the theme has no action bar. When it exists, the
        // up arrow enabled here is handled by onOptionsItemSelected.
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // This inflater is built from the application context and is used only to inflate the chip
        // rows in addCountryChip and addStateChip.
        inflater = LayoutInflater.from(getApplicationContext());
        stateChipLayout = (LinearLayout) findViewById(R.id.stateLayout);
        countryChipLayout = (LinearLayout) findViewById(R.id.countryLayout);


        // When the screen is opened with a searchCategory extra, the category label is shown, and
        // the value is later sent with the registration.
        Intent i = getIntent();
        if (i != null && i.hasExtra("searchCategory")) {
            TextView category = (TextView) findViewById(R.id.txvCategory);
            category.setVisibility(View.VISIBLE);
            searchCategory = i.getStringExtra("searchCategory");
            category.setText(searchCategory);

        }

        emailField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        confirmPasswordField = (EditText) findViewById(R.id.confirmPassword);
        companyNameField = (EditText) findViewById(R.id.companyname);
        contactPersonField = (EditText) findViewById(R.id.contactPerson);
        mobileNoField = (EditText) findViewById(R.id.mobileNo_sign_up);
        signUpButton = (Button) findViewById(R.id.btnSignUp);
        resetButton = (Button) findViewById(R.id.Reset);
        // A single client instance is shared by the registration, country and state tasks.
        apiService = new ApiClient();

        scrollView = (ScrollView) findViewById(R.id.scrollview);

        // Setting the transformation method to null removes the default all-caps transformation,
        // so the button labels appear exactly as written.
        signUpButton.setTransformationMethod(null);
        resetButton.setTransformationMethod(null);

        // The email is checked when focus leaves the field, which gives an early alert before
        // submission. When offline, a toast is shown instead.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    // on focus off
                    if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                        validateEmail();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
                    }
            }
        });


        signUpButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);


        // Both lists start empty. The country pick listener treats an empty states list as the
        // signal to fetch states.
        countries = new ArrayList<CountryBean>();
        states = new ArrayList<StateBean>();

        countryAutoText = (AutoCompleteTextView) findViewById(R.id.autoTextCountry);
        stateAutoText = (AutoCompleteTextView) findViewById(R.id.autoTextState);
        cityField = (EditText) findViewById(R.id.city_sign_up);
        skypeIdField = (EditText) findViewById(R.id.et_skypeId_sign_up);
        phoneField = (EditText) findViewById(R.id.phoneNo_sign_up);
        websiteField = (EditText) findViewById(R.id.website_sign_up);
        tenderInterestedField = (EditText) findViewById(R.id.tenderInterested_sign_up);
        phoneLayout = (RelativeLayout) findViewById(R.id.rl_phone_sign_up);


        // The country result chooses the default country and, in turn, starts FetchStatesTask.
        new FetchCountriesTask().execute();

        // Sends a "Registered" event tagged with the email saved before login, each time this
        // screen is created.
        String email = PrefsHelper.getPref(RegistrationActivity.this, "emailIdBeforeLogin");
        AnalyticsUtils.trackEvent(getApplicationContext(), email, "Registered");
        fetchFcmToken();


        // A mobile number saved before login is prefilled with a "+91" prefix, so a stored "12345"
        // shows as "+9112345". Picking a country from the dropdown later clears it.
        String mobileNoBeforeLogin = PrefsHelper.getPref(RegistrationActivity.this, "mobileNoBeforeLogin");
        if (!TextUtils.isEmpty(mobileNoBeforeLogin)) {
            mobileNoField.setText("+91" + mobileNoBeforeLogin);
        }

        // The intent is read again for notification extras. When isNotification is true, the
        // notification type, which defaults to 1, is handed to a background worker.
        i = getIntent();
        if (i != null && i.hasExtra(AppConstants.isNotificationKey)) {
            boolean isNotification = i.getBooleanExtra(AppConstants.isNotificationKey, false);
            int notificationType = i.getIntExtra(AppConstants.notificationTypeKey, 1);
            if (isNotification) {
                // A failure while scheduling is logged and does not abort screen creation.
                try {
                    scheduleNotificationWorker(notificationType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Inflates a chip showing the country name, hides the country autocomplete and shows the chip
     * row. The chip's cross clears both selections, removes the state chips, hides the state input
     * and brings back the country field with focus, because a state only makes sense under a
     * chosen country.
     */
    private void addCountryChip(CountryBean selectedCountry) {
        View childLayout = inflater.inflate(R.layout.chip_layout, null, false);
        if (childLayout != null && countryChipLayout != null) {
            countryAutoText.setVisibility(View.GONE);
            countryChipLayout.setVisibility(View.VISIBLE);
            TextView textView = (TextView) childLayout.findViewById(R.id.textChip);
            ImageView imgRemove = (ImageView) childLayout.findViewById(R.id.imgCross);
            if (selectedCountry != null && textView != null) {
                textView.setText(selectedCountry.getCountryName());
            }
            if (imgRemove != null && selectedCountry != null) {
                // The chip's root view is stored as the tag so that the cross listener removes the
                // whole chip row and not just the icon.
                imgRemove.setTag(childLayout);
                imgRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        View view2 = (View) view.getTag();
                        if (countryChipLayout != null && view2 != null) {
                            // The qualified this is needed because the method parameter shadows
                            // the field of the same name.
                            RegistrationActivity.this.selectedCountry = null;
                            selectedState = null;
                            countryChipLayout.removeView(view2);
                            stateChipLayout.removeAllViews();
                            stateChipLayout.setVisibility(View.GONE);
                            stateAutoText.setVisibility(View.GONE);
                            countryAutoText.setVisibility(View.VISIBLE);
                            countryChipLayout.setVisibility(View.GONE);
                            countryAutoText.requestFocus();
                        }
                    }
                });
            }
            countryChipLayout.addView(childLayout);
        }
    }

    /**
     * Works the same way as addCountryChip but for a state. Its cross removes the chip, shows the
     * state autocomplete again and hides the chip row.
     */
    private void addStateChip(StateBean selectedState) {
        View childLayout = inflater.inflate(R.layout.chip_layout, null, false);
        if (childLayout != null && stateChipLayout != null) {
            stateAutoText.setVisibility(View.GONE);
            stateChipLayout.setVisibility(View.VISIBLE);
            TextView textView = (TextView) childLayout.findViewById(R.id.textChip);
            ImageView imgRemove = (ImageView) childLayout.findViewById(R.id.imgCross);
            if (selectedState != null && textView != null) {
                textView.setText(selectedState.getStateName());
            }
            if (imgRemove != null && selectedState != null) {
                imgRemove.setTag(childLayout);
                imgRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        View view2 = (View) view.getTag();
                        if (stateChipLayout != null && view2 != null) {
                            stateChipLayout.removeView(view2);
                            stateAutoText.setVisibility(View.VISIBLE);
                            stateChipLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }
            stateChipLayout.addView(childLayout);
        }
    }

    /**
     * Unlike the inline keyboard hiding in onClick, this checks the focused view for null instead
     * of catching the exception.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow hides the keyboard and closes the screen. Every other menu item goes to the
        // superclass.
        if (itemId == android.R.id.home) {
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            } catch (Exception e) {
            }
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which gets focus and the single
     * alert shown. For example, a valid email with mismatched passwords focuses the confirm field
     * and returns false without checking the company name. Passwords are only compared, so two
     * empty passwords pass.
     */
    private boolean validateSignUpForm() {
        String error = null;

        String email = emailField.getText().toString();
        String companyName = companyNameField.getText().toString();
        String tenderInterestIn = tenderInterestedField.getText().toString();

        if (TextUtils.isEmpty(email)) {
            emailField.requestFocus();
            error = getString(R.string.re_email_blank);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.requestFocus();
            error = getString(R.string.re_email_valid);
        } else if (!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
            confirmPasswordField.requestFocus();
            error = getString(R.string.re_cn_pass_valid);
        } else if (TextUtils.isEmpty(companyName)) {
            companyNameField.requestFocus();
            error = getString(R.string.re_company_name);
        } else if (companyName.length() < 3) {
            companyNameField.requestFocus();
            error = getString(R.string.re_company_name_valid);
        } else if (selectedCountry == null) {
            countryAutoText.requestFocus();
            error = getString(R.string.re_select_country);
        } else if (selectedState == null && selectedCountry.getCountryID().equals("101")) {
            stateAutoText.requestFocus();
            error = getString(R.string.re_select_state);
        } else if (TextUtils.isEmpty(tenderInterestIn)) {
            tenderInterestedField.requestFocus();
            error = "Please enter you are interested tenders names.";
        } else {
            return true;
        }

        AlertUtil.showAlert(error, this);
        return false;
    }

    /**
     * Repeats only the first two checks of validateSignUpForm, for the focus-loss listener. It
     * shows the same alerts and returns true on a well-formed address.
     */
    private boolean validateEmail() {
        String error = null;

        String email = emailField.getText().toString();

        if (TextUtils.isEmpty(email)) {
            emailField.requestFocus();
            error = getString(R.string.re_email_blank);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.requestFocus();
            error = getString(R.string.re_email_valid);
        } else {
            return true;
        }
        AlertUtil.showAlert(error, this);
        return false;
    }


    /**
     * Packs the notification type into the worker's input Data and enqueues a one-time
     * PushNotificationWorker. No constraints are set, and once enqueued the work is owned by
     * WorkManager rather than by this activity.
     */
    private void scheduleNotificationWorker(int notificationType) {
        Data data = new Data.Builder()
                .putInt(AppConstants.notificationTypeKey, notificationType)
                .build();

// ...then create a OneTimeWorkRequest that uses those arguments
        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(PushNotificationWorker.class)
                        .setInputData(data)
                        .build();
        WorkManager.getInstance(this).enqueue(workRequest);
    }

    private void fetchFcmToken() {
        // A token already in prefs is used as is. Only a missing one triggers a fetch, whose
        // result, when it succeeds, lands in prefs.
        fcmToken = PrefsHelper.getPref(RegistrationActivity.this, "fcmToken");
        if (TextUtils.isEmpty(fcmToken)) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // getResult is called only after isSuccessful, because on a failed
                            // task it would throw.
                            String token = task.isSuccessful() ? task.getResult() : null;
                            if (!TextUtils.isEmpty(token)) {
                                // save the token
                                PrefsHelper.savePref(RegistrationActivity.this, "fcmToken", token);
                            }
                        }
                    });
        }

    }

    /**
     * Takes a snapshot of the form. The five core fields are read in the constructor and the rest
     * in onPreExecute, both on the UI thread, so that doInBackground builds the request without
     * touching views. The "" defaults mean that hidden or unset optional values are sent as empty
     * strings.
     */
    private class RegisterUserTask extends AsyncTask<String, Void, String> {
        String email;
        String password;
        String companyName;
        String contactPerson;
        String mobileNo;
        String countryId = "";
        String stateId = "";
        String city = "";
        String stateName = "";
        String phoneNo = "";
        String skypeId = "";
        String website = "";
        String tenderInterest = "";
        ProgressDialog progressDialog;

        public RegisterUserTask() {
            email = emailField.getText().toString();
            password = passwordField.getText().toString();
            companyName = companyNameField.getText().toString();
            contactPerson = contactPersonField.getText().toString();
            mobileNo = mobileNoField.getText().toString();
        }

        @Override
        protected String doInBackground(String... paramsVar) {
            // Updates the activity field itself, so the fallback value also stays in place for any
            // later registration attempt on this screen.
            if (TextUtils.isEmpty(fcmToken))
                fcmToken = "GCMIDBlank";
            // JSONObject.put throws only for a null key or a non-finite number. In that case the
            // exception is logged and whatever was built is still posted.
            JSONObject paramObj = new JSONObject();
            try {
                paramObj.put("DeviceType", getString(R.string.DeviceType));
                paramObj.put("EmailId", email);
                // An empty password leaves the Password key out instead of sending "".
                if (!TextUtils.isEmpty(password)) {
                    paramObj.put("Password", password);
                }
                paramObj.put("CompanyName", companyName);
                paramObj.put("MobileNo", mobileNo);
                paramObj.put("IsMainLead", "1");
                paramObj.put("CompanyServiceID", companyServiceId);
                paramObj.put("USERAGENT", "Mobile-Android");
                paramObj.put("GCMID", fcmToken);
                paramObj.put("IPADDRESS", "1.1.1.1");
                paramObj.put("ContactPerson", contactPerson);
                paramObj.put("CountryID", countryId);
                paramObj.put("StateID", stateId);
                paramObj.put("City", city);
                paramObj.put("SKYPEID", skypeId);
                paramObj.put("PHONENO", phoneNo);
                paramObj.put("WEBSITE", website);
                paramObj.put("INTERESTEDIN", tenderInterest);
                paramObj.put("MOBILEAPPVERSIONID", AppVersionUtil.getVersionId(getApplicationContext()));
                // Sent under this key exactly as written, and only when the screen was opened with
                // a category.
                if (!TextUtils.isEmpty(searchCategory)) {
                    paramObj.put("Tenderintrestedin ", searchCategory);
                }

                Log.i("registrationRequest", paramObj.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The blocking post runs on the background thread. Its response string goes to
            // onPostExecute on the UI thread.
            String jsonResponse = apiService.post("NewRegisterUser", paramObj.toString());
            return jsonResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            // A screen destroyed meanwhile (rotated or closed) took its dialogs with it, and a
            // dismiss or alert on it would throw.
            if (isDestroyed()) return;
            // Dismissing before parsing makes sure the spinner is cleared on every path that
            // follows, including an empty result or unparsable JSON.
            progressDialog.dismiss();
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject responseObj = new JSONObject(result);
                    // optString returns "" for a missing key, which is why each value is tested
                    // with isEmpty. A JSON null comes back as the text "null", which is why most
                    // values are also compared against "null".
                    String userStatus = responseObj.optString("UserStaus");
                    String personName = responseObj.optString("PersonName");
                    String userID = responseObj.optString("UserId");
                    String companyServiceIDs = responseObj.optString("CompanyServiceids");
                    String statusCode = responseObj.optString("status_code");
                    String token = responseObj.optString("token");
                    String loginid = responseObj.optString("LoginId");
                    String statusMsg = responseObj.optString("status_msg");
                    String filterCriteriaApplied = responseObj.optString("FilterCriteriaApplied");
                    Dialog alert;

                    // "200" is success, "113" prompts with a market link, "115" shows the server
                    // message, "100" with a message opens the activation step, and anything else
                    // shows a network error. Only 200 with a token and 113 reach alert.show() at
                    // the end, because every other branch returns early.
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        // Reads the live field rather than the email captured in the constructor.
                        if (!TextUtils.isEmpty(emailField.getText().toString())) {
                            PrefsHelper.savePref(getApplicationContext(), "emailId", emailField.getText().toString());
                        }

                        if (!TextUtils.isEmpty(userStatus) && !userStatus.equals("null")) {
                            PrefsHelper.savePref(RegistrationActivity.this, "userStatus", userStatus);
                        }

                        if (!TextUtils.isEmpty(personName) && !personName.equals("null")) {
                            PrefsHelper.savePref(RegistrationActivity.this, "personaName", personName);
                        }

                        if (!TextUtils.isEmpty(userID) && !userID.equals("null")) {
                            PrefsHelper.savePref(RegistrationActivity.this, "userID", userID);
                        }

                        if (!TextUtils.isEmpty(companyServiceIDs) && !companyServiceIDs.equals("null")) {
                            PrefsHelper.savePref(RegistrationActivity.this, "companyServiceIds", companyServiceIDs);
                            // searchInType copies the service id only when it is exactly "1" or
                            // "2". Any other value, such as "1,2", leaves the stored searchInType
                            // as it was.
                            if (companyServiceIDs.equalsIgnoreCase("2")) {
                                PrefsHelper.savePref(getApplicationContext(), "searchInType", "2");
                            } else if (companyServiceIDs.equalsIgnoreCase("1")) {
                                PrefsHelper.savePref(getApplicationContext(), "searchInType", "1");
                            }
                        }

                        if (!TextUtils.isEmpty(loginid)) {
                            PrefsHelper.savePref(RegistrationActivity.this, "loginid", loginid);
                        }

                        // The token decides whether the success dialog appears. Without a token
                        // the preferences above are still saved, but the method returns and
                        // nothing is shown.
                        if (!TextUtils.isEmpty(token) && !token.equals("null")) {
                            PrefsHelper.savePref(getApplicationContext(), "sort_type", "2");
                            PrefsHelper.savePref(getApplicationContext(), "sort_order", "1");
                            PrefsHelper.savePref(RegistrationActivity.this, "token", token);
                            AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                            builder.setMessage("You have successfully registered.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent(RegistrationActivity.this, HomeScreenWithLoginNew.class);
                                            // isFilter is set only when FilterCriteriaApplied is
                                            // "false" in any letter case and userStatus is exactly
                                            // "2".
                                            if (!TextUtils.isEmpty(filterCriteriaApplied) && filterCriteriaApplied.equalsIgnoreCase("false")) {
                                                if (!TextUtils.isEmpty(userStatus) && userStatus.equals("2")) {
                                                    intent.putExtra("isFilter", true);
                                                }
                                            }
                                            // These flags clear the existing task, so pressing
                                            // back from the home screen cannot return to this
                                            // screen. finish() also closes it.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                            alert = builder.create();
                            alert.setCancelable(false);
                        } else {
                            return;
                        }
                    } else if (!TextUtils.isEmpty(statusCode) && statusCode.equalsIgnoreCase("113")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                        builder.setMessage(statusMsg + " ")
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=com.elbelia.mobileapp"));
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        dialog.dismiss();
                                    }
                                });
                        alert = builder.create();
                    } else if (statusCode != null && statusCode.equals("115")) {

                        AlertUtil.showAlert(statusMsg + "", RegistrationActivity.this);
                        return;
                    } else if (statusCode != null && statusCode.equalsIgnoreCase("100") && !TextUtils.isEmpty(statusMsg)) {
                        Intent intent = new Intent(RegistrationActivity.this, SubscriptionActivationStep2.class);
                        intent.putExtra("emailID", email);
                        startActivity(intent);
                        return;
                    } else {
                        AlertUtil.showAlert(getString(R.string.NETWORK_ERROR), RegistrationActivity.this);
                        return;
                    }
                    // The alert reaching this point was built by either the 200-with-token branch
                    // or the 113 branch, since all other branches returned.
                    alert.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RegistrationActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            if (selectedCountry != null) {
                countryId = selectedCountry.getCountryID();
            }

            if (selectedState != null) {
                stateId = selectedState.getStateId();
            }

            if (cityField.getVisibility() == View.VISIBLE) {
                city = cityField.getText().toString();
            }
            if (skypeIdField.getVisibility() == View.VISIBLE) {
                skypeId = skypeIdField.getText().toString();
            }
            phoneNo = phoneField.getText().toString();
            website = websiteField.getText().toString();
            tenderInterest = tenderInterestedField.getText().toString();
        }

    }

    /**
     * Posts the device type to "FetchCountry" and builds CountryBean objects from the "response"
     * array. It then installs them as the country dropdown and applies a default selection.
     */
    private class FetchCountriesTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Void... paramsVar) {
            JSONObject paramObj = new JSONObject();
            try {
                paramObj.put("DeviceType", getString(R.string.DeviceType));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String response = apiService.post("FetchCountry", paramObj.toString());
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The result is parsed only while the dialog from onPreExecute is still showing;
            // otherwise it is dropped.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (!TextUtils.isEmpty(result)) {


                    try {
                        Log.i("response-->", result);
                        JSONObject responseObj = new JSONObject(result);
                        String statusCode = responseObj.optString("status_code");
                        if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                            JSONArray jsonCountries = responseObj.optJSONArray("response");
                            if (jsonCountries != null && jsonCountries.length() > 0) {
                                countries = new ArrayList<>();
                                // This starts as a fresh bean and is replaced by each entry whose
                                // name equals "India" ignoring case, so the last such entry wins.
                                // If no name matches, the fresh bean is what gets selected.
                                CountryBean defaultCountry = new CountryBean();
                                for (int i = 0; i < jsonCountries.length(); i++) {
                                    JSONObject jsonCountry = jsonCountries.optJSONObject(i);
                                    CountryBean country = new CountryBean();
                                    country.setCountryID(jsonCountry.optString("CountryID"));
                                    country.setCountryName(jsonCountry.optString("CountryName"));
                                    country.setIsdCode(jsonCountry.optString("IsdCode"));
                                    country.setRegionId(jsonCountry.optString("RegionId"));
                                    if (jsonCountry.optString("CountryName").equalsIgnoreCase("India")) {
                                        defaultCountry = country;
                                    }
                                    countries.add(country);
                                }
                                if (countries != null && countries.size() > 0) {
                                    ArrayAdapter<CountryBean> countryAdapter = new ArrayAdapter<CountryBean>(RegistrationActivity.this, android.R.layout.simple_dropdown_item_1line, countries);
                                    countryAutoText.setAdapter(countryAdapter);
                                    countryAutoText.setVisibility(View.VISIBLE);
                                    // A pick clears the mobile and phone fields and records the
                                    // country. Country "101" gets service id "1" and the state
                                    // input. Any other country gets "2", hides the state and city
                                    // fields and shows the Skype field.
                                    countryAutoText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            hideKeyboard();
                                            CountryBean country = (CountryBean) adapterView.getItemAtPosition(i);
                                            if (country != null) {
                                                TextKeyListener.clear(mobileNoField.getText());
                                                TextKeyListener.clear(phoneField.getText());
                                                selectedCountry = country;
                                                if (country.getCountryID().equals("101")) {
                                                    companyServiceId = "1";
                                                    stateAutoText.setVisibility(View.VISIBLE);
                                                    addCountryChip(country);
                                                    // States are fetched only while the list is empty.
                                                    // After that the loaded list is reused for later
                                                    // picks of "101".
                                                    if (states == null || states.isEmpty()) {
                                                        new FetchStatesTask().execute();
                                                    } else {
                                                        stateAutoText.setVisibility(View.VISIBLE);
                                                        skypeIdField.setVisibility(View.GONE);
                                                    }
                                                } else {
                                                    addCountryChip(country);
                                                    companyServiceId = "2";
                                                    stateAutoText.setVisibility(View.GONE);
                                                    cityField.setVisibility(View.GONE);
                                                    skypeIdField.setVisibility(View.VISIBLE);

                                                }
                                            }

                                            // The typed query is cleared so that the field is
                                            // empty if the chip is removed and the autocomplete
                                            // shown again.
                                            TextKeyListener.clear(countryAutoText.getText());
                                        }
                                    });

                                    // The default is applied directly, not through the pick
                                    // listener. It sets service id "1", adds the chip and always
                                    // fetches states, and it leaves the mobile and phone fields as
                                    // they are, which keeps any prefilled number.
                                    selectedCountry = defaultCountry;
                                    companyServiceId = "1";
                                    addCountryChip(defaultCountry);
                                    new FetchStatesTask().execute();
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RegistrationActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            progressDialog.setCancelable(false);


        }
    }

    /**
     * Requests the states of country "101" from "FetchState" and appends them to the shared states
     * list. It then installs them as the state dropdown, where a pick records selectedState and
     * shows a chip.
     */
    private class FetchStatesTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Void... paramsVar) {
            JSONObject paramObj = new JSONObject();
            try {
                paramObj.put("DeviceType", getString(R.string.DeviceType));
                // The country ID is fixed, whatever country is currently selected.
                paramObj.put("CountryID", "101");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            String response = apiService.post("FetchState", paramObj.toString());
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject responseObj = new JSONObject(result);
                        String statusCode = responseObj.optString("status_code");
                        if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                            JSONArray jsonStates = responseObj.optJSONArray("response");
                            if (jsonStates != null && jsonStates.length() > 0) {
                                // Entries are appended to the existing list rather than replacing
                                // it, and the country listener's emptiness check relies on this
                                // list.
                                for (int i = 0; i < jsonStates.length(); i++) {
                                    JSONObject jsonState = jsonStates.optJSONObject(i);
                                    StateBean state = new StateBean();
                                    state.setStateId(jsonState.optString("StateId"));
                                    state.setStateName(jsonState.optString("StateName"));
                                    states.add(state);
                                }

                                if (states != null && states.size() > 0) {
                                    // The Skype field is hidden once states are available.
                                    skypeIdField.setVisibility(View.GONE);
                                    ArrayAdapter<StateBean> stateAdapter = new ArrayAdapter<StateBean>(RegistrationActivity.this, android.R.layout.simple_dropdown_item_1line, states);
                                    stateAutoText.setAdapter(stateAdapter);
                                    stateAutoText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            hideKeyboard();
                                            StateBean state = (StateBean) adapterView.getItemAtPosition(i);
                                            if (state != null) {
                                                selectedState = state;
                                                addStateChip(state);
                                            }
                                            // The typed query is cleared so that the state field
                                            // is empty when its chip is removed.
                                            TextKeyListener.clear(stateAutoText.getText());
                                        }
                                    });

                                }
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(RegistrationActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            progressDialog.setCancelable(false);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reports the start of this activity to the analytics manager. It is paired with the stop
        // report in onStop.
        analytics.AnalyticsManager.getInstance(this).reportActivityStart(this);
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        analytics.AnalyticsManager.getInstance(this).reportActivityStop(this);
    }
}
