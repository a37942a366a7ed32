/*
 * Runs the second subscription screen. The screen checks an email with the server, then shows
 * either the full registration form or a smaller one for a known email, and submits the chosen
 * plan to get a payment URL. On create, the plan fetch starts. A non-empty plan response starts
 * the country fetch, which sets a default country and then fetches states; these fill the plans,
 * countries and states fields that the form reads later. Leaving the email field, or arriving with
 * an email extra, runs ValidateEmailTask and then CheckEmailTask, whose status code decides which
 * fields stay visible. Field visibility is the shared state: validators skip hidden fields and
 * buildSubscribeJson sends empty strings for them, while lastEmail holds back submission until a
 * changed email has been checked.
 */
package com.elbelia.mobileapp;

import androidx.work.WorkManager;
import androidx.work.OneTimeWorkRequest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.Data;

import app.tender247.util.AppConstants;
import app.tender247.util.LogUtils;
import app.tender247.util.NetworkUtils;
import app.tender247.util.TextDrawable;

import com.elbelia.bean.CountryBean;
import com.elbelia.bean.StateBean;
import com.elbelia.bean.SubscriptionBean;
import com.elbelia.jobs.PushNotificationWorker;

import java.util.ArrayList;
import java.util.List;

import alert.AlertUtil;
import api.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles only its own submit button clicks through onClick; every other listener is an anonymous
 * class set up in the methods below.
 */
public class SubscriptionActivationStep2 extends AppCompatActivity implements View.OnClickListener {

    /**
     * Country and state text boxes; a pick replaces the box with a removable chip inside
     * countryLayout or stateLayout.
     */
    private AutoCompleteTextView countryInput, stateInput;
    private EditText emailField, passwordField, confirmPasswordField, companyNameField,
            contactPersonField, designationField, contactAddressField, cityField,
            skypeField, mobileField, phoneField, websiteField, interestField, locationField;
    private TextView mobileIsdCode, phoneIsdCode, planNameView;
    private LinearLayout countryLayout, stateLayout;

    /**
     * Validators and buildSubscribeJson both test the visibility of serviceLayout, mobileLayout
     * and phoneLayout, so hiding one removes its field from the checks and sends it empty;
     * planLayout is shown only while a plan is chosen.
     */
    private RelativeLayout planLayout, serviceLayout, mobileLayout, phoneLayout;
    private WebView briefWebView;
    private ActionBar actionBar;
    private Button submitButton;
    private Spinner serviceSpinner, planSpinner;
    /**
     * serviceOptions is built by populateServices; planOptions is created here and is emptied and
     * refilled each time populatePlans runs.
     */
    private ArrayList<String> serviceOptions, planOptions = new ArrayList<String>();

    LayoutInflater inflater;
    /**
     * Stays null until FetchPlansTask parses a status 200 response with at least one plan;
     * selectPlan reads it by fixed position, so its server order matters.
     */
    private ArrayList<SubscriptionBean> plans;
    /**
     * The plan sent with the subscription; null blocks submission with the select-plan alert.
     */
    private SubscriptionBean selectedPlan;

    private List<CountryBean> countries;
    private List<StateBean> states;
    /**
     * selectedCountry is set to the entry named India once countries load and is cleared when its
     * chip is removed; a null country or state passes the checks and is left out of the request.
     */
    private CountryBean selectedCountry;
    private StateBean selectedState;
    private ApiClient apiClient;
    /**
     * lastEmail holds the email last checked; buildSubscribeJson returns a request only when the
     * field still matches it. companyServiceId is "" with no service and "1" or "2" otherwise; the
     * service spinner and the country picks both set it, and the last one to run wins.
     */
    private String lastEmail = "", companyServiceId = "";
    /**
     * True only when the email came from the launching intent and matched the email pattern;
     * CheckEmailTask then sends service "1" instead of companyServiceId.
     */
    private boolean isEmailPrefilled;

    /**
     * Sets up the screen in a fixed order: views are bound before any listener or prefill touches
     * them, then the plan fetch starts, a passed-in email is checked, the spinners are filled, and
     * notification work is queued last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_activation_page2);

        isEmailPrefilled = false;
        apiClient = new ApiClient();
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Inflater for the country and state chip rows added by addCountryChip and addStateChip.
        inflater = LayoutInflater.from(getApplicationContext());

        bindViews();

        // Clearing the transformation method shows the button label as written rather than in the
        // theme's transformed form, such as all capitals.
        submitButton.setTransformationMethod(null);

        // fetching subscription plans.
        if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            // The plan request body carries only the device type; if the put failed, an empty
            // object would still be sent.
            JSONObject json = new JSONObject();
            try {
                json.put("DeviceType", getString(R.string.DeviceType));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Plans, countries and states load as a chain, so no default country or state list
            // exists until the earlier responses have arrived.
            new FetchPlansTask().execute(json.toString());
        } else {
            AlertUtil.showAlert(getString(R.string.NO_INTERNET), this);
        }

        final Intent intent = getIntent();
        if (intent != null && intent.hasExtra("emailID")) {
            String tempEmail = intent.getStringExtra("emailID");
            emailField.setText(tempEmail);
            emailField.setEnabled(false);
            hideFormFields();

            String email = emailField.getText().toString();
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                // Set before the task starts, because CheckEmailTask reads it on its background
                // thread.
                isEmailPrefilled = true;
                new ValidateEmailTask().execute(emailField.getText().toString());
            }

        }

        // Losing focus here is the main trigger for the server check; buildSubscribeJson and both
        // spinners clear this field's focus on purpose to fire it. A malformed address is skipped
        // silently here and reported only at submit.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                        String email1 = emailField.getText().toString();
                        if (Patterns.EMAIL_ADDRESS.matcher(email1).matches()) {
                            new ValidateEmailTask().execute(emailField.getText().toString());
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // The service spinner must be set up here, because populatePlans builds the plan list from
        // the chosen service.
        populateServices();

        // A launch from a notification carries a flag and a type; the type is 2 when the extra is
        // missing, and a scheduling error is only printed so the screen still opens.
        Intent i = getIntent();

        if(i!=null) {
            if (i.hasExtra(AppConstants.isNotificationKey)) {
                boolean isNotification = i.getBooleanExtra(AppConstants.isNotificationKey, false);
                int notificationType = i.getIntExtra(AppConstants.notificationTypeKey, 2);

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

    /**
     * Every view used elsewhere is looked up here, so this must run before any other code in
     * onCreate touches the form.
     */
    private void bindViews() {
        countryInput = findViewById(R.id.autoTextCountry);
        stateInput = findViewById(R.id.autoTextState);
        countryLayout = findViewById(R.id.countryLayout);
        stateLayout = findViewById(R.id.stateLayout);
        emailField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        confirmPasswordField = findViewById(R.id.confirmPassword);
        companyNameField = findViewById(R.id.companyname);
        contactPersonField = findViewById(R.id.contactPerson);
        designationField = findViewById(R.id.designation);
        contactAddressField = findViewById(R.id.contactAddress);
        mobileField = findViewById(R.id.mobileNo);
        phoneField = findViewById(R.id.phoneNo);
        websiteField = findViewById(R.id.website);
        interestField = findViewById(R.id.tenderInterested);
        locationField = findViewById(R.id.et_location_subscription_page2);
        submitButton = findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);

