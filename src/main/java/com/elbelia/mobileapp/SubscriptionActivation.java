/*
 * Runs a sign-up screen where the user picks a subscription plan, fills in company and contact
 * details and submits them to a remote API. On creation it posts a plan request. A successful plan
 * load installs the list adapter and starts the country fetch, and each country selection starts a
 * state fetch for that country, so the lists fill in as a chain. Leaving the email field runs a
 * local format check and then a server availability check that can flag the field. The submit
 * button turns the form into a JSON body, posts it, and on success opens WebViewActivity and
 * closes this screen. All network calls run in AsyncTask subclasses that share one ApiClient and
 * write their results back into the activity's fields on the main thread.
 */
package com.elbelia.mobileapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.adapter.SubscriptionPlanAdapter;
import app.tender247.util.AppConstants;
import app.tender247.util.NetworkUtils;

import com.elbelia.bean.CountryBean;
import com.elbelia.bean.StateBean;
import com.elbelia.bean.SubscriptionBean;

import analytics.AnalyticsManager;
import analytics.HitBuilder;
import analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import alert.AlertUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

/**
 * Acts as its own click listener; onClick reacts only to the submit button, which bindViews
 * registers.
 */
public class SubscriptionActivation extends AppCompatActivity implements View.OnClickListener {

    /**
     * Assigned in bindViews and read again at submit time by buildSubscriptionRequest, so they
     * hold whatever the user has typed at that moment.
     */
    private EditText emailField, passwordField, confirmPasswordField, companyNameField, contactPersonField,
            designationField, contactAddressField, mobileField, phoneField, websiteField, interestedInField;
    private Button submitButton;
    /**
     * Filled by PlanFetchTask and handed to the list adapter. This class only reads each bean's
     * selected flag, in buildSubscriptionRequest, to find the chosen plan.
     */
    private ArrayList<SubscriptionBean> plans;
    /**
     * The same list and order that the country spinner's adapter shows, so the spinner's item
     * position can index it directly.
     */
    private List<CountryBean> countries;
    /**
     * Replaced as a whole by each successful StateFetchTask and backs the state spinner's adapter.
     */
    private List<StateBean> states;
    private SubscriptionPlanAdapter planAdapter;
    private Spinner countrySpinner, stateSpinner;
    private TextView emptyView;
    private ExpandableListView planList;
    private View footerView, headerView;
    /**
     * Maps each plan to itself; it is rebuilt together with plans on every successful plan fetch
     * and passed to the adapter along with the list.
     */
    private HashMap<SubscriptionBean, SubscriptionBean> planMap;
    /**
     * Created in onCreate before any task starts and shared by every AsyncTask below.
     */
    private ApiClient apiClient;
    private TextView titleText;
    private ActionBar actionBar;

