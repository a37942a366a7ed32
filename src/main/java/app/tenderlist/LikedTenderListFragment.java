/*
 * Loads the signed-in user's liked tender results from the server and shows them in a list inside
 * the home screen activity. The host calls loadTenders, refresh or resetList. A fetch builds a
 * JSON request from saved preferences and runs it on a LikedTenderTask. The task's onPostExecute
 * parses the reply into the shared tenders list, updates the host's tab title and rebinds the
 * adapter through updateList. Only one task is kept in the task field, and loadTenders and refresh
 * cancel an unfinished one before starting another. A status code of 112 clears saved preferences
 * and restarts at the splash screen.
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
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.adapter.TenderResultAdapter;
import api.ApiClient;

import com.elbelia.bean.TenderResultBean;
import com.elbelia.mobileapp.HomeScreenWithLoginNew;
import com.elbelia.mobileapp.R;
import com.elbelia.mobileapp.SplashScreen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tender247.util.AnalyticsUtils;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsCleaner;
import app.tender247.util.PrefsHelper;
import app.tender247.util.TenderResultParser;

public class LikedTenderListFragment extends Fragment implements AbsListView.OnScrollListener {

    private int requestCount = 0;
    /**
     * Set the first time an empty page arrives, so later empty replies do not overwrite lastPage;
     * loadTenders and refresh clear it.
     */
    private boolean endReached = false;
    private ListView listView;
    private LinearLayout footerLayout;
    private ApiClient apiClient;
    private TenderResultParser parser;
    private TenderResultAdapter adapter;
    /**
     * Shared result list: it is replaced by a new empty list before each fresh load, and by
     * whatever the parser returns on each successful reply.
     */
    private ArrayList<TenderResultBean> tenders;
    private String token, userId, tenderType, sortOrder, sortType;
    private LikedTenderTask task;
    private View footerView;
    private TextView emptyView;
    private ProgressBar progressBar;
    /**
     * pageNumber starts at 1 and becomes 0 when an empty reply ends the list, with the page it had
     * kept in lastPage; offset keeps the first shortfall below a 20-item page.
     */
    private int pageNumber = 1, loadedCount = 0, tenderResultCount = 0, lastPage = 0, offset = 0;

    /**
     * Converts the divider dimension to whole pixels, rounding to nearest: 1.6 plus 0.5 is 2.1,
     * which truncates to 2.
     */
    private int getDividerHeight() {
        return (int) (getResources().getDimension(R.dimen.tender_divider_height) + 0.5f);
    }

    /**
     * Token and login id are read from preferences on every call, while the user id comes from the
     * field set in onCreateView, so this must run after the view exists.
     */
    private JSONObject getRequestParams() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("DeviceType", "Android");
        jsonObject.put("ACCESSTOKEN", PrefsHelper.getPref(getContext(), "token"));
        jsonObject.put("LoginId", PrefsHelper.getPref(getContext(), "loginid"));
        jsonObject.put("UserID", userId);
        return jsonObject;
    }

    /**
     * Only starts a request; the results arrive later in LikedTenderTask.onPostExecute. Without a
     * connection it shows the no-internet text in the empty view and a toast, and leaves the list
     * as it is.
     */
    private void getLikedTenders() {
        boolean isConnected = NetworkUtils.isNetworkConnected(getActivity().getApplicationContext());
        if (isConnected) {

            try {
                JSONObject jsonObject = getRequestParams();
                String methodName;
                // Search type "2" asks the server for global liked results; any other value,
                // including empty, uses the default method.
                if (!TextUtils.isEmpty(tenderType) && tenderType.equals("2"))
                    methodName = "FetchLikedGlobalTenderResults";
                else
                    methodName = "FetchLikedTenderResults";
                task = new LikedTenderTask();
                task.execute(methodName, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showEmptyMessage(getString(R.string.NO_INTERNET));
            Toast.makeText(getActivity(), getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the host's current search text, or null when the fragment is detached; a non-empty
     * result makes loadTenders fetch again every time.
     */
    private String getQuery() {
        String query = null;
        HomeScreenWithLoginNew activity = ((HomeScreenWithLoginNew) getActivity());
        if (activity != null) {
            query = activity.getSearchQuery();
        }
        return query;
    }

    private void showEmptyMessage(String message) {
        listView.setDividerHeight(getDividerHeight());
        emptyView.setText(message);
        progressBar.setVisibility(View.GONE);
    }

    private void showLoadingMessage(String message) {
        emptyView.setText(message);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The first call after a reset builds an adapter bound to the current search query. Later
     * calls hand the same adapter the new list and notify it, so the query stays fixed until the
     * adapter field is cleared.
     */
    private void updateList() {
        listView.setDividerHeight(getDividerHeight());
        if (adapter == null) {
            String query = getQuery();
            adapter = new TenderResultAdapter(getActivity(), tenders, query, 2);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(tenders);
            adapter.notifyDataSetChanged();
        }
        // Tracks how many items are shown, e.g. 14 after a reply of 14 results.
        loadedCount = tenders.size();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        tenderType = AnalyticsUtils.getSearchInType(getContext());
        if (TextUtils.isEmpty(token)) {
            Intent intent = new Intent(getActivity(), SplashScreen.class);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * The empty list left here makes the next loadTenders fetch again.
     */
    public void resetList() {
        adapter = null;
        tenders = new ArrayList<TenderResultBean>();
        listView.setAdapter(null);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Unlike loadTenders, this always fetches again. A blank placeholder adapter is set at once so
     * old rows disappear while the request runs, and clearing the adapter field makes updateList
     * create a fresh one afterward.
     */
    public void refresh() {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
        sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_order");
        sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");
        listView.setAdapter(new TenderResultAdapter(getActivity(), new ArrayList<TenderResultBean>(), null, 1));
        adapter = null;
        tenders = new ArrayList<TenderResultBean>();
        pageNumber = 1;
        tenderType = AnalyticsUtils.getSearchInType(getContext());
        endReached = false;
        getLikedTenders();
    }

    /**
     * Fetches again when nothing is cached or a search is active; otherwise it rebinds the cached
     * list without a network call, e.g. when the tab is shown again.
     */
    public void loadTenders() {
        if (tenders == null || tenders.size() == 0 || !TextUtils.isEmpty(getQuery())) {
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
            tenders = new ArrayList<>();
            pageNumber = 1;
            endReached = false;
            getLikedTenders();
        } else {
            updateList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Credentials and sort settings are read from preferences once per view creation; the
        // token read here is what onResume checks.
        View view = inflater.inflate(R.layout.fragment_result_tender_list_with_login, null);
        token = PrefsHelper.getPref(getActivity().getApplicationContext(), "token");
        sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_order");
        sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");
        userId = PrefsHelper.getPref(getActivity().getApplicationContext(), "userID");
        listView = (ListView) view.findViewById(R.id.listView);
        footerLayout = (LinearLayout) view.findViewById(R.id.footer_layout);
        LayoutInflater chInflater = (LayoutInflater)
                (getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        footerView = chInflater.inflate(R.layout.footer_view_progress, null);
        emptyView = (TextView) view.findViewById(R.id.list_empty_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The footer layout holding the message text and progress bar shows while the adapter has
        // no rows; the footer progress view shows only while a task runs.
        listView.setEmptyView(footerLayout);
        listView.addFooterView(footerView);
        loadedCount = 0;
        requestCount++;
        parser = new TenderResultParser();
        apiClient = new ApiClient();
        tenders = new ArrayList<>();
        pageNumber = 1;
        tenderType = AnalyticsUtils.getSearchInType(getContext());
        listView.setOnScrollListener(this);
        return view;
    }

    /**
     * Runs one request: params[0] is the server method name and params[1] the JSON body.
     */
    private class LikedTenderTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String response = apiClient.post(params[0], params[1]);
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // Guarded so that a view failure here does not stop the reply from being handled.
                footerView.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(result)) {
                showEmptyMessage(getString(R.string.NETWORK_ERROR));
                Toast.makeText(getActivity().getApplicationContext(),
                        getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String statusCode = jsonObject.optString("status_code");
                    // The server's total count goes to the host's tab title before the status is
                    // checked, so it changes even on error replies; a missing field gives 0.
                    tenderResultCount = jsonObject.optInt("TenderResultCount");
                    HomeScreenWithLoginNew homeScreenWithLogin = (HomeScreenWithLoginNew)
                            getActivity();
                    if (homeScreenWithLogin != null) {
                        homeScreenWithLogin.updateTabTitle(2, tenderResultCount);
                    }
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("response");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            // The parser receives the current list and its return value replaces
                            // it. For example, on page 1 with 14 items, offset becomes 20 - 14 =
                            // 6, and once nonzero it is not changed again.
                            tenders = parser.parseTenderResults(tenders, jsonArray, false);

                            // record the shortfall of a page of 20 only the first time
                            if (offset == 0 && (pageNumber * 20) - tenders.size() > 0)
                                offset = (pageNumber * 20) - tenders.size();
                        } else {
                            // An empty array marks the end: the first time, the current page is
                            // kept in lastPage and pageNumber becomes 0.
                            if (!endReached) {
                                endReached = true;
                                lastPage = pageNumber;
                                pageNumber = 0; // last request over
                            }
                            // With a search active, the search-specific message shows and the tab
                            // count is reset to 0, overriding the count set above.
                            if (!TextUtils.isEmpty(getQuery())) {
                                showEmptyMessage(getString(R.string.NO_RECORD_SEARCH));
                                if (homeScreenWithLogin != null) {
                                    homeScreenWithLogin.updateTabTitle(2, 0);
                                }
                            } else
                                showEmptyMessage(getString(R.string.NO_RECORD));
                        }

                        // Runs after empty replies too, so the list is rebound to whatever was
                        // kept.
                        if (tenders != null) {
                            updateList();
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
                        // Any other status, or a missing one, shows the network error.
                        showEmptyMessage(getString(R.string.NETWORK_ERROR));
                        Toast.makeText(getActivity().getApplicationContext(),
                                getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A response that is not valid JSON shows the network error.
                    e.printStackTrace();
                    showEmptyMessage(getString(R.string.NETWORK_ERROR));
                }
            }
            requestCount++;
        }

        @Override
        protected void onPreExecute() {
            try {
                // Runs on the main thread before the request and shows the loading text, the
                // empty-view spinner and the footer spinner.
                showLoadingMessage("Loading...");
                footerView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

    }
}
