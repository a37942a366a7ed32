/*
 * Shows guest users a paged list of tenders, 20 per request. onCreateView builds the list and asks
 * for page 1, and onScroll asks for the next page as the user nears the end. loadPage builds a
 * JSON request from the page number, the host activity's product name or keyword, and the saved
 * sort preferences, then starts GuestTenderLoadTask. That task posts the request off the main
 * thread, then on the main thread adds the parsed tenders to the shared tenders list and shows
 * them through updateAdapter. restartListing and reloadResults cancel any running task, reset the
 * paging state and load page 1 again. The host activity must be TenderListingWithoutLogin, because
 * it is cast to that type each time it is used.
 */
package app.tenderlist;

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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.adapter.TenderListAdapter;
import api.ApiClient;
import app.tender247.util.AppConstants;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsHelper;
import app.tender247.util.TenderListParser;

import com.elbelia.bean.TenderBean;
import com.elbelia.mobileapp.R;
import com.elbelia.mobileapp.TenderListingWithoutLogin;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class GuestTenderListFragment extends Fragment implements AbsListView.OnScrollListener {
    private TenderListAdapter adapter;
    private TenderListParser parser;
    private ArrayList<TenderBean> tenders;
    /**
     * Page number sent as PageNo, starting at 1; onScroll increments it before each further
     * request.
     */
    private int pageNo = 1;
    /**
     * Size of tenders at the last updateAdapter; onScroll compares it with tenders.size() so the
     * next page is requested only once the previous one is on screen.
     */
    private int loadedCount = 0;
    /**
     * TenderCount from the latest response, shown in the first tab's title.
     */
    private int tenderCount = 0;
    /**
     * Set to 1 in onCreateView and incremented after every response, so it equals 1 only while the
     * first response is handled.
     */
    private int requestCount = 0;
    private View footerView;
    private ListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;
    /**
     * Latest request; onDestroyView, restartListing and reloadResults cancel it if it has not
     * finished.
     */
    private GuestTenderLoadTask loadTask;
    private ApiClient apiClient;
    private String productName;
    private String searchText;
    private String sortOrder;
    private String sortType;
    private String locationCode;
    private LinearLayout footerLayout;

    public GuestTenderListFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fresh_tender_list_witjout_login, null);

        // Sort preferences are read here and again in restartListing; reloadResults keeps the
        // values it already has.
        sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_order");
        sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");

        listView = (ListView) rootView.findViewById(R.id.fresh_listview);
        footerView = inflater.inflate(R.layout.footer_view_progress, null);
        footerLayout = (LinearLayout) rootView.findViewById(R.id.footer_layout);
        emptyView = (TextView) rootView.findViewById(R.id.list_empty_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // Whenever the adapter has no items, the ListView shows footerLayout in place of rows.
        listView.setEmptyView(footerLayout);
        // The footer is added before any adapter is set, because older Android versions throw if
        // addFooterView comes after setAdapter.
        listView.addFooterView(footerView);
        // Placeholder empty adapter; updateAdapter replaces it with the real one once the first
        // response arrives.
        listView.setAdapter(new TenderListAdapter(getActivity(), 1, new ArrayList<TenderBean>(),
                1, null));

        loadedCount = 0;
        requestCount++;
        parser = new TenderListParser();
        apiClient = new ApiClient();

        tenders = new ArrayList<TenderBean>();
        pageNo = 1;
        String mobileLocation = PrefsHelper.getPref(getContext(), "mobile_location");
        locationCode = mobileLocation != null && !TextUtils.isEmpty(mobileLocation) &&
                mobileLocation.equalsIgnoreCase("in") ? "1" : "2";

        loadPage();

        // Registered after tenders is created, because onScroll calls tenders.size().
        listView.setOnScrollListener(this);

        return rootView;
    }

    /**
     * Without a network connection, shows and toasts NO_INTERNET and starts no task, so pageNo
     * stays at the value onScroll gave it.
     */
    private void loadPage() {
        if (NetworkUtils.isNetworkConnected(getActivity().getApplicationContext())) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("DeviceType", getActivity().getString(R.string.DeviceType));
                jsonObject.put("TabId", "1");
                jsonObject.put("PageNo", String.valueOf(pageNo));
                // This page size of 20 must match the 20 used in onScroll's thresholds.
                jsonObject.put("RECORDSPERPAGE", String.valueOf(20));

                // Search values are re-read from the activity on every request, so a changed
                // keyword applies to later pages; if the fragment is detached, the previous values
                // are kept.
                TenderListingWithoutLogin activity = (TenderListingWithoutLogin) getActivity();
                if (activity != null) {
                    searchText = activity.getKeywordText();
                    productName = activity.getProductName();
                }
                // Only one filter is sent, and product name wins. Example: with product "pipes"
                // and keyword "steel", only PRODUCTNAME=pipes is sent.
                if (!TextUtils.isEmpty(productName)) {
                    jsonObject.put("PRODUCTNAME", productName);
                } else if (!TextUtils.isEmpty(searchText)) {
                    jsonObject.put("SEARCHBY", "1");
                    jsonObject.put("SEARCHTEXT", searchText);
                }
                // Sorting is sent only when both the order and the type are non-empty.
                if (!TextUtils.isEmpty(sortOrder) && !TextUtils.isEmpty(sortType)) {
                    jsonObject.put("SortBy", sortOrder);
                    jsonObject.put("SortType", sortType);
                }
                // A new task is created for every request because an AsyncTask instance can
                // execute only once.
                loadTask = new GuestTenderLoadTask();
                loadTask.execute(jsonObject.toString());
            } catch (JSONException ignored) {
                ignored.printStackTrace();
            }
        } else {
            showEmptyMessage(getString(R.string.NO_INTERNET));
            Toast.makeText(getActivity(), getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the dividers while a message is shown; updateAdapter restores them.
     */
    private void showEmptyMessage(String message) {
        listView.setDividerHeight(0);
        emptyView.setText(message);
        progressBar.setVisibility(View.GONE);
    }

    private void showLoadingMessage(String message) {
        emptyView.setText(message);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new adapter for the first page only; later pages are handed to it. For highlighting
     * it prefers search text over product name, the reverse of the request order.
     */
    private void updateAdapter() {
        // Restores the divider height that showEmptyMessage set to 0.
        listView.setDividerHeight(getContext().getResources().getDimensionPixelSize(R.dimen.tender_divider_height));
        String queryText = null;

        TenderListingWithoutLogin activity = (TenderListingWithoutLogin) getActivity();
        if (activity != null) {
            searchText = activity.getKeywordText();
            productName = activity.getProductName();

            if (!TextUtils.isEmpty(searchText)) {
                queryText = searchText;
            } else if (!TextUtils.isEmpty(productName)) {
                queryText = productName;
            }
        }
        // adapter is null on the first response and after restartListing or reloadResults. Because
        // queryText is fixed when the adapter is built, a keyword changed later does not reach the
        // adapter until one of those resets.
        if (adapter == null) {
            adapter = new TenderListAdapter(getActivity(), 1, tenders,
                    1, queryText);
            listView.setAdapter(adapter);
        } else {
            adapter.setTenders(tenders);
            adapter.notifyDataSetChanged();
        }
        // Setting loadedCount equal to tenders.size() tells onScroll that this page is shown and
        // the next may be requested.
        loadedCount = tenders.size();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops onPostExecute from running, so a late response does not touch views
        // that have been destroyed.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    /**
     * Unlike reloadResults, this also re-reads the sort preferences. requestCount is not reset, so
     * an empty first page after a restart does not switch tabs.
     */
    public void restartListing() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_order");
        sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");
        listView.setAdapter(new TenderListAdapter(getActivity(), 1, new ArrayList<TenderBean>(), 1, null));
        adapter = null;
        tenders = new ArrayList<TenderBean>();
        loadedCount = 0;
        pageNo = 1;
        loadPage();
    }

    public void reloadResults() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        listView.setAdapter(new TenderListAdapter(getActivity(), 1, new ArrayList<TenderBean>(), 1, null));
        adapter = null;
        tenders = new ArrayList<TenderBean>();
        loadedCount = 0;
        pageNo = 1;
        loadPage();
    }

    // Loads the next page once the list is scrolled close to its end
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: pageNo 1, 20 tenders, loadedCount 20, firstVisibleItem 12, visibleItemCount 8
        // gives 20 < 21, so page 2 is requested. While it is in flight, 40 cannot be below the at
        // most 22 positions reachable, so no duplicate request is made. After a short page, such
        // as 25 tenders at pageNo 2, the condition 40 < 27 fails, so requests stop.
        if (tenders.size() >= 20 && pageNo * 20 < firstVisibleItem + visibleItemCount + 1 && loadedCount == tenders.size()) {
            pageNo++;
            loadPage();
        } else if (loadedCount >= 20 && pageNo * 20 < firstVisibleItem + visibleItemCount + loadedCount - tenders.size() + 1) {
            pageNo++;
            loadPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * onPreExecute and onPostExecute run on the main thread; only the POST of the JSON string runs
     * in the background.
     */
    private class GuestTenderLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return apiClient.post(AppConstants.searchTenderMethod, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // The footer's progress view is hidden after every response, whatever its outcome.
                footerView.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject mainObject = new JSONObject(result);
                    String status = mainObject.optString("status_code");
                    // optInt gives 0 when TenderCount is missing, which is then treated as no
                    // tenders.
                    tenderCount = mainObject.optInt("TenderCount");
                    TenderListingWithoutLogin activity = (TenderListingWithoutLogin) getActivity();
                    // requestCount is 1 only for the first response after onCreateView, so
                    // selectSecondTab runs only when that first response reports zero tenders.
                    if (tenderCount == 0 && requestCount == 1) {
                        if (activity != null) {
                            activity.setTabTitle(0, tenderCount);
                            activity.selectSecondTab();
                        }
                    } else {
                        activity.setTabTitle(0, tenderCount);
                    }

                    // Only status "200" is parsed; any other status, or a missing one, shows
                    // NETWORK_ERROR.
                    if (!TextUtils.isEmpty(status) && status.equals("200")) {
                        JSONArray responseArray = mainObject.optJSONArray("response");
                        if (responseArray != null && responseArray.length() > 0) {
                            // The parser receives the current list plus the new rows, and its
                            // return value becomes tenders.
                            tenders = parser.parseTenders(tenders, responseArray, false);
                        } else {
                            if (activity != null) {
                                searchText = activity.getKeywordText();
                                productName = activity.getProductName();
                            }
                            // Both filters lead to the same message; with neither set, an empty
                            // page leaves "Loading..." and the spinner showing.
                            if (!TextUtils.isEmpty(productName)) {
                                showEmptyMessage(getString(R.string.NO_RECORD_SEARCH));
                            } else if (!TextUtils.isEmpty(searchText)) {
                                showEmptyMessage(getString(R.string.NO_RECORD_SEARCH));
                            }
                        }
                        // Runs for empty pages too, which keeps loadedCount in step with
                        // tenders.size().
                        if (tenders != null) {
                            updateAdapter();
                        }
                    } else {
                        showEmptyMessage(getString(R.string.NETWORK_ERROR));
                        Toast.makeText(GuestTenderListFragment.this.getActivity().getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ignored) {
                    ignored.printStackTrace();
                    showEmptyMessage(getString(R.string.NETWORK_ERROR));
                }
            } else {
                showEmptyMessage(getString(R.string.NETWORK_ERROR));
                Toast.makeText(GuestTenderListFragment.this.getActivity().getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            }
            // Incremented after every response, whether it succeeded or failed.
            requestCount++;
        }

        @Override
        protected void onPreExecute() {
            try {
                showLoadingMessage("Loading...");
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }
    }
}