    /**
     * Returns the JSON body for the subscribe call, or null when a check fails. The checks run in
     * a fixed order and stop at the first failure, which gets an error message and focus, so the
     * user sees one problem at a time. For example, a valid email with a 5-character password
     * flags only the password field, even if the company name is also blank.
     */
    private String buildSubscriptionRequest() {
        String email, password, confirmPassword, companyName, mobileNo, contactPerson;
        String phoneNo, website, tenderInterested, contactAddress, designation;
        CountryBean country;
        StateBean state;

        // Becomes true only in the mobile branch, which is reached only when every earlier check
        // has passed.
        boolean valid = false;

        email = emailField.getText().toString();
        password = passwordField.getText().toString();
        confirmPassword = confirmPasswordField.getText().toString();
        companyName = companyNameField.getText().toString();
        contactPerson = contactPersonField.getText().toString();
        designation = designationField.getText().toString();
        contactAddress = contactAddressField.getText().toString();
        // getSelectedItem yields null while a spinner has no items, and the JSON step then leaves
        // out that ID.
        country = (CountryBean) countrySpinner.getSelectedItem();
        state = (StateBean) stateSpinner.getSelectedItem();
        mobileNo = mobileField.getText().toString();
        phoneNo = phoneField.getText().toString();
        website = websiteField.getText().toString();
        tenderInterested = interestedInField.getText().toString();

        // The first plan flagged as selected wins; any later selected plans are ignored.
        SubscriptionBean selectedPlan = null;
        for (int i = 0; i < plans.size(); i++) {
            if (plans.get(i).isSelected()) {
                selectedPlan = plans.get(i);
                break;
            }
        }
        if (selectedPlan == null) {
            AlertUtil.showAlert("Please select plan", this);
        } else {

            if (TextUtils.isEmpty(email)) {
                emailField.requestFocus();
                emailField.setError(getString(R.string.re_email_blank));
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailField.requestFocus();
                emailField.setError(getString(R.string.re_email_valid));
            } else if (TextUtils.isEmpty(password)) {
                passwordField.setError(getString(R.string.re_pass_blank));
                passwordField.requestFocus();
            } else if (password.length() < 6) {
                passwordField.setError(getString(R.string.re_pass_valid));
                passwordField.requestFocus();
            } else if (TextUtils.isEmpty(confirmPassword)) {
                confirmPasswordField.setError(getString(R.string.re_pass_blank));
                confirmPasswordField.requestFocus();
            } else if (confirmPassword.length() < 6) {
                confirmPasswordField.setError(getString(R.string.re_pass_valid));
                confirmPasswordField.requestFocus();
            } else if (!confirmPassword.equals(password)) {
                confirmPasswordField.setError(getString(R.string.re_cn_pass_valid));
                confirmPasswordField.requestFocus();
            } else if (TextUtils.isEmpty(companyName)) {
                companyNameField.setError(getString(R.string.re_company_name));
                companyNameField.requestFocus();
            } else if (companyName.length() < 3) {
                companyNameField.setError(getString(R.string.re_company_name_valid));
                companyNameField.requestFocus();
            } else if (!TextUtils.isEmpty(mobileNo)) {
                valid = true;
            } else {
                mobileField.setError(getString(R.string.re_mobile));
                mobileField.requestFocus();
            }
        }

        if (valid) {
            JSONObject object = new JSONObject();

            // The six required keys go in first. Optional keys are added only when non-empty, so
            // the server never receives blank strings for them.
            try {
                object.put("CompanyName", companyName);
                object.put("MobileNo", mobileNo);
                object.put("EmailId", email);
                object.put("Password", password);
                object.put("PlanID", selectedPlan.getSubscriptionPlanID());
                object.put("Amount", selectedPlan.getAmount());

                if (!TextUtils.isEmpty(contactPerson)) {
                    object.put("ContactPerson", contactPerson);
                }
                if (!TextUtils.isEmpty(designation)) {
                    object.put("Designation", designation);
                }
                if (!TextUtils.isEmpty(contactAddress)) {
                    object.put("ContactAddress", contactAddress);
                }
                // The country and state IDs are sent whenever a spinner has a selection, even
                // though the user may never have touched it.
                if (country != null) {
                    object.put("CountryID", country.getCountryID());
                }
                if (state != null) {
                    object.put("StateID", state.getStateId());
                }
                if (!TextUtils.isEmpty(phoneNo)) {
                    object.put("PhoneNo", phoneNo);
                }
                if (!TextUtils.isEmpty(website)) {
                    object.put("Website", website);
                }
                if (!TextUtils.isEmpty(tenderInterested)) {
                    object.put("InterestedIn", tenderInterested);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object.toString();
        } else {
            return null;
        }


    }

    /**
     * Must run after setContentView. It assigns the fields that the rest of the class reads, and
     * it wires the email focus-loss check and the submit click.
     */
    private void bindViews() {
        titleText = findViewById(R.id.title_02);
        emailField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        confirmPasswordField = findViewById(R.id.confirmPassword);
        companyNameField = findViewById(R.id.companyname);
        contactPersonField = findViewById(R.id.contactPerson);
        designationField = findViewById(R.id.designation);
        contactAddressField = findViewById(R.id.contactAddress);
        countrySpinner = findViewById(R.id.country_spinner);
        stateSpinner = findViewById(R.id.state_spinner);
        mobileField = findViewById(R.id.mobileNo);
        phoneField = findViewById(R.id.phoneNo);
        websiteField = findViewById(R.id.website);
        interestedInField = findViewById(R.id.tenderInterested);
        submitButton = findViewById(R.id.btnSubmit);

        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // b is false when focus leaves the field, so the check fires once per exit from
                // the field and not on each keystroke.
                if (!b) {
                    if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                        // The task carries the text as it was at the moment focus was lost.
                        EmailPrecheckTask task = new SubscriptionActivation.EmailPrecheckTask();
                        task.execute(emailField.getText().toString());
                    } else {
                        // Without a connection, the user only gets a toast and the email is not
                        // checked against the server.
                        Toast.makeText(getApplicationContext(), getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        submitButton.setOnClickListener(this);
    }

    /**
     * Applies the same two email checks that open buildSubscriptionRequest. On failure it sets the
     * error, pulls focus back to the email field and returns false.
     */
    private boolean validateEmail() {
        String email = emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            emailField.requestFocus();
            emailField.setError(getString(R.string.re_email_blank));
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.requestFocus();
            emailField.setError(getString(R.string.re_email_valid));
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSubmit) {
            if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                String request = buildSubscriptionRequest();
                // A null result means validation failed and the failing field already shows its
                // error, so nothing is posted.
                if (!TextUtils.isEmpty(request)) {
                    SubmitSubscriptionTask task = new SubmitSubscriptionTask();
                    task.execute(request);
                }
            } else {
                // With no connection the form is not validated at all; the user only sees the
                // alert.
                AlertUtil.showAlert(getString(R.string.NO_INTERNET), this);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen rather than navigating to a parent
            // activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subsription_activation);

        // Sends one screen-view hit each time onCreate runs, and that includes recreations of the
        // activity.
        Tracker eTracker = ((T247Appliction) getApplication()).getTracker(T247Appliction.TrackerType.APP_TRACKER);
        eTracker.setScreenName("Subscription");
        eTracker.send(new HitBuilder().build());


        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        apiClient = new ApiClient();
        planList = findViewById(R.id.expandable_listView);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the list adopts them as footer and header views.
        footerView = inflater.inflate(R.layout.footer_subscription, null);
        headerView = inflater.inflate(R.layout.header_subscriber, null);
        emptyView = findViewById(R.id.empty_View);
        planList.setEmptyView(emptyView);
        // The header and footer are attached here, before PlanFetchTask later calls setAdapter on
        // the list.
        planList.addFooterView(footerView);
        planList.addHeaderView(headerView);
        bindViews();
        // Clears the button's text transformation so the label is drawn as written, without
        // all-caps styling.
        submitButton.setTransformationMethod(null);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Places the group indicator near the right edge. On a 1080-pixel-wide screen at density
        // 3, dpToPx(50)=150 and dpToPx(10)=30, so the bounds run from 930 to 1050.
        planList.setIndicatorBoundsRelative(width - dpToPx(50), width - dpToPx(10));


        // Keeps only one plan group expanded at a time
        planList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // Holds -1 until a group has been expanded for the first time.
            int lastExpanded = -1;

            @Override
            public void onGroupExpand(int groupPosition) {
                // Trace: expanding group 2 and then group 4 collapses 2 and records 4. Expanding 4
                // again after collapsing it by hand collapses nothing.
                if (groupPosition != lastExpanded) {
                    planList.collapseGroup(lastExpanded);
                }
                lastExpanded = groupPosition;
            }
        });

        if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            JSONObject object = new JSONObject();
            try {
                // The DeviceType value comes from a string resource. The plan, country, state and
                // email-check bodies all include it.
                object.put("DeviceType", getString(R.string.DeviceType));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This starts the fetch chain: the plans come first, and the country fetch starts only
            // once the plans have loaded.
            new SubscriptionActivation.PlanFetchTask().execute(object.toString());
        } else {
            // With no connection nothing is fetched. The empty view shows the message, and nothing
            // in this class retries.
            emptyView.setText(getString(R.string.NO_INTERNET));
        }

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position i indexes countries, the list that backs the spinner's adapter, so
                // the two stay in step.
                CountryBean country = countries.get(i);
                new StateFetchTask(country).execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }
    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getInstance(this).reportActivityStop(this);
    }
    /**
     * Loads the states for one country. It shows a modal progress dialog and fills the state
     * spinner when the server answers "200" with a non-empty array.
     */
    protected class StateFetchTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        CountryBean country;

        StateFetchTask(CountryBean country) {
            this.country = country;
        }

        @Override
        protected String doInBackground(Void... voids) {
            JSONObject object = new JSONObject();
            try {
                object.put("DeviceType", getString(R.string.DeviceType));
                // If no country was given, it falls back to the fixed ID shown here.
                object.put("CountryID", country != null ? country.getCountryID() : "101");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return apiClient.post("FetchState", object.toString());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The reply is parsed only while the dialog is still showing. The dialog cannot be
            // cancelled, so it normally is showing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (!TextUtils.isEmpty(s)) {
                    try {

                        JSONObject jsonResult = new JSONObject(s);
                        String statusCode = jsonResult.optString("status_code");
                        // This requires an exact "200". Any other status leaves the previous
                        // states and adapter in place.
                        if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                            JSONArray result = jsonResult.optJSONArray("response");
                            JSONObject data;
                            if (result != null) {
                                if (result.length() > 0) {
                                    // The states list is replaced as a whole. A missing or empty
                                    // array leaves the old list and spinner untouched.
                                    states = new ArrayList<>();
                                    for (int i = 0; i < result.length(); i++) {
                                        data = result.optJSONObject(i);
                                        StateBean bean = new StateBean();
                                        bean.setStateId(data.optString("StateId"));
                                        bean.setStateName(data.optString("StateName"));
                                        states.add(bean);
                                    }

                                    if (states != null && states.size() > 0) {
                                        ArrayAdapter<StateBean> adapter = new ArrayAdapter<StateBean>(SubscriptionActivation.this, android.R.layout.simple_spinner_item, states);
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        stateSpinner.setAdapter(adapter);
                                    }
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
            progressDialog = new ProgressDialog(SubscriptionActivation.this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Posts the request body that onCreate built, and on success builds plans, planMap and the
     * list adapter.
     */
    private class PlanFetchTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... strings) {
            return apiClient.post("FetchSubscriptionPlan", strings[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The null check guards the dismiss call in case onPreExecute did not create the
            // dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            JSONObject jsonResult;
            if (!TextUtils.isEmpty(s)) {
                try {
                    Log.i("subscription", s);
                    jsonResult = new JSONObject(s);
                    String statusCode = jsonResult.optString("status_code");
                    // The status is compared case-insensitively here. For a numeric code this
                    // behaves the same as the exact match used by the other tasks.
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equalsIgnoreCase("200")) {
                        JSONArray result = jsonResult.optJSONArray("response");
                        JSONObject data;
                        if (result != null) {
                            if (result.length() > 0) {
                                // Both collections are rebuilt from scratch, so plans from an
                                // earlier fetch do not survive.
                                plans = new ArrayList<>();
                                planMap = new HashMap<>();
                                for (int i = 0; i < result.length(); i++) {
                                    data = result.optJSONObject(i);
                                    SubscriptionBean bean = new SubscriptionBean();
                                    bean.setAmount(data.optString("Amount"));
                                    bean.setBrief(data.optString("Brief"));
                                    bean.setPlanName(data.optString("PlanName"));
                                    bean.setSubscriptionPlanID(data.optString("SubscriptionPlanID"));
                                    bean.setValidityInMonths(data.optString("ValidityInMonths"));
                                    plans.add(bean);
                                }
                                if (plans != null && plans.size() > 0) {
                                    for (int i = 0; i < plans.size(); i++) {
                                        planMap.put(plans.get(i), plans.get(i));
                                    }
                                }
                                if (planMap != null && plans != null && planMap.size() > 0 && plans.size() > 0) {
                                    planAdapter = new SubscriptionPlanAdapter(SubscriptionActivation.this, plans, planMap);
                                    planList.setAdapter(planAdapter);
                                    // The country fetch is chained only after the plans are shown.
                                    // If the plan fetch fails, the country and state spinners stay
                                    // empty.
                                    new CountryFetchTask().execute();
                                }
                            }
                        }
                    } else {
                        // A non-200 status shows the error text. A 200 reply with an empty array
                        // leaves the empty view's text as it was.
                        emptyView.setText(getString(R.string.NETWORK_ERROR));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                emptyView.setText(getString(R.string.NETWORK_ERROR));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SubscriptionActivation.this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Loads the country list, with its own modal dialog, and installs it in the country spinner.
     */
    private class CountryFetchTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Void... voids) {

            JSONObject object = new JSONObject();
            try {
                object.put("DeviceType", getString(R.string.DeviceType));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return apiClient.post("FetchCountry", object.toString());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // As in StateFetchTask, parsing happens only while this task's dialog is still
            // showing.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (!TextUtils.isEmpty(s)) {
                    try {

                        JSONObject jsonResult = new JSONObject(s);
                        String statusCode = jsonResult.optString("status_code");
                        if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                            JSONArray result = jsonResult.optJSONArray("response");
                            JSONObject data;
                            if (result != null) {
                                if (result.length() > 0) {
                                    // The list is replaced only when the array has entries, so the
                                    // spinner listener always indexes the list that backs the
                                    // current adapter.
                                    countries = new ArrayList<>();
                                    for (int i = 0; i < result.length(); i++) {
                                        data = result.optJSONObject(i);
                                        CountryBean bean = new CountryBean();
                                        bean.setCountryID(data.optString("CountryID"));
                                        bean.setCountryName(data.optString("CountryName"));
                                        countries.add(bean);
                                    }

                                    if (countries != null && countries.size() > 0) {
                                        ArrayAdapter<CountryBean> adapter = new ArrayAdapter<CountryBean>(SubscriptionActivation.this, android.R.layout.simple_spinner_item, countries);
                                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                        // Once the adapter is set, the spinner reports its initial
                                        // selection. That starts StateFetchTask for the first
                                        // country without any user action.
                                        countrySpinner.setAdapter(adapter);
                                    }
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
            progressDialog = new ProgressDialog(SubscriptionActivation.this);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            progressDialog.setCancelable(false);
        }
    }

    // Validates the e-mail locally before asking the server whether it is taken
    private class EmailPrecheckTask extends AsyncTask<String, Void, String> {
        /**
         * No background work happens here: the text passes straight through, so the validation and
         * the follow-up request run in onPostExecute on the main thread, after the focus change
         * has finished.
         */
        @Override
        protected String doInBackground(String... strings) {
            return strings[0];
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // validateEmail reads the field again, but the availability check sends s, which is
            // the text captured when focus was lost.
            if (validateEmail()) {
                EmailAvailabilityTask task = new EmailAvailabilityTask();
                task.execute(s);
            }
        }
    }

    /**
     * Asks the server whether the email is already registered and marks the field when the reply
     * does not look like "not found".
     */
    private class EmailAvailabilityTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            JSONObject object = new JSONObject();
            try {
                object.put("DeviceType", getString(R.string.DeviceType));
                // This key is spelled "EmailID", while the subscribe body uses "EmailId"; each
                // call keeps its own spelling.
                object.put("EmailID", strings[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return apiClient.post(AppConstants.checkEmailDuplicateMethod, object.toString());
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null reply, for example from a failed post, leaves the field unmarked.
            if (s != null) {
                try {
                    JSONObject obj = new JSONObject(s);
                    String statusCode = obj.optString("status_code");
                    String message = obj.optString("status_msg");
                    // Either status "103" or the message "No Data Found" counts as available. For
                    // example, {"status_code":"200","status_msg":"Success"} flags the field.
                    // optString returns "" for a missing key, so a reply that has neither key also
                    // flags it.
                    if (statusCode != null && !statusCode.equals("103") && message != null && !message.equalsIgnoreCase("No Data Found")) {
                        // This sets an error and focus, but it does not block submission;
                        // buildSubscriptionRequest does not check availability.
                        emailField.setError("Email ID not available");
                        emailField.requestFocus();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the body that buildSubscriptionRequest produced and either moves on to WebViewActivity
     * or shows a generic error alert.
     */
    private class SubmitSubscriptionTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        @Override
        protected String doInBackground(String... params) {
            return apiClient.post(AppConstants.subscribeUserMethod, params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is dismissed before the reply is examined, so it closes on success and on
            // failure alike.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!TextUtils.isEmpty(s)) {
                try {
                    JSONObject jsonResult = new JSONObject(s);
                    String statusCode = jsonResult.optString("status_code");
                    String response = jsonResult.optString("response");
                    // Success needs all three: a non-empty status, a status equal to "200", and a
                    // non-empty response field.
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equalsIgnoreCase("200") && !TextUtils.isEmpty(response)) {
                        Intent intent = new Intent(SubscriptionActivation.this, WebViewActivity.class);
                        // No extras are passed. Calling finish removes this screen, so going back
                        // from the web view does not return to the form.
                        startActivity(intent);
                        finish();
                    } else {
                        AlertUtil.showAlert(getString(R.string.NETWORK_ERROR), SubscriptionActivation.this);
                    }
                } catch (JSONException e) {
                    // A malformed body is only logged. No alert appears, even though the dialog
                    // has already closed.
                    e.printStackTrace();
                }
            } else {
                AlertUtil.showAlert(getString(R.string.NETWORK_ERROR), SubscriptionActivation.this);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(SubscriptionActivation.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
    /**
     * Converts density-independent pixels to physical pixels for the current screen.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
        // example, 10 dp at density 1.5 gives 15.5, which becomes 15, and 50 dp at density 2.0
        // gives 100.5, which becomes 100.
        return (int) (dp * density + 0.5f);
    }
}
