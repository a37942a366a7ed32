/*
 * Loads guest tender results page by page into a ListView that has a loading footer. onCreateView
 * calls reload; reload and resetPaging reset the paging state and call fetchResults, which builds
 * the request JSON and starts a ResultTask. The task's onPostExecute parses the rows, then either
 * switches to the split-word search or marks the end, and installs or refreshes the adapter.
 * onScroll asks for the next page, guarded by the loading and finished flags. All of these run on
 * the main thread, which is how page, results and the flags are shared without locking.
 */
package com.elbelia.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import api.ApiClient;
import app.adapter.TenderResultAdapter;
import app.tender247.util.AppConstants;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsHelper;
import app.tender247.util.TenderResultParser;

import com.elbelia.bean.TenderResultBean;
import com.elbelia.mobileapp.R;
import com.elbelia.mobileapp.TenderListWithoutLoginNew;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The guest list of tender results, India or Global, 20 per page from SearchTenderResult. The
 * "jsonObject" argument (an advance search) is sent with every page. Scrolling to the end asks for
 * the next page until one comes back empty; when the phrase search has run out that way, a search
 * of more than one word goes on by its single words from page 1, adding rows below. The total
 * goes to the host's badge.
 */
public class ResultTenderFragmentWithoutLogin extends Fragment implements AbsListView.OnScrollListener {

    /**
     * Chooses Searchin, COMPANYSERVICEID and the badge tab, and is set only through newInstance.
     */
    private boolean isGlobal;
    private ListView listView;
    private View footerView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private TenderResultAdapter adapter;
    /**
     * Rows gathered over every page so far; the list is replaced, not cleared, when paging
     * restarts.
     */
    private ArrayList<TenderResultBean> results = new ArrayList<>();
    private String sortOrder, sortType;
    /**
     * The page number sent as PAGENO; it starts at 1 and is raised before each next-page request.
     */
    private int page = 1;
    /**
     * loading blocks a second page request while one is out, finished stops paging after an empty
     * page, and splitWords marks the single-word stage.
     */
    private boolean splitWords, loading, finished;
    private ResultTask task;

    public static ResultTenderFragmentWithoutLogin newInstance(boolean isGlobal) {
        ResultTenderFragmentWithoutLogin fragment = new ResultTenderFragmentWithoutLogin();
        fragment.isGlobal = isGlobal;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result_tender_list_with_login, null);
        listView = (ListView) view.findViewById(R.id.listView);
        emptyView = (TextView) view.findViewById(R.id.list_empty_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        footerView = inflater.inflate(R.layout.footer_view_progress, null);
        listView.setEmptyView(view.findViewById(R.id.footer_layout));
        // The footer is added here, before reload sets any adapter, because older ListView
        // versions require that order.
        listView.addFooterView(footerView);
        listView.setOnScrollListener(this);
        reload();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A cancelled task skips onPostExecute, so a late reply can't touch the old views.
        if (task != null)
            task.cancel(true);
    }

    /**
     * Rereads the sort preferences and empties the list before asking for page 1 again.
     */
    public void reload() {
        sortOrder = PrefsHelper.getPref(getActivity(), "sort_order");
        sortType = PrefsHelper.getPref(getActivity(), "sort_type");
        // An empty placeholder adapter clears the rows; with adapter set to null, the next reply
        // that has rows installs a fresh adapter.
        listView.setAdapter(new TenderResultAdapter(getActivity(), new ArrayList<TenderResultBean>(), null, 1));
        adapter = null;
        resetPaging();
    }

    /**
     * Asks for page 1 again; the rows shown stay until it arrives.
     */
    public void resetPaging() {
        // A new list rather than clear(): the current adapter still holds the old list, so its
        // rows stay on screen until the reply arrives.
        results = new ArrayList<>();
        page = 1;
        splitWords = false;
        finished = false;
        fetchResults();
    }

    private String getSearchText() {
        // Only TenderListWithoutLoginNew supplies search text; any other host gives null, so no
        // SEARCHBY fields are sent.
        return getActivity() instanceof TenderListWithoutLoginNew ? ((TenderListWithoutLoginNew) getActivity()).getKeywordText() : null;
    }

