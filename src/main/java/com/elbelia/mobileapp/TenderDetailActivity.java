/*
 * Shows one tender's details as a list of label and value rows. It takes the tender from the
 * launching intent, posts a details request in the background, turns the first response object
 * into rows, and then reveals a footer with a documents button, a disclaimer, and share, favourite
 * and calendar-reminder icons. The "userStatus" preference decides which rows appear and what they
 * hold: status 2 sees several fields replaced by a fixed placeholder, and city names are dropped
 * from its locations. Click listeners are attached only in showDetails, so the icons and the
 * footer button respond only after a details response has been parsed. Favourite changes run in a
 * separate task that updates the icon and the shared tender bean on success, and opening the
 * screen as a status 2 user also sends a tracking request whose reply is ignored.
 */
package com.elbelia.mobileapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.adapter.TenderDetailAdapter;

import alert.AlertUtil;

import api.ApiClient;

import com.elbelia.bean.TenderBean;
import com.elbelia.bean.TenderDetailBean;

import analytics.AnalyticsManager;
import analytics.HitBuilder;
import analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tender247.util.AnalyticsUtils;
import app.tender247.util.AppConstants;
import app.tender247.util.AppVersionUtil;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsCleaner;
import app.tender247.util.PrefsHelper;
import app.tender247.util.ShareHelper;

/**
 * This activity shows the details of the tender bean, with a footer button
 * that opens the tender documents or, for users whose status is not 1,
 * offers to subscribe.
 */