        cityField = findViewById(R.id.et_city_subscription_page2);
        skypeField = findViewById(R.id.et_skypeId_subscription_page2);
        mobileIsdCode = findViewById(R.id.tv_mobile_isd_code_subscription_page2);
        phoneIsdCode = findViewById(R.id.tv_phone_isd_code_subscription_page2);
        serviceSpinner = findViewById(R.id.spr_select_service_subscription_page2);
        planSpinner = findViewById(R.id.spr_select_plan_subscription_page2);
        briefWebView = findViewById(R.id.web_view_subscription_page2);
        planLayout = findViewById(R.id.rl_plan_layout_subscription_page2);
        planNameView = findViewById(R.id.tv_plan_name_subscription_page2);
        mobileLayout = findViewById(R.id.rl_mobile_subscription_page2);
        phoneLayout = findViewById(R.id.rl_phone_subscription_page2);
        serviceLayout = findViewById(R.id.rl_service_subscription_page2);
    }

    /**
     * Like every validator here except validateEmail, returns true when the check fails, after
     * focusing the field and showing an alert, so the else-if chain in buildSubscribeJson stops at
     * the first failure. A hidden field always passes; "AB" is rejected as too short while "ABC"
     * passes.
     */
    private boolean validateCompanyName(String companyName) {
        if (companyNameField.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(companyName)) {
                companyNameField.requestFocus();
                AlertUtil.showAlert(getString(R.string.re_company_name), this);
                return true;
            }

            if (companyName.length() < 3) {
                companyNameField.requestFocus();
                AlertUtil.showAlert(getString(R.string.re_company_name_valid), this);
                return true;
            }
        }
        return false;
    }

    /**
     * Passes when the mobile row is hidden; otherwise at least five characters are needed, so
     * "1234" fails and "12345" passes. Only the length is checked here.
     */
    private boolean validateMobile(String strMobile) {
        if (mobileLayout.getVisibility() == View.VISIBLE) {
            if (TextUtils.isEmpty(strMobile)) {
                mobileField.requestFocus();
                AlertUtil.showAlert(getString(R.string.re_mobile), this);
                return true;
            }
            if (strMobile.length() < 5) {
                mobileField.requestFocus();
                AlertUtil.showAlert(getString(R.string.re_mobile_valid), this);
                return true;
            }

        }
        return false;
    }

    /**
     * Checks run in order: password present, password at least six characters, confirmation
     * present, confirmation at least six characters, then equality. For example "abcdef" with
     * "abcdeg" passes the length checks and fails on the mismatch. A hidden password field, as for
     * a known email, skips all of them.
     */
    private boolean validatePassword(String strPassword, String strCnPassword) {

        if (passwordField.getVisibility() == View.VISIBLE) {
            if (!TextUtils.isEmpty(strPassword)) {
                if (strPassword.length() < 6) {
                    passwordField.requestFocus();
                    AlertUtil.showAlert(getString(R.string.re_pass_valid), this);
                    return true;
                }

                if (TextUtils.isEmpty(strCnPassword)) {
                    confirmPasswordField.requestFocus();
                    AlertUtil.showAlert(getString(R.string.re_pass_blank), this);
                    return true;
                }
                if (strCnPassword.length() < 6) {
                    confirmPasswordField.requestFocus();
                    AlertUtil.showAlert(getString(R.string.re_pass_valid), this);
                    return true;
                }
                if (!strCnPassword.equals(strPassword)) {
                    confirmPasswordField.requestFocus();
                    AlertUtil.showAlert(getString(R.string.re_cn_pass_valid), this);
                    return true;
                }

            } else {
                passwordField.requestFocus();
                AlertUtil.showAlert(getString(R.string.pass_blank), this);
                return true;
            }
        }
        return false;
    }

    /**
     * Position 0 is the "Select Service*" placeholder added by populateServices, so leaving it
     * selected fails whenever the service row is visible.
     */
    private boolean validateService() {
        if (serviceLayout.getVisibility() == View.VISIBLE) {
            if (serviceSpinner.getSelectedItemPosition() == 0) {
                AlertUtil.showAlert(getResources().getString(R.string.select_service), this);
                return true;
            }
        }

        return false;
    }

    /**
     * An empty Skype ID passes; a non-empty one may hold only ASCII letters and digits, so
     * "abc123" passes and "abc.def" fails.
     */
    private boolean validateSkypeId() {
        if (skypeField.getVisibility() == View.VISIBLE) {
            if (!TextUtils.isEmpty(skypeField.getText().toString())) {
                if (!skypeField.getText().toString().matches("[A-Za-z0-9]+")) {
                    skypeField.requestFocus();
                    AlertUtil.showAlert(getString(R.string.re_skype_valid), this);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shrinks the form for an email the server already knows; the email, service, plan, interest
     * and location fields keep their visibility. Hidden fields pass validation and go out as empty
     * strings, so the request shrinks too.
     */
    private void hideFormFields() {
        passwordField.setVisibility(View.GONE);
        confirmPasswordField.setVisibility(View.GONE);
        companyNameField.setVisibility(View.GONE);
        contactPersonField.setVisibility(View.GONE);
        designationField.setVisibility(View.GONE);
        contactAddressField.setVisibility(View.GONE);
        countryInput.setVisibility(View.GONE);
        countryLayout.setVisibility(View.GONE);
        stateInput.setVisibility(View.GONE);
        stateLayout.setVisibility(View.GONE);
        stateInput.setVisibility(View.GONE);
        cityField.setVisibility(View.GONE);
        skypeField.setVisibility(View.GONE);
        mobileLayout.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.GONE);
        websiteField.setVisibility(View.GONE);
    }

    /**
     * getCurrentFocus returns null when no view has focus; then there is no window token and the
     * keyboard is left as it is.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds the subscribe request body or returns null. It reads every value first, using "" for
     * hidden fields, then runs the checks in order and alerts on the first failure, and finally
     * requires the email to equal lastEmail. A null result tells onClick to send nothing.
     */
    private String buildSubscribeJson() {
        JSONObject json = null;
        String subscribeRequest = null;
        String paramEmail = emailField.getText().toString();
        String paramPassword = null;
        String strConfirmPassword = null;
        String paramCompanyName = null;
        if (passwordField.getVisibility() == View.VISIBLE)
            paramPassword = passwordField.getText().toString();
        else
            paramPassword = "";
        if (confirmPasswordField.getVisibility() == View.VISIBLE)
            strConfirmPassword = confirmPasswordField.getText().toString();
        else
            strConfirmPassword = "";

        if (companyNameField.getVisibility() == View.VISIBLE)
            paramCompanyName = companyNameField.getText().toString();
        else
            paramCompanyName = "";

        String paramContactPerson = null;
        if (contactPersonField.getVisibility() == View.VISIBLE)
            paramContactPerson = contactPersonField.getText().toString();
        else
            paramContactPerson = "";

        String paramDesignation = null;
        if (designationField.getVisibility() == View.VISIBLE)
            paramDesignation = designationField.getText().toString();
        else
            paramDesignation = "";

        String paramContactAddress = null;
        if (contactAddressField.getVisibility() == View.VISIBLE)
            paramContactAddress = contactAddressField.getText().toString();
        else
            paramContactAddress = "";

        String paramCountryId = null;
        // Country and state come from the chip selections, not from the text boxes, so typed text
        // that was never picked from the list is ignored.
        if (selectedCountry != null) {
            paramCountryId = selectedCountry.getCountryID();
        }

        String paramStateId = null;
        if (selectedState != null) {
            paramStateId = selectedState.getStateId();
        }

        String strCity = null;
        if (cityField.getVisibility() == View.VISIBLE)
            strCity = cityField.getText().toString();
        else
            strCity = "";

        String strSkype = null;
        if (skypeField.getVisibility() == View.VISIBLE)
            strSkype = skypeField.getText().toString();
        else
            strSkype = "";

        String strMobile = null;
        if (mobileLayout.getVisibility() == View.VISIBLE)
            strMobile = mobileField.getText().toString();
        else
            strMobile = "";

        String strPhone = null;
        if (phoneLayout.getVisibility() == View.VISIBLE)
            strPhone = phoneField.getText().toString();
        else
            strPhone = "";

        String paramWebsite = null;
        if (websiteField.getVisibility() == View.VISIBLE)
            paramWebsite = websiteField.getText().toString();
        else
            paramWebsite = "";

        String strTenderInterested = null;
        if (interestField.getVisibility() == View.VISIBLE)
            strTenderInterested = interestField.getText().toString();
        else
            strTenderInterested = "";

        String strLocation = null;
        if (locationField.getVisibility() == View.VISIBLE)
            strLocation = locationField.getText().toString();
        else
            strLocation = "";

        // Checks run in this order and only the first failure alerts: email, password, company
        // name, country, state, Skype ID, mobile, service, plan, website.
        boolean isCheckPassed = false;
        if (TextUtils.isEmpty(paramEmail)) {
            emailField.requestFocus();
            AlertUtil.showAlert(getString(R.string.re_email_blank), this);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(paramEmail).
                matches()) {
            emailField.requestFocus();
            AlertUtil.showAlert(getString(R.string.re_email_valid), this);
        } else if (validatePassword(paramPassword, strConfirmPassword)) {

        } else if (validateCompanyName(paramCompanyName)) {

        } else if (selectedCountry != null && selectedCountry.getCountryID().equalsIgnoreCase("0")) {
            // A picked country or state whose ID is "0" is rejected here.
            AlertUtil.showAlert(getString(R.string.re_select_country), this);

        } else if (selectedState != null && selectedState.getStateId().equalsIgnoreCase("0")) {
            AlertUtil.showAlert(getString(R.string.select_state), this);

        } else if (validateSkypeId()) {

        } else if (validateMobile(strMobile)) {

        } else if (validateService()) {

        } else if (selectedPlan == null) {
            // Reached when the plan spinner shows its placeholder or plans lacks the chosen
            // position; both leave selectedPlan null.
            AlertUtil.showAlert(this.getResources().getString(R.string.select_plan), this);
        } else if (!TextUtils.isEmpty(websiteField.getText().toString()) &&  !Patterns.WEB_URL.
                matcher(websiteField.getText().toString()).matches()) {
            // The website is checked only when its text is non-empty, and its text is checked even
            // when the field is hidden.
            websiteField.requestFocus();
            AlertUtil.showAlert(getString(R.string.re_website), this);
        } else {
            isCheckPassed = true;
        }
        if (!lastEmail.equalsIgnoreCase(emailField.getText().toString())) {
            isCheckPassed = false;
            lastEmail = emailField.getText().toString();
            emailField.clearFocus();

        }

        if (isCheckPassed) {
            json = new JSONObject();


            try {
                json.put("CompanyName", paramCompanyName);
                json.put("MobileNo", strMobile);
                json.put("EmailId", paramEmail);

                // The password is sent only when non-empty, so a known-email submit, whose
                // password field is hidden, carries no password key.
                if (!TextUtils.isEmpty(paramPassword)) {
                    json.put("Password", paramPassword);
                }

                if (selectedPlan != null)
                    json.put("PLANID", selectedPlan.getSubscriptionPlanID());

                if (selectedPlan != null)
                    json.put("AMOUNT", selectedPlan.getAmount());

                json.put("DeviceType", getString(R.string.DeviceType));
                json.put("ContactPerson", paramContactPerson);
                json.put("DESIGNATION", paramDesignation);
                json.put("CONTACTADDRESS", paramContactAddress);
                // The CountryID and StateID keys appear only when a selection exists.
                if (selectedCountry != null) {
                    json.put("CountryID", paramCountryId);
                }

                if (selectedState != null) {
                    json.put("StateID", paramStateId);
                }

                json.put("City", strCity);
                json.put("SKYPEID", strSkype);
                json.put("PHONENO", strPhone);
                json.put("WEBSITE", paramWebsite);
                json.put("INTERESTEDIN", strTenderInterested);
                json.put("Location", strLocation);

                // Stays "" only if no service or country pick has set it.
                json.put("COMPANYSERVICEID", companyServiceId);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            subscribeRequest = json.toString();

        }
        return subscribeRequest;
    }

    @Override
    public void onClick(View v) {
        // Only the submit button is routed here. A null or empty body from buildSubscribeJson
        // means a check failed or the email is still waiting for its server check, so no request
        // is made.
        if (v == submitButton) {
            if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                String subscribeRequest = buildSubscribeJson();
                if (!TextUtils.isEmpty(subscribeRequest)) {
                    new SubmitSubscriptionTask().execute(subscribeRequest);
                }
            } else {
                AlertUtil.showAlert(getString(R.string.NO_INTERNET), this);
            }
        }
    }

    /**
     * Unlike the other validators, returns true when the email is valid. It reads the field's
     * current text, not the value a task was started with.
     */
    private boolean validateEmail() {
        boolean isValid = false;
        String strEmail = emailField.getText().toString();
        if (TextUtils.isEmpty(strEmail)) {
            emailField.requestFocus();
            AlertUtil.showAlert(getString(R.string.re_email_blank), this);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(strEmail).matches()) {
            emailField.requestFocus();
            AlertUtil.showAlert(getString(R.string.re_email_valid), this);
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Queues one background job for PushNotificationWorker and passes the type under the same key
     * the intent used.
     */
    private void scheduleNotification(int type) {

        Data data = new Data.Builder()
                .putInt(AppConstants.notificationTypeKey, type)
                .build();

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(PushNotificationWorker.class);
        builder.setInputData(data);

        WorkManager.getInstance(this)
                .enqueue(builder.build());
    }

    /**
     * The home arrow closes the screen; any failure to hide the keyboard, such as having no
     * focused view, is swallowed so finish still runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } catch (Exception e) {
                }

                finish();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Does no work off the main thread and only hands back its argument; onPostExecute then checks
     * the field again on the main thread and starts CheckEmailTask with that argument only if the
     * field is still well formed.
     */
    private class ValidateEmailTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {

            return strings[0];
        }

        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            if (validateEmail()) {
                new CheckEmailTask().execute(str);
            }
        }
    }

    /**
     * Loads the plan list and, for any non-empty response, starts the country fetch. Plans are
     * stored in server order, and selectPlan's fixed positions depend on that order.
     */
    private class FetchPlansTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            // An empty or null result from the post is reported as a network error in
            // onPostExecute.
            return apiClient.post("FetchSubscriptionPlan", params[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!TextUtils.isEmpty(response)) {
                try {
                    // Started before parsing, so countries load even when the plan status is not
                    // 200 or the body is not valid JSON.
                    new FetchCountriesTask().execute();

                    LogUtils.logChunked("subscribeR", response);
                    Log.i("Subscription", response);

                    Log.i("subscription", "Jordan");

                    JSONObject responseJson = new JSONObject(response);
                    String statusCode = responseJson.optString("status_code");
                    // Only status "200" fills plans; a 200 with a missing or empty array leaves
                    // plans unchanged, and while it is null every plan pick selects nothing.
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equalsIgnoreCase("200")) {
                        JSONArray resultArray = responseJson.optJSONArray("response");
                        if (resultArray != null && resultArray.length() > 0) {
                            // A fresh list replaces any earlier one, so positions always refer to
                            // the latest response.
                            plans = new ArrayList<SubscriptionBean>();
                            SubscriptionBean subscriptionBean;

                            for (int i = 0; i < resultArray.length(); i++) {
                                JSONObject planObj = resultArray.optJSONObject(i);
                                subscriptionBean = new SubscriptionBean();
                                subscriptionBean.setAmount(planObj.optString("Amount"));
                                // The brief is HTML for the web view. For example, Brief "Basic"
                                // with ValidityInMonths "12" gives "Basic <hr>
                                // &nbsp;&nbsp;&nbsp;&nbsp;12 Months Validity".
                                subscriptionBean.setBrief(planObj.optString("Brief") + " <hr> &nbsp;&nbsp;&nbsp;&nbsp;" + planObj.optString("ValidityInMonths") + " Months Validity");
                                subscriptionBean.setPlanName(planObj.optString("PlanName"));
                                subscriptionBean.setSubscriptionPlanID(planObj.optString("SubscriptionPlanID"));
                                subscriptionBean.setValidityInMonths(planObj.optString("ValidityInMonths"));

                                plans.add(subscriptionBean);
                            }
                        }
                    } else {
                        AlertUtil.showAlert(getString(R.string.NETWORK_ERROR), SubscriptionActivationStep2.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                AlertUtil.showAlert(getString(R.string.NETWORK_ERROR), SubscriptionActivationStep2.this);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can't be cancelled, so it stays until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(SubscriptionActivationStep2.this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Index 0 is the placeholder; indexes 1 and 2 become company service IDs "1" and "2" in
     * populatePlans, so these labels must stay in this order.
     */
    private void populateServices() {

        serviceOptions = new ArrayList<>();
        serviceOptions.add("Select Service*");
        serviceOptions.add("Indian Tender Information");
        serviceOptions.add("Global Tender Information");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, serviceOptions);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        serviceSpinner.setAdapter(dataAdapter);

        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int serviceIndex, long l) {
                Log.i("serviceSelection", String.valueOf(serviceIndex));
                populatePlans(serviceIndex);

                if (!TextUtils.isEmpty(emailField.getText().toString())) {
                    emailField.clearFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Rebuilds the plan labels for a service index and sets companyServiceId to match: index 1
     * offers four plans and index 2 only Corporate. An index outside 0 to 2 keeps companyServiceId
     * and offers just the placeholder.
     */
    private void populatePlans(int serviceIndex) {

        planOptions.clear();
        planOptions.add("Select Plan*");

        if (serviceIndex == 0) {
            // default selected item
            companyServiceId = "";
            // Going back to the service placeholder also drops the plan, so a submit is blocked
            // until a service and a plan are chosen again.
            selectedPlan = null;
            planLayout.setVisibility(View.GONE);
        } else if (serviceIndex == 1) {
            // These labels must match the strings that selectPlan compares against.
            companyServiceId = "1";
            planOptions.add("Corporate");
            planOptions.add("India");
            planOptions.add("5 State");
            planOptions.add("1 State");

        } else if (serviceIndex == 2) {
            companyServiceId = "2";
            planOptions.add("Corporate");

        }

        // A new adapter and listener are installed on each call, so the serviceIndex captured by
        // the listener is always the latest one.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, planOptions);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        planSpinner.setAdapter(dataAdapter);

        planSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // As in buildSubscribeJson, a changed email is remembered and loses focus so the
                // focus listener checks it with the server.
                if (!lastEmail.equalsIgnoreCase(emailField.getText().toString())) {
                    lastEmail = emailField.getText().toString();
                    emailField.clearFocus();

                }
                selectPlan(serviceIndex, i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void showPlanDetails(int index) {
        // Without the plan list (its fetch failed), or with fewer plans than the label assumes,
        // no plan is picked.
        if (plans == null || index >= plans.size()) {
            planLayout.setVisibility(View.GONE);
            selectedPlan = null;
            return;
        }
        planLayout.setVisibility(View.VISIBLE);
        // The brief is loaded as HTML with an empty base URL; its <hr> and &nbsp; markup come from
        // FetchPlansTask.
        briefWebView.loadDataWithBaseURL("", plans.get(index).getBrief(), "text/html", "UTF-8", "");
        planNameView.setText(plans.get(index).getPlanName());
        selectedPlan = plans.get(index);

    }

    /**
     * Maps the chosen label to a fixed position in plans. The lookup assumes plans is in the order
     * Corporate, India, 5 State, 1 State, Global Plan; showPlanDetails picks nothing for a position
     * the list lacks. Both services map "Corporate" to plans[0].
     */
    private void selectPlan(int serviceIndex, int i) {

        // The label text, not the position i, decides the plan; with service 1, "5 State" sits at
        // spinner position 3 and selects plans[2].
        Log.i("selectedPlan", planSpinner.getSelectedItem().toString());

        // The placeholder clears any earlier choice, so a submit without a plan is rejected.
        if (planSpinner.getSelectedItem().toString().equalsIgnoreCase("Select Plan*")) {
            planLayout.setVisibility(View.GONE);
            selectedPlan = null;
        } else {

            if (planSpinner.getSelectedItem().toString().equalsIgnoreCase("Corporate")) {
                showPlanDetails(0);
            } else if (planSpinner.getSelectedItem().toString().equalsIgnoreCase("India")) {
                showPlanDetails(1);
            } else if (planSpinner.getSelectedItem().toString().equalsIgnoreCase("5 State")) {
                showPlanDetails(2);
            } else if (planSpinner.getSelectedItem().toString().equalsIgnoreCase("1 State")) {
                showPlanDetails(3);
            } else if (planSpinner.getSelectedItem().toString().equalsIgnoreCase("Global Plan")) {
                showPlanDetails(4);
            }
        }
    }

    /**
     * Sends the checked request. On status "111" with a payment URL it hands over to the payment
     * web view and closes this screen; any other outcome shows the network error alert and leaves
     * the form as it is.
     */
    private class SubmitSubscriptionTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SubscriptionActivationStep2.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return apiClient.post(AppConstants.subscribeUserMethod, params[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!TextUtils.isEmpty(response)) {
                try {

                    Log.i("subscribeResponse", response);

                    // A body that is not JSON only prints a stack trace; neither an alert nor the
                    // payment screen appears.
                    JSONObject responseJson = new JSONObject(response);
                    String statusCode = responseJson.optString("status_code");
                    String message = responseJson.optString("status_msg");
                    String paymentUrl = responseJson.optString("PaymentUrl");
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equalsIgnoreCase("111")
                            && !TextUtils.isEmpty(paymentUrl)) {
                        Toast.makeText(SubscriptionActivationStep2.this, "Subscribe successfully", Toast.LENGTH_LONG).show();
                        Intent paymentIntent = new Intent(SubscriptionActivationStep2.this, WebViewActivity.class);
                        paymentIntent.putExtra("PaymentUrl", paymentUrl);
                        startActivity(paymentIntent);
                        // finish removes this form, so coming back from the payment screen does
                        // not reopen it.
                        finish();


                    } else {
                        AlertUtil.showAlert(getString(R.string.NETWORK_ERROR), SubscriptionActivationStep2.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                AlertUtil.showAlert(getString(R.string.NETWORK_ERROR), SubscriptionActivationStep2.this);
            }
        }
    }

    /**
     * Asks the server whether the email is known and reshapes the form by status code. "100" gives
     * a known user the smaller form, "111" offers payment, "110" and "109" show the server
     * message, and "103" or "No Data Found" opens the full form. Any other code reports the email
     * as unavailable. An empty or non-JSON response changes nothing.
     */
    private class CheckEmailTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("DeviceType", getString(R.string.DeviceType));
                jsonObject.put("EmailID", params[0]);
                // A passed-in email is always checked against service "1"; a typed one uses the
                // current service, which may still be "".
                jsonObject.put("COMPANYSERVICEID", isEmailPrefilled ? "1" : companyServiceId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs on the background thread and reads isEmailPrefilled and companyServiceId as
            // they are at that moment.
            return apiClient.post(AppConstants.checkEmailDuplicateMethod, jsonObject.toString());
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    String statusCode = responseObject.optString("status_code");
                    String statusMessage = responseObject.optString("status_msg");

                    // UserId, status_msg and CountryID must all be non-empty, or this response is
                    // ignored.
                    if (statusCode != null && statusCode.equals("100")) {
                        String userId = responseObject.optString("UserId");
                        String countryId = responseObject.optString("CountryID");
                        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(statusMessage)
                                && !TextUtils.isEmpty(countryId)) {

                            // Recording the email here lets the next submit pass the lastEmail
                            // check without another server check; LeadRequestTask also reads it,
                            // so it must be set before that task starts.
                            lastEmail = emailField.getText().toString();

                            new LeadRequestTask().execute();
                            // hiding the form fields
                            hideFormFields();
                            // For country ID "101" the service picker stays visible; for any other
                            // country the plans are fixed to service 2, whose only plan is
                            // Corporate, and the picker is hidden.
                            if(countryId.equalsIgnoreCase("101")) {
                                serviceLayout.setVisibility(View.VISIBLE);
                            }
                            else{
                                populatePlans(2);
                                serviceLayout.setVisibility(View.GONE);
                            }
                        }

                    } else if (statusCode != null && statusCode.equals("111")) {
                        // showing payment dialog
                        String userId = responseObject.optString("UserId");
                        // The payment URL may be empty here; only UserId and the message are
                        // required before the dialog is shown.
                        String paymentUrl = responseObject.optString("PaymentUrl");
                        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(statusMessage)) {
                            buildPaymentDialog(statusMessage, paymentUrl);
                        }

                    } else if (statusCode != null && statusCode.equals("110")) {
                        // status_msg may hold HTML, so it is turned into plain text before the
                        // alert.
                        statusMessage = Html.fromHtml(statusMessage).toString();
                        AlertUtil.showAlert(statusMessage, SubscriptionActivationStep2.this);
                    } else if (statusCode != null && statusCode.equals("109")) {
                        statusMessage = Html.fromHtml(statusMessage).toString();
                        AlertUtil.showAlert(statusMessage, SubscriptionActivationStep2.this);
                    } else if (statusCode == null || statusCode.equals("103")
                            || statusMessage == null || statusMessage.equalsIgnoreCase("No Data Found")) {
                        // Full form for an email the server does not know; both spinners go back
                        // to their placeholders.
                        showFormFields();
                    } else {
                        // Focus returns to the email so it can be edited; leaving the field again
                        // runs the check again.
                        emailField.requestFocus();
                        AlertUtil.showAlert("Email ID not available", SubscriptionActivationStep2.this);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads the country list, sets up the country picker and selects the entry named India by
     * default, then starts the state fetch. It runs only after a non-empty plan response.
     */
    private class FetchCountriesTask extends AsyncTask<Void, Void, String> {

        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Void... voids) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("DeviceType", getString(R.string.DeviceType));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return apiClient.post("FetchCountry", jsonObject.toString());
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            LogUtils.logLargeChunked("CountryResponse", response);
            if(progressDialog!=null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
            if(!TextUtils.isEmpty(response)){
                try{
                    JSONObject responseJson = new JSONObject(response);
                    String statusCode = responseJson.optString("status_code");

                    if(!TextUtils.isEmpty(statusCode) && statusCode.equals("200")){
                        JSONObject countryJson;
                        JSONArray countriesArray = responseJson.optJSONArray("response");
                        // Starts as a new, empty bean; if no entry is named India, ignoring case,
                        // that empty bean becomes the default selection.
                        CountryBean indiaCountry = new CountryBean();
                        if(countriesArray!=null && countriesArray.length()>0){
                            CountryBean countryBean;
                            countries = new ArrayList<CountryBean>();
                            for(int index=0; index<countriesArray.length(); index++){
                                countryJson = countriesArray.optJSONObject(index);
                                countryBean = new CountryBean();
                                countryBean.setCountryID(countryJson.optString("CountryID"));
                                countryBean.setCountryName(countryJson.optString("CountryName"));
                                countryBean.setIsdCode(countryJson.optString("IsdCode"));
                                countryBean.setRegionId(countryJson.optString("RegionId"));
                                if(countryJson.optString("CountryName").equalsIgnoreCase("India")){
                                    indiaCountry = countryBean;
                                }
                                countries.add(countryBean);
                            }

                            if(countries!=null && countries.size()>0){
                                ArrayAdapter<CountryBean> countryAdapter =
                                        new ArrayAdapter<CountryBean>(SubscriptionActivationStep2.this, android.R.layout.simple_dropdown_item_1line, countries);
                                countryInput.setAdapter(countryAdapter);

                                // Picking a country sets the ISD prefix and clears both phone
                                // numbers, since their prefix changed. ID "101" shows state and
                                // city, hides Skype and sets service "1"; any other ID hides state
                                // and city, shows Skype and sets service "2".
                                countryInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                        hideKeyboard();
                                        CountryBean country = (CountryBean) adapterView.getItemAtPosition(i);

                                        if(country!=null){
                                            applyIsdIcon(country.getIsdCode());
                                            TextKeyListener.clear(mobileField.getText());
                                            TextKeyListener.clear(phoneField.getText());
                                            selectedCountry = country;
                                            if(country.getCountryID().equals("101")){
                                                companyServiceId = "1";
                                                // hide/show the state and city field
                                                // hide the skype field for indian users.
                                                stateInput.setVisibility(View.VISIBLE);
                                                addCountryChip(country);

                                                // States are fetched once and reused; a fetch starts
                                                // here only when none are loaded yet.
                                                if(states!=null && !states.isEmpty()){
                                                    stateInput.setVisibility(View.VISIBLE);
                                                    cityField.setVisibility(View.VISIBLE);
                                                    skypeField.setVisibility(View.GONE);
                                                }
                                                else{
                                                    new FetchStatesTask().execute();
                                                }
                                            }
                                            else{
                                                addCountryChip(country);
                                                companyServiceId = "2";
                                                stateInput.setVisibility(View.GONE);
                                                cityField.setVisibility(View.GONE);
                                                skypeField.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        // The typed text is cleared after every pick, because the
                                        // chip now shows the choice.
                                        TextKeyListener.clear(countryInput.getText());
                                    }

                                });

                                // Applies the India entry as if it had been picked, sets service
                                // "1", and starts a state fetch even if states are already loaded.
                                applyIsdIcon(indiaCountry.getIsdCode());
                                selectedCountry = indiaCountry;
                                companyServiceId = "1";
                                addCountryChip(indiaCountry);
                                new FetchStatesTask().execute();
                            }

                        }
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SubscriptionActivationStep2.this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Fetches the states for country ID "101", whichever country is selected, and sets up the
     * state picker, where a pick stores selectedState and shows it as a chip.
     */
    protected class FetchStatesTask extends AsyncTask<Void, Void, String>{

        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Void... voids) {
            JSONObject jsonObject = new JSONObject();
            try{
                jsonObject.put("DeviceType", getString(R.string.DeviceType));
                jsonObject.put("CountryID", "101");
            }
            catch (JSONException e){
                e.printStackTrace();
            }
            return apiClient.post("FetchState", jsonObject.toString());
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // All parsing sits inside this check, so states are used only if the dialog was still
            // showing when the response arrived.
            if(progressDialog.isShowing()){
                progressDialog.dismiss();
                if(!TextUtils.isEmpty(response)){
                    try{
                        JSONObject responseJson = new JSONObject(response);
                        String statusCode = responseJson.optString("status_code");
                        if(!TextUtils.isEmpty(statusCode) && statusCode.equals("200")){
                            JSONObject stateObject;
                            JSONArray statesArray = responseJson.optJSONArray("response");
                            if(statesArray!=null && statesArray.length()>0){
                                StateBean stateBean;
                                // A new list replaces any earlier one, and the country picker's
                                // later check then sees states as loaded.
                                states = new ArrayList<StateBean>();
                                for(int index=0; index<statesArray.length(); index++){
                                    stateObject = statesArray.optJSONObject(index);
                                    stateBean = new StateBean();
                                    stateBean.setStateId(stateObject.optString("StateId"));
                                    stateBean.setStateName(stateObject.optString("StateName"));
                                    states.add(stateBean);
                                }

                                if(states!=null && states.size()>0){
                                    ArrayAdapter<StateBean> stateAdapter =
                                            new ArrayAdapter<StateBean>(SubscriptionActivationStep2.this, android.R.layout.simple_dropdown_item_1line,
                                                    states);
                                    stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    stateInput.setAdapter(stateAdapter);
                                    stateInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                            hideKeyboard();
                                            StateBean state = (StateBean) adapterView.getItemAtPosition(i);
                                            if(state!=null){
                                                selectedState = state;
                                                addStateChip(state);

                                            }
                                            // Typed state text is cleared after a pick, because
                                            // the chip now shows the choice.
                                            TextKeyListener.clear(stateInput.getText());
                                        }
                                    });
                                }
                            }
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            progressDialog = new ProgressDialog(SubscriptionActivationStep2.this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Reports the known email to the lead tracking method with the fixed ATTAMPTFROM value "2";
     * the reply is only logged.
     */
    private class LeadRequestTask extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... strings) {
            JSONObject requestJson = new JSONObject();
            try{
                requestJson.put("DeviceType", getString(R.string.DeviceType));
                // lastEmail is read on the background thread; CheckEmailTask sets it before
                // starting this task.
                requestJson.put("EMAILID", lastEmail);
                requestJson.put("ATTAMPTFROM", "2");
                Log.i("leadActivityRequest", requestJson.toString());
            }
            catch (JSONException e){
                e.printStackTrace();
            }
            return apiClient.post(AppConstants.leadActivityTrackingMethod, requestJson.toString());
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if(!TextUtils.isEmpty(response)){
                try {
                    Log.i("leadActivityResponse", response);

                    // Parsing only turns a malformed body into a printed stack trace; no field of
                    // the reply is read.
                    JSONObject jsonObject = new JSONObject(response);
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a picked country as a removable chip in place of the text box. The row is stored as
     * the cross icon's tag, so the click handler removes exactly that row.
     */
    private void addCountryChip(final CountryBean country){
        View row = inflater.inflate(R.layout.chip_layout, null, false);
        if(row!=null && countryLayout!=null) {
            countryInput.setVisibility(View.GONE);
            countryLayout.setVisibility(View.VISIBLE);
            TextView chip = (TextView) row.findViewById(R.id.textChip);
            ImageView crossIcon = (ImageView) row.findViewById(R.id.imgCross);

            if(country!=null && chip!=null){
                chip.setText(country.getCountryName());
            }

            if(crossIcon!=null && country!=null){
                crossIcon.setTag(row);
                crossIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removing the country chip also drops the state: both selections are
                        // cleared, all state chips are removed, the state input is hidden, and the
                        // country box is shown again for a new pick.
                        View parentLayout = (View) view.getTag();
                        if(countryLayout!=null && parentLayout!=null){
                            selectedCountry = null;
                            selectedState = null;
                            countryLayout.removeView(parentLayout);
                            stateLayout.removeAllViews();
                            stateLayout.setVisibility(View.GONE);
                            stateInput.setVisibility(View.GONE);
                            countryInput.setVisibility(View.VISIBLE);
                            countryLayout.setVisibility(View.GONE);
                            countryInput.requestFocus();
                            // An empty code makes applyIsdIcon set zero padding on both number
                            // fields.
                            applyIsdIcon("");
                        }
                    }
                });
            }

            countryLayout.addView(row);
        }

    }

    /**
     * Same chip pattern as addCountryChip, but for the state; removing the chip brings back the
     * state text box for a new pick.
     */
    private void addStateChip(final StateBean state){
        View row = inflater.inflate(R.layout.chip_layout, null, false);
        if(row!=null && stateLayout!=null) {
            stateInput.setVisibility(View.GONE);
            stateLayout.setVisibility(View.VISIBLE);
            TextView chip = (TextView) row.findViewById(R.id.textChip);
            ImageView crossIcon = (ImageView) row.findViewById(R.id.imgCross);

            if(state!=null && chip!=null){
                chip.setText(state.getStateName());
            }

            if(crossIcon!=null && state!=null){
                crossIcon.setTag(row);
                crossIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        View parentLayout = (View) view.getTag();
                        if(stateLayout!=null && parentLayout!=null){
                            stateLayout.removeView(parentLayout);
                            stateInput.setVisibility(View.VISIBLE);
                            stateLayout.setVisibility(View.GONE);
                        }
                    }
                });
            }

            stateLayout.addView(row);
        }
    }

    /**
     * Brings back the full registration form for a new email, including the service picker, and
     * resets both spinners to their placeholders so a service and a plan must be chosen again. The
     * Skype field keeps whatever visibility the country pick gave it.
     */
    private void showFormFields(){
        passwordField.setVisibility(View.VISIBLE);
        confirmPasswordField.setVisibility(View.VISIBLE);
        companyNameField.setVisibility(View.VISIBLE);
        contactPersonField.setVisibility(View.VISIBLE);
        designationField.setVisibility(View.VISIBLE);
        contactAddressField.setVisibility(View.VISIBLE);
        countryLayout.setVisibility(View.VISIBLE);
        stateInput.setVisibility(View.VISIBLE);
        cityField.setVisibility(View.VISIBLE);
        // the skype field is shown or hidden by the country selection
        mobileLayout.setVisibility(View.VISIBLE);
        phoneLayout.setVisibility(View.VISIBLE);
        websiteField.setVisibility(View.VISIBLE);
        // initialization of service spinner
        serviceLayout.setVisibility(View.VISIBLE);
        serviceSpinner.setSelection(0);
        planSpinner.setSelection(0);
    }

    /**
     * Draws the ISD code at the start of both number fields. Padding grows by 30 pixels per
     * character, so a three-character code gets 90. A null code leaves the fields unchanged.
     */
    private void applyIsdIcon(String isdCode){
        if(isdCode!=null){
            mobileField.setCompoundDrawablesWithIntrinsicBounds(
                    new TextDrawable(isdCode), null, null, null
            );
            mobileField.setCompoundDrawablePadding(isdCode.length()*30);
            phoneField.setCompoundDrawablesWithIntrinsicBounds(
                    new TextDrawable(isdCode), null, null, null
            );
            phoneField.setCompoundDrawablePadding(isdCode.length()*30);
        }
    }

    /**
     * The dialog can't be cancelled, so OK is the only way out; it opens the payment web view with
     * the URL and closes this screen.
     */
    private void buildPaymentDialog(String message, final String paymentUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SubscriptionActivationStep2.this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        Intent intent = new Intent(SubscriptionActivationStep2.this, WebViewActivity.class);
                        intent.putExtra("PaymentUrl", paymentUrl);
                        SubscriptionActivationStep2.this.startActivity(intent);
                        SubscriptionActivationStep2.this.finish();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
