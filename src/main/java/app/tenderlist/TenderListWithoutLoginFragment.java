/*
 * Shows a paged tender list for a visitor who is not signed in, fetching 20 records per page as
 * the list scrolls. fetchTenders reads the keyword and product name from the hosting activity on
 * each call, builds the request and runs it on a FetchTask. That task's onPostExecute appends the
 * parsed rows and calls bindAdapter. pageNo, loadedCount and tenders are shared by onScroll,
 * reload and refresh to decide when to fetch and what to rebind. onCreateView must run first, as
 * it creates the views, parser, client and list.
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

import androidx.fragment.app.Fragment;

import app.adapter.TenderListAdapter;
import app.tender247.util.AnalyticsUtils;
import app.tender247.util.AppConstants;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsHelper;
import app.tender247.util.TenderListParser;

import com.elbelia.bean.TenderBean;
import com.elbelia.mobileapp.R;
import com.elbelia.mobileapp.TenderListingWithoutLogin;

import java.util.ArrayList;

import api.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TenderListWithoutLoginFragment extends Fragment implements
		AbsListView.OnScrollListener {

	private ListView listView;

	private View footerView;
	/**
	 * Holds the rows from all pages fetched since the last reload or refresh.
	 */
	private ArrayList<TenderBean> tenders;
	private ApiClient api;

	private TenderListParser parser;
	private FetchTask fetchTask;

	/**
	 * One-based page number; onScroll increments it before each further request.
	 */
	private int pageNo = 1;
	/**
	 * Size of tenders at the last bindAdapter call; onScroll compares it with tenders.size() to
	 * know whether the latest page is bound.
	 */
	private int loadedCount = 0;
	private int totalCount = 0;
	private ProgressBar progressBar;

	private TextView emptyView;
	private LinearLayout footerLayout;

	private String sortOrder;
	private String sortType;

	private TenderListAdapter adapter;
	/**
	 * Refreshed from the activity before each request and each bind, and null until then.
	 */
	private String searchText = null;
	private String productName = null;
	private String locationCode;
	

	/**
	 * Builds and sends one request for pageNo, or shows the no-internet message and a toast when
	 * offline. A product name takes precedence: when one is set, the keyword is not sent at all.
	 */
	private void fetchTenders() {
		if (NetworkUtils.isNetworkConnected(getActivity().getApplicationContext())) {
			JSONObject params = new JSONObject();
			try {
				params.put("DeviceType", getActivity().getString(
						R.string.DeviceType));
				params.put("TabId", "2");

				params.put("PageNo", String.valueOf(pageNo));
				params.put("RECORDSPERPAGE",
						String.valueOf(20));
				TenderListingWithoutLogin login = (TenderListingWithoutLogin) getActivity();
				if (login != null) {
					searchText = login.getKeywordText();
					productName = login.getProductName();
				}
				if (!TextUtils.isEmpty(productName)) {
					params.put("PRODUCTNAME", productName);
				} else if (!TextUtils.isEmpty(searchText)) {
					params.put("SEARCHBY", "1");
					params.put("SEARCHTEXT", searchText);
				}

				if (!TextUtils.isEmpty(sortOrder) && !TextUtils.isEmpty(sortType)) {
					params.put("SortBy", sortOrder);
					params.put("SortType", sortType);
				}
				// Searchin is read fresh for every request rather than kept in a field.
				params.put("Searchin",
						AnalyticsUtils.getSearchInType(getContext()));

				fetchTask = new FetchTask();
				fetchTask.execute(params.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			showEmptyMessage(getString(R.string.NO_INTERNET));
			Toast.makeText(getActivity(),
					getString(R.string.NO_INTERNET),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
			fetchTask.cancel(true);
		}
	}

	/**
	 * Starts over from page 1 with sort values re-read from preferences and cancels any running
	 * request. The placeholder adapter clears the old rows at once, and the null adapter makes
	 * bindAdapter create a new one.
	 */
	public void reload() {
		if (fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
			fetchTask.cancel(true);
		}
		sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(),
				"sort_order");
		sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");
		TenderListAdapter tenderAdapter = new TenderListAdapter(getActivity(),
				1,
				new ArrayList<TenderBean>(), 1, null);
		listView.setAdapter(tenderAdapter);
		adapter = null;
		tenders = new ArrayList<TenderBean>();
		loadedCount = 0;
		pageNo = 1;
		fetchTenders();
	}

	/**
	 * Same as reload, but it keeps the current sort values.
	 */
	public void refresh() {
		if (fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
			fetchTask.cancel(true);
		}
		TenderListAdapter tenderAdapter = new TenderListAdapter(getActivity(),
				1,
				new ArrayList<TenderBean>(), 1, null);
		listView.setAdapter(tenderAdapter);
		adapter = null;
		tenders = new ArrayList<TenderBean>();
		loadedCount = 0;
		pageNo = 1;
		fetchTenders();
	}

	/**
	 * Follows the same paging rule as the signed-in list, without the gap or retry terms. Fewer
	 * than 20 rows held means no further page is requested. Example: with pageNo 2 and 40 rows
	 * bound, page 3 is requested once firstVisibleItem+visibleItemCount reaches 40, since 40 >= 41
	 * fails. Incrementing pageNo first keeps later callbacks from repeating the request.
	 */
	@Override
	public void onScroll(AbsListView listView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Load the next page only when the list is scrolled past what has been loaded so far
		if (tenders.size() < 20
				|| pageNo * 20 >= firstVisibleItem + visibleItemCount + 1
				|| loadedCount != tenders.size()) {
			if (loadedCount < 20
					|| pageNo * 20 >= firstVisibleItem + visibleItemCount
							+ loadedCount - tenders.size() + 1)
				return;
		}

		pageNo++;
		fetchTenders();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_live_tender_without_login,
				null);
		sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(),
				"sort_order");
		sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");
		listView = (ListView) v.findViewById(R.id.fresh_listview);
		footerView = inflater.inflate(R.layout.footer_view_progress, null);
		footerLayout = (LinearLayout) v.findViewById(R.id.footer_layout);

		emptyView = (TextView) v.findViewById(R.id.list_empty_view);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		// Unlike the signed-in list, emptyView itself is the list's empty view.
		listView.setEmptyView(emptyView);
		listView.addFooterView(footerView);

		// A placeholder empty adapter stays bound until the first page arrives.
		TenderListAdapter adapter = new TenderListAdapter(getActivity(),
				1,
				new ArrayList<TenderBean>(), 2, null);
		listView.setAdapter(adapter);
		loadedCount = 0;
		parser = new TenderListParser();
		api = new ApiClient();
		tenders = new ArrayList<TenderBean>();

		// locationCode is "1" when the saved mobile_location equals "in" in any letter case, and
		// "2" otherwise, including when the preference is missing.
		String loc = PrefsHelper.getPref(getContext(), "mobile_location");

		if (loc != null && !TextUtils.isEmpty(loc)
				&& loc.equalsIgnoreCase("in")) {
			locationCode = "1";
		} else {
			locationCode = "2";
		}

		listView.setOnScrollListener(this);
		return v;
	}

	/**
	 * Posts one request body off the main thread and applies the result on the main thread.
	 */
	private class FetchTask extends AsyncTask<String, Void, String> {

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
			// An empty result or a status other than 200 shows the network-error message and a
			// toast; unparsable JSON shows only the message.
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject json = new JSONObject(result);
					String statusCode = json.optString("status_code");
					// The tab title gets TenderCount (0 when absent) before the status is checked.
					totalCount = json.optInt("TenderCount");
					TenderListingWithoutLogin login = (TenderListingWithoutLogin) getActivity();
					if (login != null) {
						login.setTabTitle(1,
								totalCount);
					}
					if (!TextUtils.isEmpty(statusCode)
							&& statusCode.equals("200")) {
						JSONArray response = json.optJSONArray("response");
						if (response != null && response.length() > 0) {
							tenders = parser.parseTenders(tenders, response,
									false);
						} else {
							// An empty page shows the no-record message only when a product or
							// keyword is set; otherwise the current text stays.
							if (login != null) {
								searchText = login.getKeywordText();
								productName = login.getProductName();
							}
							if (!TextUtils.isEmpty(productName)) {
								showEmptyMessage(getString(R.string.NO_RECORD_SEARCH));
							} else if (!TextUtils.isEmpty(searchText)) {
								showEmptyMessage(getString(R.string.NO_RECORD_SEARCH));
							}

						}
						// bindAdapter runs even for an empty page, so loadedCount stays in step
						// with tenders.
						if (tenders != null) {
							bindAdapter();
						}
					} else {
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
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}
	}

	private void showLoading(String message) {
		emptyView.setText(message);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows msg, hides the spinner and removes the dividers until bindAdapter restores them.
	 */
	private void showEmptyMessage(String msg) {
		listView.setDividerHeight(0);
		emptyView.setText(msg);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Binds a new adapter for the first page only; later pages are handed to it. The highlight
	 * query prefers the keyword over the product name, which is the reverse of the request order.
	 */
	private void bindAdapter() {
		listView.setDividerHeight(getContext().getResources()
				.getDimensionPixelSize(R.dimen.tender_divider_height));
		String q = null;
		TenderListingWithoutLogin login = (TenderListingWithoutLogin) getActivity();
		if (login != null) {
			searchText = login.getKeywordText();
			productName = login.getProductName();
			if (!TextUtils.isEmpty(searchText)) {
				q = searchText;
			} else if (!TextUtils.isEmpty(productName)) {
				q = productName;
			}
		}
		if (adapter == null) {
			adapter = new TenderListAdapter(getActivity(),
					1, tenders,
					2, q);
			listView.setAdapter(adapter);
		} else {
			adapter.setTenders(tenders);
			adapter.notifyDataSetChanged();
		}
		loadedCount = tenders.size();

	}

}