public class TenderDetailActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Rows handed to the adapter. The main status 200 branch replaces the list with a new one,
     * while the alternative branch appends to the list created in initViews.
     */
    private ArrayList<TenderDetailBean> tenderDetails;
    /**
     * Tender received in the intent under "tenderBean". onCreate finishes the screen when it is
     * absent, so later methods can assume it is non-null. FavoriteTask is given this same object
     * and rewrites its favourite flag, which the next click then reads.
     */
    private TenderBean tender;
    /**
     * Shared by the details and tracking tasks. FavoriteTask creates its own client instead.
     */
    private ApiClient apiClient;
    private ListView listView;
    private TenderDetailAdapter detailAdapter;
    private LinearLayout buttonLayout;
    private Button downloadButton;
    private TextView disclaimerView;
    /**
     * Assigned only in showDetails, where its click listener is also set, so it stays null until
     * details have loaded.
     */
    private ImageView favouriteButton;
    /**
     * Read once in onCreate from preferences and sent as the access token in the details and
     * tracking requests. FavoriteTask reads its own copy.
     */
    private String token;
    /**
     * Set from the response's "TenderDocumentExist" value, which is false when the key is missing.
     * It decides whether status 1 users see the documents button and is passed on to the document
     * list.
     */
    private boolean tenderDocumentExist = false;
    private ShareHelper shareHelper;
    /**
     * Read once in onCreate. It is sent with the details request and, from the outer instance,
     * with the favourite request.
     */
    private String loginId;

    /**
     * Order matters here: token and loginId must be read before initViews builds the details
     * request, and the tender check must come before initViews, which dereferences the tender.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tenderdetails);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Sends a screen-view hit each time the activity is created.
        Tracker t = ((T247Appliction) getApplication()).getTracker(
                T247Appliction.TrackerType.APP_TRACKER);
        t.setScreenName("View Tender Detail");
        t.send(new HitBuilder().build());
        token = PrefsHelper.getPref(getApplicationContext(), "token");
        loginId = PrefsHelper.getPref(getApplicationContext(), "loginid");
        tender = (TenderBean) getIntent()
                .getSerializableExtra("tenderBean");
        // Returning right after finish stops initViews and trackUserStatus from running against a
        // null tender, which they would dereference.
        if (tender == null) {
            finish();
            return;
        }
        //Initialising Views
        initViews();
        trackUserStatus();
        AnalyticsUtils.trackEvent(this,
                PrefsHelper.getPref(this, "emailIdBeforeLogin"),
                "Tender Details");
    }

    /**
     * Wires up the list and its footer, then either starts the details request or shows a
     * no-connection alert. The footer widgets stay unusable until showDetails makes them visible
     * and attaches their listeners.
     */
    private void initViews() {
        listView = (ListView) findViewById(R.id.tender_detaillistView);
        // The empty view is shown while the list has no adapter or no rows, which covers the time
        // before the response arrives and any failed load.
        listView.setEmptyView(findViewById(R.id.empty_View));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.tender_detail_footer, null);
        // The footer is added before any adapter is set, which older ListView versions require.
        // Inflating with a null parent is enough because the list supplies the layout parameters
        // for footers.
        listView.addFooterView(footerView);
        buttonLayout = (LinearLayout) footerView.findViewById(R.id.button_layout);
        downloadButton = (Button) footerView.findViewById(R.id.download_docBtn);
        disclaimerView = (TextView) footerView.findViewById(R.id.tender_disclaimer);
        // Clearing the transformation method turns off the Button's default all-caps display, so
        // the label shows exactly as written.
        downloadButton.setTransformationMethod(null);
        apiClient = new ApiClient();
        tenderDetails = new ArrayList<>();
        shareHelper = new ShareHelper();
        //Loading details
        if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("DeviceType", getResources().getString(R.string.DeviceType));
                jsonObject.put("TenderID", tender.getTenderId());
                jsonObject.put("LoginId", loginId);
                jsonObject.put("ACCESSTOKEN", token);
                jsonObject.put("UserID", PrefsHelper.getPref(getApplicationContext(), "userID"));
                jsonObject.put("MOBILEAPPVERSIONID", AppVersionUtil.getVersionId(getApplicationContext()));

                // The request carries the device type, tender id, login id, token, user id and app
                // version id. If building the JSON throws, only the stack trace is printed, so
                // neither the request nor an alert follows.
                new LoadDetailsTask().execute(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // The alert call is wrapped so that a failure to show it is logged and does not end
            // the activity.
            try {
                AlertUtil.showAlert(
                        getString(R.string.NO_INTERNET),
                        TenderDetailActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Runs only when the stored status is exactly "2" and a token exists. Any other status,
     * including an empty one, sends nothing.
     */
    private void trackUserStatus() {
        final String userStatus = PrefsHelper.getPref(getApplicationContext(), "userStatus");
        final String userId = PrefsHelper.getPref(getApplicationContext(),
                "userID");
        final String loginId = PrefsHelper.getPref(
                getApplicationContext(), "loginid");
        if (!TextUtils.isEmpty(userStatus) && userStatus.equals("2") && !TextUtils.isEmpty(token)) {
            // The JSON is sent outside the try, so if a put fails the request still goes out with
            // the fields added up to that point.
            final JSONObject trackingJSON = new JSONObject();
            try {
                trackingJSON.put("LoginId", loginId);
                trackingJSON.put("ACCESSTOKEN", token);
                trackingJSON.put("UserID", userId);
                trackingJSON.put("TenderID", tender.getTenderId());
                trackingJSON.put("MOBILEAPPVERSIONID", "4.0.3");
                trackingJSON.put("DeviceType", getString(R.string.DeviceType));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // RegisterTrackTask has no result handling, so this call's outcome never reaches the
            // user.
            new RegisterTrackTask().execute(trackingJSON.toString());
        }
    }

    /**
     * One handler serves the four views registered in showDetails, told apart by view id.
     */
    @Override
    public void onClick(final View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.download_docBtn:
                // Any status other than exactly "1", including an empty one, gets the subscribe
                // prompt instead of the documents.
                final String userstatus = PrefsHelper.getPref(getApplicationContext(), "userStatus");
                if (TextUtils.isEmpty(userstatus) || !userstatus.equals("1")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            TenderDetailActivity.this);
                    // The dialog is not cancelable, so the user must choose. "Yes" opens the
                    // subscription step and finishes this screen. "No" only closes the dialog.
                    builder.setMessage(
                            getString(R.string.msg_register_documents_view))
                            .setCancelable(false)
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                final DialogInterface dialog,
                                                final int id) {
                                            final Intent intentSubscribe = new Intent(
                                                    TenderDetailActivity.this,
                                                    SubscriptionActivationStep2.class);
                                            startActivity(intentSubscribe);
                                            finish();
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                final DialogInterface dialog,
                                                final int id) {
                                            dialog.dismiss();
                                        }
                                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // A status 1 user goes to the document list with the tender and the flag
                    // saying whether documents exist.
                    intent = new Intent(TenderDetailActivity.this,
                            TenderDocumentList.class);
                    intent.putExtra("isTenderDocumentExist", tenderDocumentExist);
                    intent.putExtra("tenderBean", tender);
                    startActivity(intent);
                }
                break;
            case R.id.share_tender:
                shareHelper.shareTender(this, tender);
                break;
            case R.id.favourite_tender:
                // The tap toggles the favourite state. For example, a flag of "1" (in any case)
                // starts a removal with favourite=false, and a null, empty or "0" flag starts an
                // addition with favourite=true.
                if (!TextUtils.isEmpty(tender.getFavoriteTenderFlag()) && tender.getFavoriteTenderFlag().equalsIgnoreCase("1")) {
                    new FavoriteTask(this, tender, false, favouriteButton).execute();
                } else {
                    new FavoriteTask(this, tender, true, favouriteButton).execute();
                }
                break;
            case R.id.notification_tender:
                // Opens the calendar's event-insert screen with the title pre-filled with the
                // tender id. The user finishes or discards the event there.
                intent = new Intent(Intent.ACTION_INSERT);
                intent.setData(CalendarContract.Events.CONTENT_URI);
                intent.putExtra(CalendarContract.Events.TITLE, "BidBoard Reminder for TenderId: " + tender.getTenderId());
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow simply closes the screen. The item is still passed to the
        // superclass and its result returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop are reported in pairs, so activity timing stays balanced across onStart
        // and onStop.
        AnalyticsManager.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getInstance(this).reportActivityStop(this);
    }

    /**
     * Sends the tracking request for a user with status 2 viewing this tender.
     */
    private class RegisterTrackTask extends AsyncTask<String, Void, String> {

        /**
         * Posts the prepared tracking JSON to the tracking endpoint. The returned string is
         * dropped because the task defines no onPostExecute.
         */
        @Override
        protected String doInBackground(final String... params) {
            return apiClient.post(
                    "TrackRegisterUserActivity", params[0]);
        }

    }

    /**
     * Fetches the tender details and turns the reply into rows. Status code "112" clears saved
     * preferences and restarts at the splash screen, "113" shows the server message with a store
     * link, and "200" builds rows according to the user's status. Any other reply shows a network
     * error.
     */
    private class LoadDetailsTask extends AsyncTask<String, Void, String> {

        /**
         * Created in onPreExecute, which runs before doInBackground, so it is always set when
         * onPostExecute dismisses it.
         */
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread, and the raw response string, possibly null or empty, goes
            // to onPostExecute.
            return apiClient.post(
                    AppConstants.fetchWebTenderDetailMethod, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed first, so every later path, including failures, leaves the
            // screen usable.
            progressDialog.dismiss();
            // The user status is read again here rather than taken from onCreate, so it reflects
            // the value at the moment the response arrives.
            if (result != null && !result.isEmpty()) {
                final String userStatus = PrefsHelper.getPref(getApplicationContext(), "userStatus");
                try {
                    //Handling http response and then adding it to the list
                    final JSONObject jsonObject = new JSONObject(result);
                    final String statusCode = jsonObject.optString("status_code");
                    final String statusMsg = jsonObject.optString("status_msg");
                    // Status "112" wipes the saved preferences and restarts the app at the splash
                    // screen.
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("112")) {
                        new PrefsCleaner().clearSavedPrefs(TenderDetailActivity.this);
                        final Intent intent = new Intent(TenderDetailActivity.this,
                                SplashScreen.class);
                        // Together these flags clear the existing task, so back navigation cannot
                        // return to this screen after the preferences are wiped.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else if (!TextUtils.isEmpty(statusCode) && statusCode.equals("113")) {
                        // Status "113" shows the server's message in a dialog that cannot be
                        // cancelled.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                                TenderDetailActivity.this);
                        alertDialog.setMessage(statusMsg + " ")
                                .setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    // OK opens the app's store listing and finishes this screen.
                                    // If no app can handle the link, the exception is logged and
                                    // the dialog closes while the screen stays open.
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.bidboard.mobileapp")));
                                    finish();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                dialogInterface.dismiss();

                            }
                        });
                        alertDialog.create().show();
                    } else if (statusCode.equals("200") && !TextUtils.isEmpty(userStatus)
                            && (userStatus.equals("1") || userStatus
                            .equals("2"))) {
                        // Reached for status "200" when the user status is "1" or "2". optString
                        // returns an empty string for a missing key, so the status comparisons
                        // never see null.
                        tenderDetails = new ArrayList<>();
                        JSONArray responseArray = jsonObject.optJSONArray("response");
                        JSONArray sitelocationArray = jsonObject.optJSONArray("sitelocations");
                        // Only the first element of "response" is read. A missing array or first
                        // element ends in the catch below, so showDetails is not called and the
                        // footer stays hidden.
                        JSONObject object = responseArray.optJSONObject(0);
                        tenderDocumentExist = jsonObject.optBoolean("TenderDocumentExist");
                        // Rows are added in a fixed order, and each is added only when its field
                        // is non-empty, so absent fields leave no blank rows.
                        if (!TextUtils.isEmpty(object.optString("TenderId"))) {
                            TenderDetailBean tenderDetailBean = new TenderDetailBean();
                            tenderDetailBean.setTenderDetLabel("BidBoard ID");
                            tenderDetailBean.setTenderDetRec(object.optString("TenderId"));
                            tenderDetails.add(tenderDetailBean);
                        }
                        if (!TextUtils.isEmpty(object.optString("referenceNo"))) {
                            TenderDetailBean tenderDetailBean = new TenderDetailBean();
                            tenderDetailBean.setTenderDetLabel("Reference No.");
                            // Status 2 users see the placeholder text here in place of the real
                            // value, and the same holds for description, tendering authority,
                            // contact person and address.
                            tenderDetailBean.setTenderDetRec(userStatus.equals("2") ? "For paid user only" : object.optString("referenceNo"));
                            tenderDetails.add(tenderDetailBean);
                        }
                        if (!TextUtils.isEmpty(object.optString("brief"))) {
                            final TenderDetailBean tenderDetailBean = new TenderDetailBean();
                            tenderDetailBean.setTenderDetLabel("Brief");
                            tenderDetailBean.setTenderDetRec(object.optString("brief"));
                            tenderDetails.add(tenderDetailBean);
                        }
                        if (!TextUtils.isEmpty(object.optString("description"))) {
                            final TenderDetailBean tenderDetailBean = new TenderDetailBean();
                            tenderDetailBean.setTenderDetLabel("Description");
                            tenderDetailBean.setTenderDetRec(userStatus.equals("2") ? "For paid user only" : object.optString("description"));
                            tenderDetails.add(tenderDetailBean);
                        }
                        if (!TextUtils.isEmpty(object.optString("TenderingAutority"))) {
                            final TenderDetailBean tenderDetailBean = new TenderDetailBean();
                            tenderDetailBean.setTenderDetLabel("Tendering Authority");
                            tenderDetailBean.setTenderDetRec(userStatus.equals("2") ? "For paid user only" : object.optString("TenderingAutority"));
                            tenderDetails.add(tenderDetailBean);
                        }
                        if (!TextUtils.isEmpty(object.optString("prequalificationCriteria"))) {
                            final TenderDetailBean tenderDetailBean = new TenderDetailBean();
                            tenderDetailBean.setTenderDetLabel("Pre-Qualification Criteria");
                            tenderDetailBean.setTenderDetRec(object.optString("prequalificationCriteria"));
                            tenderDetails.add(tenderDetailBean);
                        }
                        // Zero amounts are skipped. For example, "0.00" adds no row, while a
                        // CurrencyName of "INR" and a cost of "1500.00" give "INR 1500.00", or
                        // just "1500.00" when no currency is given.
                        if (!TextUtils.isEmpty(object.optString("TenderEstimatedCost")) && !object.optString("TenderEstimatedCost").equalsIgnoreCase("0.00")) {
                            final TenderDetailBean tenderDetailBean = new TenderDetailBean();
                            tenderDetailBean.setTenderDetLabel("Estimated Cost");
                            tenderDetailBean.setTenderDetRec(!TextUtils.isEmpty(object.optString("CurrencyName")) ? object.optString("CurrencyName") + " " + object.optString("TenderEstimatedCost") : object.optString("TenderEstimatedCost"));
                            tenderDetails.add(tenderDetailBean);
                        }
                        if (!TextUtils.isEmpty(object.optString("EarnestMoneyDeposite")) && !object.optString("EarnestMoneyDeposite").equalsIgnoreCase("0.00")) {
                            final TenderDetailBean tenderDetailBean = new TenderDetailBean();
                            tenderDetailBean.setTenderDetLabel("EMD");
                            tenderDetailBean.setTenderDetRec(!TextUtils.isEmpty(object.optString("CurrencyName")) ? object.optString("CurrencyName") + " " + object.optString("EarnestMoneyDeposite") : object.optString("EarnestMoneyDeposite"));
                            tenderDetails.add(tenderDetailBean);
                        }
                        if (!TextUtils.isEmpty(object.optString("DocumentFees")) && !object.optString("DocumentFees").equalsIgnoreCase("0.00")) {
                            final TenderDetailBean tenderDetailBean = new TenderDetailBean();
                            tenderDetailBean.setTenderDetLabel("Document Fees");
                            tenderDetailBean
                                    .setTenderDetRec(!TextUtils.isEmpty(object.optString("CurrencyName")) ? object.optString("CurrencyName") + " " + object.optString("DocumentFees") : object.optString("DocumentFees"));
                            tenderDetails.add(tenderDetailBean);
                        }
                        if (!TextUtils.isEmpty(object.optString("Dedline"))) {
                            final TenderDetailBean tenderDetailBean = new TenderDetailBean();
                            tenderDetailBean.setTenderDetLabel("Last Date for Submission");
                            tenderDetailBean.setTenderDetRec(object.optString("Dedline"));
                            // When "daysleft" is present the value becomes, for example,
                            // "<deadline> (5 days Left)". Otherwise it is the bare deadline.
                            if (!TextUtils.isEmpty(object.optString("daysleft")))
                                tenderDetailBean.setTenderDetRec(object.optString("Dedline") + " (" + object.optString("daysleft") + " days Left)");
                            tenderDetails.add(tenderDetailBean);
                        }
                        if (!TextUtils.isEmpty(object.optString("TenderOpeningDate"))) {
                            final TenderDetailBean tenderDetailBean = new TenderDetailBean();
                            tenderDetailBean.setTenderDetLabel("Opening Date");
                            tenderDetailBean.setTenderDetRec(object.optString("TenderOpeningDate"));
                            tenderDetails.add(tenderDetailBean);
                        }
                        if (!TextUtils.isEmpty(object.optString("ContactPerson"))) {
                            final TenderDetailBean tenderDetailBean = new TenderDetailBean();
                            tenderDetailBean.setTenderDetLabel("Contact person");
                            tenderDetailBean.setTenderDetRec(object.optString("ContactPerson"));
                            // The second set overwrites the first, so status 2 users always get
                            // the placeholder here.
                            tenderDetailBean.setTenderDetRec(userStatus.equals("2") ? "For paid user only" : object.optString("ContactPerson"));
                            tenderDetails.add(tenderDetailBean);
                        }
                        // A location row is considered if any of country, state or city is
                        // present, and it is added only if the combined text ends up non-empty.
                        if (!TextUtils.isEmpty(object.optString("ContactCountry")) || !TextUtils.isEmpty(object.optString("ContactState")) || (!TextUtils.isEmpty(object.optString("contactCity")))) {
                            final TenderDetailBean tenderDetailBean = new TenderDetailBean();
                            tenderDetailBean.setTenderDetLabel("Location");
                            String contactCountry = object.optString("ContactCountry");
                            String contactState = object.optString("ContactState");
                            String contactCity = object.optString("contactCity");
                            // Cities are dropped for status 2. Example: city Pune, state
                            // Maharashtra, country India gives "Pune, Maharashtra, India" for
                            // status 1 but "Maharashtra, India" for status 2. With no state, the
                            // city takes its place, giving "Pune, India".
                            if (TextUtils.isEmpty(contactCity) || userStatus.equals("2")) {
                                contactCity = null;
                            }
                            if (!TextUtils.isEmpty(contactState) && !TextUtils.isEmpty(contactCity)) {
                                contactState = contactCity + ", " + contactState;
                            } else if (TextUtils.isEmpty(contactState)) {
                                contactState = contactCity;
                            }
                            if (!TextUtils.isEmpty(contactCountry) && !TextUtils.isEmpty(contactState)) {
                                contactCountry = contactState + ", " + contactCountry;
                            } else if (TextUtils.isEmpty(contactCountry)) {
                                contactCountry = contactState;
                            }
                            if (!TextUtils.isEmpty(contactCountry)) {
                                tenderDetailBean.setTenderDetRec(contactCountry);
                                tenderDetails.add(tenderDetailBean);
                            }
                        }
                        if (!TextUtils.isEmpty(object.optString("ContactAddress"))) {
                            final TenderDetailBean tenderDetailBean = new TenderDetailBean();
                            tenderDetailBean.setTenderDetLabel("Contact Address");
                            tenderDetailBean.setTenderDetRec(object.optString("ContactAddress"));
                            tenderDetailBean.setTenderDetRec(userStatus.equals("2") ? "For paid user only" : object.optString("ContactAddress"));
                            tenderDetails.add(tenderDetailBean);
                        }
                        //Adding site locations
                        if (sitelocationArray != null && sitelocationArray.length() > 0) {
                            for (int i1 = 0; i1 < sitelocationArray.length(); i1++) {
                                final JSONObject siteobject = sitelocationArray.optJSONObject(i1);
                                String Country = siteobject.optString("SiteLocationCountry");
                                String State = siteobject.optString("SiteLocationState");
                                String City = siteobject.optString("SiteLocationCity");
                                if (TextUtils.isEmpty(City) || userStatus.equals("2")) {
                                    City = null;
                                }
                                if (!TextUtils.isEmpty(State) && !TextUtils.isEmpty(City)) {
                                    State = City + ", " + State;
                                } else if (TextUtils.isEmpty(State)) {
                                    State = City;
                                }
                                if (!TextUtils.isEmpty(Country) && !TextUtils.isEmpty(State)) {
                                    Country = State + ", " + Country;
                                } else if (TextUtils.isEmpty(Country)) {
                                    Country = State;
                                }
                                if (!TextUtils.isEmpty(Country)) {
                                    final TenderDetailBean tenderDetailBean = new TenderDetailBean();
                                    // One entry is labelled "Site Location". With three entries
                                    // the labels are "Site Location 1" to "Site Location 3", and
                                    // an entry skipped for lacking text still uses up its number.
                                    tenderDetailBean.setTenderDetLabel(sitelocationArray.length() == 1 ? "Site Location" : "Site Location " + (i1 + 1));
                                    tenderDetailBean.setTenderDetRec(Country);
                                    tenderDetails.add(tenderDetailBean);
                                }
                            }
                        }
                        // showDetails is called only after every row is added, so the adapter gets
                        // the full list.
                        showDetails();

                    } else if (statusCode.equals("200") && !TextUtils.isEmpty(userStatus)
                            && userStatus.equals("2")) {
                        //Adding data in case of non-subscribed user
                        final JSONArray tenderDetailsArray = (JSONArray) new JSONObject(result).get("response");
                        // Builds rows by walking every key of the first response object, so the
                        // row order follows the key order returned by names() rather than a fixed
                        // layout. Only the keys matched below produce rows.
                        final JSONObject object = new JSONObject(tenderDetailsArray.optString(0));
                        for (int i = 0; i < object.names().length(); i++) {
                            final TenderDetailBean tenderDetailBean = new TenderDetailBean();
                            final String key = object.names().getString(i);
                            if (key.equalsIgnoreCase("TenderId") && !TextUtils.isEmpty(object.optString(key))) {
                                tenderDetailBean.setTenderDetLabel("BidBoard ID");
                                tenderDetailBean.setTenderDetRec(object.optString(key));
                                tenderDetails.add(tenderDetailBean);
                            } else if (key.equalsIgnoreCase("RequirementWorkBrief") && !TextUtils.isEmpty(object.optString(key))) {
                                tenderDetailBean.setTenderDetLabel("Brief");
                                tenderDetailBean.setTenderDetRec(object.optString(key));
                                tenderDetails.add(tenderDetailBean);
                            } else if (key.equalsIgnoreCase("TenderEstimatedCost") && !TextUtils.isEmpty(object.optString(key))) {
                                tenderDetailBean.setTenderDetLabel("Estimated Cost");
                                tenderDetailBean.setTenderDetRec(!TextUtils.isEmpty(object.optString("CurrencyName")) ? object.optString("CurrencyName") + " " + object.optString(key) : object.optString(key));
                                tenderDetails.add(tenderDetailBean);
                            } else if (key.equalsIgnoreCase("Dedline") && !TextUtils.isEmpty(object.optString(key))) {
                                tenderDetailBean.setTenderDetLabel("Last Date for Submission");
                                // A trailing space is added when there is no day count. With
                                // "daysleft" of 5 the value becomes "<deadline> (days Left-5)",
                                // which is formatted differently from the other branch.
                                tenderDetailBean.setTenderDetRec(object.optString(key) + " ");
                                if (!TextUtils.isEmpty(object.optString("daysleft")))
                                    tenderDetailBean.setTenderDetRec(object.optString(key) + " (days Left-" + object.optString("daysleft") + ")");
                                tenderDetails.add(tenderDetailBean);
                            } else if (key.equalsIgnoreCase("CountryName")) {
                                // Combines "StateName" and "CountryName". For example, Gujarat and
                                // India give "Gujarat, India", and with no country the state alone
                                // is used.
                                tenderDetailBean.setTenderDetLabel("Site Location");
                                String countryName = object.optString("CountryName");
                                String stateName = object.optString("StateName");
                                if (TextUtils.isEmpty(stateName)) {
                                    stateName = null;
                                }
                                if (!TextUtils.isEmpty(countryName) && !TextUtils.isEmpty(stateName)) {
                                    countryName = stateName + ", " + countryName;
                                } else if (TextUtils.isEmpty(countryName)) {
                                    countryName = stateName;
                                }
                                if (!TextUtils.isEmpty(countryName)) {
                                    tenderDetailBean.setTenderDetRec(countryName);
                                    tenderDetails.add(tenderDetailBean);
                                }

                            }
                        }
                        // Rows appended here go into the list created in initViews, since this
                        // branch does not replace it.
                        showDetails();

                    } else {
                        // Any other status code, or status 200 with a user status other than "1"
                        // or "2", shows the network error alert and no details.
                        AlertUtil.showAlert(TenderDetailActivity.this.getString(R.string.NETWORK_ERROR), TenderDetailActivity.this);
                    }
                } catch (Exception e) {
                    // Parse and lookup failures are only logged. The progress dialog is already
                    // gone and the list keeps its empty view.
                    e.printStackTrace();
                }
            } else {
                // A null or empty response is reported as no connection.
                try {
                    AlertUtil.showAlert(
                            TenderDetailActivity.this
                                    .getString(R.string.NO_INTERNET),
                            TenderDetailActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot interact with the screen until the response is
            // handled.
            progressDialog = new ProgressDialog(TenderDetailActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    /**
     * The method sets the adapter for the listview
     */
    private void showDetails() {
        // A new adapter is built on each call, so the list always shows exactly the current rows.
        detailAdapter = new TenderDetailAdapter(
                TenderDetailActivity.this, tenderDetails);
        listView.setAdapter(detailAdapter);
        String userStatus = PrefsHelper.getPref(getApplicationContext(), "userStatus");
        //Shown to users whose status is not 1 (to subscribe), or to status 1 users when documents exist
        if ((!TextUtils.isEmpty(userStatus) && !userStatus.equals("1")) || (tenderDocumentExist && !TextUtils.isEmpty(userStatus) && userStatus.equals("1"))) {
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            downloadButton.setVisibility(View.GONE);
        }
        // The leading label is drawn in grey. The trailing newline is ordinary whitespace to
        // Html.fromHtml, so it adds no line break.
        disclaimerView.setText(Html.fromHtml("<font color='#898989'> Disclaimer: </font>BidBoard tries to ensure accurate & authentic tender information at its level best however it cannot be held responsible for Omissions, Errors, etc. Users are advised to refer to Tender Document published by Procuring entity before they take submit the bid.\n"));
        favouriteButton = (ImageView) findViewById(R.id.favourite_tender);
        ImageView shareTender = (ImageView) findViewById(R.id.share_tender);
        ImageView tenderNotification = (ImageView) findViewById(R.id.notification_tender);
        // The footer row and all four click listeners become active only here, after a successful
        // parse.
        buttonLayout.setVisibility(View.VISIBLE);
        downloadButton.setOnClickListener(this);
        shareTender.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);
        tenderNotification.setOnClickListener(this);
        // The favourite icon is shown only when a token is stored, and its drawable reflects the
        // tender's current flag, using the same "1" test as onClick.
        if (!TextUtils.isEmpty(PrefsHelper.getPref(getApplicationContext(), "token"))) {
            favouriteButton.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(tender.getFavoriteTenderFlag()) && tender.getFavoriteTenderFlag().equalsIgnoreCase("1")) {
                // favourite icon
                favouriteButton.setBackgroundResource(R.drawable.favourite_on);
            } else {
                // not-favourite icon
                favouriteButton.setBackgroundResource(R.drawable.favourite_off);
            }
        } else {
            favouriteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Adds or removes the tender as a favourite on the server, then updates the icon and the
     * tender's flag. It reads its credentials from preferences when constructed, on the calling
     * thread.
     */
    public class FavoriteTask extends
            AsyncTask<Void, Void, String> {

        Activity activity;
        TenderBean tender;
        /**
         * Sent only when non-empty. An empty value leaves "CompanyServiceID" out of the request.
         */
        String companyServiceId = null;
        String token = null;
        String userId = null;
        ProgressDialog progressDialog;
        ImageView favouriteView;
        /**
         * Target state: true means add as favourite and false means remove. It also chooses the
         * toast text and the icon set on success.
         */
        boolean favourite;

        public FavoriteTask(Activity activity, TenderBean tender, boolean favourite, ImageView favouriteView) {
            this.companyServiceId = PrefsHelper.getPref(activity, "companyServiceIds");
            this.token = PrefsHelper.getPref(activity, "token");
            this.userId = PrefsHelper.getPref(activity, "userID");
            this.tender = tender;
            this.favourite = favourite;
            this.activity = activity;
            this.favouriteView = favouriteView;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Without a token, user id or tender id no request is made, and the null result leaves
            // the icon and flag unchanged.
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(tender.getTenderId())) {
                return null;
            }
            final JSONObject requestJSON = new JSONObject();
            try {
                requestJSON.put("DeviceType", getString(R.string.DeviceType));
                requestJSON.put("TenderID", tender.getTenderId());
                requestJSON.put("UserID", userId);
                if (!TextUtils.isEmpty(companyServiceId)) {
                    requestJSON.put("CompanyServiceID", companyServiceId);
                }
                // The login id comes from the enclosing activity's field, not from this task's own
                // preference reads.
                requestJSON.put("LoginId", loginId);
                requestJSON.put("AccessToken", token);
                // Sent as the string "true" or "false", not as a JSON boolean.
                requestJSON.put("IsTenderLike", String.valueOf(favourite));
                ApiClient client = new ApiClient();
                return client.post("SetLikeUnlikeTender", requestJSON.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            // The dialog is dismissed only if it is still showing, so a second dismissal is
            // avoided.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            //Updating the favourite icon and flag on success
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String statusCode = jsonObject.optString("status_code");
                    // Only status "200" changes anything. After a failure the icon and flag stay
                    // as they were, so the next tap repeats the same action.
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        if (favourite) {
                            favouriteView.setBackgroundResource(R.drawable.favourite_on);
                            // Setting the flag on the shared tender bean makes the next tap in
                            // onClick choose the opposite action.
                            tender.setFavoriteTenderFlag("1");
                        } else {
                            favouriteView.setBackgroundResource(R.drawable.favourite_off);
                            tender.setFavoriteTenderFlag("0");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TenderDetailActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The toast names the intended action before the request is sent, so it appears even
            // if the request later fails.
            Toast.makeText(getApplicationContext(), favourite ? "Adding to favorite" : "Removing from favorite", Toast.LENGTH_LONG).show();
        }
    }


}
