/*
 * Lists the current user's subscription details, switching between a progress/empty panel and the
 * list. onCreate enables the up button, logs a screen view, looks up the views and calls
 * loadSubscriptions. That method either starts FetchSubscriptionTask with the stored user id or
 * shows the no-internet text. The task shows the progress panel and posts a request holding only
 * that id. On return it hands the response array to SubscriptionDetailParser: a non-empty result
 * replaces the subscriptions field and is bound by showSubscriptionList, otherwise the panel stays
 * up with a message.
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

import app.adapter.SubscriptionDetailAdapter2;

import com.elbelia.bean.SubscriptionDetailBean;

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

public class SubscriptionDetailActivity extends AppCompatActivity {

    /**
     * Replaced wholesale by the parser's result in onPostExecute; showSubscriptionList binds
     * whatever list this field holds at that moment.
     */
    private ArrayList<SubscriptionDetailBean> subscriptions = new ArrayList<>();

    private ProgressBar progressBar;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private ListView listView;
    private ApiClient api;

    /**
     * Hides the progress/empty panel and shows the list; it is called only once subscriptions
     * holds at least one item.
     */
    private void showSubscriptionList() {
        emptyLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        BaseAdapter adapter = new SubscriptionDetailAdapter2(this, subscriptions);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Must run after the views are looked up in onCreate, since both branches change their
     * visibility.
     */
    private void loadSubscriptions() {

        String userId = PrefsHelper.getPref(getApplicationContext(), "userID");
        if(NetworkUtils.isNetworkConnected(getApplicationContext())) {
            // The user id is the task's only parameter, read there as params[0].
            new FetchSubscriptionTask().execute(userId);
        }
        else {
            // Offline state: the panel shows the no-internet text with the spinner hidden, and the
            // list is hidden.
            emptyLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            emptyText.setText(getString(R.string.NO_INTERNET));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_detail);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Created before loadSubscriptions runs, so the task's null check on api finds it set.
        api = new ApiClient();

        T247Appliction application = (T247Appliction) getApplication();
        Tracker mTracker = application.getTracker(T247Appliction.TrackerType.APP_TRACKER);
        mTracker.setScreenName(getString(R.string.subscription_detail_header));
        mTracker.send(new HitBuilder().build());


        // These lookups must come before loadSubscriptions, which changes their visibility
        // straight away.
        listView = (ListView) findViewById(R.id.listView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyText = (TextView) findViewById(R.id.txvEmptyView);
        emptyLayout = (LinearLayout) findViewById(R.id.linProgressBarEmptyView);

        loadSubscriptions();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle home click
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Network fetch for the subscription list; the panel and spinner stay up until onPostExecute
     * chooses between showing the list and showing a message.
     */
    private class FetchSubscriptionTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // While the request is in flight, the panel, spinner and text are visible and the list
            // is hidden.
            emptyLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

        }

        @Override
        protected String doInBackground(String... params) {

            JSONObject request = new JSONObject();
            try {
                // If this put fails, the request body is an empty object, and it is still sent.
                request.put("UserId", params[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String response = null;
            // With no api the task returns null, which onPostExecute shows as a network error.
            if (api != null) {
                response = api.post("FetchUserSubscriptionDetails", request.toString());
            }

            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // TextUtils.isEmpty treats both null and empty replies as a network error.
                if (!TextUtils.isEmpty(s)) {
                    JSONObject jsonObject = new JSONObject(s);
                    String statusCode = jsonObject.optString("status_code");
                    String statusMsgToken = jsonObject.optString("status_msg");
                    // Both reads take status_msg: the first is compared with SUCCESS, and the
                    // second is the text shown when the response array is missing or empty.
                    String message = jsonObject.optString("status_msg");
                    // Data is handled only when status_code is "200" and status_msg is "SUCCESS";
                    // any other pair changes no view, so the panel stays as onPreExecute left it.
                    if (statusCode != null && statusCode.equals("200") && statusMsgToken != null && statusMsgToken.equals("SUCCESS")) {
                        JSONArray subsArray = jsonObject.optJSONArray("response");
                        if (subsArray != null && subsArray.length() > 0) {
                            // The parser's list replaces the field instead of being appended to
                            // it.
                            subscriptions = new SubscriptionDetailParser().parse(subsArray);
                            if (subscriptions.size() > 0) {
                                showSubscriptionList();
                            } else {
                                progressBar.setVisibility(View.GONE);
                                // Shown when the array had elements but the parser produced none.
                                message = "No Subscription Details Found";
                                emptyText.setText(message);
                            }
                        } else {
                            progressBar.setVisibility(View.GONE);
                            emptyText.setText(message);
                        }
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    emptyText.setText(getString(R.string.NETWORK_ERROR));
                }
            } catch (JSONException e) {
                // A malformed reply is only printed, and the panel keeps its in-progress state.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the start of the visible period to the analytics manager; onStop reports its
        // end.
        AnalyticsManager.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getInstance(this).reportActivityStop(this);
    }
}
