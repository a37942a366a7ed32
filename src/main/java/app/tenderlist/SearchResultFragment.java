/*
 * Shows a paged list of tender search results, fetched 20 rows at a time by posting a JSON body
 * through an AsyncTask. onCreateView reads the stored token, user id and sort preferences and
 * builds the views. loadResults, startNewSearch and resetSearch reset the paging fields; the first
 * two then call requestPage, which builds the body and runs SearchTask. SearchTask's onPostExecute
 * hands each page to the parser, keeps the returned list and redraws it. onScroll decides when to
 * ask for the next page, and an empty page switches the fragment into a split-word mode that
 * restarts paging from page 1. The host activity must be HomeScreenWithLoginNew, since the code
 * casts getActivity() to it.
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.adapter.TenderResultAdapter;

import com.elbelia.bean.TenderResultBean;
import com.elbelia.mobileapp.HomeScreenWithLoginNew;
import com.elbelia.mobileapp.SplashScreen;
import com.elbelia.mobileapp.R;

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

public class SearchResultFragment extends Fragment implements OnScrollListener{

    /**
     * The request in flight, if any; it is cancelled before a fresh search starts and in
     * onDestroy.
     */
    private SearchTask searchTask;
    private ApiClient apiClient;
    private ListView resultList;
    private TenderResultAdapter resultAdapter;
    private LinearLayout footerLayout = null;
    private View footerProgressView;
    private TextView emptyView;
    private ProgressBar progressBar;

    private TenderResultParser resultParser;
    private String token;
    private String userId;
    private String searchIn;
    /**
     * Rows gathered over all pages so far; it is replaced by the list the parser returns and
     * handed to the adapter.
     */
    private ArrayList<TenderResultBean> tenders;

    /**
     * Page sent as PAGENO, counted from 1. In split-word mode it is set to 0, so the next onScroll
     * increment asks for page 1 again.
     */
    private int pageNo = 1;
    /**
     * Set to tenders.size() in displayResults; onScroll compares it with tenders.size() to tell
     * whether the last page has been drawn.
     */
    private int loadedCount = 0;
    /**
     * Read from TenderResultCount in each response (0 if absent) and shown in the host's tab
     * title.
     */
    private int totalCount = 0;
    private int requestCount = 0;

    /**
     * Set after a page comes back empty; requests then send txtSearchBySplitWord "1" when the
     * query has more than one word.
     */
    private boolean splitWords = false;

    private String sortBy;
    private String sortType;
    private String userQueryId;

    /**
     * Rows missing from the earlier pages, recorded once. Example: on page 1 the parser yields 18
     * rows, so 1*20-18 = 2, and onScroll adds 2 to the visible position.
     */
    private int skipCount = 0;
    /**
     * The page number at which normal paging got an empty page; onScroll's split-word branch
     * offsets its threshold by it.
     */
    private int noResultPage = 0;

    private void requestPage(){
        // When offline no task starts and the empty view shows the no-internet text.
        if(NetworkUtils.isNetworkConnected(getActivity().getApplicationContext())){
            JSONObject jsonObject = new JSONObject();
            try {
                String searchText = getSearchText();

                jsonObject.put("DEVICETYPE", getActivity().getString(R.string.DeviceType));
                jsonObject.put("TABID", "2");
                jsonObject.put("WSNAME", "SearchTenderResult");
                jsonObject.put("USERTYPE",  0);
                jsonObject.put("USERLOGGEDIN", "1");
                jsonObject.put("USERID",  userId);
                jsonObject.put("PAGENO", String.valueOf(pageNo));
                // The page size of 20 must match the 20 used in onScroll and in the skipCount
                // arithmetic.
                jsonObject.put("RECORDSPERPAGE",  String.valueOf(20));

                if(!TextUtils.isEmpty(searchText)){
                    jsonObject.put("SEARCHBY", "1");
                    jsonObject.put("SearchText",  searchText);

                    // Example: "road work" splits into 2 words and sends "1" once splitWords is
                    // set; a one-word query always sends "0".
                    if(splitWords && searchText.split(" ").length > 1)
                        jsonObject.put("txtSearchBySplitWord",  "1");
                    else
                        jsonObject.put("txtSearchBySplitWord",  "0");

                }
                // Either preference being empty falls back to the default pair "1" and "2".
                if (!TextUtils.isEmpty(sortBy) && !TextUtils.isEmpty(sortType)) {
                    jsonObject.put("SORTBY", sortBy);
                    jsonObject.put("SORTTYPE", sortType);
                } else {
                    jsonObject.put("SORTBY", "1");
                    jsonObject.put("SORTTYPE", "2");
                }

                // Re-read on every request and sent only when non-empty.
                userQueryId = PrefsHelper.getPref(getActivity().getApplicationContext(), "user_query_id");
                if(!TextUtils.isEmpty(userQueryId)){
                    jsonObject.put("USERQUERYID", userQueryId);
                }

                jsonObject.put("Searchin", this.searchIn);

                // Only "1" and "2" map to a service id; any other searchIn value sends none.
                if(!TextUtils.isEmpty(this.searchIn)){
                    if(this.searchIn.equals("1"))
                        jsonObject.put("COMPANYSERVICEID", "3");
                    else if(this.searchIn.equals("2"))
                        jsonObject.put("COMPANYSERVICEID", "17");
                }

                // A new task is built each time because an AsyncTask instance can execute only
                // once.
                searchTask = new SearchTask();
                searchTask.execute(new String[]{jsonObject.toString()});
            } catch (JSONException exception) {
                // On a JSON error no request is sent and the UI is left as it was.
                exception.printStackTrace();
            }
        } else {
            showEmptyState(getString(R.string.NO_INTERNET));
            Toast toast = Toast.makeText(getActivity(), getString(R.string.NO_INTERNET), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Returns null when the fragment is detached. A host of any other activity type makes the cast
     * throw.
     */
    private String getSearchText() {
        String searchText = null;

        HomeScreenWithLoginNew activity = (HomeScreenWithLoginNew)getActivity();
        if(activity != null){
            searchText = activity.getSearchQuery();
        }
        return searchText;
    }
    /**
     * Puts the message in the empty view and hides the spinner; the view is visible only while the
     * list has no rows.
     */
    private void showEmptyState(String msg) {
        resultList.setDividerHeight(getResources().getDimensionPixelSize(
                R.dimen.tender_divider_height));
        emptyView.setText(msg);
        progressBar.setVisibility(View.GONE);
    }

    private void showProgress(String msg) {
        emptyView.setText(msg);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The first call after a reset builds an adapter in mode 2 with the current query. Later calls
     * only swap in the new list.
     */
    private void displayResults() {
        resultList.setDividerHeight(getResources().getDimensionPixelSize(
                R.dimen.tender_divider_height));

        if (resultAdapter == null) {
            String text = getSearchText();
            resultAdapter = new TenderResultAdapter(getActivity(), tenders, text, 2);
            resultList.setAdapter(resultAdapter);
        } else {
            resultAdapter.setItems(tenders);
            resultAdapter.notifyDataSetChanged();
        }

        // Recording the drawn size lets onScroll's equality check pass again for the next page.
        loadedCount = tenders.size();
    }

    /**
     * Cancelling with true may interrupt the background post. AsyncTask then calls onCancelled
     * instead of onPostExecute, so a late response never touches the list.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        resultAdapter = null;
        if (searchTask != null
                && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
        }
    }

    /**
     * searchIn is refreshed in case the search type changed while paused. With no stored token the
     * user is sent back to SplashScreen and this activity finishes.
     */
    @Override
    public void onResume() {
        super.onResume();
        searchIn = AnalyticsUtils.getSearchInType(getContext());
        if (TextUtils.isEmpty(token)) {
            Intent  intent = new Intent(getActivity(), SplashScreen.class);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Clears the paging state and the list's adapter without fetching; a later loadResults or
     * startNewSearch does the request.
     */
    public void resetSearch() {
        sortBy = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_order");
        sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");
        resultAdapter = null;
        tenders = new ArrayList<TenderResultBean>();
        loadedCount = 0;
        pageNo = 1;
        this.searchIn =  AnalyticsUtils.getSearchInType(getContext());

        splitWords = false;
        skipCount = 0;
        noResultPage = 0;
        resultList.setAdapter(null);
    }

    /**
     * A cached list is shown again only when there is no query text. Otherwise any running task is
     * cancelled and paging restarts from page 1.
     */
    public void loadResults() {
        if (tenders != null
                && tenders.size() > 0 && TextUtils.isEmpty(getSearchText()) )
            displayResults();
        else {
            if (searchTask != null
                    && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
                searchTask.cancel(true);
            }
            tenders = new ArrayList<TenderResultBean>();
            loadedCount = 0;
            pageNo = 1;
            splitWords = false;
            requestPage();
        }
    }

    /**
     * Fresh sort preferences are read, and an empty adapter in mode 1 is set at once so old rows
     * vanish while the request runs. Clearing resultAdapter makes displayResults build a new
     * mode-2 adapter when the first page arrives.
     */
    public void startNewSearch() {
        if (searchTask != null
                && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
        }
        sortBy = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_order");
        sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");
        ArrayList<TenderResultBean>  list = new ArrayList<TenderResultBean>();
        TenderResultAdapter adapter = new TenderResultAdapter(getActivity(), list, null, 1);
        resultList.setAdapter(adapter);

        resultAdapter = null;
        tenders = new ArrayList<TenderResultBean>();
        loadedCount = 0;
        pageNo = 1;
        this.searchIn =  AnalyticsUtils.getSearchInType(getContext());
        splitWords = false;
        requestPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null parent, so the root layout's own layout params are not applied from
        // a container.
        View parentView = inflater.inflate(
                R.layout.fragment_result_tender_list_with_login, null);

        token = PrefsHelper.getPref(getActivity().getApplicationContext(), "token");
        sortBy = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_order");
        sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");

        userId = PrefsHelper.getPref(getActivity().getApplicationContext(), "userID");

        resultList = (ListView) parentView.findViewById(R.id.listView);
        footerLayout = (LinearLayout) parentView.findViewById(R.id.footer_layout);
        LayoutInflater inflat = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerProgressView = inflat.inflate(R.layout.footer_view_progress, null);
        emptyView = (TextView) parentView.findViewById(R.id.list_empty_view);
        progressBar = (ProgressBar) parentView.findViewById(R.id.progressBar);
        // footerLayout, holding the message text and spinner, is shown by the ListView only while
        // its adapter is empty.
        resultList.setEmptyView(footerLayout);

        // The progress footer is added before any adapter is set; older Android releases require
        // footers to be added first.
        resultList.addFooterView(footerProgressView);
        loadedCount = 0;
        requestCount++;

        resultParser = new TenderResultParser();
        apiClient = new ApiClient();

        // onScroll reads tenders.size(), so the list must exist before the scroll listener is
        // registered.
        tenders = new ArrayList<TenderResultBean>();
        pageNo = 1;

        this.searchIn =  AnalyticsUtils.getSearchInType(getContext());

        resultList.setOnScrollListener(this);

        return parentView;
    }

    /**
     * Posts one request body off the UI thread and handles the response string back on the UI
     * thread.
     */
    private class SearchTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            // View errors here are only logged so the request still runs.
            try {
                showProgress("Loading...");
                footerProgressView.setVisibility(View.VISIBLE);
            } catch(Exception e){
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... postParams) {
            // postParams[0] is the JSON body built in requestPage.
            return apiClient.post(AppConstants.searchResultMethod,
                    postParams[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                footerProgressView.setVisibility(View.GONE);
            } catch(Exception e){
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String statusCode = jsonObject.optString("status_code");
                    // The tab title is updated before the status code is checked, so an error
                    // reply sets the count to 0.
                    totalCount = jsonObject.optInt("TenderResultCount");


                    HomeScreenWithLoginNew homeScreenWithLoginNew = (HomeScreenWithLoginNew)getActivity();
                    if(homeScreenWithLoginNew != null){
                        homeScreenWithLoginNew.updateTabTitle(1, totalCount);
                    }
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        JSONArray jsonArray = jsonObject.optJSONArray("response");
                        if(jsonArray != null && jsonArray.length() > 0) {
                            // The parser gets the current list plus the new page; its return value
                            // becomes the full list.
                            tenders = resultParser.parseTenderResultsWithSecurity(tenders, jsonArray, false);

                            // pageNo*20 is the row count a full set of pages would give, so a
                            // positive difference is the shortfall.
                            if(skipCount == 0 && pageNo * 20 - tenders.size() > 0){
                                skipCount = pageNo * 20 - tenders.size();
                            }

                        } else {

                            // No more results: retry the search with split words from the first page
                            if(!splitWords){
                                // Example: page 4 comes back empty, so noResultPage becomes 4 and
                                // pageNo 0. onScroll then waits for the position to pass
                                // (0+4-1)*20 = 60 plus skipCount before asking for page 1 with
                                // split words.
                                splitWords = true;
                                noResultPage = pageNo;
                                pageNo = 0;
                            }

                            if(!TextUtils.isEmpty(getSearchText())){
                                showEmptyState(getString(R.string.NO_RECORD_SEARCH));
                                // The tab count is reset to 0 only when no rows were loaded at
                                // all.
                                if(homeScreenWithLoginNew != null && tenders.isEmpty()){
                                    homeScreenWithLoginNew.updateTabTitle(1, 0);
                                }

                            } else {
                                showEmptyState(getString(R.string.NO_RECORD));
                            }
                        }
                        // displayResults runs after an empty page too, so an adapter exists and
                        // loadedCount stays in step.
                        if (tenders != null) {
                            displayResults();
                        }
                    }else if (!TextUtils.isEmpty(statusCode) && statusCode.equals("112")) {
                        // Status "112" clears the saved preferences and restarts at SplashScreen
                        // with a cleared task stack.
                        PrefsCleaner prefsCleaner = new PrefsCleaner();
                        prefsCleaner.clearSavedPrefs(getActivity());

                        Intent intent = new Intent(getActivity(),
                                SplashScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();

                    }  else {
                        // Any other status shows the network-error text and a toast.
                        showEmptyState(getString(R.string.NETWORK_ERROR));
                        Toast toast = Toast.makeText(getActivity()
                                .getApplicationContext(), getString(R.string.NETWORK_ERROR),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not valid JSON shows the error text without a toast.
                    showEmptyState(getString(R.string.NETWORK_ERROR));
                }
            } else {
                // A null or empty response shows the network-error text and a toast.
                showEmptyState(getString(R.string.NETWORK_ERROR));
                Toast toast = Toast.makeText(getActivity()
                        .getApplicationContext(), getString(R.string.NETWORK_ERROR),
                        Toast.LENGTH_LONG);
                toast.show();
            }

            requestCount++;
        }
    }

    /**
     * Because && binds tighter than ||, there are three alternatives. The first is normal paging
     * with the last page drawn. The second shifts by any gap between loadedCount and
     * tenders.size(). The third is split-word paging, only for multi-word queries. Example: pageNo
     * 1, 20 rows, first visible 12, 8 visible, skipCount 0: 12+8+1 = 21 > 20, so page 2 is
     * requested. After that 40 > 21, so scrolling before the reply does not repeat it.
     */
    @Override
    public void onScroll(AbsListView view, int scrollPosition, int visibleItemCount, int totalRowCount) {
        String text = getSearchText();

        // Requests the next page once the list is scrolled past the loaded rows
        if (!(tenders.size() >= 20
                && pageNo * 20 < scrollPosition + visibleItemCount + 1 + skipCount
                && loadedCount == tenders.size() && !splitWords
                || loadedCount >= 20
                && pageNo * 20 < scrollPosition + visibleItemCount + loadedCount - tenders.size() + 1 && !splitWords
                || tenders.size() >= 20
                && (pageNo + noResultPage - 1) * 20 < scrollPosition + visibleItemCount + 1 + skipCount
                && !TextUtils.isEmpty(text) && text.split(" ").length > 1 && splitWords)){

            return;
        } else {
            // pageNo is raised before requestPage so PAGENO carries the new page, and the
            // threshold moves past the current position.
            pageNo += 1;
            requestPage();
        }
    }

    /**
     * Required by OnScrollListener; paging depends only on onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

}
