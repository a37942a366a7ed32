/*
 * Lists the documents of one tender result, which is passed in as a serialized TenderBean extra,
 * and shows its work brief and "Result ID" text above the list. onCreate checks the bean and the
 * stored user id and token. When a network is up, it starts DocumentListLoader, which posts a JSON
 * request off the main thread and, in onPostExecute, turns the response array into
 * TenderDocumentBean items for DocumentListAdapter. The empty view doubles as the status line for
 * no network, network error or no data. Write-storage permission is requested on API 23 to 29,
 * with snackbars to retry or open settings after a denial. A download-complete receiver is
 * registered only while the activity is resumed.
 */
package com.elbelia.mobileapp;

import android.Manifest;
import android.app.Activity;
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

import app.adapter.DocumentListAdapter;

import analytics.AnalyticsManager;
import analytics.Tracker;
import analytics.HitBuilder;

import api.ApiClient;

import com.google.android.material.snackbar.Snackbar;
import com.elbelia.bean.TenderBean;
import com.elbelia.bean.TenderDocumentBean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsHelper;

public class TenderResultDocumentList extends AppCompatActivity {

    private TextView emptyView, briefText, tenderIdText;
    private ApiClient apiClient;
    private ListView documentListView;
    private String userId, accessToken, loginId;
    /**
     * Toasts for every ACTION_DOWNLOAD_COMPLETE broadcast delivered between onResume and onPause,
     * without checking which download finished.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent){
            Toast.makeText(context, "Documents downloaded successfully.", Toast.LENGTH_SHORT).show();
        }
    };
    private TenderBean tender;
    /**
     * Filled only by DocumentListLoader.onPostExecute, which appends to it; the adapter is built
     * over this same list.
     */
    private ArrayList<TenderDocumentBean> documents;
    private DocumentListAdapter adapter;

    private View headerView;

