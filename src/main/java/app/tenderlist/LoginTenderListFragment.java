/*
 * Shows a signed-in user's paged list of tenders, 20 per request. The login id, token, email and
 * user id are read from preferences in onCreateView and sent with each page number, search text
 * and sort choice. LoginTenderLoadTask posts each request and adds the parsed rows to tenders. It
 * records any shortfall from a full page in pendingOffset. On the first empty page it sets
 * noMoreData and restarts pageNo, so multi-word searches continue from page 1 with split-word
 * matching. Status "112" clears the saved preferences and restarts at SplashScreen; clearList,
 * reloadFromStart and refresh reset paging, and the host must be HomeScreenWithLoginNew.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import app.adapter.TenderListAdapter;
import api.ApiClient;
import app.tender247.util.AnalyticsUtils;
import app.tender247.util.AppConstants;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsCleaner;
import app.tender247.util.PrefsHelper;
import app.tender247.util.TenderListParser;

import com.elbelia.bean.TenderBean;
import com.elbelia.mobileapp.HomeScreenWithLoginNew;
import com.elbelia.mobileapp.R;
import com.elbelia.mobileapp.SplashScreen;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginTenderListFragment extends Fragment implements AbsListView.OnScrollListener {
    private ApiClient apiClient;
    private TenderListAdapter adapter;
    private TenderListParser parser;
    private ArrayList<TenderBean> tenders;
    private String accessToken;
    private String loginId;
    /**
     * Page number sent as PageNo. It is set to 0 when a page comes back empty, so the next
     * increment asks for page 1 in split-word mode.
     */
    private int pageNo = 1;
    /**
     * Size of tenders at the last updateAdapter; onScroll waits for it to equal tenders.size()
     * before asking for another page.
     */
    private int loadedCount = 0;
    private int tenderCount = 0;
    private int requestCount = 0;
    private View footerView;
    private ListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;
    /**
     * Becomes true on the first empty page. It enables onScroll's third branch and makes
     * multi-word searches send txtSearchBySplitWord "1".
     */
    private boolean noMoreData = false;
    /**
     * Shortfall of the first page that brought tenders below pageNo * 20, added to onScroll's
     * reach so the end of a short list can still trigger a request.
     */
    private int pendingOffset = 0;
    private LoginTenderLoadTask loadTask;
    private String emailId;
    private String sortOrder;
    private String sortType;
    private String userId;
    /**
     * The page number that came back empty, kept so the split-word threshold starts above the rows
     * already listed.
     */
    private int lastPage = 0;
    private LinearLayout footerLayout;

    /**
     * Sent as Searchin; refreshed in onCreateView, onResume, clearList and reloadFromStart.
     */
    private String searchIn;

    public LoginTenderListFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_live_tender_list_with_login, null);

        // The credentials are read only here, so reloadFromStart and refresh keep the values
        // loaded at creation.
        loginId = PrefsHelper.getPref(getActivity().getApplicationContext(), "loginid");
        accessToken = PrefsHelper.getPref(getActivity().getApplicationContext(), "token");
        emailId = PrefsHelper.getPref(getActivity().getApplicationContext(), "emailId");
        sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_order");
        sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");
        userId = PrefsHelper.getPref(getActivity().getApplicationContext(), "userID");

        listView = (ListView) rootView.findViewById(R.id.fresh_listview);
        footerLayout = (LinearLayout) rootView.findViewById(R.id.footer_layout);

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = vi.inflate(R.layout.footer_view_progress, null);
        emptyView = (TextView) rootView.findViewById(R.id.list_empty_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // Unlike the guest list, no placeholder adapter is set, so the ListView has none until the
        // first updateAdapter.
        listView.setEmptyView(footerLayout);
        listView.addFooterView(footerView);

        loadedCount = 0;
        requestCount++;
        parser = new TenderListParser();
        apiClient = new ApiClient();

        tenders = new ArrayList<TenderBean>();
        pageNo = 1;
        searchIn = AnalyticsUtils.getSearchInType(getContext());
        loadPage();

        listView.setOnScrollListener(this);

        return rootView;
    }

    private void loadPage() {
        if (NetworkUtils.isNetworkConnected(getActivity().getApplicationContext())) {
            JSONObject jsonObject = new JSONObject();
            try {
                String searchText = getSearchQuery();
                // With org.json, putting a null value removes the key, so a preference that is
                // missing is left out of the request.
                jsonObject.put("USERLOGGEDIN", "1");
                jsonObject.put("EMAILID", emailId);
                jsonObject.put("DeviceType", getActivity().getString(R.string.DeviceType));
                jsonObject.put("TabId", "1");
                jsonObject.put("LoginId", loginId);
                jsonObject.put("ACCESSTOKEN", accessToken);
                jsonObject.put("PageNo", String.valueOf(pageNo));
                jsonObject.put("RECORDSPERPAGE", String.valueOf(20));

                if (!TextUtils.isEmpty(searchText)) {
                    jsonObject.put("SEARCHBY", "1");
                    jsonObject.put("SearchText", searchText);
                    // "1" only after an empty page and when the query has more than one
                    // space-separated word. Example: "steel pipe" after noMoreData sends "1", but
                    // "steel" sends "0".
                    jsonObject.put("txtSearchBySplitWord", (noMoreData && searchText.split(" ").length > 1) ? "1" : "0");
                }

                if (!TextUtils.isEmpty(sortOrder) && !TextUtils.isEmpty(sortType)) {
                    jsonObject.put("SortBy", sortOrder);
                    jsonObject.put("SortType", sortType);
                }

                jsonObject.put("UserID", userId);

                // Read on every request and sent only when non-empty.
                String queryId = PrefsHelper.getPref(getActivity().getApplicationContext(), "user_query_id");
                if (!TextUtils.isEmpty(queryId)) {
                    jsonObject.put("USERQUERYID", queryId);
                }
                jsonObject.put("Searchin", searchIn);
                loadTask = new LoginTenderLoadTask();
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
     * Returns null while detached; a host other than HomeScreenWithLoginNew throws
     * ClassCastException. onScroll calls this on every scroll event.
     */
    private String getSearchQuery() {
        HomeScreenWithLoginNew activity = (HomeScreenWithLoginNew) getActivity();
        String searchQuery = null;
        if (activity != null) {
            searchQuery = activity.getSearchQuery();
        }
        return searchQuery;
    }

    /**
     * Unlike the guest list, this keeps the normal divider height while a message shows.
     */
    private void showEmptyMessage(String message) {
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.tender_divider_height));
        emptyView.setText(message);
        progressBar.setVisibility(View.GONE);
    }

    private void showLoadingMessage(String message) {
        emptyView.setText(message);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The search query is captured only when the adapter is built; later pages reuse that adapter
     * with the same query.
     */
    private void updateAdapter() {
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.tender_divider_height));
        if (adapter == null) {

            String searchQuery = getSearchQuery();
            adapter = new TenderListAdapter(getActivity(), 2, tenders, 3, searchQuery);
            listView.setAdapter(adapter);
        } else {
            adapter.setTenders(tenders);
            adapter.notifyDataSetChanged();
        }
        loadedCount = tenders.size();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView does not reset adapter, so clearing it here makes updateAdapter build a new
        // one bound to the new ListView.
        adapter = null;
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        searchIn = AnalyticsUtils.getSearchInType(getContext());

        // With no saved token, the user is sent to SplashScreen and this activity is finished.
        if (TextUtils.isEmpty(accessToken)) {
            Intent intent = new Intent(getActivity(), SplashScreen.class);
            getActivity().startActivity(intent);
            getActivity().finish();
        }
    }

    /**
     * Resets all paging state and detaches the adapter, but neither cancels loadTask nor loads a
     * page.
     */
    public void clearList() {
        sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_order");
        sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");
        adapter = null;
        tenders = new ArrayList<TenderBean>();
        loadedCount = 0;
        pageNo = 1;
        searchIn = AnalyticsUtils.getSearchInType(getContext());
        noMoreData = false;
        pendingOffset = 0;
        lastPage = 0;
        listView.setAdapter(null);
    }

    // Loads the next page once the list is scrolled close to its end
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        String searchQuery = getSearchQuery();
        // Example: pages 1 and 2 hold 37 rows, so pendingOffset is 3. At the list's end,
        // firstVisibleItem + visibleItemCount is 38, and 38 + 1 + 3 = 42 > 40, so page 3 is
        // requested; without the offset, 39 < 40 would block it.
        if (tenders.size() >= 20 && pageNo * 20 < firstVisibleItem + visibleItemCount + 1 + pendingOffset && loadedCount == tenders.size() && !noMoreData) {
            pageNo++;
            loadPage();
        } else if ((loadedCount >= 20 && pageNo * 20 < firstVisibleItem + visibleItemCount + loadedCount - tenders.size() + 1) && !noMoreData) {
            pageNo++;
            loadPage();
        } else if (tenders.size() >= 20 && (pageNo + lastPage - 1) * 20 < firstVisibleItem + visibleItemCount + 1 + pendingOffset
                && !TextUtils.isEmpty(searchQuery) && searchQuery.split(" ").length > 1 && noMoreData) {
            pageNo++;
            loadPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Cancels the running request, resets paging and loads page 1. The ListView keeps its old
     * adapter, so the previous rows stay on screen until the first response builds a new adapter.
     */
    public void reloadFromStart() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_order");
        sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");
        adapter = null;
        tenders = new ArrayList<TenderBean>();
        loadedCount = 0;
        pageNo = 1;
        searchIn = AnalyticsUtils.getSearchInType(getContext());
        noMoreData = false;
        pendingOffset = 0;
        lastPage = 0;
        loadPage();
    }

    /**
     * With rows loaded and no search query, it only re-renders. Otherwise it reloads page 1 but
     * keeps pendingOffset, lastPage, the sort values and the current adapter, which receives the
     * new list.
     */
    public void refresh() {
        if (tenders != null && tenders.size() > 0 && TextUtils.isEmpty(getSearchQuery())) {
            updateAdapter();
        } else {
            if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
            }
            tenders = new ArrayList<TenderBean>();
            loadedCount = 0;
            pageNo = 1;
            noMoreData = false;
            loadPage();
        }
    }

    /**
     * The POST runs in the background; the pre and post steps run on the main thread.
     */
    private class LoginTenderLoadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return apiClient.post(AppConstants.searchTenderMethod, params[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                footerView.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(result)) {
                try {
                    JSONObject mainObject = new JSONObject(result);
                    String status = mainObject.optString("status_code");
                    tenderCount = mainObject.optInt("TenderCount");
                    HomeScreenWithLoginNew activity = (HomeScreenWithLoginNew) getActivity();

                    if (activity != null) {
                        // The tab title is updated with TenderCount, 0 if that field is missing,
                        // before the status is checked.
                        activity.updateTabTitle(0, tenderCount);
                    }
                    if (!TextUtils.isEmpty(status) && status.equals("200")) {
                        JSONArray responseArray = mainObject.optJSONArray("response");
                        if (responseArray != null && responseArray.length() > 0) {
                            tenders = parser.parseTenders(tenders, responseArray, false);

                            // Set only once. Example: pageNo 2 with 37 tenders gives 40 - 37 = 3.
                            if (pendingOffset == 0 && pageNo * 20 - tenders.size() > 0) {
                                pendingOffset = pageNo * 20 - tenders.size();
                            }
                        } else {
                            // Only the first empty page records lastPage and resets pageNo. An
                            // empty page while in split-word mode leaves both unchanged, so
                            // onScroll's third threshold keeps rising.
                            if (!noMoreData) {
                                noMoreData = true;
                                lastPage = pageNo;
                                pageNo = 0;
                            }
                            // With a search and nothing listed at all, the tab count is forced to
                            // 0; without a search, NO_RECORD is shown instead.
                            if (!TextUtils.isEmpty(getSearchQuery())) {
                                showEmptyMessage(getString(R.string.NO_RECORD_SEARCH));
                                if (activity != null && tenders.isEmpty())
                                 activity.updateTabTitle(0, 0);

                            } else {
                                showEmptyMessage(getString(R.string.NO_RECORD));
                            }
                        }
                        if (tenders != null) {
                            updateAdapter();
                        }
                    } else if (!TextUtils.isEmpty(status) && status.equals("112")) {
                        new PrefsCleaner().clearSavedPrefs(LoginTenderListFragment.this.getActivity());
                        Intent intent = new Intent(LoginTenderListFragment.this.getActivity(), SplashScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        LoginTenderListFragment.this.startActivity(intent);
                        LoginTenderListFragment.this.getActivity().finish();
                    } else {
                        showEmptyMessage(getString(R.string.NETWORK_ERROR));
                        Toast.makeText(LoginTenderListFragment.this.getActivity().getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException ignored) {
                    ignored.printStackTrace();
                    showEmptyMessage(getString(R.string.NETWORK_ERROR));
                }
            } else {
                showEmptyMessage(getString(R.string.NETWORK_ERROR));
                Toast.makeText(LoginTenderListFragment.this.getActivity().getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            }
            requestCount++;
        }

        @Override
        protected void onPreExecute() {
            try {
                showLoadingMessage("Loading...");
                // The footer's progress view shows during each request; onPostExecute hides it.
                footerView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }
    }
}
