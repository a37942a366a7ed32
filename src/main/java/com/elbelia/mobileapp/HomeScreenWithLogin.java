/*
 * Shows the logged-in tender screen: four list fragments in a ViewPager under sliding tabs, a
 * navigation drawer whose entries depend on the saved "userStatus" preference, and search, sort
 * and filter actions in the action bar. When the status is "1", onCreate starts
 * FetchQueryDetailTask; its reply fills queryDetailList, which buildServiceMap groups into
 * serviceMap. The drawer's "Select Service" entry then chains ServiceSelectFragment,
 * CategoryEditDialog and a confirm dialog that saves the choice and restarts the activity. When
 * the status is "2", a promotional offer is fetched instead. The search text, the submit flag and
 * the menu item fields are shared by the tab-change, search-collapse and submit callbacks, which
 * decide which fragments reload.
 */
package com.elbelia.mobileapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elbelia.bean.OfferModel;
import com.elbelia.bean.PromotionOfferModel;
import com.elbelia.bean.PromotionOfferRequest;
import com.elbelia.bean.UserQueryDetail.FetchUserQueryDetailModel;
import com.elbelia.bean.UserQueryDetail.QueryCountDetailMap;
import com.elbelia.bean.UserQueryDetail.QueryCountMap;
import com.elbelia.utility.SlidingTabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.adapter.NavDrawerAdapter;
import app.tender247.util.AppConstants;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsCleaner;
import app.tender247.util.PrefsHelper;
import app.tender247.util.RetrofitClient;
import app.tenderlist.LiveTenderListFragment;
import app.tenderlist.LoginTenderListFragment;
import app.tenderlist.OfferFragment;
import app.tenderlist.SearchResultFragment2;
import app.tenderlist.TenderListFragment;

import dialog.SortDialog;

import api.ApiClient;
import api.AnalyticsApi;
import logging.AppLogger;

import analytics.AnalyticsManager;
import analytics.HitBuilder;
import analytics.Tracker;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both dialog listener interfaces so that ServiceSelectFragment and CategoryEditDialog
 * can report their choices back to this activity, which then opens the next step.
 */
@Deprecated
public class HomeScreenWithLogin extends AppCompatActivity implements CategoryEditDialog.CategorySelectListener, ServiceSelectFragment.ServiceSelectListener {

