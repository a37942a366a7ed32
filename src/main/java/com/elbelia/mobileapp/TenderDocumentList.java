/*
 * Shows the documents attached to one tender, which arrives as a serialized TenderBean extra, and
 * asks for external-storage write permission on the API levels where this code checks it. onCreate
 * logs a screen view, adds a header row to the list, and fills in the tender id and brief. It
 * reads the user id, token and login id from preferences and calls finish when the token or user
 * id is empty. With a network it posts a document request through FetchDocumentsTask, which builds
 * TenderDocumentBean rows, numbers those whose type is not NIT and binds them with
 * DocumentListAdapter. A refused permission leads to a snackbar that either asks again or opens
 * the app's settings page. While the screen is resumed, a receiver shows a toast for each
 * download-complete broadcast it gets.
 */
package com.elbelia.mobileapp;

import android.Manifest;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.elbelia.bean.TenderBean;
import com.elbelia.bean.TenderDocumentBean;

import app.adapter.DocumentListAdapter;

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

public class TenderDocumentList extends AppCompatActivity {

    private TextView tenderIdText, briefText, emptyText;
    private TenderBean tender;
    private boolean documentExists;
    private ListView listView;
    /**
     * Inflated without a parent and added to the list, where it appears above the document rows.
     */
    private View headerView;
    /**
     * Created in onCreate and appended to by FetchDocumentsTask; the adapter is given this same
     * list.
     */
    private ArrayList<TenderDocumentBean> documents;
    private DocumentListAdapter documentAdapter;
    private ApiClient api;
    /**
     * Read once in onCreate from preferences and sent with the document request.
     */
    private String userId, token, loginId;

