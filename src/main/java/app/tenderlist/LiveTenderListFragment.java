/*
 * Fetches the user's tenders from the server and shows them in a list, updating the host
 * activity's tab title with how many arrived. The host starts loading through reload or refresh.
 * getLiveTenders builds the JSON body from credentials read in onCreateView and starts a
 * LiveTenderTask. Its onPostExecute parses the reply into the tenders field and builds a new
 * adapter on each successful reply. An unfinished task is cancelled before reload or refresh
 * starts another and when the view is destroyed; a 112 status clears saved preferences and
 * restarts at the splash screen.
 */
package app.tenderlist;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.adapter.TenderListAdapter;
import api.ApiClient;

import com.elbelia.bean.TenderBean;
import com.elbelia.mobileapp.HomeScreenWithLoginNew;
import com.elbelia.mobileapp.R;
import com.elbelia.mobileapp.SplashScreen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tender247.util.AppConstants;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsCleaner;
import app.tender247.util.PrefsHelper;
import app.tender247.util.TenderListParser;

public class LiveTenderListFragment extends Fragment {

    private ListView listView;
    private ApiClient apiClient;
    private TenderListParser parser;
    private TenderListAdapter adapter;
    /**
     * Replaced by a new empty list before every fetch, then by what the parser returns.
     */
    private ArrayList<TenderBean> tenders;
    /**
     * Read from preferences in onCreateView and reused for every request and for the onResume
     * check.
     */
    private String loginId, accessToken, userId;
    private LiveTenderTask task;
    private View footerView;
    private TextView emptyView;
    private ProgressBar progressBar;

    /**
     * Rounds the divider dimension to whole pixels, e.g. 2.4 plus 0.5 is 2.9, which truncates to
     * 2.
     */
    private int getDividerHeight() {
        return (int) (getContext().getResources().getDimension(R.dimen.tender_divider_height) +
                0.5f);
    }

    /**
     * Company service ids are read from preferences on each call, unlike the other credentials.
     * Without a connection only the message and a toast show, and no task is created.
     */
    private void getLiveTenders() {
        boolean isConnected = NetworkUtils.isNetworkConnected(getContext());
        if (isConnected) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("DeviceType", getContext().getString(R.string.DeviceType));
                jsonObject.put("UserID", userId);
                jsonObject.put("LoginId", loginId);
                jsonObject.put("CompanyServiceID",
                        PrefsHelper.getPref(getContext(), "companyServiceIds"));
                jsonObject.put("ACCESSTOKEN", accessToken);
                task = new LiveTenderTask();
                task.execute(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            showEmptyMessage(getString(R.string.NO_INTERNET));
            Toast.makeText(getActivity(), getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
        }
    }

    private String getQuery() {
        String query = null;
        HomeScreenWithLoginNew activity = ((HomeScreenWithLoginNew) getActivity());
        if (activity != null) {
            query = activity.getSearchQuery();
        }
        return query;
    }

    /**
     * Dividers are set to 0 so no lines show around the message; updateAdapter restores them.
     */
    private void showEmptyMessage(String message) {
        listView.setDividerHeight(0);
        emptyView.setText(message);
        progressBar.setVisibility(View.GONE);
    }

    private void showLoadingMessage() {
        emptyView.setText("Loading...");
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Each call builds a new adapter with the current search query, so a changed search takes
     * effect on every reply.
     */
    private void updateAdapter() {
        listView.setDividerHeight(getDividerHeight());
        String query = getQuery();
        adapter = new TenderListAdapter(getActivity(), 2, tenders, 5, query);
        listView.setAdapter(adapter);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling keeps onPostExecute from running against views that no longer exist.
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // accessToken is only read in onCreateView, so an empty one sends the user to the splash
        // screen and closes the host.
        if (TextUtils.isEmpty(accessToken)) {
            Intent intent = new Intent(getActivity(), SplashScreen.class);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Detaches the adapter and empties the list without fetching.
     */
    public void resetList() {
        adapter = null;
        tenders = new ArrayList<TenderBean>();
        listView.setAdapter(null);
    }

    /**
     * Clears the adapter field as well as the list, then fetches. refresh below does the same but
     * keeps the field, which the next successful reply replaces anyway.
     */
    public void reload() {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
        adapter = null;
        tenders = new ArrayList<>();
        getLiveTenders();
    }

    public void refresh() {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
        tenders = new ArrayList<>();
        getLiveTenders();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_live_tender_list_with_login, null);
        loginId = PrefsHelper.getPref(getContext(), "loginid");
        accessToken = PrefsHelper.getPref(getContext(), "token");
        userId = PrefsHelper.getPref(getContext(), "userID");
        listView = (ListView) v.findViewById(R.id.fresh_listview);
        LayoutInflater inflater1 = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater1.inflate(R.layout.footer_view_progress, null);
        LinearLayout footerLayout = (LinearLayout) v.findViewById(R.id.footer_layout);
        emptyView = (TextView) v.findViewById(R.id.list_empty_view);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        listView.setEmptyView(footerLayout);
        listView.addFooterView(footerView);
        // A blank adapter is set at once so the list starts empty and the empty view with its
        // message shows.
        listView.setAdapter(new TenderListAdapter(getActivity(), 2, new ArrayList<TenderBean>(), 5, null));
        parser = new TenderListParser();
        apiClient = new ApiClient();
        tenders = new ArrayList<TenderBean>();
        return v;
    }

    private class LiveTenderTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The JSON body is posted to the method name held in
            // AppConstants.fetchLikedTendersMethod.
            String response = apiClient.
                    post(AppConstants.fetchLikedTendersMethod, params[0]);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                footerView.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An empty reply, e.g. from a failed request, shows the network error without a toast.
            if (TextUtils.isEmpty(result)) {
                showEmptyMessage(getString(R.string.NETWORK_ERROR));
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String statusCode = jsonObject.optString("status_code");
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("response");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            // The parser receives the current list and its return value replaces
                            // it.
                            tenders = parser.parseTenders(tenders, jsonArray, true);
                        } else {
                            // The list is still rebound below, so after reload or refresh an empty
                            // array leaves 0 items and the tab count becomes 0.
                            showEmptyMessage("No Favourite Tender Found");
                        }

                        if (tenders != null) {
                            HomeScreenWithLoginNew homeScreenWithLogin = (HomeScreenWithLoginNew)
                                    getActivity();
                            if (homeScreenWithLogin != null) {
                                // The tab count is the number of parsed items, e.g. 7 rows give 7.
                                homeScreenWithLogin.updateTabTitle(2, tenders.size());
                            }
                            updateAdapter();
                        }

                    } else if (!TextUtils.isEmpty(statusCode) &&
                            statusCode.equals("112")) {
                        //cleared saved pref
                        new PrefsCleaner().clearSavedPrefs(getActivity());
                        // A 112 status signs the user out: preferences are cleared, the splash
                        // screen starts in a new task that replaces the back stack, and the host
                        // closes.
                        Intent intent = new Intent(getActivity(), SplashScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        // Any other or missing status shows the network error.
                        showEmptyMessage(getString(R.string.NETWORK_ERROR));
                    }

                } catch (JSONException e) {
                    // Invalid JSON shows the network error.
                    e.printStackTrace();
                    showEmptyMessage(getString(R.string.NETWORK_ERROR));
                }
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                // Runs on the main thread before the request and shows the loading text, the
                // empty-view spinner and the footer spinner.
                showLoadingMessage();
                footerView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

    }
}