    private void fetchResults() {
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            showError(getString(R.string.NO_INTERNET));
            return;
        }
        try {
            Bundle arguments = getArguments();
            // The advance-search JSON is the base, and the keys put below replace any keys of the
            // same name taken from it.
            JSONObject params = arguments != null && arguments.containsKey("jsonObject")
                    ? new JSONObject(arguments.getString("jsonObject")) : new JSONObject();
            String searchText = getSearchText();
            params.put("DEVICETYPE", getString(R.string.DeviceType));
            params.put("TABID", "1");
            params.put("WSNAME", AppConstants.searchResultMethod);
            params.put("USERTYPE", 0);
            params.put("USERLOGGEDIN", "0");
            params.put("PAGENO", String.valueOf(page));
            params.put("RECORDSPERPAGE", "20");
            if (!TextUtils.isEmpty(searchText)) {
                params.put("SEARCHBY", "1");
                params.put("SearchText", searchText);
                // This is "1" only after the phrase search has run out of rows.
                params.put("txtSearchBySplitWord", splitWords ? "1" : "0");
            }
            // Both saved sort values go together, or both defaults.
            boolean sorted = !TextUtils.isEmpty(sortOrder) && !TextUtils.isEmpty(sortType);
            // Example: sortOrder "3" with an empty sortType sends SORTBY "1" and SORTTYPE "2".
            params.put("SORTBY", sorted ? sortOrder : "1");
            params.put("SORTTYPE", sorted ? sortType : "2");
            params.put("Searchin", isGlobal ? "2" : "1");
            params.put("COMPANYSERVICEID", isGlobal ? "17" : "3");
            // Only the newest request may fill the list.
            if (task != null)
                task.cancel(true);
            loading = true;
            emptyView.setText("Loading...");
            progressBar.setVisibility(View.VISIBLE);
            footerView.setVisibility(View.VISIBLE);
            task = new ResultTask();
            task.execute(params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showError(String message) {
        showMessage(message);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    private void showMessage(String message) {
        emptyView.setText(message);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: 20 rows plus the footer make 21 items, and with 12 first and 9 visible, 21 ≥ 21
        // asks for page 2. onScroll also runs on layout, so a page that fits on the screen pulls
        // in the next one at once.
        if (!loading && !finished && results.size() > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            page++;
            fetchResults();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private class ResultTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs off the main thread because post blocks; a failed call returns "", which then
            // fails JSON parsing in onPostExecute.
            return new ApiClient().post(AppConstants.searchResultMethod, params[0]);
        }

        @Override
        protected void onPostExecute(String response) {
            // Cleared on every reply, errors included, so that a later scroll can ask again.
            loading = false;
            footerView.setVisibility(View.GONE);
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                // An empty reply, too.
                showError(getString(R.string.NETWORK_ERROR));
                return;
            }
            // optString turns a numeric 200 into "200" as well, so either form passes.
            if (!"200".equals(json.optString("status_code"))) {
                showError(getString(R.string.NETWORK_ERROR));
                return;
            }
            // Only the first phrase-search page sets the badge: tab 3 for Global, tab 2 for India.
            if (page == 1 && !splitWords && getActivity() instanceof TenderListWithoutLoginNew)
                ((TenderListWithoutLoginNew) getActivity()).setTabBadge(isGlobal ? 3 : 2, json.optInt("TenderResultCount"));
            JSONArray rows = json.optJSONArray("response");
            String searchText = getSearchText();
            if (rows != null && rows.length() > 0) {
                // The parser takes the rows so far together with the new JSON rows, and returns
                // the list that is kept from then on.
                results = new TenderResultParser().parseTenderResultsWithSecurity(results, rows, false);
            } else if (!splitWords && !TextUtils.isEmpty(searchText) && searchText.split(" ").length > 1) {
                splitWords = true;
                page = 1;
                fetchResults();
                return;
            } else {
                finished = true;
            }
            // With no rows the adapter is left alone, and only the message text in emptyView
            // changes.
            if (results.isEmpty()) {
                showMessage(getString(TextUtils.isEmpty(searchText) ? R.string.NO_RECORD : R.string.NO_RECORD_SEARCH));
            } else if (adapter == null) {
                // Built once per reload with the search text to highlight and with mode 1, in
                // which a tap leads to registration.
                adapter = new TenderResultAdapter(getActivity(), results, searchText, 1);
                listView.setAdapter(adapter);
            } else {
                adapter.setItems(results);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
