/*
 * Shows a paged list of tenders for a signed-in user, fetching 20 records per page from the search
 * endpoint as the list is scrolled. fetchTenders builds a JSON request from the credentials read
 * in onCreateView, the activity's search query and the saved sort preferences, then runs it on a
 * LoginFetchTask. That task's onPostExecute appends the parsed rows to tenders, and updateAdapter
 * binds them. onScroll, reloadList, refreshList and resetList share pageNo, loadedCount,
 * pendingCount, resetPage and searchRetried, which together decide when the next page is
 * requested. onCreateView must run first, since it creates the views, parser, client and list that
 * the other methods use.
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

import app.adapter.TenderListAdapter;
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

import api.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenderListFragment extends Fragment implements
		AbsListView.OnScrollListener {

	private ListView listView;

	private View footerView;
	/**
	 * Holds the rows from every page fetched since the last reset; parseTenders returns the list
	 * that replaces it.
	 */
	private ArrayList<TenderBean> tenders;
	private ApiClient api;

	private TenderListParser parser;
	/**
	 * Keeps the most recent request task so that reloads and onDestroy can cancel it while it is
	 * still running.
	 */
	private LoginFetchTask fetchTask;

	/**
	 * One-based page number: onScroll increments it before each further fetch, and a split-word
	 * retry sets it to 0.
	 */
	private int pageNo = 1;
	/**
	 * Size of tenders when updateAdapter last ran; onScroll compares it with tenders.size() to
	 * tell whether the latest page has been bound.
	 */
	private int loadedCount = 0;
	/**
	 * TenderCount from the last response, shown in the activity's tab title.
	 */
	private int totalCount = 0;
	private TextView emptyView;
	private ProgressBar progressBar;

	private LinearLayout footerLayout;

	private String searchIn;

	private String sortOrder;
	private String sortType;

	/**
	 * Set once an OK response comes back with no rows. After that, multi-word queries are sent
	 * with the split-word flag and onScroll uses the retry threshold.
	 */
	private boolean searchRetried = false;
	private TenderListAdapter adapter;

	/**
	 * Gap between pageNo*20 and the rows held, taken from the first page that came up short.
	 * onScroll adds it to the visible position, so the next page is requested that many rows
	 * earlier.
	 */
	private int pendingCount = 0;
	/**
	 * The pageNo at which the split-word retry began; onScroll adds it back to the restarted
	 * pageNo to map retry pages onto list positions.
	 */
	private int resetPage = 0;
	private String userId;
	private String loginId;
	private String emailId;
	private String token;


	/**
	 * Sends one search request for the current pageNo. Offline it shows the no-internet message
	 * and sends nothing, and a JSONException while building the body also means no request is
	 * made.
	 */
	private void fetchTenders() {
		if (NetworkUtils.isNetworkConnected(getActivity().getApplicationContext())) {
			JSONObject params = new JSONObject();
			String q = readSearchText();
			try {
				params.put("USERLOGGEDIN", "1");

				params.put("EMAILID", emailId);
				params.put("DeviceType",
						getActivity().getString(
								R.string.DeviceType));
				params.put("TabId", "2");
				params.put("ACCESSTOKEN", token);
				params.put("LoginId", loginId);
				params.put("PageNo", String.valueOf(pageNo));
				params.put("RECORDSPERPAGE",
						String.valueOf(20));
				// Search fields are sent only when the activity has a query. The split flag
				// becomes 1 only after a retry and only for a query with more than one
				// space-separated word, so "solar panel" is split but "solar" is not.
				if (!TextUtils.isEmpty(q)) {
					params.put("SEARCHBY", "1");
					params.put("SearchText", q);
					String isSplit = "0";
					if (searchRetried) {
						String[] keywords = q.split(" ");
						if (keywords != null && keywords.length > 1) {
							isSplit = "1";
						}
					}
					params.put("txtSearchBySplitWord", isSplit);
				}
				if (!TextUtils.isEmpty(sortOrder) && !TextUtils.isEmpty(sortType)) {
					params.put("SortBy", sortOrder);
					params.put("SortType", sortType);
				}
				params.put("UserID", userId);
				params.put("Searchin", searchIn);
				// The stored query id is optional and is left out when empty.
				String id = PrefsHelper.getPref(getActivity().getApplicationContext(), "user_query_id");
				if (!TextUtils.isEmpty(id)) {
					params.put("USERQUERYID", id);
				}

				fetchTask = new LoginFetchTask();
				fetchTask.execute(params.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			showEmptyMessage(getString(R.string.NO_INTERNET));
		}
	}

	/**
	 * Returns null when the fragment is not attached, and callers treat that as no query.
	 */
	private String readSearchText() {
		HomeScreenWithLoginNew login = (HomeScreenWithLoginNew) getActivity();
		String q = null;
		if (login != null) {
			q = login.getSearchQuery();
		}
		return q;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A task cancelled this way does not reach onPostExecute, so a late response does not
		// update this fragment's views.
		if (fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
			fetchTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		searchIn = AnalyticsUtils.getSearchInType(getContext());
		// token is read in onCreateView, which runs before onResume, so an empty token sends the
		// user to SplashScreen and closes this activity.
		if (TextUtils.isEmpty(token)) {
			Intent i = new Intent(getActivity(), SplashScreen.class);
			getActivity().startActivity(i);
			getActivity().finish();
		}
	}

	/**
	 * Starts over from page 1 with freshly read sort preferences and cancels any request still
	 * running. The null adapter makes updateAdapter bind a new one for the first page.
	 */
	public void reloadList() {
		if (fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
			fetchTask.cancel(true);
		}
		sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(),
				"sort_order");
		sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");
		adapter = null;
		tenders = new ArrayList<TenderBean>();
		loadedCount = 0;
		pageNo = 1;
		searchIn = AnalyticsUtils.getSearchInType(getContext());
		searchRetried = false;
		fetchTenders();
	}

	/**
	 * Clears the same state as reloadList plus resetPage and detaches the adapter, but starts no
	 * request, so the list stays empty until a later fetch.
	 */
	public void resetList() {
		sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(),
				"sort_order");
		sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");
		adapter = null;
		tenders = new ArrayList<TenderBean>();
		loadedCount = 0;
		pageNo = 1;
		searchIn = AnalyticsUtils.getSearchInType(getContext());
		searchRetried = false;
		resetPage = 0;
		listView.setAdapter(null);
	}

	/**
	 * Requests page pageNo+1 once the visible position passes pageNo*20 (minus pendingCount) and
	 * the last page has been bound. Incrementing pageNo before the fetch raises the threshold, so
	 * further scroll callbacks send no duplicate request. Example: pageNo 1, 20 rows bound,
	 * pendingCount 0; once firstVisibleItem+visibleItemCount reaches 20, 20 >= 21 fails and page 2
	 * is fetched.
	 */
	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		String query = readSearchText();

		// Load the next page only when the list is scrolled past what has been loaded so far
		if (tenders.size() < 20
				|| pageNo * 20 >= firstVisibleItem + visibleItemCount + 1 + pendingCount
				|| loadedCount != tenders.size() || searchRetried) {
			// After a retry this group lets a fetch through only when at least 20 rows are held,
			// the query has several words and the position passes (pageNo+resetPage-1)*20.
			// Example: a retry that began at page 3 with 40 rows gives resetPage 3 and pageNo 0;
			// at position 40, 40 >= 41 fails and split-word page 1 is fetched.
			if ((loadedCount < 20
					|| pageNo * 20 >= firstVisibleItem + visibleItemCount
							+ loadedCount - tenders.size() + 1
					|| searchRetried)
					&& (tenders.size() < 20
							|| (pageNo + resetPage - 1) * 20 >= firstVisibleItem
									+ visibleItemCount + 1 + pendingCount
							|| TextUtils.isEmpty(query)
							|| query.split(" ").length <= 1 || !searchRetried))
				return;
		}

		pageNo++;
		fetchTenders();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * If rows are already held and there is no search query, rebinds them without a network call.
	 * Otherwise it cancels any running request and refetches from page 1.
	 */
	public void refreshList() {
		if (tenders != null && tenders.size() > 0
				&& TextUtils.isEmpty(readSearchText())) {
			updateAdapter();
		} else {
			if (fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
				fetchTask.cancel(true);
			}
			tenders = new ArrayList<TenderBean>();
			loadedCount = 0;
			pageNo = 1;
			searchRetried = false;
			fetchTenders();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_live_tender_list_with_login,
				null);
		// Credentials and sort values are read once here and reused by every request.
		loginId = PrefsHelper.getPref(getActivity().getApplicationContext(), "loginid");
		token = PrefsHelper.getPref(getActivity().getApplicationContext(), "token");

		emailId = PrefsHelper.getPref(getActivity().getApplicationContext(), "emailId");

		sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(),
				"sort_order");
		sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");

		userId = PrefsHelper.getPref(getActivity().getApplicationContext(),
				"userID");
		listView = (ListView) v.findViewById(R.id.fresh_listview);
		
		LayoutInflater mLayoutInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = mLayoutInflater.inflate(R.layout.footer_view_progress,
				null);
		footerLayout = (LinearLayout) v.findViewById(R.id.footer_layout);
		emptyView = (TextView) v.findViewById(R.id.list_empty_view);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		// footerLayout, not emptyView, serves as the list's empty view, and updateAdapter checks
		// its visibility to decide whether to rebind.
		listView.setEmptyView(footerLayout);
		// The progress footer is added before the first setAdapter call, and LoginFetchTask shows
		// or hides it around each request.
		listView.addFooterView(footerView);

		// A placeholder empty adapter keeps the list bound until the first page arrives.
		TenderListAdapter tenderAdapter = new TenderListAdapter(getActivity(),
				2,
				new ArrayList<TenderBean>(), 4, null);
		listView.setAdapter(tenderAdapter);
		loadedCount = 0;
		parser = new TenderListParser();
		api = new ApiClient();
		tenders = new ArrayList<TenderBean>();
		searchIn = AnalyticsUtils.getSearchInType(getContext());

		listView.setOnScrollListener(this);
		return v;
	}

	private class LoginFetchTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			return api.post(AppConstants.searchTenderMethod, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				footerView.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An empty result or a status other than 200 or 112 shows the network-error message
			// and a toast; unparsable JSON shows only the message.
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					String statusCode = json.optString("status_code");
					// The tab title is updated before the status is checked, so it shows
					// TenderCount (0 when absent) even for error responses.
					totalCount = json.optInt("TenderCount");
					HomeScreenWithLoginNew login = (HomeScreenWithLoginNew) getActivity();
					if (login != null) {
						login.updateTabTitle(1,
								totalCount);
					}
					if (!TextUtils.isEmpty(statusCode)
							&& statusCode.equals("200")) {
						JSONArray response = json.optJSONArray("response");
						if (response != null && response.length() > 0) {
							tenders = parser.parseTenders(tenders, response,
									false);
							// Only the first gap is recorded; for example, page 1 leaving 18 rows
							// gives pendingCount 2. A negative gap, as after a retry, is ignored.
							if (pendingCount == 0) {
								int diff = (pageNo * 20 - tenders
										.size());
								if (diff > 0) {
									pendingCount = diff;
								}
							}
						} else {
							// The first empty page switches to split-word mode. resetPage
							// remembers where it happened, and pageNo restarts at 0 so the next
							// scroll fetch asks for page 1.
							if (!searchRetried) {
								searchRetried = true;
								resetPage = pageNo;
								pageNo = 0;
							}
							if (!TextUtils.isEmpty(readSearchText())) {

								showEmptyMessage(getString(R.string.NO_RECORD_SEARCH));
								// The tab count drops to 0 only when no rows are held at all.
								if (login != null && tenders.isEmpty()) {
									login.updateTabTitle(
											1, 0);
								}
							} else {
								showEmptyMessage("No Tender Found. Try to Change the Filter Criteria and Try again");
							}
						}
						if (tenders != null) {
							updateAdapter();
						}
					} else if (!TextUtils.isEmpty(statusCode) && statusCode.equals("112"))
					{
						// Status 112 clears saved preferences and restarts at SplashScreen in a
						// new task, with the old task cleared.
						PrefsCleaner prefsCleaner = new PrefsCleaner();
						prefsCleaner.clearSavedPrefs(getActivity());

						Intent i = new Intent(getActivity(), SplashScreen.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						getActivity().finish();
					}
					else {
						showEmptyMessage(getString(R.string.NETWORK_ERROR));
						Toast.makeText(getActivity().getApplicationContext(),
								getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG)
								.show();
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
					showEmptyMessage(getString(R.string.NETWORK_ERROR));
				}
			} else {
				showEmptyMessage(getString(R.string.NETWORK_ERROR));
				Toast.makeText(getActivity().getApplicationContext(),
						getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			try {
				showLoading("Loading...");
				// When nothing is held yet, a new empty adapter carrying the current query
				// replaces whatever was shown, so old rows disappear while page 1 loads.
				if (tenders != null && tenders.size() == 0) {
					listView.setAdapter(new TenderListAdapter(getActivity(),
							2,
							new ArrayList<TenderBean>(),
							4, readSearchText()));
				}
				footerView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}
	}

	

	/**
	 * Shows msg with the spinner hidden and the dividers removed; updateAdapter restores the
	 * dividers.
	 */
	private void showEmptyMessage(String msg) {
		listView.setDividerHeight(0);
		emptyView.setText(msg);
		progressBar.setVisibility(View.GONE);
	}

	private void showLoading(String message) {
		emptyView.setText(message);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Binds a new adapter when none exists, when the current one has no rows, or when the empty
	 * view is showing. Otherwise it hands the grown list to the existing adapter, which keeps the
	 * scroll position. loadedCount is then synced so onScroll knows this page is bound.
	 */
	private void updateAdapter() {
		listView.setDividerHeight(getContext().getResources()
				.getDimensionPixelSize(R.dimen.tender_divider_height));
		if (adapter == null) {
			adapter = new TenderListAdapter(getActivity(),
					2, tenders,
					4, readSearchText());
			listView.setAdapter(adapter);
		} else if (adapter.getCount() == 0) {
			adapter = new TenderListAdapter(getActivity(),
					2, tenders,
					4, readSearchText());
			listView.setAdapter(adapter);
		} else if (footerLayout.getVisibility() == View.VISIBLE) {
			adapter = new TenderListAdapter(getActivity(),
					2, tenders,
					4, readSearchText());
			listView.setAdapter(adapter);
		} else {
			adapter.setTenders(tenders);
			adapter.notifyDataSetChanged();
		}
		loadedCount = tenders.size();
	}
}