	/**
	 * Loads the user's service queries, grouped into serviceMap on success; a progress dialog
	 * blocks the screen while the request runs.
	 */
	private class FetchQueryDetailTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		@Override
		protected String doInBackground(final String... params) {
			// Runs off the main thread and posts the JSON body built by fetchQueryDetails to
			// "FetchUserServiceQueryDetail"; the returned string is handled in onPostExecute on
			// the main thread.
			return (new ApiClient()).post("FetchUserServiceQueryDetail", params[0]);
		}
		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			// Dismisses the dialog first, so it also closes when the reply is empty or fails to
			// parse.
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (!TextUtils.isEmpty(response)) {
				try {
					FetchUserQueryDetailModel userQueryDetailModel = new ObjectMapper().readValue(response, FetchUserQueryDetailModel.class);
					// Both lists are stored before the status is checked, so they keep whatever
					// the reply held even on a non-200 status.
					queryCountList = userQueryDetailModel.getQueryCountMap();
					queryDetailList = userQueryDetailModel.getQueryCountDetailMap();

					JSONObject jsonObject = new JSONObject(response);
					final String statusCode = userQueryDetailModel.getStatusCode();

					// "200" is compared ignoring case, while "112" must match exactly. 200
					// replaces the empty serviceMap set in onCreate with the grouped data. 112
					// clears saved preferences and returns to SplashScreen. Any other code shows a
					// network error toast.
					if (!TextUtils.isEmpty(userQueryDetailModel.getStatusCode()) && statusCode.equalsIgnoreCase("200")) {
						serviceMap = buildServiceMap();
					} else if (!TextUtils.isEmpty(statusCode) && statusCode.equals("112")) {
						final PrefsCleaner cleaner = new PrefsCleaner();
						cleaner.clearSavedPrefs(HomeScreenWithLogin.this);
						startActivity(new Intent(HomeScreenWithLogin.this, SplashScreen.class));
						finish();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException | JsonParseException | JsonMappingException exception) {
					exception.printStackTrace();
				} catch (final IOException exception) {
					exception.printStackTrace();
				}
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before doInBackground; the dialog is not cancelable, so the
			// user waits for the reply.
			progressDialog = new ProgressDialog(HomeScreenWithLogin.this);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Sends the logout request built in the drawer click handler, then resets the app state based
	 * on the reply.
	 */
	private class LogoutTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;
		@Override
		protected String doInBackground(final String... params) {
			return (new ApiClient()).post("UserLogout", params[0]);
		}
		@Override
		protected void onPostExecute(final String response) {
			super.onPostExecute(response);
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if (!TextUtils.isEmpty(response)) {
				try {
					final JSONObject jsonObject = new JSONObject(response);
					// optString gives "" when the key is absent, which falls through to the error
					// toast.
					final String statusCode = jsonObject.optString("status_code");
					// Both 200 and 112 clear saved preferences and restart at SplashScreen; any
					// other status keeps the session and only shows a toast.
					if (!TextUtils.isEmpty(statusCode) && statusCode.equalsIgnoreCase("200")) {
						final PrefsCleaner cleaner = new PrefsCleaner();
						cleaner.clearSavedPrefs(HomeScreenWithLogin.this);
						startActivity(new Intent(HomeScreenWithLogin.this, SplashScreen.class));
						finish();
					} else if (!TextUtils.isEmpty(statusCode) && statusCode.equals("112")) {
						final PrefsCleaner cleaner = new PrefsCleaner();
						cleaner.clearSavedPrefs(HomeScreenWithLogin.this);
						startActivity(new Intent(HomeScreenWithLogin.this, SplashScreen.class));
						finish();
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
					}
				} catch (final JSONException exception) {
					exception.printStackTrace();
				}
			}
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(HomeScreenWithLogin.this);
			progressDialog.setMessage("Loading...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	/**
	 * Takes page count, titles and fragments from tabInfos, so tabInfos must be filled before
	 * setAdapter is called in onCreate.
	 */
	private class TabPagerAdapter extends FragmentPagerAdapter {
		public TabPagerAdapter(final FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			return tabInfos.size();
		}
		@Override
		public CharSequence getPageTitle(final int position) {
			return tabInfos.get(position).getTitle();
		}
		@Override
		public Fragment getItem(final int position) {
			// Returns the pre-built instance from the fragments list rather than a new one, so
			// refresh calls made through that list reach the same objects the pager shows.
			return tabInfos.get(position).getFragment();
		}
	}

	/**
	 * Pairs a tab title with a 1-based fragment type and the colors that the tab colorizer in
	 * onCreate asks for by position.
	 */
	class TabInfo {
		private final CharSequence title;
		private final int indicatorColor = Color.WHITE;
		private final int dividerColor = Color.parseColor("#fbb81d");

		private int fragmentType;

		TabInfo(final CharSequence title, final int fragmentType) {
			this.title = title;
			this.fragmentType = fragmentType;
		}
		
		/**
		 * Maps the type to index type minus one; for example, type 3 returns fragments.get(2), the
		 * SearchResultFragment2. Type 1 and any unknown value fall to index 0.
		 */
		Fragment getFragment() {
			switch (fragmentType) {
			case 1:
			default:
				return fragments.get(0);
			case 2:
				return fragments.get(1);
			case 3:
				return fragments.get(2);
			case 4:
				return fragments.get(3);
			}
		}

		int getIndicatorColor() {
			return indicatorColor;
		}

		int getDividerColor() {
			return dividerColor;
		}

		CharSequence getTitle() {
			return title;
		}
	}
	/**
	 * Keyed by getCompanyServiceID; it is null unless onCreate saw userStatus "1", and it stays
	 * empty until FetchQueryDetailTask succeeds.
	 */
	private HashMap<String, List<QueryCountDetailMap>> serviceMap;
	private LinearLayout drawerContent, selectedCategoryLayout;
	private DrawerLayout drawerLayout;
	private final int permissionRequestCode = 109;
	/**
	 * Index order must match tab positions 0 to 3, because refreshCurrentFragment and
	 * onPageSelected cast each index to a specific fragment class.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	private MenuItem filterItem;

	private ListView navigationList;
	private List<QueryCountDetailMap> queryDetailList;

	private List<QueryCountMap> queryCountList;

	/**
	 * Holds the latest non-empty search text; it is cleared when tab 3 is selected and when the
	 * search view collapses.
	 */
	private String searchQuery = null;

	/**
	 * Set on submit and checked on collapse, so the lists reload without the query only when a
	 * search actually ran.
	 */
	private boolean searchSubmitted = false;

	private MenuItem searchItem;

	private MenuItem sortItem;

	private ArrayList<TabInfo> tabInfos = new ArrayList<TabInfo>();
	private SlidingTabLayout tabLayout;
	private TextView selectedCategoryText;
	private ActionBar actionBar;
	private ViewPager viewPager;
	private String userStatus;
	/**
	 * The same list is handed to the drawer adapter, so the click handler can read the tapped
	 * title by position.
	 */
	private ArrayList<String> drawerTitles;

	private NavDrawerAdapter drawerAdapter;

	/**
	 * Requests the offer asynchronously through Retrofit. Only the first offer is shown, and only
	 * when the status is "200", the list is non-empty, its first entry is non-null and it has a
	 * non-empty image URL. Failures are only logged.
	 */
	private void loadPromotionalOffer() {
		RetrofitClient.INSTANCE.getLiveRetrofit().create(AnalyticsApi.class).getPromotionalOffer(new PromotionOfferRequest()).enqueue(new Callback<PromotionOfferModel>() {

			@Override
			public void onFailure(Call<PromotionOfferModel> call, Throwable t) {
				AppLogger.log("getPromotionalOffer error="+t.toString());
			}

			@Override
			public void onResponse(Call<PromotionOfferModel> call, Response<PromotionOfferModel> response) {
				// Non-2xx replies are ignored without any message to the user.
				if (response != null && response.isSuccessful()) {
					PromotionOfferModel promotionOfferModel = response.body();
					if (promotionOfferModel.getStatus_code() != null &&
							promotionOfferModel.getStatus_code().equalsIgnoreCase("200") && promotionOfferModel.getOfferList() != null &&
							promotionOfferModel.getOfferList().size() > 0 && promotionOfferModel.getOfferList().get(0) != null) {
						OfferModel offerModel = promotionOfferModel.getOfferList().get(0);
						if (offerModel.getImageUrl() != null && !offerModel.getImageUrl().isEmpty()) {
							showOfferFragment(offerModel);
						}
					}
				}
			}
		});
	}

	/**
	 * Opens the category picker for one service, passing that service's entries from serviceMap.
	 */
	private void showCategoryDialog(String serviceName) {
		// Copies the entries into an ArrayList because putSerializable needs a Serializable type,
		// and List is not declared as one.
		final ArrayList<QueryCountDetailMap> listOfQueryCountDetail = new ArrayList<>(serviceMap.get(serviceName));
		final FragmentManager fm = getSupportFragmentManager();
		// Removes any dialog still shown under the same tag, so only one picker is open at a time.
		Fragment prev = fm.findFragmentByTag("fragment_edit_name");
		if (prev != null)
			fm.beginTransaction().remove(prev).commit();
		Bundle bundle = new Bundle();
		bundle.putSerializable("valuesArray", listOfQueryCountDetail);
		final CategoryEditDialog queryCategoryFragment = new CategoryEditDialog();
		queryCategoryFragment.setArguments(bundle);
		queryCategoryFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
		queryCategoryFragment.show(fm, "fragment_edit_name");
	}

	/**
	 * Menu items stay null until onCreateOptionsMenu runs, and tab callbacks can fire before that,
	 * so null items are skipped.
	 */
	private void setMenuItemVisible(final MenuItem item, final boolean visible) {
		if (item != null)
			item.setVisible(visible);
	}

	/**
	 * Removes any earlier offer dialog and adds a back-stack entry in the same transaction;
	 * show(ft, tag) commits it, so Back pops the dialog.
	 */
	private void showOfferFragment(OfferModel offerModel) {
		final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				OfferFragment.class.getSimpleName());
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		final DialogFragment offerFragment = OfferFragment.Companion.newInstance(offerModel);
		offerFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		offerFragment.show(ft, OfferFragment.class.getSimpleName());
	}

	/**
	 * Shows the selected filter icon while the "filter_query" preference is non-empty. It is
	 * called from onResume, which can run before the menu exists, so a null filterItem is skipped.
	 */
	private void updateFilterIcon() {
		if (!TextUtils.isEmpty(PrefsHelper.getPref(getApplicationContext(), "filter_query")) && filterItem != null)
			filterItem.setIcon(R.drawable.ic_action_filter_selected);
		else {
			if (filterItem == null)
				return;
			filterItem.setIcon(R.drawable.ic_action_filter);
		}
	}

	/**
	 * The request body carries UserID and DeviceType; if put throws, the task still runs with
	 * whatever fields were added.
	 */
	private void fetchQueryDetails() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("UserID",
					PrefsHelper.getPref(getApplicationContext(), "userID"));
			jsonObject.put("DeviceType", getString(R.string.DeviceType));
		} catch (final JSONException exception) {
			exception.printStackTrace();
		}
		new FetchQueryDetailTask().execute(new String[] { jsonObject.toString() });
	}

	/**
	 * Groups queryDetailList by service ID, keeping list order within each group. For example,
	 * entries with IDs A, B, A give {A: [first, third], B: [second]}. The map is empty unless
	 * userStatus is "1" and the list is non-empty.
	 */
	private HashMap<String, List<QueryCountDetailMap>> buildServiceMap() {
		final HashMap<String, List<QueryCountDetailMap>> servicesMap = new HashMap<>();
		final String status = PrefsHelper.getPref(getApplicationContext(), "userStatus");
		if (!TextUtils.isEmpty(status) && status.equals("1"))
			if (queryDetailList != null && queryDetailList.size() > 0)
				for (final QueryCountDetailMap qcdm : queryDetailList)
					if (servicesMap.containsKey(qcdm.getCompanyServiceID()))
						servicesMap.get(qcdm.getCompanyServiceID()).add(qcdm);
					else {
						final List<QueryCountDetailMap> array = new ArrayList<>();
						array.add(qcdm);
						servicesMap.put(qcdm.getCompanyServiceID(), array);
					}
		return servicesMap;
	}

	/**
	 * Status "1" yields 7 titles, status "2" yields 4, and any other status yields an empty
	 * drawer. Titles must match the case labels in the drawer click switch exactly.
	 */
	private ArrayList<String> buildDrawerItems() {
		final ArrayList<String> drawerTitles = new ArrayList<>();
		final String status = PrefsHelper.getPref(getApplicationContext(), "userStatus");
		final String category = PrefsHelper.getPref(getApplicationContext(), "user_query");
		if (!TextUtils.isEmpty(status) && status.equals("1")) {

			if (!TextUtils.isEmpty(category)) {
				// For status "1", the saved category (HTML text stored by the apply dialog) is
				// shown in the banner; these views must already be found, which onCreate does
				// before calling this.
				selectedCategoryLayout.setVisibility(View.VISIBLE);
				selectedCategoryText.setVisibility(View.VISIBLE);
				selectedCategoryText.setText(Html.fromHtml(category));
			}

			drawerTitles.add("Select Service");
			drawerTitles.add("Change Password");
			drawerTitles.add("Subscription Detail");
			drawerTitles.add("Complaint / Change Requests");
			drawerTitles.add("Create Complaint");
		} else {
			if (TextUtils.isEmpty(status) ||
					!status.equals("2")) {
				return drawerTitles;
			}

			drawerTitles.add("Subscribe");
			drawerTitles.add("Change Password");
		}

		drawerTitles.add("Contact Us");
		drawerTitles.add("Logout");
		return drawerTitles;
	}

	// refresh current fragment.
	public void refreshCurrentFragment() {
		// Each position is cast to a different fragment class and calls that class's reload
		// method. It runs on search submit and after FilterActivity returns RESULT_OK.
		final int currentItem = viewPager.getCurrentItem();
		switch (currentItem) {
		case 0:
			final LoginTenderListFragment fragmentZero = (LoginTenderListFragment) fragments.get(currentItem);
			if (fragmentZero == null)
				return;
			fragmentZero.reloadFromStart();
			return;
		case 1:
			final TenderListFragment fragmentFirst = (TenderListFragment) fragments.get(currentItem);
			if (fragmentFirst == null)
				return;
			fragmentFirst.reloadList();
			return;
		case 2:
			final SearchResultFragment2 fragmentSecond = (SearchResultFragment2) fragments.get(currentItem);
			if (fragmentSecond == null)
				return;
			fragmentSecond.reload();
			return;
		case 3:
			final LiveTenderListFragment fragmentThird = (LiveTenderListFragment) fragments.get(currentItem);
			if (fragmentThird == null)
				return;
			fragmentThird.reload();
			return;
		}
	}
	
	/**
	 * One shot alert dialog.
	 */
	public void showApplyCategoryDialog(final Activity activity, final QueryCountDetailMap details) {
		// On OK, saves the query id and display text, updates the banner and restarts this
		// activity; Cancel just closes the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

		alertDialogBuilder.setTitle("Apply Category?");

		alertDialogBuilder.setMessage(Html.fromHtml(String.valueOf(details.getDisplayQuery())));

		alertDialogBuilder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						PrefsHelper.savePref(getApplicationContext(), "user_query_id",details.getUserEmailServiceQueryId());
						PrefsHelper.savePref(getApplicationContext(), "user_query", details.getDisplayQuery());
						selectedCategoryLayout.setVisibility(View.VISIBLE);
						selectedCategoryText.setVisibility(View.VISIBLE);
						selectedCategoryText.setText(Html.fromHtml(details.getDisplayQuery()));
						// Starting this class with FLAG_ACTIVITY_CLEAR_TOP clears any activities
						// above the existing instance in the task; the restarted screen reads the
						// preferences saved just above.
						Intent intent = new Intent(HomeScreenWithLogin.this, HomeScreenWithLogin.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} 
				});
		
