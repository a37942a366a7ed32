/*
 * Shows paged tender search results in a ListView hosted by HomeScreenWithLoginNew. onCreateView
 * only reads the token, sort and user preferences and wires the views. Loading starts when the
 * host calls startNewSearch or refreshList, and later pages load when onScroll sees the end of the
 * list. requestTenders builds a JSON body from the preferences and the host's search query and
 * hands it to SearchTask, which posts it in the background and then, on the UI thread, parses the
 * rows into tenderResults and rebinds them through updateAdapter. pageNo, loadedCount, skipCount,
 * splitWordSearch and lastPage are the paging state these methods share and reset.
 */
package app.tenderlist;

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

import com.elbelia.bean.TenderResultBean;
import com.elbelia.mobileapp.HomeScreenWithLoginNew;
import com.elbelia.mobileapp.R;
import com.elbelia.mobileapp.SplashScreen;

import app.tender247.util.AnalyticsUtils;
import app.tender247.util.AppConstants;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsCleaner;
import app.tender247.util.PrefsHelper;
import app.tender247.util.TenderResultParser;

import api.ApiClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenderResultFragment extends Fragment  implements AbsListView.OnScrollListener {
    /**
     * Progress row added as a list footer. It is shown in onPreExecute and hidden in
     * onPostExecute, and it counts toward totalItemCount in onScroll.
     */
    private View footerView;

    private SearchTask searchTask;
    private TenderResultAdapter resultAdapter;
    /**
     * 1-based page number sent as PAGENO. onScroll increments it before each paged request, and it
     * drops to 0 when split-word search starts.
     */
    private int pageNo = 1;
    /**
     * Size of tenderResults when the adapter was last bound. onScroll's first paging test requires
     * it to equal the current size.
     */
    private int loadedCount = 0;
    private int resultCount = 0;
    private int requestCount = 0;
    /**
     * Becomes true after a response with no rows. From then on, requests flag txtSearchBySplitWord
     * for multi-word queries, and only onScroll's third test can request more pages.
     */
    private boolean splitWordSearch = false;
    /**
     * Rows missing from the pages fetched so far, set only while it is zero. If page 1 returns 18
     * rows, it becomes 20 - 18 = 2, and onScroll adds it to the visible position so the threshold
     * still lines up.
     */
    private int skipCount = 0;
    /**
     * pageNo at the moment split-word search began, so onScroll's split-word threshold continues
     * from (pageNo + lastPage - 1) * 20.
     */
    private int lastPage = 0;

    private ListView listView;
    private LinearLayout footerLayout;
    private TextView emptyView;
    private ProgressBar progressBar;
    private ArrayList<TenderResultBean> tenderResults;

    private String token;
    private String sortOrder;
    private String sortType;

    private TenderResultParser resultParser;
    private ApiClient apiClient;

    private String userId;
    private String searchIn;

    private String userQueryId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result_tender_list_with_login, null);

        // These preferences are read once here. An empty token makes onResume leave for
        // SplashScreen, while the sort values are reread by startNewSearch, resetState and
        // refreshList's callers.
        token = PrefsHelper.getPref(getActivity().getApplicationContext(),"token");
        sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(),"sort_order");
        sortType = PrefsHelper.getPref(getActivity().getApplicationContext(),"sort_type");
        userId= PrefsHelper.getPref(getActivity().getApplicationContext(),"userID");
        listView = (ListView) view.findViewById(R.id.listView);
        footerLayout = (LinearLayout) view.findViewById(R.id.footer_layout);
        footerView = ((LayoutInflater) getActivity().
                getSystemService(getActivity().LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.footer_view_progress, null);
        emptyView = (TextView) view.findViewById(R.id.list_empty_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // footerLayout is displayed while the adapter is unset or empty, which covers the time
        // before the first page arrives.
        listView.setEmptyView(footerLayout);
        listView.addFooterView(footerView);
        loadedCount = 0;

        requestCount++;

        resultParser = new TenderResultParser();
        apiClient = new ApiClient();
        tenderResults= new ArrayList<TenderResultBean>();
        pageNo = 1;

        searchIn = AnalyticsUtils.getSearchInType(getContext());
        listView.setOnScrollListener(this);

        return view;
    }

    /**
     * When offline it only shows the error and a toast. Otherwise each call starts a new
     * SearchTask for the current pageNo, and startNewSearch and refreshList cancel any running
     * task before calling it.
     */
    private void requestTenders() {
        if (NetworkUtils.isNetworkConnected(getActivity().getApplicationContext())) {
            JSONObject object = new JSONObject();
            try {
                String searchQuery = readSearchQuery();
                object.put("DEVICETYPE", getActivity().getString(R.string.DeviceType));
                object.put("TABID", "1");
                object.put("WSNAME","SearchTenderResult");
                object.put("USERTYPE", 0);
                object.put("USERLOGGEDIN","1");
                object.put("USERID", userId);
                object.put("PAGENO",  String.valueOf(pageNo));
                // Page size 20 matches the 20 used in onScroll and in the skipCount calculation,
                // so changing one means changing all of them.
                object.put("RECORDSPERPAGE", String.valueOf(20));

                if (!TextUtils.isEmpty(searchQuery)) {
                    object.put("SEARCHBY", "1");
                    object.put("SearchText", searchQuery);
                    // The flag is 1 only in split-word mode and only for a query with at least two
                    // space-separated words, such as "road repair".
                    if (splitWordSearch && searchQuery.split(" ").length>1) {
                        object.put("txtSearchBySplitWord", "1");
                    }
                    else {
                        object.put("txtSearchBySplitWord", "0");
                    }
                }

                // Both sort preferences must be non-empty to be sent. If either is missing, the
                // pair of defaults SORTBY 1 and SORTTYPE 2 is used instead.
                if (!TextUtils.isEmpty(sortOrder) && !TextUtils.isEmpty(sortType)) {
                    object.put("SORTBY", sortOrder);
                    object.put("SORTTYPE", sortType);
                } else {
                    object.put("SORTBY", "1");
                    object.put("SORTTYPE", "2");
                }

                // Reread on every request, so a value saved between pages applies from the next
                // page.
                userQueryId = PrefsHelper.getPref(getActivity().getApplicationContext(),
                        "user_query_id");
                if (!TextUtils.isEmpty(userQueryId)) {
                    object.put("USERQUERYID", userQueryId);
                }

                // Searchin is sent even when empty. COMPANYSERVICEID is added only for the values
                // "1" and "2".
                object.put("Searchin",searchIn);
                if (!TextUtils.isEmpty(searchIn)){
                    if (searchIn.equals("1")){
                        object.put("COMPANYSERVICEID","3");
                    }else if(searchIn.equals("2")){
                        object.put("COMPANYSERVICEID","17");
                    }

                }

                searchTask = new SearchTask();
                searchTask.execute(object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            showErrorMessage(getString(R.string.NO_INTERNET));
            Toast.makeText(getActivity(), getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null when the fragment is detached. An attached host that is not
     * HomeScreenWithLoginNew makes the cast throw ClassCastException.
     */
    private String readSearchQuery() {
        HomeScreenWithLoginNew hswln =
                (HomeScreenWithLoginNew)getActivity();
        if (hswln != null) {
            return hswln.getSearchQuery();
        }
        return null;
    }

    /**
     * Also restores the divider height and hides the spinner, which ends any loading state set by
     * showLoadingMessage.
     */
    private void showErrorMessage (String errorMessage) {
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.tender_divider_height));
        emptyView.setText(errorMessage);
        progressBar.setVisibility(ProgressBar.GONE);
    }

    private void showLoadingMessage (String message) {
        emptyView.setText(message);
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }


    /**
     * The first bind after a reset creates the adapter with the current query and mode 2, and
     * later binds reuse it. loadedCount records the bound size for onScroll.
     */
    private void updateAdapter() {
        int dividerHeight = getResources().getDimensionPixelSize(R.dimen.tender_divider_height);
        listView.setDividerHeight(dividerHeight);
        if(resultAdapter==null) {
            String searchQuery = readSearchQuery();
            resultAdapter = new TenderResultAdapter(getActivity(), tenderResults, searchQuery, 2);
            listView.setAdapter(resultAdapter);
        } else {
            resultAdapter.setItems(tenderResults);
            resultAdapter.notifyDataSetChanged();
        }
        loadedCount=tenderResults.size();
    }

    /**
     * Nulling the adapter makes the next updateAdapter build a fresh one. Cancelling the running
     * task stops onPostExecute, which AsyncTask skips for cancelled tasks, from touching the
     * destroyed views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        resultAdapter =null;
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread so the next request sends the current search-in type.
        searchIn = AnalyticsUtils.getSearchInType(getContext());

        // Without a token the fragment cannot make requests, so the user is sent to SplashScreen
        // and this activity finishes.
        if (TextUtils.isEmpty(token)){
            Intent intent = new Intent(getActivity(), SplashScreen.class);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Clears the paging state and detaches the adapter without sending a request. A later
     * startNewSearch or refreshList loads page 1.
     */
    public void resetState() {
        sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(),"sort_order");
        sortType = PrefsHelper.getPref(getActivity().getApplicationContext(),"sort_type");
        resultAdapter = null;
        tenderResults = new ArrayList<TenderResultBean>();
        loadedCount = 0;
        pageNo = 1;
        searchIn = AnalyticsUtils.getSearchInType(getContext());
        splitWordSearch = false;
        skipCount = 0;
        lastPage = 0;
        listView.setAdapter(null);
    }

    // Requests the next page when the visible items reach the end of the loaded results.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        String searchQuery = readSearchQuery();
        // Any of three tests triggers a page: normal paging with loadedCount equal to the list
        // size; normal paging adjusted by loadedCount minus the current size; and split-word
        // paging for multi-word queries. Example for the first test: with pageNo 1, 20 rows and
        // skipCount 0, first visible 5 with 10 visible gives 20 < 16, so there is no request. At
        // first visible 10, it gives 20 < 21, so page 2 is requested.
        if(!(tenderResults.size() >= 20
                && pageNo*20 < firstVisibleItem+visibleItemCount+1+skipCount
                && loadedCount == tenderResults.size() && !splitWordSearch)
                && !(loadedCount >= 20
                && pageNo*20 < firstVisibleItem+visibleItemCount+loadedCount-tenderResults.size()+1
                && !splitWordSearch)
                && !(tenderResults.size() >= 20 && (pageNo+lastPage-1)*20 <
                firstVisibleItem+visibleItemCount+1+skipCount
                 && !TextUtils.isEmpty(searchQuery)
                 && searchQuery.split(" ").length>1 && splitWordSearch)) {
            return;
        }

        // Incrementing before the request raises the threshold by 20, so scroll events at the same
        // position do not request again. In split-word mode this moves pageNo from 0 to 1.
        pageNo++;
        requestTenders();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Cancels any running task, rereads the sort preferences and shows an empty placeholder
     * adapter (mode 1) while page 1 loads. resultAdapter is nulled so updateAdapter builds the
     * real one.
     */
    public void startNewSearch() {
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
        }
        sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(),"sort_order");
        sortType = PrefsHelper.getPref(getActivity().getApplicationContext(),"sort_type");

        listView.setAdapter(new TenderResultAdapter(getActivity(), new ArrayList<TenderResultBean>(), null, 1));
        resultAdapter = null;
        tenderResults=new ArrayList<TenderResultBean>();
        loadedCount = 0;
        pageNo = 1;
        searchIn=AnalyticsUtils.getSearchInType(getContext());
        splitWordSearch = false;
        requestTenders();
    }

    public void refreshList() {
        // With rows already loaded and no search query, the list is only rebound. Otherwise any
        // running task is cancelled and page 1 is requested again.
        if(tenderResults != null && tenderResults.size() > 0 &&
                TextUtils.isEmpty(readSearchQuery())) {
            updateAdapter();
        }
        else {
            if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                searchTask.cancel(true);
            }
            tenderResults = new ArrayList<TenderResultBean>();
            loadedCount = 0;
            pageNo = 1;
            splitWordSearch = false;
            requestTenders();
        }
    }

    /**
     * doInBackground runs the POST off the UI thread. onPreExecute and onPostExecute run on the UI
     * thread and are the only parts that touch views.
     */
    private class SearchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String s = apiClient.post(AppConstants.searchResultMethod,strings[0]);
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            JSONArray array;

            try {
                footerView.setVisibility(View.GONE);
            } catch(Exception e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(s)) {
                JSONObject object = null;
                try {
                    object = new JSONObject(s);
                    String statusCode = object.optString("status_code");

                    // Read before the status check, so the tab title is updated for every parsable
                    // response. optInt gives 0 when the field is absent.
                    resultCount= object.optInt("TenderResultCount");
                    HomeScreenWithLoginNew hswln =
                            (HomeScreenWithLoginNew)getActivity();
                    if (hswln != null) {
                        hswln.updateTabTitle(0, resultCount);
                    }

                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        array = object.optJSONArray("response");
                        if(array != null && array.length() >0) {
                            // The parser is given the current list, and its return value becomes
                            // tenderResults.
                            tenderResults = resultParser.parseTenderResultsWithSecurity(tenderResults, array, false);
                            // Only the first short result sets skipCount: with pageNo 2 and 35
                            // rows, it becomes 40 - 35 = 5.
                            if(skipCount == 0 && pageNo*20-tenderResults.size()>0) {
                                skipCount = pageNo*20-tenderResults.size();
                            }
                        }
                        else {
                            // An empty page switches to split-word mode once. lastPage keeps the
                            // page reached, and pageNo restarts at 0 so the next onScroll sends
                            // page 1.
                            if (!splitWordSearch) {
                                splitWordSearch = true;
                                lastPage = pageNo;
                                pageNo = 0;
                            }
                            if (!TextUtils.isEmpty(readSearchQuery()))  {
                                showErrorMessage(getString(R.string.NO_RECORD_SEARCH));
                                // The tab count is zeroed only when no rows have been found at
                                // all.
                                if (hswln != null && tenderResults.isEmpty()) {
                                    hswln.updateTabTitle(0, 0);
                                }
                            }
                            else {
                                showErrorMessage(getString(R.string.NO_RECORD));
                            }
                        }
                        // Rebinding also runs after an empty page, so the list and loadedCount
                        // stay in step with tenderResults.
                        if(tenderResults != null) {
                            updateAdapter();
                        }
                    } else if (!TextUtils.isEmpty(statusCode) && statusCode.equals("112")) {
                        // Status 112 clears the saved preferences and restarts SplashScreen with
                        // the task cleared, finishing this activity.
                        PrefsCleaner prefsCleaner = new PrefsCleaner();
                        prefsCleaner.clearSavedPrefs(getActivity());
                        Intent in = new Intent(getActivity(), SplashScreen.class);
                        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(in);
                        getActivity().finish();
                    }
                    else {
                        showErrorMessage(getString(R.string.NETWORK_ERROR));
                        Toast.makeText(getActivity().getApplicationContext(),
                                getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorMessage(getString(R.string.NETWORK_ERROR));
                }
            } else {
                showErrorMessage(getString(R.string.NETWORK_ERROR));
                Toast.makeText(getActivity().getApplicationContext(),
                        getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            }
            requestCount++;
        }

        @Override
        protected void onPreExecute() {
            // Shows the loading text and the footer spinner until onPostExecute hides them. Any
            // exception here is only logged.
            try {
                showLoadingMessage("Loading...");
                footerView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.onPreExecute();
        }
    }
}
