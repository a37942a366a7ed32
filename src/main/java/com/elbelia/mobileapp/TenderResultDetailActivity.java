/*
 * Shows the detail screen for one tender result that arrives in the launching intent. onCreate
 * records a screen view and reads the session token and login id from preferences. initViews then
 * builds the list footer and starts LoadDetailTask, which posts a JSON request and turns the reply
 * into label/value rows that bindDetails hands to the list adapter. bindDetails also decides
 * whether the document button shows and wires the favourite, share and document click targets,
 * which onClick routes. FavouriteTask flips the favourite flag on the server and, only on success,
 * updates both the icon and the shared tenderResult bean.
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

import com.elbelia.bean.TenderBean;
import com.elbelia.bean.TenderDetailBean;
import com.elbelia.bean.TenderResultBean;

import app.adapter.TenderDetailAdapter;

import app.tender247.util.AnalyticsUtils;
import app.tender247.util.AppConstants;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsCleaner;
import app.tender247.util.PrefsHelper;
import app.tender247.util.ShareHelper;

import analytics.AnalyticsManager;
import analytics.HitBuilder;
import analytics.Tracker;

import alert.AlertUtil;

import api.ApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so one onClick serves the favourite icon, the share icon
 * and the document button; bindDetails registers all three.
 */
