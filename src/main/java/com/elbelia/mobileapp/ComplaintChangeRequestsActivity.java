/*
 * Lists the signed-in user's complaint change requests. onCreate binds the views and calls
 * fetchRequests, which either starts FetchRequestsTask or shows the no-internet text. The task
 * posts the stored user ID and shows a shared progress/empty container while it loads. On a
 * 200/SUCCESS reply with a non-empty array, it parses the array with ComplaintChangeParser into
 * changeRequests and calls populateList. Every other outcome it handles hides the spinner and
 * writes a message into the empty view. Each switch shows either the container or the list and
 * hides the other.
 */
package com.elbelia.mobileapp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.adapter.ComplaintChangeAdapter;

import com.elbelia.bean.ComplaintChangeBean;

import analytics.AnalyticsManager;
import analytics.HitBuilder;
import analytics.Tracker;

import java.util.ArrayList;

import api.ApiClient;

import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplaintChangeRequestsActivity extends AppCompatActivity {

    /**
     * Starts empty and is replaced by the parser's list on success; populateList builds its
     * adapter over this field.
     */
    private ArrayList<ComplaintChangeBean> changeRequests = new ArrayList<ComplaintChangeBean>();
    private ListView listView;
    private ProgressBar progressBar;
    private TextView emptyView;
    private ApiClient apiClient;
    private LinearLayout progressContainer;

    /**
     * Swaps the progress/empty container for the list and binds a new adapter. Its only caller is
     * onPostExecute, after a non-empty parse.
     */
    private void populateList() {
        progressContainer.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        BaseAdapter adapter = new ComplaintChangeAdapter(ComplaintChangeRequestsActivity.this, changeRequests);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void fetchRequests() {
        // Read on the main thread and handed to the task as its single parameter.
        String userId = PrefsHelper.getPref(getApplicationContext(), "userID");

        if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            new FetchRequestsTask().execute(userId);
        } else {
            // The container stays visible with its spinner hidden, so the empty view can carry the
            // message.
            progressContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            emptyView.setText(getString(R.string.NO_INTERNET));
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_complaint_change_request);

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

        listView = (ListView) findViewById(R.id.listView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyView = (TextView) findViewById(R.id.txvEmptyView);
        progressContainer = (LinearLayout) findViewById(R.id.linProgressBarEmptyView);

        // Runs last, after every view field is bound, because both branches of fetchRequests touch
        // those views.
        fetchRequests();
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

    private class FetchRequestsTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The empty view shows alongside the spinner and keeps its previous text until
            // onPostExecute sets one.
            progressContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {
            String userId = params[0];

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("UserId", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Yields null when apiClient is null, which onPostExecute shows as a network error.
            if (apiClient != null)
                return apiClient.post("FetchTicketDetails ", jsonObject.toString());

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // TextUtils.isEmpty treats both null and "" as empty, so either one leads to the
            // network-error text.
            if (!TextUtils.isEmpty(result)) {

                try {
                    JSONObject jsonObject = new JSONObject(result);

                    String status_code = jsonObject.optString("status_code");
                    String status_msg = jsonObject.optString("status_msg");
                    // message holds the same status_msg value. It is shown when the response array
                    // is missing or empty, and for any other status.
                    String message = jsonObject.optString("status_msg");

                    // optString returns "" for a missing key, so a reply without either field
                    // fails this check and shows message.
                    if ((status_code != null && status_code.equals("200")) && (status_msg != null && status_msg.equals("SUCCESS"))) {

                        JSONArray arrayResponse = jsonObject.optJSONArray("response");

                        if (arrayResponse != null && arrayResponse.length() > 0) {
                            ComplaintChangeParser parser = new ComplaintChangeParser();
                            // The parsed list replaces the field, so the adapter built in
                            // populateList sees exactly this result.
                            changeRequests = parser.parseComplaintChanges(arrayResponse);

                            // Checked again because nothing here ties the parsed list's size to
                            // the array's length.
                            if (changeRequests.size() > 0) {
                                populateList();
                            } else {
                                progressBar.setVisibility(View.GONE);
                                emptyView.setText("No Subscription Details Found");
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            emptyView.setText(message);
                        }
                    } else {
                        progressBar.setVisibility(View.GONE);
                        emptyView.setText(message);
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON is only printed, and the views stay as
                    // onPreExecute left them.
                    e.printStackTrace();
                }
            } else {
                progressBar.setVisibility(View.GONE);
                emptyView.setText(getString(R.string.NETWORK_ERROR));
            }
        }
    }
}