    /**
     * Shown when the permission was denied and the system will no longer prompt, so the only route
     * left is the app's details page in system settings.
     */
    private void showSettingsSnackbar(String msg) {
        Snackbar snackbar = Snackbar.make(documentListView, msg, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Allow", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // A "package:" URI naming this app makes the settings screen open on its own
                // details page.
                intent.setData(Uri.parse("package:" + v.getContext().getPackageName()));
                // The extra flags keep the settings screen out of this task's back stack and the
                // recents list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                v.getContext().startActivity(intent);
            }
        }).show();
    }

    /**
     * Shown when the system still allows another prompt; its action simply asks again through
     * requestStoragePermission.
     */
    private void showRetrySnackbar(String msg) {
        Snackbar snackbar = Snackbar.make(documentListView, msg, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Allow", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStoragePermission();
            }
        }).show();
    }

    /**
     * WRITE_EXTERNAL_STORAGE is asked for at runtime only on API 23 through 29; outside that range
     * this does nothing.
     */
    public void requestStoragePermission() {
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.M && version <= Build.VERSION_CODES.Q)
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 101 is the value onRequestPermissionsResult matches to recognise
                // this request.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            }
    }

    /**
     * Mirrors the range check of requestStoragePermission; outside API 23 to 29 it reports true
     * without consulting the permission state.
     */
    public boolean hasStoragePermission() {
        int version = Build.VERSION.SDK_INT;
        if (version >= Build.VERSION_CODES.M && version <= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        } else return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tender_document_list);
        // Records a screen view under this activity's title before any content loads.
        Tracker tracker = ((T247Appliction) getApplication()).getTracker(T247Appliction.TrackerType.APP_TRACKER);
        tracker.setScreenName(getString(R.string.title_activity_tender_document_list));
        tracker.send(new HitBuilder().build());

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, then attached to the list below as a header, which ListView
        // requires before an adapter is set.
        headerView = inflater.inflate(R.layout.header_document_listing, null);
        documentListView = (ListView) findViewById(R.id.document_listview);
        documentListView.addHeaderView(headerView);
        emptyView = (TextView) findViewById(R.id.list_empty_view);
        briefText = (TextView) findViewById(R.id.tender_brief);
        tenderIdText = (TextView) findViewById(R.id.tender_id);
        // The empty view shows whenever the list has no adapter or no rows, so the status messages
        // written to it stay visible until documents arrive.
        documentListView.setEmptyView(emptyView);

        // Reads the tender and the saved credentials; loginId is sent but not required, unlike
        // userId and the token.
        tender = (TenderBean) getIntent().getSerializableExtra("tenderBean");
        userId = PrefsHelper.getPref(getApplicationContext(), "userID");
        accessToken = PrefsHelper.getPref(getApplicationContext(), "token");
        loginId = PrefsHelper.getPref(getApplicationContext(), "loginid");
        // finish() does not end onCreate, so it returns here.
        if (tender == null || TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(userId)) {
            finish();
            return;
        }

        if (tender != null) {
            briefText.setText(tender.getRequirementWorkBrief());
            tenderIdText.setText("Result ID " + tender.getTenderId());
        }
        apiClient = new ApiClient();
        // Starts empty; the loader fills it, and the list gets an adapter only once at least one
        // document has been parsed.
        documents = new ArrayList<>();

        if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            // The request body carries the device type, the credentials and the tender id under
            // the key TENDERRESULTID.
            JSONObject input = new JSONObject();
            try {
                input.put("DeviceType", getString(R.string.DeviceType));
                input.put("UserId", userId);
                input.put("AccessToken", accessToken);
                input.put("LoginId", loginId);
                input.put("TENDERRESULTID", tender.getTenderId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new DocumentListLoader().execute(input.toString());
        } else {
            // Without a network no request is made and the list stays empty with this message.
            emptyView.setText(getString(R.string.NO_INTERNET));
        }
        // The permission prompt is independent of the load and runs whether or not the request
        // started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermission();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up button just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // unregisterReceiver throws if the receiver is not registered, for example when
            // registration in onResume failed, so the exception is swallowed here.
            unregisterReceiver(downloadCompleteReceiver);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only acts on a denial of request 101; an empty grantResults, as when the prompt is
        // cancelled, leaves nothing to show.
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // This returns true after a plain denial and false once the user has chosen not to
                // be asked again, which picks the retry or the settings snackbar.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showRetrySnackbar(getString(R.string.msg_permission));
                } else {
                    showSettingsSnackbar(getString(R.string.msg_permission));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Paired with the unregister in onPause, so the toast can only appear while this
            // screen is in front.
            registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception ex) {

        }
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
     * Runs one POST for the document list; onPreExecute and onPostExecute run on the main thread
     * around the background request.
     */
    private class DocumentListLoader extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the JSON request string built in onCreate.
            return apiClient.post("GetTenderResultDocumentsList", params[0]);
        }

        @Override
        protected void onPostExecute(String output) {
            super.onPostExecute(output);
            // The dialog is dismissed before any parsing, so it also closes when the response is
            // empty or malformed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!TextUtils.isEmpty(output)) {
                try {
                    JSONObject result = new JSONObject(output);
                    // A missing or empty "tenderResultDocumentDtl" array is reported as a network
                    // error rather than as no documents.
                    JSONArray response = result.optJSONArray("tenderResultDocumentDtl");
                    if (response != null && response.length() > 0) {
                        if (response.length() > 0) {
                            int counter = 0;
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject doc = response.optJSONObject(i);
                                TenderDocumentBean bean = new TenderDocumentBean();
                                bean.setTenderDocumentId(doc.optString("TenderResultDocumentID"));
                                bean.setTenderDocumentType(doc.optString("TenderDocumentType"));
                                // Every bean gets the fixed type id "9", whatever the response
                                // holds.
                                bean.setTenderDocumentTypeId("9");
                                bean.setDocumentPath(doc.optString("DocumentPath"));

                                // Every document except the NIT gets a running number
                                if (!bean.getTenderDocumentType().equalsIgnoreCase("NIT")) {
                                    // With types NIT, BOQ and Drawing in that order, NIT gets no
                                    // counter, BOQ gets 1 and Drawing 2; a missing type reads as
                                    // an empty string, so it counts as non-NIT and is numbered.
                                    counter++;
                                    bean.setCounter(counter);
                                }
                                documents.add(bean);
                            }
                            if (documents != null && documents.size() > 0) {
                                // The tender id is handed to the adapter along with the list.
                                adapter = new DocumentListAdapter(TenderResultDocumentList.this, documents, tender.getTenderId());
                                documentListView.setAdapter(adapter);
                            }
                        } else {
                            emptyView.setText("No document found.");
                        }
                    } else {
                        emptyView.setText(getString(R.string.NETWORK_ERROR));
                    }
                } catch (JSONException e) {
                    // On malformed JSON the empty view keeps whatever text it had.
                    e.printStackTrace();
                }
            } else {
                emptyView.setText(getString(R.string.NETWORK_ERROR));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the user cannot dismiss it before the response arrives.
            progressDialog = new ProgressDialog(TenderResultDocumentList.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
