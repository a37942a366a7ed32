/*
 * Shows a paged list of tenders and loads more as the user scrolls near the end. onCreateView
 * reads sort and search settings, then fetchTenders builds a JSON request and starts a
 * TenderFetchTask. That task posts the request in the background, adds the parsed rows to the
 * shared tenders list, and calls populateList to bind them. onScroll chooses when to raise pageNo
 * and fetch again. When a page comes back empty, the fragment switches once to split-word mode and
 * restarts paging from page 1, still adding to the same list. reloadList and resetList cancel any
 * running task and start again from page 1.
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
import api.ApiClient;
import app.tender247.util.AppConstants;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsHelper;
import app.tender247.util.TenderListParser;

import com.elbelia.bean.TenderBean;
import com.elbelia.mobileapp.R;
import com.elbelia.mobileapp.TenderListWithoutLoginNew;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreshTenderListFragment extends Fragment implements
AbsListView.OnScrollListener {
	private ListView listView;
	private String sortOrder,sortType,searchText,productName;
	private TenderListAdapter adapter;
	private LinearLayout footerLayout;
	private View footerView;
	private ProgressBar progressBar;
	private TextView emptyView;
	/**
	 * One-based page number sent as PageNo. Each page holds 20 records.
	 */
	private int pageNo = 1;
	private int loadedCount = 0;
	private int tenderCount = 0;
	/**
	 * Starts at 0. onCreateView raises it to 1 and each response raises it again, so a value of 1
	 * in onPostExecute means the first response after the view was created.
	 */
	private int requestCount = 0;
	/**
	 * Set once the normal results run out. The request then asks the server to match the search
	 * words one by one.
	 */
	private boolean splitWords = false;
	private String locationCode;
	/**
	 * How many records the first short page was missing. For example, page 1 with 15 rows gives 5.
	 * onScroll adds this to its thresholds.
	 */
	private int offset = 0;
	/**
	 * The pageNo reached when split-word mode began, so the split-word pass can count its pages
	 * after the earlier ones.
	 */
	private int pageOffset = 0;
	private ApiClient apiClient;
	/**
	 * Filled from the "jsonObject" argument. fetchTenders edits and reuses this same object for
	 * every request.
	 */
	private JSONObject requestParams = new JSONObject();
	private boolean searchInFlag = false;
	private TenderListParser parser;
	private ArrayList<TenderBean> tenders;
	private TenderFetchTask fetchTask;

	public FreshTenderListFragment() {
	}

	public static FreshTenderListFragment newInstance(boolean searchInFlag) {
		FreshTenderListFragment freshTenderListFragment = new FreshTenderListFragment();
		freshTenderListFragment.searchInFlag = searchInFlag;
		return freshTenderListFragment;
	}

	private int searchInFlagValue() {
		// Passed to setTabBadge to say which count the result belongs to.
		return searchInFlag ? 1 : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_fresh_tender_list_witjout_login, null);
		sortOrder = PrefsHelper.getPref(getActivity()
				.getApplicationContext(),
				"sort_order");
		sortType = PrefsHelper.getPref(getActivity().getApplicationContext(),
				"sort_type");
		listView = (ListView) view.findViewById(R.id.fresh_listview);
		footerView = inflater.inflate(R.layout.footer_view_progress, null);
		footerLayout = (LinearLayout) view.findViewById(R.id.footer_layout);
		emptyView = (TextView) view.findViewById(R.id.list_empty_view);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		// The progress footer is used as the empty view, so it shows while nothing has loaded yet.
		listView.setEmptyView(footerLayout);
		listView.addFooterView(footerView);
		listView.setAdapter(new TenderListAdapter(getActivity(),
				1, new ArrayList<TenderBean>(),
				2, null));
		loadedCount = 0;
		requestCount++;
		parser = new TenderListParser();
		apiClient = new ApiClient();
		tenders = new ArrayList<>();
		pageNo = 1;
		String location = PrefsHelper.getPref(getContext(),
				"mobile_location");
		// "1" only when the stored location equals "in", ignoring case. Every other value,
		// including null, gives "2".
		locationCode = (location != null && !TextUtils.isEmpty(location) && location
				.equalsIgnoreCase("in")) ? "1"
						: "2";
		if (getArguments() != null) {
			if (getArguments().containsKey("jsonObject")) {
				try {
					requestParams = new JSONObject(getArguments().getString(
							"jsonObject"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		fetchTenders();
		listView.setOnScrollListener(this);
		
		return view;
	}

	private void fetchTenders() {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			JSONObject params = new JSONObject();
			// A non-empty argument object is used directly, so keys put on one request stay for
			// the next one unless they are overwritten or removed.
			if (requestParams.length() > 0) {
				params = requestParams;
			}
			try {
				params.put("DeviceType", getResources().getString(
						R.string.DeviceType));
				params.put("TabId", "2");
				params.put("PageNo",
						String.valueOf(pageNo));
				params.put("RECORDSPERPAGE",
						String.valueOf(20));
				
				TenderListWithoutLoginNew act = (TenderListWithoutLoginNew) getActivity();
				
				if(act != null){
					searchText = act.getKeywordText();
					productName = act.getProductName();
				}
				
				// A product name wins over keyword text. The SEARCHTEXT and split-word keys are
				// sent only when there is no product name.
				if (!TextUtils.isEmpty(productName)) {
					params.put("PRODUCTNAME",
							productName);
				} else if (!TextUtils.isEmpty(searchText)) {
					if (params.opt("SEARCHBY") == null
							|| params.opt("SEARCHBY") == "") {
						if (searchInFlag) {
							params.put(
									"SEARCHBY",
									"2");
						} else {
							params.put(
									"SEARCHBY",
									"1");
						}
					}

					params.put("SEARCHTEXT",
							searchText);
					// The split-word flag is sent as "1" only in split-word mode and only when the
					// text has more than one space-separated word.
					if (splitWords && searchText.split(" ").length > 1) {
						params.put(
								"txtSearchBySplitWord",
								"1");
					} else {
						params.put(
								"txtSearchBySplitWord",
								"0");
					}
				}

				if (!TextUtils.isEmpty(sortOrder)
						&& !TextUtils.isEmpty(sortType)) {
					params.put("SortBy", sortOrder);
					params.put("SortType", sortType);
				}

				// In search-in mode, SEARCHBY is forced to "1" and overrides any value set above.
				// Outside that mode SEARCHIN is taken off the shared params.
				if (searchInFlag) {
					params.put("SEARCHIN",
							"2");
					params.put("SEARCHBY",
							"1");
				} else {
					params.remove("SEARCHIN");
				}

				fetchTask = new TenderFetchTask();
				fetchTask.execute(params.toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			showMessage(getString(R.string.NO_INTERNET));
			Toast.makeText(getActivity(),
					getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
		}
	}

	private class TenderFetchTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			try {
				displayLoading("Loading...");
				footerView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			return apiClient.post(
					AppConstants.searchTenderMethod, params[0]);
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
				JSONObject obj;
				try {
					obj = new JSONObject(result);
					String statusCode = obj.optString("status_code");
					tenderCount = obj.optInt("TenderCount");
					TenderListWithoutLoginNew act = (TenderListWithoutLoginNew) getActivity();
					// A non-zero TenderCount updates the tab badge. A zero count switches to the
					// keyword tab only on the first response.
					if (tenderCount != 0) {
						if (act != null) {
							act.setTabBadge(searchInFlagValue(),
									tenderCount);
						}
					} else {
						if (requestCount == 1) {
							act.setTabBadge(searchInFlagValue(), 0);
							act.selectKeywordTab();
						}
					}
					
					if (!TextUtils.isEmpty(statusCode)
							&& statusCode.equals("200")) {
						JSONArray jsonArr = obj
								.optJSONArray("response");
						if (jsonArr != null && jsonArr.length() > 0) {
							tenders = parser
									.parseTenders(tenders, jsonArr, false);
							// Set only once. With pageNo 2 and 33 rows in total, 40 minus 33 gives
							// an offset of 7.
							if (offset == 0
									&& ((pageNo * 20) - tenders
											.size()) > 0) {
								offset = (pageNo * 20)
										- tenders.size();
							}
						} else {
							// The first empty page starts split-word mode. pageNo becomes 0, so
							// the next scroll raises it to 1 and the split-word pass starts at
							// page 1.
							if (!splitWords) {
								// No more results: continue with the search text split into words
								splitWords = true;
								pageOffset = pageNo;
								pageNo = 0;
							}
 
							if (act != null) {
								searchText = act.getKeywordText();
								productName = act.getProductName();
							}

							if (!TextUtils.isEmpty(productName)) {
								showMessage(getString(R.string.NO_RECORD_SEARCH));
							} else if (!TextUtils.isEmpty(searchText)) {
								showMessage(getString(R.string.NO_RECORD_SEARCH));
							}
						}
						// Rows already loaded are still shown even when this page was empty.
						if (tenders != null && tenders.size() > 0) {
							populateList();
						} else {
							showMessage(getString(R.string.NO_RECORD));
						}
					} else {
						showMessage(getString(R.string.NETWORK_ERROR));
						Toast.makeText(getActivity().getApplicationContext(),
								getString(R.string.NETWORK_ERROR),Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showMessage(getString(R.string.NETWORK_ERROR));
				}
			} else {
				showMessage(getString(R.string.NETWORK_ERROR));
				Toast.makeText(getActivity().getApplicationContext(),
						getString(R.string.NETWORK_ERROR),Toast.LENGTH_LONG).show();
			}

			// Raised after every response, whether it succeeded or failed.
			requestCount++;
		}
	}

	private void showMessage(String message) {
		// Turns off dividers while a message is shown. populateList turns them back on.
		listView.setDividerHeight(0);
		emptyView.setText(message);
		progressBar.setVisibility(View.GONE);
	}

	private void displayLoading(String message) {
		emptyView.setText(message);
		progressBar.setVisibility(View.VISIBLE);
	}

	private void populateList() {
		listView.setDividerHeight(getContext().getResources().getDimensionPixelSize(R.dimen.tender_divider_height));
		
		String searchBasedOn = null;
		
		TenderListWithoutLoginNew act = (TenderListWithoutLoginNew) getActivity();

		if(act != null){
			searchText = act.getKeywordText();
			productName = act.getProductName();

			// Here the keyword wins over the product name, which is the opposite of the order used
			// in fetchTenders.
			if (!TextUtils.isEmpty(searchText)) {
				searchBasedOn = searchText;
			} else if (!TextUtils.isEmpty(productName)) {
				searchBasedOn = productName;
			}
		}
		
		// The adapter is kept and refreshed for later pages and for the split-word pass, where
		// pageOffset is non-zero. On page 1 of a fresh load a new adapter is built, carrying the
		// search term.
		if (adapter != null
				&& (pageNo != 1 || pageOffset != 0)) {
			adapter.setTenders(tenders);
			adapter.notifyDataSetChanged();
		} else {
			adapter = new TenderListAdapter(getActivity(),
					1, tenders,
					2, searchBasedOn);
			listView.setAdapter(adapter);
		}
		loadedCount = tenders.size();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops a running request so it cannot touch views after they are destroyed.
		if(fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED){
			fetchTask.cancel(true);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Returning early means no fetch. A new page is requested when at least 20 rows are
		// loaded, they have all been bound, split-word mode is off, and the visible end passes
		// pageNo*20 minus offset. For example, with page 1, 20 rows, offset 0, firstVisible 12 and
		// 8 visible, 12+8+1 = 21 > 20, so page 2 is fetched.
		if ((tenders.size() < 20)
				|| ((pageNo * 20) >= (firstVisibleItem
						+ visibleItemCount + 1 + offset))
				|| loadedCount != tenders.size() || splitWords) {
			if ((loadedCount < 20)
					|| ((pageNo * 20) >= (firstVisibleItem
							+ visibleItemCount + loadedCount - tenders.size() + 1))
					|| splitWords) {
				// In split-word mode, earlier pages count through pageOffset. With pageOffset 3
				// and pageNo 0 the threshold is 40. A fetch happens once the visible end passes it
				// and the search text has more than one word.
				if ((tenders.size() < 20)
						|| (((pageNo + pageOffset - 1) * 20) >= (firstVisibleItem
								+ visibleItemCount + 1 + offset))
						|| TextUtils.isEmpty(searchText)
						|| (!TextUtils.isEmpty(searchText) && searchText.split(" ").length <= 1)) {
					return;
				} else {
					if (!splitWords) {
						return;
					}
				}
			}
		}
		// Raising pageNo before fetching lifts every threshold by 20. Repeated scroll callbacks
		// therefore do not ask for the same page again.
		pageNo++;
		fetchTenders();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void reloadList() {
		if(fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED){
			fetchTask.cancel(true);
		}
		sortOrder = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_order");
		sortType = PrefsHelper.getPref(getActivity().getApplicationContext(), "sort_type");
		// An empty adapter clears the screen right away. Setting adapter to null makes
		// populateList build a new one.
		listView.setAdapter(new TenderListAdapter(getActivity(), 1, new ArrayList<TenderBean>(), 2, null));
		adapter = null;
		tenders = new ArrayList<>();
		loadedCount = 0;
		pageNo = 1;
		splitWords = false;
		fetchTenders();
	}

	/**
	 * Like reloadList, but it keeps the current sort settings and the adapter already on screen
	 * until the next page 1 result replaces it.
	 */
	public void resetList(){
		if(fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED){
			fetchTask.cancel(true);
		}
		tenders = new ArrayList<>();
		loadedCount = 0;
		pageNo = 1;
		adapter = null;
		splitWords = false;
		fetchTenders();
	}
}