public class TenderResultDetailActivity extends AppCompatActivity implements View.OnClickListener {
    private ListView listView;
    private TenderDetailAdapter detailAdapter;
    /**
     * Result bean from the intent; it supplies the request id for both tasks and is updated in
     * place with the favourite flag and brief text, so later clicks see current values.
     */
    private TenderResultBean tenderResult;
    /**
     * Rows shown in the list, rebuilt from scratch on each successful load before bindDetails
     * wraps them in a new adapter.
     */
    private ArrayList<TenderDetailBean> tenderDetails;
    private ApiClient apiClient;
    /**
     * Read in onCreate before initViews runs, since both the detail request and FavouriteTask send
     * it.
     */
    private String loginId;
    private String token;
    private Button downloadDocButton;
    private View divider;
    private TextView disclaimerText;
    /**
     * Assigned only in bindDetails; onClick can reach it only after that, because the click
     * listeners are registered there too.
     */
    private ImageView favouriteView;
    private ShareHelper shareHelper;
    private LinearLayout buttonLayout;
    /**
     * Set by LoadDetailTask from TotalDocs and read by bindDetails to choose the document button's
     * visibility.
     */
    private boolean hasDocuments = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tender_result_details);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The screen view is sent before the intent is checked, so it is recorded even when the
        // activity closes at once for lack of a result bean.
        T247Appliction application = (T247Appliction) getApplication();
        Tracker t = application.getTracker(T247Appliction.TrackerType.APP_TRACKER);
        // Set screen name.
        t.setScreenName("View Tender Detail");
        // Send a screen view.
        t.send(new HitBuilder().build());

        token = PrefsHelper.getPref(getApplicationContext(), "token");
        loginId = PrefsHelper.getPref(getApplicationContext(), "loginid");
        Intent i = getIntent();
        tenderResult = (TenderResultBean) i.getSerializableExtra("tenderResultBean");
        // Without the bean there is no id to request, so the activity finishes; the return keeps
        // initViews from dereferencing a null bean.
        if (tenderResult == null) {
            finish();
            return;
        }
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes this screen; the event still goes to super, and the method returns
        // whatever super returns.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the footer and helpers and, if a network is present, sends the detail request;
     * without a network it only shows an alert and the list stays on its empty view.
     */
    private void initViews() {
        listView = (ListView) findViewById(R.id.listView);
        listView.setEmptyView(findViewById(R.id.empty_View));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is added before any adapter is set, which older ListView versions require for
        // addFooterView to take effect; the button, divider and disclaimer are looked up inside
        // this footer view, not the activity layout.
        View v = inflater.inflate(R.layout.tender_result_detail_footer, null);
        listView.addFooterView(v);
        buttonLayout = (LinearLayout) v.findViewById(R.id.button_layout);
        downloadDocButton = (Button) v.findViewById(R.id.download_docBtn);
        divider = v.findViewById(R.id.divider);
        disclaimerText = (TextView) v.findViewById(R.id.tender_disclaimer);
        // Clearing the transformation method stops the button from rendering its label in all
        // caps.
        downloadDocButton.setTransformationMethod(null);
        apiClient = new ApiClient();
        tenderDetails = new ArrayList<TenderDetailBean>();
        shareHelper = new ShareHelper();
        if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            try {
                // The request carries the device type, the result id, the session credentials and
                // the user and company service ids from preferences; if building it throws, no
                // task starts and nothing is shown.
                JSONObject jsonRequest = new JSONObject();
                jsonRequest.put("DeviceType", getResources().getString(R.string.DeviceType));
                jsonRequest.put("TENDERRESULTID", tenderResult.getTenderId());
                jsonRequest.put("loginid", loginId);
                jsonRequest.put("accesstoken", token);
                jsonRequest.put("UserId", PrefsHelper.getPref(getApplicationContext(), "userID"));
                jsonRequest.put("COMPANYSERVICEID", PrefsHelper.getPref(getApplicationContext(), "companyServiceIds"));
                new LoadDetailTask().execute(jsonRequest.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                AlertUtil.showAlert(getString(R.string.NO_INTERNET), TenderResultDetailActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Runs the detail request off the main thread and parses the reply on it; a modal progress
     * dialog covers the screen from onPreExecute until onPostExecute dismisses it.
     */
    private class LoadDetailTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TenderResultDetailActivity.this);
            progressDialog.setMessage("Loading...");
            // Not cancelable, so the user cannot interact until the response arrives, whatever its
            // outcome.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String url = AppConstants.fetchTenderResultDetailMethod;
            // A search-in type of "2" switches to the global result endpoint; any other value,
            // empty included, uses the endpoint from AppConstants. The same check picks the
            // favourite endpoint in FavouriteTask.
            String searchInTypeFlag = AnalyticsUtils.getSearchInType(TenderResultDetailActivity.this);
            if (!TextUtils.isEmpty(searchInTypeFlag) && searchInTypeFlag.equals("2")) {
                url = "FetchGlobalTenderResultDetail";
            }
            // The single parameter is the JSON string built in initViews; the response, possibly
            // null, goes to onPostExecute.
            return apiClient.post(url, params[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // Dismissed first so every branch below, early returns included, leaves no dialog
            // behind.
            progressDialog.dismiss();
            // A null or empty body is treated as a lost connection and shows the no-internet
            // alert.
            if (response == null || response.isEmpty()) {
                try {
                    AlertUtil.showAlert(getString(R.string.NO_INTERNET), TenderResultDetailActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            PrefsHelper.getPref(getApplicationContext(), "userStatus");
            try {
                JSONObject json = new JSONObject(response);
                // optString returns an empty string for a missing key, so statusCode is never null
                // and the equals calls below cannot throw.
                String statusCode = json.optString("status_code");
                String statusMsg = json.optString("status_msg");
                // Code 112 ends the session: saved preferences are cleared and the splash screen
                // starts as the root of a new task, the clear flags removing this screen and any
                // others from the back stack.
                if (!TextUtils.isEmpty(statusCode) && statusCode.equals("112")) {
                    PrefsCleaner prefsCleaner = new PrefsCleaner();
                    prefsCleaner.clearSavedPrefs(TenderResultDetailActivity.this);
                    Intent intent = new Intent(TenderResultDetailActivity.this, SplashScreen.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    return;
                }
                // Code 113 shows the server message in a non-cancelable dialog; OK opens a market:
                // URI in a store app and closes this screen, and if no app handles it the
                // exception is only logged before the dialog is dismissed.
                if (!TextUtils.isEmpty(statusCode) && statusCode.equals("113")) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(TenderResultDetailActivity.this);
                    builder.setMessage(statusMsg + " ").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, int id) {
                            try {

                                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("market://details?id=com.b" +
                                                "idwise.mobileapp")));
                                finish();
                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                            dialog.dismiss();
                        }
                    });
                    final AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }

                // Only 200 fills the list; any other code, apart from 112 and 113 handled above,
                // shows the network-error alert and leaves the list unchanged.
                if (statusCode.equals("200")) {
                    tenderDetails = new ArrayList<TenderDetailBean>();
                    // optInt falls back to 0 when TotalDocs is missing or not numeric, so
                    // hasDocuments is then false.
                    int totalDocs = json.optInt("TotalDocs");
                    if (totalDocs > 0)
                        hasDocuments = true;
                    else
                        hasDocuments = false;
                    // The result counts as a favourite when FAVTENDERID is non-empty and not the
                    // text "null", which optString yields for a JSON null value.
                    String favTenderId = json.optString("FAVTENDERID");
                    if (!TextUtils.isEmpty(favTenderId) && !favTenderId.equalsIgnoreCase("null")) {
                        tenderResult.setLike(true);
                    } else {
                        tenderResult.setLike(false);
                    }
                    // Only the first element of tenderResultDtl is read. Each field becomes a row
                    // only when non-empty, so rows keep this fixed order and missing fields are
                    // simply skipped.
                    JSONArray tenderResultDtlArray = json.optJSONArray("tenderResultDtl");
                    if (tenderResultDtlArray != null && tenderResultDtlArray.length() > 0) {
                        JSONObject tenderResultDtlObj = tenderResultDtlArray.optJSONObject(0);
                        TenderDetailBean tenderDetBean = null;
                        if (!TextUtils.isEmpty(tenderResultDtlObj.optString("tenderResultId"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Result ID");
                            tenderDetBean.setTenderDetRec(tenderResultDtlObj.optString("tenderResultId"));
                            tenderDetails.add(tenderDetBean);
                        }
                        if (!TextUtils.isEmpty(tenderResultDtlObj.optString("tenderNo"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Reference No.");
                            tenderDetBean.setTenderDetRec(tenderResultDtlObj.optString("tenderNo"));
                            tenderDetails.add(tenderDetBean);
                        }
                        if (!TextUtils.isEmpty(tenderResultDtlObj.optString("OrganizationName"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Tendering Authority");
                            tenderDetBean.setTenderDetRec(tenderResultDtlObj.optString("OrganizationName"));
                            tenderDetails.add(tenderDetBean);
                        }
                        if (!TextUtils.isEmpty(tenderResultDtlObj.optString("requirementBrief"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Brief");
                            tenderDetBean.setTenderDetRec(tenderResultDtlObj.optString("requirementBrief"));
                            tenderDetails.add(tenderDetBean);
                            // The brief is also kept on the bean so the document button can pass
                            // it on to the document list screen.
                            tenderResult.setBrifDescription(tenderResultDtlObj.optString("requirementBrief"));
                        }
                        if (!TextUtils.isEmpty(tenderResultDtlObj.optString("resultDetail"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Other Detail");
                            tenderDetBean.setTenderDetRec(tenderResultDtlObj.optString("resultDetail"));
                            tenderDetails.add(tenderDetBean);
                        }
                        if (!TextUtils.isEmpty(tenderResultDtlObj.optString("webSite"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Website (Optional)");
                            tenderDetBean.setTenderDetRec(tenderResultDtlObj.optString("webSite"));
                            tenderDetails.add(tenderDetBean);
                        }

                    }


                    // Location rows sit between the first block of result fields and the bid and
                    // contract fields, because they are added before the second pass over
                    // tenderResultDtl.
                    JSONArray locationArray = json.optJSONArray("tenderResultSiteLocationDtl");
                    if (locationArray != null && locationArray.length() > 0) {
                        for (int i = 0; i < locationArray.length(); i++) {
                            JSONObject locationObj = locationArray.optJSONObject(i);
                            String siteLocation = locationObj.optString("TenderSiteLocation1");
                            if (!TextUtils.isEmpty(siteLocation)) {
                                TenderDetailBean tenderDetBean = new TenderDetailBean();
                                // With one entry the label is plain "Location"; with more, the
                                // number follows the array index, not the count of rows added, so
                                // three entries with an empty second one give "Location 1" and
                                // "Location 3".
                                tenderDetBean.setTenderDetLabel(locationArray.length() == 1 ? "Location" : "Location " + (i + 1));
                                tenderDetBean.setTenderDetRec(siteLocation);
                                tenderDetails.add(tenderDetBean);
                            }
                        }
                    }
                    // Second pass over the same first element, adding bid, contract and contractor
                    // rows after the locations.
                    if (tenderResultDtlArray != null && tenderResultDtlArray.length() > 0) {
                        JSONObject itemObj = tenderResultDtlArray.optJSONObject(0);
                        TenderDetailBean tenderDetBean = null;
                        // The bid count needs both a non-empty string and an integer value above
                        // 0; optInt gives 0 for non-numeric text, so "0" or "abc" adds no row.
                        if (!TextUtils.isEmpty(itemObj.optString("noOfBidsReceived")) && itemObj.optInt("noOfBidsReceived") > 0) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("No. Of Bid Received");
                            tenderDetBean.setTenderDetRec(itemObj.optString("noOfBidsReceived"));
                            tenderDetails.add(tenderDetBean);
                        }
                        if (!TextUtils.isEmpty(itemObj.optString("qualifiedBiddersAfterTechEval"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Name Of The Bidders Participated");
                            tenderDetBean.setTenderDetRec(itemObj.optString("qualifiedBiddersAfterTechEval"));
                            tenderDetails.add(tenderDetBean);
                        }

                        if (!TextUtils.isEmpty(itemObj.optString("notQualifiedBiddersAfterTechEval"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Name Of Not Qualified Bidders");
                            tenderDetBean.setTenderDetRec(itemObj.optString("notQualifiedBiddersAfterTechEval"));
                            tenderDetails.add(tenderDetBean);
                        }
                        if (!TextUtils.isEmpty(itemObj.optString("submissionEndDate"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Submission Last Date");
                            tenderDetBean.setTenderDetRec(itemObj.optString("submissionEndDate"));
                            tenderDetails.add(tenderDetBean);
                        }

                        if (!TextUtils.isEmpty(itemObj.optString("isContractAwarded"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Whether Contract Awarded to L1 Bidder");
                            tenderDetBean.setTenderDetRec(itemObj.optString("isContractAwarded"));
                            tenderDetails.add(tenderDetBean);
                        }
                        if (!TextUtils.isEmpty(itemObj.optString("contractNo"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Contract Number");
                            tenderDetBean.setTenderDetRec(itemObj.optString("contractNo"));
                            tenderDetails.add(tenderDetBean);
                        }
                        // The row needs both the currency symbol and the formatted value; they are
                        // joined with a dot, so symbol "Rs" and value "1,200" display as
                        // "Rs.1,200".
                        if (!TextUtils.isEmpty(itemObj.optString("CurrencySymbol")) && !TextUtils.isEmpty(itemObj.optString("formatedContractValue "))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Contract Value / Estimated Cost");
                            tenderDetBean.setTenderDetRec(itemObj.optString("CurrencySymbol") + "." + itemObj.optString("formatedContractValue "));
                            tenderDetails.add(tenderDetBean);
                        }
                        if (!TextUtils.isEmpty(itemObj.optString("contractDate"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Contract Date");
                            tenderDetBean.setTenderDetRec(itemObj.optString("contractDate"));
                            tenderDetails.add(tenderDetBean);
                        }
                        if (!TextUtils.isEmpty(itemObj.optString("workCompletionDate"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Contract Completion Date");
                            tenderDetBean.setTenderDetRec(itemObj.optString("workCompletionDate"));
                            tenderDetails.add(tenderDetBean);
                        }
                        if (!TextUtils.isEmpty(itemObj.optString("contractorName"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Contractor Name");
                            tenderDetBean.setTenderDetRec(itemObj.optString("contractorName"));
                            tenderDetails.add(tenderDetBean);
                        }
                        if (!TextUtils.isEmpty(itemObj.optString("address"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Contractor Address");
                            tenderDetBean.setTenderDetRec(itemObj.optString("address"));
                            tenderDetails.add(tenderDetBean);
                        }
                        if (!TextUtils.isEmpty(itemObj.optString("contractorEmailId"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Contractor Email ID");
                            tenderDetBean.setTenderDetRec(itemObj.optString("contractorEmailId"));
                            tenderDetails.add(tenderDetBean);
                        }

                        if (!TextUtils.isEmpty(itemObj.optString("contractorPhoneNo"))) {
                            tenderDetBean = new TenderDetailBean();
                            tenderDetBean.setTenderDetLabel("Contractor Contact No.");
                            tenderDetBean.setTenderDetRec(itemObj.optString("contractorPhoneNo"));
                            tenderDetails.add(tenderDetBean);
                        }


                    }


                    // Reached only on status 200, with the newly built list.
                    bindDetails();

                } else {
                    AlertUtil.showAlert(getString(R.string.NETWORK_ERROR), TenderResultDetailActivity.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the parsed rows in a new adapter, sets the document button and divider visibility from
     * hasDocuments and the stored user status, fills the disclaimer, and wires the icons to
     * onClick.
     */
    private void bindDetails() {
        detailAdapter = new TenderDetailAdapter(this, tenderDetails);
        listView.setAdapter(detailAdapter);
        String userStatus = PrefsHelper.getPref(getApplicationContext(), "userStatus");
        // Documents plus a non-empty status other than "1" show the button. The second condition
        // reduces to !hasDocuments, which hides both button and divider; when documents exist but
        // the status is empty or "1", neither branch runs and both keep the visibility the footer
        // layout gave them.
        if (hasDocuments && !TextUtils.isEmpty(userStatus) && !userStatus.equals("1")) {
            downloadDocButton.setVisibility(View.VISIBLE);
        } else if (!hasDocuments && !TextUtils.isEmpty(userStatus) && userStatus.equals("1") || !hasDocuments) {
            downloadDocButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        // Html.fromHtml renders the font tag, so the "Disclaimer:" prefix appears in grey ahead of
        // the plain text.
        disclaimerText.setText(Html.fromHtml("<font color='#898989'> Disclaimer: </font>" + "Bidwise tries to ensure accurate & authentic tender information at its level best however it cannot" +
                " be held responsible for Omissions, Errors, etc. Users are advised to refer to Tender Document published by Procuring entity before they take submit the bid.\n"));
        // The favourite and share icons come from the activity layout, not the footer, and become
        // clickable only once details have loaded.
        favouriteView = (ImageView) findViewById(R.id.favourite_tender);
        ImageView shareView = (ImageView) findViewById(R.id.share_tender);
        shareView.setOnClickListener(this);

        favouriteView.setOnClickListener(this);
        downloadDocButton.setOnClickListener(this);
        favouriteView.setVisibility(View.VISIBLE);
        // The icon mirrors the favourite flag just set from FAVTENDERID.
        if (tenderResult.isLike())
            favouriteView.setBackgroundResource(R.drawable.favourite_on);
        else
            favouriteView.setBackgroundResource(R.drawable.favourite_off);
    }

    /**
     * Dispatches the three views registered in bindDetails; other ids match no case and do
     * nothing.
     */
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {

            case R.id.favourite_tender:
                // Requests the opposite of the current flag, so each tap toggles; the icon and
                // bean change only when the server answers 200.
                new FavouriteTask(TenderResultDetailActivity.this, tenderResult, !(tenderResult.isLike()), favouriteView).execute();
                break;

            case R.id.share_tender:
                shareHelper.shareTenderResult(TenderResultDetailActivity.this, tenderResult);
                break;
            case R.id.download_docBtn:
                // Status "1" opens the document list; any other value, empty included, asks
                // instead whether to go to subscription activation.
                String userStatus = PrefsHelper.getPref(getApplicationContext(), "userStatus");
                if (!TextUtils.isEmpty(userStatus) && userStatus.equals("1")) {
                    Intent intent = new Intent(TenderResultDetailActivity.this, TenderResultDocumentList.class);
                    // The document list screen receives a TenderBean carrying only the result id
                    // and brief; the other text fields are empty strings.
                    TenderBean tenderBean = new TenderBean();
                    tenderBean.setOrganizationName("");
                    tenderBean.setViewedTenderFlag("");
                    tenderBean.setFavoriteTenderFlag("");
                    tenderBean.setCurrencyName("");
                    tenderBean.setRequirementWorkBrief(tenderResult.getBrifDescription());
                    tenderBean.setSubmissionEndDate("");
                    tenderBean.setTenderEstimatedCost("");
                    tenderBean.setTenderId(tenderResult.getTenderId());
                    tenderBean.setSiteLocation("");
                    intent.putExtra("tenderBean", tenderBean);
                    startActivity(intent);
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.msg_register_documents_view))
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    // Yes opens subscription activation and closes this screen; No
                                    // just dismisses the prompt.
                                    Intent viewSubscriptionIntent = new Intent(TenderResultDetailActivity.this, SubscriptionActivationStep2.class);
                                    startActivity(viewSubscriptionIntent);
                                    finish();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }

                break;
        }
    }

    /**
     * Sends a like or unlike for one tender result and updates the given icon and bean on success.
     * It reads the outer activity's loginId and resources, so it must be created from an instance
     * of this activity.
     */
    public class FavouriteTask extends AsyncTask<Void, Void, String> {
        ProgressDialog progressDialog;
        /**
         * Token and user id are read from preferences when the task is built, not when it runs.
         */
        String token = null, userId = null;
        TenderResultBean tenderResult;
        boolean addToFavourite;
        Activity activity;
        ImageView favouriteButton;

        public FavouriteTask(Activity activity, TenderResultBean tenderResult, boolean addToFavorites, ImageView favouriteButton) {
            this.token = PrefsHelper.getPref(activity, "token");
            this.userId = PrefsHelper.getPref(activity, "userID");
            this.tenderResult = tenderResult;
            this.addToFavourite = addToFavorites;
            this.activity = activity;
            this.favouriteButton = favouriteButton;
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONObject json;
            // Without a token, user id or result id no request is made and null is returned, which
            // onPostExecute treats as a no-op apart from closing the dialog.
            if (!TextUtils.isEmpty(this.token) && !TextUtils.isEmpty(this.userId) && !TextUtils.isEmpty(tenderResult.getTenderId())) {
                json = new JSONObject();
                try {
                    json.put("DeviceType", TenderResultDetailActivity.this.getString(R.string.DeviceType));
                    json.put("tenderresultid", tenderResult.getTenderId());
                    json.put("UserID", userId);
                    json.put("LoginId", TenderResultDetailActivity.this.loginId);
                    json.put("AccessToken", token);
                    // The flag is sent as the text "true" or "false".
                    json.put("ISTENDERLIKE", "" + addToFavourite);
                    String method;
                    String searchInTypeFlag = AnalyticsUtils.getSearchInType(TenderResultDetailActivity.this);
                    if (!TextUtils.isEmpty(searchInTypeFlag) && searchInTypeFlag.equals("2")) {
                        method = "SetLikeUnlikeGlobalTenderResult";
                    } else {
                        method = "SetLikeUnlikeTenderResult";
                    }
                    ApiClient apiClient = new ApiClient();
                    return apiClient.post(method, json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TenderResultDetailActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The toast wording follows the requested direction and appears before the server has
            // answered.
            Toast.makeText(getApplicationContext(), addToFavourite ? "Adding to favorite" : "Removing from favorite", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The dialog is closed on every outcome, a null response included.
            if (this.progressDialog != null && this.progressDialog.isShowing()) this.progressDialog.dismiss();
            if (!TextUtils.isEmpty(response)) {
                JSONObject json;
                try {
                    json = new JSONObject(response);
                    String statusCode = json.optString("status_code");
                    // Only status 200 changes the icon and bean; other codes or unparsable replies
                    // leave the previous state with no message.
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {

                        if (addToFavourite)
                            favouriteButton.setBackgroundResource(R.drawable.favourite_on);
                        else
                            favouriteButton.setBackgroundResource(R.drawable.favourite_off);
                        // The bean keeps the new flag, so the next tap in onClick requests the
                        // opposite again.
                        tenderResult.setLike(addToFavourite);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop so the analytics manager sees the period this activity is visible.
        AnalyticsManager.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.getInstance(this).reportActivityStop(this);
    }
}