    /**
     * Asks only on API levels 23 to 29, the same range hasStoragePermission checks (it returns
     * true outside it); request code 101 is matched in onRequestPermissionsResult.
     */
    public void  requestStoragePermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // Nothing is asked when the permission is already granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);

            }
        }

    }

    /**
     * Used while the system will still show the permission dialog, so its action simply asks
     * again.
     */
    private void showPermissionRetrySnackbar(String message){
        Snackbar.make(listView, message, Snackbar.LENGTH_INDEFINITE)
                .setAction("Allow", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestStoragePermission();
                    }
                })
                .show();
    }

    /**
     * Used once the system no longer shows the dialog, as after the user chose not to be asked
     * again; its action opens this app's details page in system settings instead.
     */
    private void showPermissionSettingsSnackbar(String message){
        Snackbar.make(listView, message, Snackbar.LENGTH_INDEFINITE)
                .setAction("Allow", new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The package: URI selects this app's own entry in settings.
                        intent.setData(Uri.parse("package:" + view.getContext().getPackageName()));
                        // The settings screen starts in its own task and is kept out of the back
                        // stack and the recents list.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        view.getContext().startActivity(intent);
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101: {
                // Only a refusal is handled; an empty results array, as when the request is
                // interrupted, does nothing.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // The rationale flag is true after a plain refusal and false once further
                    // dialogs are suppressed, and it decides which snackbar appears.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (showRationale) {
                        showPermissionRetrySnackbar(getString(R.string.msg_permission));
                    } else {
                        showPermissionSettingsSnackbar(getString(R.string.msg_permission));
                    }

                }
                return;
            }
        }
    }

    /**
     * Outside API 23 to 29 this reports true without checking, matching the range in which
     * requestStoragePermission asks.
     */
    public boolean hasStoragePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tender_document_list);

        T247Appliction application = (T247Appliction) getApplication();
        Tracker mTracker = application.getTracker(T247Appliction.TrackerType.APP_TRACKER);
        mTracker.setScreenName(getString(R.string.title_activity_tender_document_list));
        mTracker.send(new HitBuilder().build());

        headerView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.header_document_listing, null);
        listView = (ListView) findViewById(R.id.document_listview);
        // The header is added before any adapter is set, which older platform versions require for
        // list headers.
        listView.addHeaderView(headerView);
        emptyText = (TextView) findViewById(R.id.list_empty_view);
        briefText = (TextView) findViewById(R.id.tender_brief);
        tenderIdText = (TextView) findViewById(R.id.tender_id);
        // emptyText serves both as the list's empty view and as the place where the status
        // messages below are shown.
        listView.setEmptyView(emptyText);

        // If the extra is missing, tender is null and the tender id and brief texts are left as
        // laid out.
        tender = (TenderBean) getIntent().getSerializableExtra("tenderBean");
        if (getIntent().hasExtra("isTenderDocumentExist")) {
            // documentExists stays false unless the caller passes this extra.
            documentExists = getIntent().getBooleanExtra("isTenderDocumentExist", false);
        }

        userId = PrefsHelper.getPref(getApplicationContext(), "userID");
        token = PrefsHelper.getPref(getApplicationContext(), "token");
        loginId = PrefsHelper.getPref(getApplicationContext(), "loginid");

        // finish only schedules the close, so the rest of onCreate still runs.
        if(TextUtils.isEmpty(token) || TextUtils.isEmpty(userId))
            finish();

        if (tender != null) {
            briefText.setText(tender.getRequirementWorkBrief());
            tenderIdText.setText("Acme ID " + tender.getTenderId());
        }

        api = new ApiClient();
        documents = new ArrayList<>();
        if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            JSONObject request = new JSONObject();
            try {
                request.put("DeviceType", getString(R.string.DeviceType));
                request.put("UserId", userId);
                request.put("ACCESSTOKEN", token);
                request.put("LoginId", loginId);
                request.put("TenderID", tender.getTenderId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request is sent even if a put failed, carrying whichever fields were added.
            new FetchDocumentsTask().execute(request.toString());
        } else {
            // Offline: no task starts, and the message appears through the empty view.
            emptyText.setText(getString(R.string.NO_INTERNET));
        }
        // requestStoragePermission checks the API level again and also stops above API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermission(); // only ask for permission from android 6.0 and above
        }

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
     * Fetches the document list for the current tender, behind a non-cancelable progress dialog,
     * and binds it.
     */
    private class FetchDocumentsTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TenderDocumentList.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            // Runs on a worker thread; api was set in onCreate before the task started.
            return api.post("GetTenderDocumentsList", params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is closed before parsing, so it goes away whatever the reply holds.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if(!TextUtils.isEmpty(s)){
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String statusCodeStr = jsonObject.optString("status_code");
                    // Status 200 parses the array; 103, or 200 with an empty array, shows the same
                    // contact message; any other code shows the network error.
                    if (!TextUtils.isEmpty(statusCodeStr) && statusCodeStr.equalsIgnoreCase("200")) {
                        JSONArray documentArray = jsonObject.optJSONArray("response");
                        if (documentArray != null && documentArray.length() > 0) {
                            // Only non-NIT documents are numbered: for types NIT, BOQ, NIT,
                            // Drawing, only the second and fourth get counters, 1 and 2.
                            int counter = 0;
                            for (int i = 0; i < documentArray.length(); i++) {
                                JSONObject document = documentArray.optJSONObject(i);
                                TenderDocumentBean documentBean = new TenderDocumentBean();
                                documentBean.setDocumentPath(document.optString("DocumentPath"));
                                documentBean.setTenderDocumentId(document.optString("TenderDocumentId"));
                                documentBean.setTenderDocumentType(document.optString("TenderDocumentType"));
                                documentBean.setTenderDocumentTypeId(document.optString("TenderDocumentTypeId"));
                                // The comparison ignores case, so "nit" is also left unnumbered.
                                if (!documentBean.getTenderDocumentType().equalsIgnoreCase("NIT")) {
                                    counter = counter + 1;
                                    documentBean.setCounter(counter);
                                }

                                documents.add(documentBean);
                            }

                            // Rows are bound only when at least one was parsed, and the adapter
                            // also receives the tender id.
                            if (documents != null) {
                                if (documents.size() > 0) {
                                    documentAdapter = new DocumentListAdapter(TenderDocumentList.this, documents, tender.getTenderId());
                                    listView.setAdapter(documentAdapter);
                                }
                            }
                        }
                        else {
                            emptyText.setText("For Tender Documents kindly send a mail to support@vendor.example");
                        }


                    } else if (!TextUtils.isEmpty(statusCodeStr) && statusCodeStr.equalsIgnoreCase("103")) {
                        // Same contact message as for an empty document array.
                        emptyText.setText("For Tender Documents kindly send a mail to support@vendor.example");
                    } else {
                        emptyText.setText(getString(R.string.NETWORK_ERROR));
                    }
                }catch(JSONException e){
                    // A malformed reply is only printed, and the empty view keeps its current
                    // text.
                    e.printStackTrace();
                }
            }
            else {
                // A null or empty reply counts as a network error.
                emptyText.setText(getString(R.string.NETWORK_ERROR));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Registered while resumed and unregistered in onPause, so the toast appears only
            // while this screen is in front; any exception from registering is ignored.
            registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }catch(Exception e){
        }
    }

    /**
     * It doesn't check which download finished; every broadcast it receives shows the same toast.
     */
    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context,"Documents downloaded successfully.", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        try{
            // Paired with the registration in onResume; an exception, as when the receiver was
            // never registered, is ignored.
            unregisterReceiver(downloadReceiver);
        }catch(Exception e){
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