		alertDialogBuilder.setNegativeButton("Cancel", null);

		alertDialogBuilder.show();
	}

	public void showServiceSelectionDialog() {
		// HashMap key order is unspecified, so services may be listed in any order. Nothing opens
		// while the map is empty, for example before the fetch reply arrives.
		final ArrayList<String> servicesArray = new ArrayList<>(serviceMap.keySet());
		if (servicesArray.size() > 0) {
			final FragmentManager fm = getSupportFragmentManager();
			Fragment prev = fm.findFragmentByTag(ServiceSelectFragment.class.getSimpleName());
			if (prev != null)
				fm.beginTransaction().remove(prev).commit();
			Bundle bundle = new Bundle();
			bundle.putSerializable("servicesArray", servicesArray);
			final ServiceSelectFragment serviceSelectFragment = new ServiceSelectFragment();
			serviceSelectFragment.setArguments(bundle);
			serviceSelectFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
			serviceSelectFragment.show(fm, ServiceSelectFragment.class.getSimpleName());
		}
	}
	
	@Override
	public void onCategorySelected(final QueryCountDetailMap details) {
		// Called by CategoryEditDialog with the chosen entry, and asks for confirmation before
		// anything is saved.
		showApplyCategoryDialog(this, details);
	}
	
	@Override
	public void onServiceSelected(final String service) {
		// An empty service name is not saved, but the category dialog is still requested with it.
		if (!TextUtils.isEmpty(service))
		PrefsHelper.savePref(getApplicationContext(), "searchInType", service);
		showCategoryDialog(service);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the FilterActivity launch in onOptionsItemSelected, so only an
		// accepted filter reloads the current tab.
		if (requestCode == 1 && resultCode == RESULT_OK)
			refreshCurrentFragment();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and only then leaves the screen.
		if (drawerLayout.isDrawerOpen(drawerContent))
			drawerLayout.closeDrawer(drawerContent);
		else super.onBackPressed();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_screen_with_login);
		// userStatus is assigned inside the condition and read again near the end for the offer
		// check. serviceMap is set empty before the fetch, so the service dialog opened before the
		// reply finds an empty map.
		if (!TextUtils.isEmpty(userStatus = PrefsHelper.getPref(getApplicationContext(), "userStatus"))
				&& userStatus.equals("1")) {
			serviceMap = new HashMap<>();
			fetchQueryDetails();
		}
		// Get tracker.
		Tracker tracker = ((T247Appliction) getApplication()).getTracker(T247Appliction.TrackerType.APP_TRACKER);
		// Set screen name
		tracker.setScreenName("TenderListingAfterLogin");
		// Send a screen view.
		tracker.send(new HitBuilder().build());

		// The home button opens and closes the drawer through android.R.id.home in
		// onOptionsItemSelected.
		actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.logo10);
		}
		tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		selectedCategoryLayout = (LinearLayout) findViewById(R.id.selected_category_layout);
		selectedCategoryText = (TextView) findViewById(R.id.selected_category);
		navigationList = (ListView) findViewById(R.id.navigationDrawer);
		drawerContent = (LinearLayout) findViewById(R.id.linearDrawer);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Must run after the banner views are found, because buildDrawerItems changes their
		// visibility.
		drawerTitles = buildDrawerItems();
		drawerAdapter = new NavDrawerAdapter(this, drawerTitles);
		navigationList.setAdapter(drawerAdapter);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Fragments and tabInfos are filled in lockstep: position i holds fragments.get(i) and a
		// TabInfo of type i+1, which getFragment maps back to i.
		fragments = new ArrayList<>();
		fragments.add(new LoginTenderListFragment());
		tabInfos.add(new TabInfo(AppConstants.tabNamesAll[0], 1));
		fragments.add(new TenderListFragment());
		tabInfos.add(new TabInfo(AppConstants.tabNamesAll[1], 2));
		fragments.add(new SearchResultFragment2());
		tabInfos.add(new TabInfo(AppConstants.tabNamesAll[2], 3));
		fragments.add(new LiveTenderListFragment());
		tabInfos.add(new TabInfo(AppConstants.tabNamesAll[3], 4));
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
		// Needs the adapter already set, since the tab strip builds its tabs from the adapter's
		// titles.
		tabLayout.setViewPager(viewPager, this);
		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				return tabInfos.get(position).getIndicatorColor();
			}

			@Override
			public int getDividerColor(int position) {
				return tabInfos.get(position).getDividerColor();
			}

		});

		tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				// The tab at position 3 hides search, sort and filter and drops any query; every
				// other tab shows them again. The newly selected fragment is then refreshed.
				if (position == 3) {
					searchQuery = null;
					setMenuItemVisible(searchItem, false);
					setMenuItemVisible(sortItem, false);
					setMenuItemVisible(filterItem, false);
					if (searchItem != null)
						searchItem.collapseActionView();
				} else {
					setMenuItemVisible(sortItem, true);
					setMenuItemVisible(filterItem, true);
					setMenuItemVisible(searchItem, true);
				}
				switch (position) {
				case 0:
					final LoginTenderListFragment fragmentZero = (LoginTenderListFragment) fragments.get(position);
					if (fragmentZero == null)
						return;
					fragmentZero.refresh();
					return;
				case 1:
					final TenderListFragment fragmentFirst = (TenderListFragment) fragments.get(position);
					if (fragmentFirst == null)
						return;
					fragmentFirst.refreshList();
					return;
				case 2:
					final SearchResultFragment2 fragmentSecond = (SearchResultFragment2) fragments.get(position);
					if (fragmentSecond == null)
						return;
					fragmentSecond.loadInitial();
					return;
				case 3:
					final LiveTenderListFragment fragmentThird = (LiveTenderListFragment) fragments.get(position);
					if (fragmentThird == null)
						return;
					fragmentThird.refresh();
					return;
				}
			}

			@Override
			public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Actions are chosen by the title text rather than the position, because the drawer's
		// contents differ by user status.
		navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				final String title = drawerTitles.get(position);
				if (!TextUtils.isEmpty(title)) {
					Intent intent;
					
				// The labeled break only leaves the switch, exactly as a plain break would.
				loop:
					switch (title) {
					case "Change Password":
						intent = new Intent(HomeScreenWithLogin.this, ChangePasswordActivity.class);
						startActivity(intent);
						break loop;
					case "Subscribe":
						intent = new Intent(HomeScreenWithLogin.this, SubscriptionActivationStep2.class);
						startActivity(intent);
						break loop;
					case "Logout":
						// The logout body carries the device type, user id, saved token and login
						// id; with no network only a toast is shown.
						if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
							JSONObject jsonObject = new JSONObject();
							try {
								jsonObject.put("DeviceType", getString(R.string.DeviceType));
								jsonObject.put("UserID", PrefsHelper.getPref(getApplicationContext(), "userID"));
								jsonObject.put("ACCESSTOKEN", PrefsHelper.getPref(getApplicationContext(), "token"));
								jsonObject.put("LoginId", PrefsHelper.getPref(getApplicationContext(), "loginid"));
							} catch (final JSONException exception) {
								exception.printStackTrace();
							}

							new LogoutTask().execute(new String[] { jsonObject.toString() });

						} else
							Toast.makeText(getApplicationContext(), getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
						break loop;
					case "Subscription Detail":
						intent = new Intent(HomeScreenWithLogin.this, SubscriptionDetailActivity.class);
						startActivity(intent);
						break loop;
					case "Create Complaint":
						intent = new Intent(HomeScreenWithLogin.this, CreateComplaintActivity.class);
						startActivity(intent);
						break loop;
					case "Complaint / Change Requests":
						intent = new Intent(HomeScreenWithLogin.this, ComplaintChangeRequestsActivity.class);
						startActivity(intent);
						break loop;
					case "Select Service":
						showServiceSelectionDialog();
						break loop;
					case "Contact Us":
                        intent = new Intent(HomeScreenWithLogin.this, ContactUsActivity.class);
                        startActivity(intent);
                        break loop;
					case "Subscription Details":
						intent = new Intent(HomeScreenWithLogin.this, SubscriptionDetActivity.class);
						startActivity(intent);
						break loop;
					}
				}
				// The drawer closes after every tap, including taps on titles that match no case.
				if (drawerLayout != null) {
					// Close navigation drawer.
					drawerLayout.closeDrawer(drawerContent);
				}
			}
		});
		// The "isFilter" extra opens FilterActivity right away, but not for a result, so
		// onActivityResult does not refresh after it.
		final boolean isFilter = getIntent().getBooleanExtra("isFilter", false);

		if (isFilter)
			startActivity(new Intent(this, FilterActivity.class).putExtra("isForwardFilter", true));

		if (userStatus != null && !userStatus.isEmpty() && userStatus.equals("2"))
			loadPromotionalOffer();

		// POST_NOTIFICATIONS is a runtime permission from API 33, so it is requested only there
		// and only when not yet granted; the answer arrives in onRequestPermissionsResult.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){

			if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {

				requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, permissionRequestCode);

			}

		}
	}

	/**
	 * The final copies of the sort and filter items are captured by the expand listener, which
	 * hides them while the search view is open.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_home_screen_with_login, menu);
		searchItem = menu.findItem(R.id.menu_search);
		sortItem = menu.findItem(R.id.menu_sort);
		final MenuItem sortMenuItem = menu.findItem(R.id.menu_sort);
		filterItem = menu.findItem(R.id.menu_filter);
		final MenuItem filterMenuItem = filterItem;
		updateFilterIcon();

		// COLLAPSE_ACTION_VIEW makes the search view collapsible, which is what makes the expand
		// and collapse callbacks below fire.
		MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		final SearchView view = (SearchView) MenuItemCompat.getActionView(searchItem);
		if (view != null) {
			final View searchPlate = view.findViewById(R.id.search_plate);
			if (searchPlate != null) {
				searchPlate.setBackgroundResource(R.drawable.textfield_searcview_holo_selector);
			}

			MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionExpand(final MenuItem item) {
					setMenuItemVisible(sortMenuItem, false);
					setMenuItemVisible(filterMenuItem, false);
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(final MenuItem item) {
					// Sort and filter come back only outside tab 3, matching onPageSelected. If a
					// search was submitted, tabs 0 to 2 reload without the query; tab 3 is skipped
					// because it never shows search.
					if (viewPager.getCurrentItem() != 3) {
						setMenuItemVisible(sortMenuItem, true);
						setMenuItemVisible(filterMenuItem, true);
					}
					searchQuery = null;

					if (viewPager.getCurrentItem() != 3 && searchSubmitted) {
						searchSubmitted = false;

						final LoginTenderListFragment fragmentZero = (LoginTenderListFragment) fragments.get(0);
						if (fragmentZero != null)
							fragmentZero.reloadFromStart();

						final TenderListFragment fragmentFirst = (TenderListFragment) fragments.get(1);
						if (fragmentFirst != null)
							fragmentFirst.reloadList();

						final SearchResultFragment2 fragmentSecond = (SearchResultFragment2) fragments.get(2);
						if (fragmentSecond != null)
							fragmentSecond.reload();
					}
					return true;
				}
			});

			view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(final String newText) {
					// An empty text is stored as null, so a cleared field counts as no query.
					if (!TextUtils.isEmpty(newText))
						searchQuery = newText;
					else searchQuery = null;
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(final String query) {

					// Hides the keyboard, marks that a search ran so collapse will undo it, and
					// reloads only the current tab.
					final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
					searchSubmitted = true;
					refreshCurrentFragment();
					return true;
				}
			});
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Sort opens SortDialog with argument 1, filter starts FilterActivity with request code 1
		// and home toggles the drawer. The super result is returned in every case.
		switch (item.getItemId()) {
		case R.id.menu_sort:
			final Dialog dialog = new SortDialog(HomeScreenWithLogin.this, 1);
			dialog.show();
			dialog.setCancelable(true);
			break;
		case R.id.menu_filter:
			final Intent filterIntent = new Intent(this, FilterActivity.class);
			startActivityForResult(filterIntent, 1);
			break;
		case android.R.id.home:
			if (drawerLayout.isDrawerOpen(drawerContent))
				drawerLayout.closeDrawer(drawerContent);
			else drawerLayout.openDrawer(drawerContent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only one permission is requested, so only the first result is checked; a denial only
		// shows a toast.
		if (requestCode == permissionRequestCode) {
			if(grantResults.length > 0) {

				if(grantResults[0] != PackageManager.PERMISSION_GRANTED) {

					Toast.makeText(this, R.string.msg_notificaiton_permissiong_not_grant, Toast.LENGTH_LONG).show();

				}

			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateFilterIcon();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reported in onStart and paired with the stop report in onStop, so the analytics manager
		// sees matching visible spans.
		AnalyticsManager.getInstance(this).reportActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AnalyticsManager.getInstance(this).reportActivityStop(this);
	}

}
