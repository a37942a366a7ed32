/*
 * Lets the user file a complaint. onCreate binds the checkboxes, spinner, description field and
 * button, then fetchComplaintTypes loads the complaint types through FetchComplaintTypesTask. On
 * success the types are kept in complaintTypes and shown in the spinner after a placeholder row,
 * so spinner position p maps to complaintTypes index p-1. A submit click runs submitComplaint,
 * which checks the services, type and description, builds a comma-separated service id list and
 * starts SubmitComplaintTask. Every failed check in submitComplaint ends in one toast. A
 * 200/SUCCESS reply closes the screen; other replies show the server's status message.
 */
package com.elbelia.mobileapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.elbelia.bean.CreateComplaintBean;

import analytics.AnalyticsManager;
import analytics.HitBuilder;
import analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import api.ApiClient;

import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateComplaintActivity extends AppCompatActivity implements View.OnClickListener {

    private CheckBox tenderCheckBox;
    private CheckBox tenderResultCheckBox;
    private CheckBox globalTenderCheckBox;
    private Spinner complaintTypeSpinner;
    private EditText descriptionField;
    private Button submitButton;

    private ApiClient apiClient;
    /**
     * Replaced whole by the fetch result. Its order must match the spinner rows below the
     * placeholder, which populateSpinner builds from it.
     */
    private ArrayList<CreateComplaintBean> complaintTypes = new ArrayList<>();

    /**
     * With no network only a toast is shown and the spinner gets no adapter. Nothing on this
     * screen repeats the fetch, so the type check rejects every submit.
     */
    private void fetchComplaintTypes() {
        if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            new FetchComplaintTypesTask(CreateComplaintActivity.this).execute();
        } else {
            Toast.makeText(CreateComplaintActivity.this, getString(R.string.NO_INTERNET), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the rows as a placeholder at position 0, then each type's name in list order. For
     * types [A, B] the rows are placeholder, A, B; picking B gives position 2, which maps to
     * complaintTypes.get(1).
     */
    private void populateSpinner() {
        List<String> spinnerArrayItem = new ArrayList<>();
        spinnerArrayItem.add("Select Complaint Type");
        for (CreateComplaintBean complaintBean : complaintTypes) {
            spinnerArrayItem.add(complaintBean.getComplaintType());
        }

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, spinnerArrayItem);

        spinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        complaintTypeSpinner.setAdapter(spinnerAdapter);

    }

    /**
     * Runs the checks in order: at least one service, a chosen type, a non-empty description, then
     * connectivity. It ends in a single toast for the first failure. Starting the request is the
     * only path that returns without a toast.
     */
    private void submitComplaint() {
        String comment;

        if (tenderCheckBox.isChecked() || tenderResultCheckBox.isChecked() || globalTenderCheckBox.isChecked()) {

            // A spinner whose types never loaded has no adapter and reports position -1.
            if (complaintTypeSpinner.getSelectedItemPosition() <= 0) {
                comment = "Please select Complaint Type";
            } else if (!(descriptionField.getText().length() > 0)) {
                comment = "Please enter Complaint Description";
            } else {
                String serviceIds = "";

                // Each id after the first gets a leading comma; with only the second and third
                // boxes checked, this gives ",2,3".
                if (tenderCheckBox.isChecked())
                    serviceIds += "1";
                if (tenderResultCheckBox.isChecked())
                    serviceIds += ",2";
                if (globalTenderCheckBox.isChecked())
                    serviceIds += ",3";

                // Strips that leading comma, so ",2,3" becomes "2,3" while "1,2,3" is untouched.
                // The string cannot be empty here, because the enclosing check required at least
                // one box, so substring(0, 1) does not fail.
                if (serviceIds.substring(0, 1).equals(",")) {
                    serviceIds = serviceIds.substring(1, serviceIds.length());
                }

                // Subtracting 1 skips the placeholder. Positions 0 and -1 were already rejected above.
                String complaintType = complaintTypes.get(complaintTypeSpinner.getSelectedItemPosition() - 1).getComplaintTypeId();
                String description = descriptionField.getText().toString();
                String userId = PrefsHelper.getPref(getApplicationContext(), "userID");

                // Connectivity is checked after all local checks pass, so offline users still see
                // validation messages first.
                if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    new SubmitComplaintTask(CreateComplaintActivity.this)
                            .execute(userId, serviceIds, complaintType, description);
                    // Skips the shared toast below; every other path sets comment before reaching
                    // it.
                    return;
                } else {
                    comment = getString(R.string.NO_INTERNET);
                }
            }
        } else {
            comment = "Please select service";
        }
        Toast.makeText(CreateComplaintActivity.this, comment, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmit:
                submitComplaint();
                break;

            default:
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_complaint);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        apiClient = new ApiClient();

        T247Appliction application = (T247Appliction) getApplication();
        Tracker tracker = application.getTracker(T247Appliction.TrackerType.APP_TRACKER);
        tracker.setScreenName(getString(R.string.subscription_detail_header));
        tracker.send(new HitBuilder().build());

        tenderCheckBox = (CheckBox) findViewById(R.id.checkBoxTender);
        tenderResultCheckBox = (CheckBox) findViewById(R.id.checkBoxTenderResult);
        globalTenderCheckBox = (CheckBox) findViewById(R.id.checkBoxGlobalTender);

        complaintTypeSpinner = (Spinner) findViewById(R.id.spinnerComplaintType);
        descriptionField = (EditText) findViewById(R.id.edtComplaintDescription);
        submitButton = (Button) findViewById(R.id.btnSubmit);

        submitButton.setOnClickListener(this);
        fetchComplaintTypes();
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
        AnalyticsManager.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getInstance(this).reportActivityStop(this);
    }

    /**
     * Loads complaint types with a GET. The activity passed in hosts the dialog and toasts, and
     * the result goes into the outer complaintTypes field.
     */
    private class FetchComplaintTypesTask extends AsyncTask<Void, Void, String> {
        Activity activity;
        ProgressDialog progressDialog;

        public FetchComplaintTypesTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(Void... voids) {

            if (apiClient != null)
                return apiClient.getRequest("FetchTicketCompalinTypeDetail");

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog is dismissed only if it was created and is still showing.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            if (!TextUtils.isEmpty(result)) {

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    String status_code = jsonObject.optString("status_code");
                    String status_msg = jsonObject.optString("status_msg");
                    String message = jsonObject.optString("status_msg");

                    // A reply without 200 and SUCCESS has no else branch, so it shows nothing and
                    // the spinner stays unfilled.
                    if ((status_code != null && status_code.equals("200")) && (status_msg != null && status_msg.equals("SUCCESS"))) {

                        JSONArray arrayResponse = jsonObject.optJSONArray("response");

                        if (arrayResponse != null && arrayResponse.length() > 0) {
                            ComplaintTypeParser parser = new ComplaintTypeParser();
                            // Replacing the field keeps complaintTypes in the same order as the
                            // spinner rows built from it next.
                            complaintTypes = parser.parseComplaintTypes(arrayResponse);

                            if (complaintTypes.size() > 0) {
                                populateSpinner();
                            } else {
                                Toast.makeText(activity, "No Subscription Details Found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.NETWORK_ERROR), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }

    /**
     * Posts one complaint. The params must arrive in the order user id, service id list, complaint
     * type id, description, matching the execute call in submitComplaint.
     */
    private class SubmitComplaintTask extends AsyncTask<String, Void, String> {
        Activity activity;
        ProgressDialog progressDialog;

        public SubmitComplaintTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected String doInBackground(String... params) {
            String userId = params[0];
            String serviceId = params[1];
            String complaintTypeId = params[2];
            String comment = params[3];

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("USERID", userId);
                // The service ids go as one comma-separated string such as "1,3", not as a JSON
                // array.
                jsonObject.put("COMPANYSERVICEID", serviceId);
                jsonObject.put("TICKETCOMPLAINTTYPEID", complaintTypeId);
                jsonObject.put("COMMENT", comment);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (apiClient != null)
                return apiClient.post("SubmitComplaints", jsonObject.toString());

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (!TextUtils.isEmpty(result)) {

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    String status_code = jsonObject.optString("status_code");
                    String status_msg = jsonObject.optString("status_msg");
                    String message = jsonObject.optString("status_msg");

                    // Success closes the screen with no confirmation message. Any other status
                    // shows status_msg, which is "" when that key is missing.
                    if ((status_code != null && status_code.equals("200")) && (status_msg != null && status_msg.equals("SUCCESS"))) {
                        activity.finish();
                    } else {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(activity, activity.getString(R.string.NETWORK_ERROR), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the passed activity's window. It is shown in onPreExecute and dismissed in
            // onPostExecute, both of which run on the main thread.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }
}
