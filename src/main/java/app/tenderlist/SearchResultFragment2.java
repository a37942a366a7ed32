/*
 * Lists tender search results in pages of 20 and loads the next page as the user scrolls. The host
 * activity must be a HomeScreenWithLoginNew: it supplies the search text and shows the result
 * count in tab 2. reload and loadInitial reset the paging state and call fetchResults.
 * fetchResults builds a JSON request and runs it on a SearchTask. The task's onPostExecute parses
 * the reply, merges the parsed items into results and shows them through updateList. onScroll
 * requests further pages. Once a page comes back empty, the fragment switches to split-word mode:
 * paging restarts at page 1, offset by the pages already shown.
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
import app.tender247.util.AnalyticsUtils;
import app.tender247.util.AppConstants;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsCleaner;
import app.tender247.util.PrefsHelper;
import app.tender247.util.TenderResultParser;
import com.elbelia.bean.TenderResultBean;
import com.elbelia.mobileapp.HomeScreenWithLoginNew;
import com.elbelia.mobileapp.R;
import com.elbelia.mobileapp.SplashScreen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultFragment2 extends Fragment implements AbsListView.OnScrollListener {

    /**
     * One-based page number sent as PAGENO. It is set to 0 when split-word mode starts, so that
     * onScroll's next increment requests page 1.
     */
    private int page = 1;
    /**
     * Size of results as of the last updateList. onScroll compares it with results.size(), so it
     * asks for a new page only after the previous one is on screen.
     */
    private int loadedCount = 0;
    /**
     * Total from the reply's TenderResultCount, passed to the host's tab 2 title.
     */
    private int resultCount = 0;
    /**
     * Incremented once in onCreateView and once after each reply. A zero total resets the tab
     * title only while it is 1, which holds for the first reply after the view is first created.
     */
    private int requestCount = 0;
    private ListView listView;
    private View footerView;

    private TenderResultAdapter adapter;
    private TenderResultParser parser;
    private ApiClient apiClient;
    private ArrayList<TenderResultBean> results;
    private LinearLayout footerLayout;
    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * Becomes true the first time a page comes back empty. Later requests then ask for split-word
     * matching, and only onScroll's third branch fetches more pages.
     */
    private boolean splitWordSearchTried = false;
    private String token, userId;
    private String sortOrder, sortType;
    private SearchTask searchTask;
    /**
     * remainingCount is set once, to the shortfall of the first page that returned fewer than
     * page*20 items. For example, page 1 with 15 items gives 5, which is added to onScroll's
     * threshold. lastPage is the page number at which the plain search ran out.
     */
    private int remainingCount = 0, lastPage = 0;

    private String searchIn;

    public SearchResultFragment2() {
    }

    /**
     * With a network connection, this sends one request for the current page and sort. Otherwise
     * it shows the offline message and sends nothing.
     */
    private void fetchResults() {
        if (NetworkUtils.isNetworkConnected(getActivity().getApplicationContext())) {
            JSONObject searchJson = new JSONObject();
            try {
                String searchText = getSearchText();
                searchJson.put("DEVICETYPE", getActivity().getString(R.string.DeviceType));
                searchJson.put("TABID", "1");
                searchJson.put("WSNAME", "SearchTenderResult");
                searchJson.put("USERTYPE", 0);
                searchJson.put("USERLOGGEDIN", "1");
                searchJson.put("USERID", userId);
                searchJson.put("PAGENO", String.valueOf(page));
                // The 20 here matches the page size used in onScroll and in the remainingCount
                // arithmetic.
                searchJson.put("RECORDSPERPAGE", String.valueOf(20));
                if (!TextUtils.isEmpty(searchText)) {
                    searchJson.put("SearchText", searchText);
                    // Split-word matching is requested only after the plain search has run out and
                    // the query has more than one space-separated word. Example: "road work" sends
                    // "1", while "road" sends "0".
                    if (splitWordSearchTried && searchText.split(" ").length > 1) {
                        searchJson.put("txtSearchBySplitWord", "1");
                    } else {
                        searchJson.put("txtSearchBySplitWord", "0");
                    }
                }
                if (!TextUtils.isEmpty(sortOrder) && !TextUtils.isEmpty(sortType)) {
                    searchJson.put("SORTBY", sortOrder);
                    searchJson.put("SORTTYPE", sortType);
                } else {
                    // Used when either sort preference is empty.
                    searchJson.put("SORTBY", "1");
                    searchJson.put("SORTTYPE", "2");
                }
                // Only the newest task is kept, so onDestroyView, reload and loadInitial can
                // cancel only that one.
                searchTask = new SearchTask();
                searchTask.execute(searchJson.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showMessage(getString(R.string.NO_INTERNET));
            Toast.makeText(getActivity(), getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null when getActivity() is null. A host of any other type throws ClassCastException.
     */
    private String getSearchText() {
        // Throws ClassCastException if the host activity is of any other type.
        HomeScreenWithLoginNew parent = (HomeScreenWithLoginNew) getActivity();
        if (parent != null) {
            return parent.getSearchQuery();
        }
        return null;
    }

    /**
     * Shows the text in the empty view and stops the spinner.
     */
    private void showMessage(String message) {
        listView.setDividerHeight(getResources()
                .getDimensionPixelSize(R.dimen.tender_divider_height));
        emptyView.setText(message);
        progressBar.setVisibility(View.GONE);
    }

    private void showLoading(String message) {
        emptyView.setText(message);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The first call after a reset creates an adapter with the current search text and mode 2.
     * Later calls hand it the new list. Updating loadedCount marks the page as displayed for
     * onScroll.
     */
    private void updateList() {
        listView.setDividerHeight(getResources()
                .getDimensionPixelSize(R.dimen.tender_divider_height));
        if (adapter == null) {
            String searchText = getSearchText();
            adapter = new TenderResultAdapter(getActivity(), results, searchText, 2);
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(results);
            adapter.notifyDataSetChanged();
        }
        loadedCount = results.size();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the adapter makes the next updateList build a new one for the new ListView.
        adapter = null;
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            // A cancelled AsyncTask skips onPostExecute, so a late reply cannot touch views that
            // no longer exist.
            searchTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        searchIn = AnalyticsUtils.getSearchInType(getContext());
        // Without a saved token, the user is sent to SplashScreen and the host activity finishes.
        if (TextUtils.isEmpty(token)) {
            Intent intent = new Intent(getActivity(), SplashScreen.class);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Rereads the sort preferences and clears the list with an empty mode-1 adapter. It also
     * resets paging and split-word state, then fetches page 1.
     */
    public void reload() {
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
        }
        sortOrder = PrefsHelper.getPref(getActivity()
                .getApplicationContext(), "sort_order");
        sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");

        listView.setAdapter(new TenderResultAdapter(getActivity(), new ArrayList<>(), null, 1));
        // Nulling the adapter makes the next updateList create a mode-2 adapter instead of reusing
        // the empty one.
        adapter = null;
        results = new ArrayList<>();
        loadedCount = 0;
        page = 1;
        searchIn = AnalyticsUtils.getSearchInType(getContext());
        splitWordSearchTried = false;
        fetchResults();
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        String searchText = getSearchText();
        // Request the next page once the end of the loaded results comes into view
        if ((results.size() >= 20 && (page * 20) < (firstVisibleItem + visibleItemCount + 1) + remainingCount
                && loadedCount == results.size())
                && (!splitWordSearchTried)) {
            page++;
            fetchResults();
        } else if (loadedCount >= 20 && (page * 20) < (firstVisibleItem + visibleItemCount + loadedCount - results.size() + 1)
                && (!splitWordSearchTried)) {
            page++;
            fetchResults();
        } else if (results.size() >= 20 && ((page + lastPage - 1) * 20) < (firstVisibleItem + visibleItemCount + 1) + remainingCount
                && (!TextUtils.isEmpty(searchText) && searchText.split(" ").length > 1) && (splitWordSearchTried)) {
            page++;
            fetchResults();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preferences are read once per view creation. Later changes to the sort preferences are
        // picked up only by reload.
        View rootView = inflater.inflate(R.layout.fragment_result_tender_list_with_login, null);
        token = PrefsHelper.getPref(getActivity()
                .getApplicationContext(), "token");

        sortOrder = PrefsHelper.getPref(getActivity()
                .getApplicationContext(), "sort_order");
        sortType = PrefsHelper.getPref(getActivity()
                .getApplicationContext(), "sort_type");

        userId = PrefsHelper.getPref(getActivity()
                .getApplicationContext(), "userID");

        listView = (ListView) rootView.findViewById(R.id.listView);
        footerLayout = (LinearLayout) rootView.findViewById(R.id.footer_layout);
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = vi.inflate(R.layout.footer_view_progress, null);
        emptyView = (TextView) rootView.findViewById(R.id.list_empty_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        listView.setEmptyView(footerLayout);
        // The footer holds the progress view that SearchTask shows and hides around each request.
        listView.addFooterView(footerView);
        loadedCount = 0;
        requestCount++;
        parser = new TenderResultParser();
        apiClient = new ApiClient();
        results = new ArrayList<>();
        page = 1;
        searchIn = AnalyticsUtils.getSearchInType(getContext());
        // Paging depends on this listener. Without it, only the first page would ever load.
        listView.setOnScrollListener(this);
        return rootView;
    }


    private class SearchTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread. The returned body reaches onPostExecute on the main
            // thread.
            return apiClient.post(AppConstants.searchResultMethod, params[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                footerView.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(response);
                    String status_code = jsonObj.optString("status_code");
                    // optInt gives 0 when the key is missing, which counts as no results.
                    resultCount = jsonObj.optInt("TenderResultCount");
                    if (resultCount != 0) {
                        HomeScreenWithLoginNew parent = (HomeScreenWithLoginNew) getActivity();
                        if (parent != null) {
                            parent.updateTabTitle(2, resultCount);
                        }
                    } else {
                        // A zero total clears the tab count only on the first reply, so later
                        // empty pages keep the earlier count.
                        if (requestCount == 1) {
                            HomeScreenWithLoginNew parent = (HomeScreenWithLoginNew) getActivity();
                            if (parent != null) {
                                parent.updateTabTitle(2, 0);
                            }
                        }
                    }

                    // Only "200" carries results. "112" restarts the app, and any other code is
                    // shown as a network error.
                    if (!TextUtils.isEmpty(status_code) && status_code.equals("200")) {
                        JSONArray jArray = jsonObj.optJSONArray("response");
                        if (jArray != null && jArray.length() > 0) {
                            // The parser receives the current list, and its return value replaces
                            // results.
                            results = parser.parseTenderResultsWithSecurity(results, jArray, false);
                            // Example: on page 2, 35 results give 40 - 35 = 5. Because the value
                            // is set only while it is 0, later short pages do not change it.
                            if (remainingCount == 0 && (page * 20) - results.size() > 0) {
                                remainingCount = (page * 20) - results.size();
                            }
                        } else {
                            // The first empty page switches to split-word mode and remembers where
                            // plain paging stopped.
                            if (!splitWordSearchTried) {
                                splitWordSearchTried = true;
                                lastPage = page;
                                page = 0;
                            }
                            if (!TextUtils.isEmpty(getSearchText())) {
                                showMessage(getString(R.string.NO_RECORD_SEARCH));
                                HomeScreenWithLoginNew parent = (HomeScreenWithLoginNew) getActivity();
                                // The tab count is reset only when nothing at all has been found.
                                if (parent != null && results.isEmpty()) {
                                    parent.updateTabTitle(2, 0);
                                }
                            } else {
                                showMessage(getString(R.string.NO_RECORD));
                            }
                        }
                        // Runs after both a filled and an empty page, so the adapter always
                        // reflects the latest results.
                        if (results != null) {
                            updateList();
                        }
                    } else if (!TextUtils.isEmpty(status_code) && status_code.equals("112")) {
                        // Clears the saved preferences and restarts at SplashScreen in a new task,
                        // with the old activity stack cleared.
                        new PrefsCleaner().clearSavedPrefs(getActivity());
                        Intent i = new Intent(getActivity(), SplashScreen.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        getActivity().finish();
                    } else {
                        showMessage(getString(R.string.NETWORK_ERROR));
                        Toast.makeText(getActivity()
                                .getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage(getString(R.string.NETWORK_ERROR));
                }
            } else {
                showMessage(getString(R.string.NETWORK_ERROR));
                Toast.makeText(getActivity()
                        .getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            }
            // Counts every completed reply, including failed ones.
            requestCount++;
        }

        @Override
        protected void onPreExecute() {
            try {
                // Shows the loading text and the footer spinner before the request starts.
                showLoading("Loading...");
                footerView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

    }

    /**
     * With results already loaded and no search text, the list is only shown again. Otherwise any
     * running task is cancelled, paging is reset and page 1 is fetched. Unlike reload, this keeps
     * the sort values read earlier.
     */
    public void loadInitial() {
        if (results != null && results.size() > 0 && TextUtils.isEmpty(getSearchText())) {
            updateList();
        } else {
            if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                searchTask.cancel(true);
            }
            results = new ArrayList<>();
            loadedCount = 0;
            page = 1;
            splitWordSearchTried = false;
            fetchResults();
        }
    }


}
