/*
 * Screen where a signed-in user builds a tender search filter and sends it to the server. Each
 * criterion is a collapsible panel: categories from typed suggestions, region/country or
 * state/city chips, a value range with units, deadline dates, an ownership spinner, tendering
 * authorities and an MFA spinner. Lookup lists come from AsyncTasks that post to ApiClient on a
 * background thread and wire adapters and click handlers in onPostExecute on the main thread.
 * Picking a region refetches countries and picking a state refetches cities, because the server
 * filters those lists by the parent ids. On submit, buildFilterJson serialises the selections and
 * SubmitFilterTask posts them; on success the JSON is stored under "filter_query" and
 * showSavedFilterSummary reads it back on the next launch.
 */
package com.elbelia.mobileapp;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.adapter.AutoProductAdapter;
import app.adapter.TenderingAdapter;
import app.tender247.util.AnalyticsUtils;
import app.tender247.util.NetworkUtils;
import app.tender247.util.PrefsHelper;

import com.elbelia.bean.AuthorityBean;
import com.elbelia.bean.AutoProductSubBean;
import com.elbelia.bean.CityBean;
import com.elbelia.bean.CountryBean;
import com.elbelia.bean.FetchCityResponse;
import com.elbelia.bean.GeographicRegionBean;
import com.elbelia.bean.StateBean;
import com.elbelia.bean.TenderingBean;

import analytics.AnalyticsManager;

import alert.AlertUtil;

import api.ApiClient;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the TextWatcher for both suggestion fields and the click listener for every
 * panel header, button and date label, so onClick and afterTextChanged tell sources apart by view
 * id.
 */
public class FilterActivity extends AppCompatActivity implements TextWatcher,
		android.view.View.OnClickListener {

	/**
	 * Set in onCreate and null-checked there, because a theme without an action bar returns null.
	 */
	private ActionBar actionBar;

	/**
	 * Panel header rows; a tap on each one goes through onClick, which opens or closes the
	 * matching panel.
	 */
	private RelativeLayout categoryLayout, countryLayout, stateLayout,
			cityLayout, valueLayout, deadlineLayout, authorityLayout,
			tenderAuthorityLayout;

	/**
	 * Header row of the MFA panel; updateFilterVisibility shows it only for service type "2".
	 */
	private RelativeLayout mfaLayout;

	/**
	 * Header row of the region panel, shown only in the service-type "2" layout.
	 */
	private RelativeLayout geographicRegionLayout;

	/**
	 * Shows selectedProductItems through productAdapter, which is created the first time an item
	 * is added.
	 */
	private ListView categoryListView;

	/**
	 * Shows selectedTenderings through tenderingAdapter, which is created on the first pick.
	 */
	private ListView tenderingListView;

	private TextView categoryText, locationText,
			valueText, deadlineText, authorityText, tenderAuthorityText;

	private TextView mfaText, geographicRegionText;

	private ImageView categoryPlus, locationPlus, statePlus, cityPlus,
			valuePlus, deadlinePlus, authorityPlus, tenderAuthorityPlus;

	private ImageView mfaPlus, geographicRegionPlus;

	private AutoCompleteTextView categoryAutoComplete;

	public AutoCompleteTextView tenderingAutoComplete;

	/**
	 * True means the panel body is hidden. onClick flips a flag when its header is tapped, and
	 * every collapse method sets it back to true.
	 */
	private boolean categoryCollapsed = true, countryCollapsed = true,
			stateCollapsed = true, cityCollapsed = true, valueCollapsed = true,
			deadlineCollapsed = true, authorityCollapsed = true,
			tenderAuthorityCollapsed = true,

			mfaCollapsed = true,

			regionCollapsed = true;

	/**
	 * Container for the value operator, amount fields and unit spinners; visible only while the
	 * value panel is open.
	 */
	private LinearLayout valueLayoutHide;

	/**
	 * Edittext for filter value
	 */
	private EditText tenderValueFrom;
	/**
	 * Upper amount, read only when the operator is "between"; tenderValueFrom holds the single or
	 * lower amount.
	 */
	private EditText tenderValueTo;

	/**
	 * Its adapter is built from operatorLabels, and buildFilterJson reads the selected position
	 * from operatorValues, so the two lists must keep the same order and length.
	 */
	private Spinner valueSpinner;
	/**
	 * Filled by FetchOwnershipTask; position 0 is the "Select authority" placeholder with id "0".
	 */
	public Spinner authoritySpinner;

	/**
	 * Filled by FetchMfaTask; position 0 is the "Select MFA" placeholder with id "0".
	 */
	public Spinner mfaSpinner;

	/**
	 * The unit chosen here is turned into a zero suffix by unitZeroPadding and appended to the
	 * lower amount.
	 */
	private Spinner spinnerFrom;
	/**
	 * Unit for the upper amount; visible only when the operator is "between".
	 */
	private Spinner spinnerTo;
	/**
	 * Hidden while the user types. Shown only when the suggestion service answers "WordSearch",
	 * which lets the typed text itself be added as a criterion.
	 */
	private ImageButton addWordSearchButton;
	private Button clearButton, submitButton;

	/**
	 * Empty list from onCreate until FetchRegionTask gets a non-empty response. The region click
	 * handler fetches only while it is still empty.
	 */
	private ArrayList<GeographicRegionBean> regionList;

	/**
	 * After a fetch, index 0 is a "Select country" placeholder with id "0", followed by the
	 * server's countries.
	 */
	private List<CountryBean> countryList;

	/**
	 * FetchStateTask appends to this list rather than replacing it, so onClick fetches only while
	 * it is empty.
	 */
	private List<StateBean> states;

	/**
	 * Null until the first successful FetchCityTask; each later success replaces it.
	 */
	private ArrayList<CityBean> cityList;

	/**
	 * Adapter shared by the word-search button and the product suggestion click handler; both pass
	 * selectedProductItems.
	 */
	private AutoProductAdapter productAdapter;

	/**
	 * Created on the first tendering authority pick and then refreshed with selectedTenderings.
	 */
	private TenderingAdapter tenderingAdapter;

	/**
	 * Shared by every task below; each task posts a JSON string to a named API method and reads
	 * back the raw response text.
	 */
	private ApiClient apiClient;

	/**
	 * Most recent product suggestion request. afterTextChanged cancels it if unfinished before
	 * starting a new one, so a stale response cannot overwrite a newer one.
	 */
	private ProductSuggestTask productSuggestTask;

	/**
	 * Most recent tendering authority suggestion request, replaced on each qualifying keystroke in
	 * the same way.
	 */
	private TenderingSuggestTask tenderingSuggestTask;

	/**
	 * Static so the static picker fragments can write the chosen date into them. Their text is
	 * either a placeholder ("from"/"to") or a date as d/MM/yyyy.
	 */
	public static TextView deadLineFromText, deadLineToText;

	/**
	 * Holds the two deadline labels; visible only while the deadline panel is open.
	 */
	private LinearLayout deadlineLayoutHide;
	/**
	 * Also used as the first location line of the saved-filter summary, showing either the region
	 * or the state.
	 */
	private TextView currentLocationText;

	/**
	 * Drawable id that each header shows while collapsed: empty or selected. The update*Icon
	 * methods recompute these, and the collapse methods apply them.
	 */
	private int categoryIconRes, countryIconRes, stateIconRes, cityIconRes,
			valueIconRes, deadlineIconRes, authorityIconRes,
			tenderAuthorityIconRes, mfaIconRes, regionIconRes;

	/**
	 * Inflater from the application context, used to build the chip views for regions, countries,
	 * states and cities.
	 */
	private LayoutInflater layoutInflater;

	/**
	 * Holds one chip per entry of selectedRegions; each chip's tag is its GeographicRegionBean.
	 */
	private FlowLayout regionChipContainer;

	private String pendingQuery = null;

	/**
	 * Gets its adapter and click handler from FetchRegionTask once regions have loaded.
	 */
	private AutoCompleteTextView regionAutoComplete;

	/**
	 * Body of the region panel, holding the chips and the autocomplete field.
	 */
	private LinearLayout regionFilterLayout;

	/**
	 * Chosen regions. Their ids become RegionIDs for the country lookup and REGIONID in the
	 * submitted filter.
	 */
	private ArrayList<GeographicRegionBean> selectedRegions;

	/**
	 * Chosen countries. It is cleared whenever the region set changes, because the country list
	 * depends on the regions.
	 */
	private ArrayList<CountryBean> selectedCountries;

	/**
	 * Chip views for selectedCountries; clearCountryChips empties it together with the list.
	 */
	private FlowLayout countryChipContainer;

	private AutoCompleteTextView countryAutoComplete;

	private LinearLayout countryFilterLayout;

	/**
	 * Spinner text for each operator, in the same order as operatorValues.
	 */
	private ArrayList<String> operatorLabels;

	/**
	 * Operator sent to the server for each spinner position, e.g. position 3 sends ">=".
	 */
	private ArrayList<String> operatorValues;

	/**
	 * Ownership types for authoritySpinner. It starts empty; the first tap on the authority header
	 * fetches it, and a placeholder with id "0" is added ahead of the server items.
	 */
	private ArrayList<AuthorityBean> authorities;

	/**
	 * Chip views for selectedStates. Removing a chip also clears the cities and refetches them.
	 */
	private FlowLayout stateChipContainer;

	private AutoCompleteTextView stateAutoComplete;

	private LinearLayout stateFilterLayout;

	/**
	 * Chosen states. Their ids are joined into StateID for the city lookup and into STATEID in the
	 * submitted filter.
	 */
	private ArrayList<StateBean> selectedStates;

	/**
	 * Chip views for selectedCities; clearCityChips empties it together with the list.
	 */
	private FlowLayout cityChipContainer;

	private AutoCompleteTextView cityAutoComplete;

	private LinearLayout cityFilterLayout;

	private ArrayList<CityBean> selectedCities;

	/**
	 * Items picked from suggestions or added as word searches. The type (SubIndustry, Product,
	 * Keyword or WordSearch) decides which JSON keys buildFilterJson fills.
	 */
	private ArrayList<AutoProductSubBean> selectedProductItems;

	/**
	 * Summary row for the saved region or state, shown only when the saved JSON has one of those
	 * keys.
	 */
	private LinearLayout currentLocationLayout;

	/**
	 * Summary row for the saved country or city.
	 */
	private LinearLayout currentLocationLayout2;

	private LinearLayout currentCategoryLayout, currentTenderValueLayout,
			currentDeadlineLayout;

	private TextView currentCategoryText, currentLocationText2,
			currentTenderValueText, currentDeadlineText;

	/**
	 * currentLayout wraps the whole saved-filter summary and is hidden when nothing is saved.
	 */
	private LinearLayout currentLayout, currentOwnershipLayout,
			currentTenderingLayout, currentMfaLayout;

	private TextView currentFilterLabel, currentOwnershipText,
			currentTenderingText, currentMfaText;

	/**
	 * Items for mfaSpinner. It starts empty; the first tap on the MFA header fetches it, and a
	 * "Select MFA" placeholder with id "0" comes first.
	 */
	private ArrayList<TenderingBean> mfas;

	/**
	 * Tendering authorities the user picked from suggestions; each becomes part of TENDERAUTHORITY
	 * in the filter.
	 */
	private ArrayList<TenderingBean> selectedTenderings;

	/**
	 * Read from preferences; updateFilterVisibility uses them to choose between the state/city
	 * layout and the region/country layout.
	 */
	private String companyServiceIds, userStatus;

	/**
	 * Set from the "isClear" intent extra and again when the server confirms a clear.
	 */
	private boolean clearRequested = false;

	/**
	 * Backing list of both unit spinners. populateUnitSpinners clears and refills it, so it must
	 * be allocated before that method runs.
	 */
	private ArrayList<String> unitOptions;
	private ArrayList<String> unitOptionsShown;

	/**
	 * Both autocomplete fields report here, so the focused view's id tells which one changed. A
	 * request starts only once the text has at least three characters: "ab" sends nothing, "abc"
	 * sends a request.
	 */
	@Override
	public void afterTextChanged(Editable s) {

		// Only the field that has focus matters; text changed in code while another view has focus
		// starts no request.
		View view = getCurrentFocus();
		if (view != null && view.getId() == R.id.category_autocomplete) {

			// Hidden at each keystroke; ProductSuggestTask shows it again only for a "WordSearch"
			// answer.
			addWordSearchButton.setVisibility(View.INVISIBLE);

			String prodName = categoryAutoComplete.getText().toString();

			if (!TextUtils.isEmpty(prodName) && prodName.length() >= 3) {

				// An AsyncTask instance can run only once, so each new text gets a new task. An
				// unfinished one is cancelled first, and a cancelled task does not call
				// onPostExecute.
				if (productSuggestTask == null) {
					productSuggestTask = new ProductSuggestTask();
					productSuggestTask.execute(prodName);
				} else {
					if (productSuggestTask.getStatus() != AsyncTask.Status.FINISHED) {
						productSuggestTask.cancel(true);
					}
					productSuggestTask = new ProductSuggestTask();
					productSuggestTask.execute(prodName);
				}
			}
		} else if (view != null && view.getId() == R.id.tendering_autocomplete) {
			// Same request pattern as the category field, but posting to the tendering authority
			// suggestion service.
			String tenderingAuthorityName = tenderingAutoComplete.getText()
					.toString();

			if (!TextUtils.isEmpty(tenderingAuthorityName)
					&& tenderingAuthorityName.length() >= 3) {

				if (tenderingSuggestTask == null) {
					tenderingSuggestTask = new TenderingSuggestTask();
					tenderingSuggestTask.execute(tenderingAuthorityName);
				} else {
					if (tenderingSuggestTask.getStatus() != AsyncTask.Status.FINISHED) {
						tenderingSuggestTask.cancel(true);
					}
					tenderingSuggestTask = new TenderingSuggestTask();
					tenderingSuggestTask.execute(tenderingAuthorityName);
				}
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * Clears the chip views and selectedCountries together, so the chips on screen always match
	 * the selection.
	 */
	private void clearCountryChips() {

		if (countryChipContainer != null) {
			countryChipContainer.removeAllViews();
		}
		selectedCountries.clear();
	}

	/**
	 * A new task instance each time; FetchRegionTask keeps regionList as it was if the response
	 * has no regions.
	 */
	private void fetchGeographicRegions() {

		new FetchRegionTask().execute();
	}

	/**
	 * Chooses which location panels are visible. When userStatus is "1", the search-in type from
	 * AnalyticsUtils decides; when it is "2", companyServiceIds decides. A value of "1" shows
	 * state and city; "2" shows region, country and MFA and relabels the value in USD. Any other
	 * combination leaves the layout defaults.
	 */
	private void updateFilterVisibility() {

		// In onCreate this runs before the fields are assigned at the end of that method, so these
		// fallbacks read the values from preferences.
		if (TextUtils.isEmpty(companyServiceIds)) {
			companyServiceIds = PrefsHelper.getPref(getApplicationContext(),
					"companyServiceIds");
		}

		if (TextUtils.isEmpty(userStatus)) {
			userStatus = PrefsHelper.getPref(getApplicationContext(),
					"userStatus");
		}

		// Both values are required; if either preference is missing, the layout keeps its XML
		// visibility.
		if ((!TextUtils.isEmpty(companyServiceIds))
				&& (!TextUtils.isEmpty(userStatus))) {

			if (userStatus.equalsIgnoreCase("1")) {
				String searchIn = AnalyticsUtils
						.getSearchInType(getApplicationContext());

				if (searchIn.equalsIgnoreCase("1")) {

					populateUnitSpinners("1");

					geographicRegionLayout.setVisibility(View.GONE);
					countryLayout.setVisibility(View.GONE);
					stateLayout.setVisibility(View.VISIBLE);
					cityLayout.setVisibility(View.VISIBLE);

				} else if (searchIn.equalsIgnoreCase("2")) {

					valueText.setText("Tender Value (In USD)");
					populateUnitSpinners("2");

					geographicRegionLayout.setVisibility(View.VISIBLE);
					countryLayout.setVisibility(View.VISIBLE);
					stateLayout.setVisibility(View.GONE);
					cityLayout.setVisibility(View.GONE);
					mfaLayout.setVisibility(View.VISIBLE);

				}
			}

			else if (userStatus.equalsIgnoreCase("2")) {
				if (companyServiceIds.equalsIgnoreCase("1")) {

					populateUnitSpinners("1");

					geographicRegionLayout.setVisibility(View.GONE);
					countryLayout.setVisibility(View.GONE);
					stateLayout.setVisibility(View.VISIBLE);
					cityLayout.setVisibility(View.VISIBLE);

				} else if (companyServiceIds.equalsIgnoreCase("2")) {

					valueText.setText("Tender Value (In USD)");

					populateUnitSpinners("2");

					geographicRegionLayout.setVisibility(View.VISIBLE);
					countryLayout.setVisibility(View.VISIBLE);
					stateLayout.setVisibility(View.GONE);
					cityLayout.setVisibility(View.GONE);
					mfaLayout.setVisibility(View.VISIBLE);

				}
			}
		}
	}

	/**
	 * Type "1" gives three units and any other type gives six. One adapter serves both spinners,
	 * so they always offer the same units. Index 2 is preselected, which is "Crore" for type "1"
	 * and "Hundred Thousand" for the rest.
	 */
	private void populateUnitSpinners(String serviceType) {
		unitOptions.clear();
		if (!TextUtils.isEmpty(serviceType) && serviceType.equalsIgnoreCase("1")) {
			unitOptions.add("Thousand");
			unitOptions.add("Lacs");
			unitOptions.add("Crore");
		}
		else {
			unitOptions.add("Hundred");
			unitOptions.add("Thousand");
			unitOptions.add("Hundred Thousand");
			unitOptions.add("Million");
			unitOptions.add("Billion");
			unitOptions.add("Trillion");
		}

		unitOptionsShown=unitOptions;

		// Built directly over unitOptions, so the spinners show whatever that list holds.
		ArrayAdapter<String> unitAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, unitOptions);
		unitAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerFrom.setAdapter(unitAdapter);
		spinnerTo.setAdapter(unitAdapter);

		if (!TextUtils.isEmpty(serviceType) && serviceType.equals("1")) {
		}
		// Both lists have at least three entries, so index 2 always exists here.
		spinnerFrom.setSelection(2);
		spinnerTo.setSelection(2);
	}

	/**
	 * Rebuilds a read-only summary from the JSON saved by SubmitFilterTask; the keys read here are
	 * the ones buildFilterJson writes. Category names are joined with commas in a fixed order
	 * (product, sub-industry, keyword, word search), e.g. productName "Pipes" and keywordName
	 * "Valve" give "Pipes,Valve".
	 */
	private void showSavedFilterSummary() {

		String savedFilterQuery = PrefsHelper.getPref(getApplicationContext(),
				"filter_query");

		if (!TextUtils.isEmpty(savedFilterQuery)) {
			/**
			 * Has submitted filter query
			 */
			try {
				JSONObject filterObj = new JSONObject(savedFilterQuery);
				String category = null, location = null, deadline = null, owner = null, tender = null, tenderValue = null, mfaName = null;

				if (!TextUtils.isEmpty(filterObj.optString("productName"))) {
					category = filterObj.optString("productName");
				}

				if (!TextUtils.isEmpty(filterObj.optString("subIndustryName"))) {
					if (TextUtils.isEmpty(category)) {
						category = filterObj.optString("subIndustryName");
					} else {
						category = category + ","
								+ filterObj.optString("subIndustryName");
					}
				}
				if (!TextUtils.isEmpty(filterObj.optString("keywordName"))) {
					if (TextUtils.isEmpty(category)) {
						category = filterObj.optString("keywordName");
					} else {
						category = category + ","
								+ filterObj.optString("keywordName");
					}
				}

				if (!TextUtils.isEmpty(filterObj.optString("WORDSEARCH"))) {
					if (TextUtils.isEmpty(category)) {
						category = filterObj.optString("WORDSEARCH");
					} else {
						category = category + ","
								+ filterObj.optString("WORDSEARCH");
					}
				}

				// Region and state share the first location line, and country and city share the
				// second. If both keys of a pair are present, the later check (state or city)
				// overwrites the text.
				if (filterObj.has("regionName")) {
					location = filterObj.optString("regionName");
					setFilterLabel(currentLocationText,
							getString(R.string.label_location_region), location);
					currentLocationLayout.setVisibility(View.VISIBLE);
				}
				if (filterObj.has("countryName")) {
					location = filterObj.optString("countryName");
					setFilterLabel(currentLocationText2,
							getString(R.string.label_location_country),
							location);
					currentLocationLayout2.setVisibility(View.VISIBLE);
				}
				if (filterObj.has("stateName")) {
					location = filterObj.optString("stateName");
					setFilterLabel(currentLocationText,
							getString(R.string.label_location_state), location);
					currentLocationLayout.setVisibility(View.VISIBLE);
				}
				if (filterObj.has("cityName")) {
					location = filterObj.optString("cityName");
					setFilterLabel(currentLocationText2,
							getString(R.string.label_location_city), location);
					currentLocationLayout2.setVisibility(View.VISIBLE);
				}

				// buildFilterJson writes VALUEOPERATOR only together with TENDERVALUEFROM, so a
				// present operator means a lower value exists. For example, "between" with "5000"
				// and "20000" reads "5000 to 20000".
				if (!TextUtils.isEmpty(filterObj.optString("VALUEOPERATOR"))) {

					String tenderValueFrom = filterObj
							.optString("TENDERVALUEFROM");
					String tenderValueTo = filterObj
							.optString("TENDERVALUETO");
					String operator = filterObj.optString("VALUEOPERATOR");

					// "between" is compared ignoring case and the symbols exactly; an operator
					// matching none of them leaves tenderValue null, which hides the value row
					// below.
					if (operator.equalsIgnoreCase("between")) {
						tenderValue = tenderValueFrom + " to " + tenderValueTo;
					} else if (operator.equals("<")) {
						tenderValue = "< Less than " + tenderValueFrom;
					} else if (operator.equals("<=")) {
						tenderValue = "< Less than or equal " + tenderValueFrom;
					} else if (operator.equals(">")) {
						tenderValue = "> Greater than " + tenderValueFrom;
					} else if (operator.equals(">=")) {
						tenderValue = "> Greater than or equal "
								+ tenderValueFrom;
					}
				}

				// With both dates saved, the line reads "<from> to <to>"; with only one, just that
				// date is shown.
				if (!TextUtils.isEmpty(filterObj.optString("DEADLINEFROM"))) {
					deadline = filterObj.optString("DEADLINEFROM");
				}
				if (!TextUtils.isEmpty(filterObj.optString("DEADLINETO"))) {
					if (TextUtils.isEmpty(deadline)) {
						deadline = filterObj.optString("DEADLINETO");
					} else {
						deadline = deadline + " to "
								+ filterObj.optString("DEADLINETO");
					}
				}

				if (!TextUtils.isEmpty(filterObj.optString("authownershipName"))) {
					owner = filterObj.optString("authownershipName");
				}

				if (!TextUtils
						.isEmpty(filterObj.optString("tenderauthorityName"))) {
					tender = filterObj.optString("tenderauthorityName");
				}

				if (!TextUtils.isEmpty(filterObj.optString("OrganizationName"))) {
					mfaName = filterObj.optString("OrganizationName");
				}
				/**
				 * Set values in labels
				 */
				if (!TextUtils.isEmpty(category)) {
					setFilterLabel(currentCategoryText, "Category", category);
				} else {
					currentCategoryLayout.setVisibility(View.GONE);
				}

				if (!TextUtils.isEmpty(tenderValue)) {
					setFilterLabel(currentTenderValueText, "Tender Value",
							tenderValue);
				} else {
					currentTenderValueLayout.setVisibility(View.GONE);
				}

				if (!TextUtils.isEmpty(deadline)) {
					setFilterLabel(currentDeadlineText, "Deadline", deadline);
				} else {
					currentDeadlineLayout.setVisibility(View.GONE);
				}

				if (!TextUtils.isEmpty(owner)) {
					setFilterLabel(currentOwnershipText,
							"Authority's Ownership", owner);
				} else {
					currentOwnershipLayout.setVisibility(View.GONE);
				}

				if (!TextUtils.isEmpty(tender)) {
					setFilterLabel(currentTenderingText,
							"Tendering Authority", tender);
				} else {
					currentTenderingLayout.setVisibility(View.GONE);
				}

				// MFA
				if (!TextUtils.isEmpty(mfaName)) {
					setFilterLabel(currentMfaText, "OrganizationName", mfaName);
				} else {
					currentMfaLayout.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			/**
			 * Hide filter summary block
			 */
			currentLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Produces "name : value" with the value in grey, e.g. "Deadline : " followed by the dates,
	 * through Html.fromHtml.
	 */
	private void setFilterLabel(TextView label, String filterName,
			String filterValue) {

		String value = filterName + " : <font color='#727272'>" + filterValue
				+ "</font>";
		label.setText(Html.fromHtml(value));
	}

	/**
	 * Returns RESULT_CANCELED with an empty intent; the home button in onOptionsItemSelected also
	 * sends isClear.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		Intent i = new Intent();
		setResult(RESULT_CANCELED, i);
		finish();
	}

	/**
	 * Each header toggles its own panel. Category, country, value, deadline, authority, tendering
	 * authority and MFA first call resetOtherPanels to close the other panels in that group.
	 * Region, state and city headers skip it, so those panels can stay open alongside others.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.category_layout:

			resetOtherPanels(1);

			if (categoryCollapsed) {
				categoryCollapsed = false;
				categoryListView.setVisibility(View.VISIBLE);
				categoryAutoComplete.setVisibility(View.VISIBLE);
				categoryPlus.setBackgroundResource(R.drawable.filter_panel_open);
			} else {
				// Recomputes the stored icons so the closing header shows whether anything is
				// selected.
				updateSelectionIcons();

				categoryCollapsed = true;
				categoryListView.setVisibility(View.GONE);
				categoryAutoComplete.setVisibility(View.GONE);
				addWordSearchButton.setVisibility(View.GONE);
				categoryPlus.setBackgroundResource(categoryIconRes);
			}
			break;
		case R.id.country_layout:

			resetOtherPanels(2);

			if (countryCollapsed) {
				countryCollapsed = false;
				// countryList is an empty list from onCreate, so the first opening fetches
				// countries (filtered by any chosen regions) and drops chips that no longer match.
				if (countryList == null || countryList.size() <= 0) {
					fetchCountries();
					clearCountryChips();
				}
				countryFilterLayout.setVisibility(View.VISIBLE);
				locationPlus.setBackgroundResource(R.drawable.filter_panel_open);
			} else {
				updateCountryIcon();

				countryCollapsed = true;
				countryFilterLayout.setVisibility(View.GONE);
				locationPlus.setBackgroundResource(countryIconRes);
			}
			break;

		case R.id.geographic_region_layout:

			// regionList starts as an empty list, so the first tap fetches. A failed or empty
			// fetch leaves it empty, and the next tap tries again.
			if (regionList != null && regionList.size() == 0) {
				fetchGeographicRegions();
			}

			if (regionCollapsed) {
				regionCollapsed = false;

				regionFilterLayout.setVisibility(View.VISIBLE);
				geographicRegionPlus
						.setBackgroundResource(R.drawable.filter_panel_open);
			} else {
				collapseRegion();
			}
			break;
		case R.id.state_layout:

			if (stateCollapsed) {

				stateCollapsed = false;

				stateFilterLayout.setVisibility(View.VISIBLE);
				// The list is fetched only while empty, since FetchStateTask appends to it.
				if (states == null || states.isEmpty()) {

					new FetchStateTask().execute();
				}

				statePlus.setBackgroundResource(R.drawable.filter_panel_open);
			} else {
				collapseState();
			}

			break;
		case R.id.city_layout:

			if (cityCollapsed) {

				cityCollapsed = false;

				cityFilterLayout.setVisibility(View.VISIBLE);

				// cityList stays null until a city fetch succeeds, so the panel keeps retrying on
				// each opening until then.
				if (cityList == null || cityList.isEmpty()) {
					// Fetch cities
					fetchCities();
				}

				cityPlus.setBackgroundResource(R.drawable.filter_panel_open);
			} else {
				collapseCity();
			}

			break;
		case R.id.value_layout:

			resetOtherPanels(3);

			if (valueCollapsed) {
				valueCollapsed = false;
				valueLayoutHide.setVisibility(View.VISIBLE);
				valuePlus.setBackgroundResource(R.drawable.filter_panel_open);

				// Matches the "to" fields to the operator already selected; position 4 ("between")
				// shows them, any other hides them. The listener below keeps them in step on later
				// changes.
				if (operatorLabels.get(valueSpinner.getSelectedItemPosition())
						.equalsIgnoreCase("between")) {
					tenderValueTo.setVisibility(View.VISIBLE);
					spinnerTo.setVisibility(View.VISIBLE);
				} else {
					tenderValueTo.setVisibility(View.INVISIBLE);
					spinnerTo.setVisibility(View.GONE);
				}

				// A new listener is set on every opening; it reads operatorLabels by position, so
				// the adapter order must match that list.
				valueSpinner
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {

								if (operatorLabels.get(position)
										.equalsIgnoreCase("between")) {
									tenderValueTo.setVisibility(View.VISIBLE);
									spinnerTo.setVisibility(View.VISIBLE);
								} else {
									// Leaving "between" empties the upper amount so an old number
									// does not reappear when "between" is chosen again.
									tenderValueTo.setText(null);
									tenderValueTo
											.setVisibility(View.INVISIBLE);
									spinnerTo.setVisibility(View.INVISIBLE);
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
			} else {
				collapseValue();
			}

			break;
		case R.id.deadline_layout:
			resetOtherPanels(4);

			if (deadlineCollapsed) {
				deadlineCollapsed = false;
				deadlineLayoutHide.setVisibility(View.VISIBLE);
				deadlinePlus.setBackgroundResource(R.drawable.filter_panel_open);
			} else {
				collapseDeadline();
			}

			break;

		case R.id.authority_layout:

			resetOtherPanels(5);

			// Fetches only while the list is still empty. The fetch adds a placeholder and then
			// the server items, so a refetch would duplicate them.
			if (authorities != null && authorities.size() == 0)
				new FetchOwnershipTask().execute();
			if (authorityCollapsed) {
				authorityCollapsed = false;
				authoritySpinner.setVisibility(View.VISIBLE);
				authorityPlus.setBackgroundResource(R.drawable.filter_panel_open);
			} else {
				collapseAuthority();
			}
			break;

		case R.id.tender_autority_layout:

			resetOtherPanels(6);

			if (tenderAuthorityCollapsed) {
				tenderAuthorityCollapsed = false;

				tenderAuthorityPlus.setBackgroundResource(R.drawable.filter_panel_open);

				tenderingListView.setVisibility(View.VISIBLE);
				tenderingAutoComplete.setVisibility(View.VISIBLE);
			} else {

				collapseTenderAuthority();

			}
			break;
		case R.id.addWordSearch:

			// Adds the typed text itself as a WordSearch item. It is skipped, and the field
			// cleared, when any already selected item (of any type) has the same name ignoring
			// case.
			AutoProductSubBean autoProductSubBean = new AutoProductSubBean();
			autoProductSubBean.setName(categoryAutoComplete.getText()
					.toString());
			autoProductSubBean.setType("WordSearch");

			for (int i = 0; i < selectedProductItems.size(); i++) {
				if (categoryAutoComplete
						.getText()
						.toString()
						.equalsIgnoreCase(
								selectedProductItems.get(i).getName())) {
					categoryAutoComplete.setText("");
					return;
				}
			}

			selectedProductItems.add(autoProductSubBean);
			categoryAutoComplete.setText(null);
			// The adapter holds selectedProductItems, so after the first creation only setItems
			// and a refresh are needed.
			if (productAdapter == null) {
				productAdapter = new AutoProductAdapter(FilterActivity.this,
						selectedProductItems);
				categoryListView.setAdapter(productAdapter);
			} else {
				productAdapter.setItems(selectedProductItems);
				productAdapter.notifyDataSetChanged();
			}

			break;
		case R.id.submit:
			// Without a stored userID the tap does nothing. Without a connection a toast is shown
			// and nothing is sent.
			if (isUserLoggedIn()) {
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {

					try {
						// Null means either only the four account fields were set, or the value
						// row was incomplete. For an incomplete value row, the toast from
						// buildFilterJson and the alert below both appear.
						String filterData = buildFilterJson();

						if (!TextUtils.isEmpty(filterData)) {

							new SubmitFilterTask().execute(filterData);
						} else {
							AlertUtil.showAlert(
									"Please select at least one filter criteria",
									this);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.NO_INTERNET),
							Toast.LENGTH_LONG).show();
				}
			}
			break;
		case R.id.clear:

			// With a saved filter, the server is asked to clear it. Otherwise the form is reset by
			// finishing and restarting this activity with the same intent plus isClear.
			if (!TextUtils.isEmpty(PrefsHelper.getPref(
					getApplicationContext(),
					"filter_query"))) {
				new ClearFilterTask().execute();
			}
			else
			{
				final Intent intent = getIntent().putExtra("isClear", true);
				finish();
				startActivity(intent);
			}

			break;

		case R.id.mfa_layout:

			resetOtherPanels(7);

			// Fetches only while empty, because FetchMfaTask appends a placeholder and the items.
			if (mfas != null && mfas.size() == 0) {
				new FetchMfaTask().execute();
			}

			if (mfaCollapsed) {
				mfaCollapsed = false;

				mfaSpinner.setVisibility(View.VISIBLE);

				mfaPlus.setBackgroundResource(R.drawable.filter_panel_open);
			} else {

				collapseMfa();

			}
			break;

		// Each date label opens its own picker fragment, which writes back through the static text
		// views.
		case R.id.dead_line_from:
			DialogFragment fromDateFragment = new DeadlineFromPickerFragment();
			fromDateFragment.show(getSupportFragmentManager(),
					"deadLineFrom");
			break;

		case R.id.dead_line_to:
			DialogFragment toDateFragment = new DeadlineToPickerFragment();
			toDateFragment.show(getSupportFragmentManager(),
					"deadLineTo");
			break;
		}
	}

	/**
	 * Order matters. Views must be bound before updateFilterVisibility and showSavedFilterSummary
	 * touch them, and unitOptions must exist before populateUnitSpinners clears it. The lists used
	 * by the click handlers are all allocated here, before any click can arrive.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filter);

		// The screen view is reported with the activity title as the screen name.
		analytics.Tracker t = ((T247Appliction) getApplication())
				.getTracker(T247Appliction.TrackerType.APP_TRACKER);
		t.setScreenName(getString(R.string.title_activity_filter));
		t.send(new analytics.HitBuilder().build());

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		bindViews();

		bindSummaryViews();

		unitOptions = new ArrayList<String>();
		unitOptionsShown = new ArrayList<String>();
		updateFilterVisibility();

		showSavedFilterSummary();

		// Removing the transformation method keeps the button text as written instead of the
		// default all-caps display.
		clearButton.setTransformationMethod(null);
		submitButton.setTransformationMethod(null);

		apiClient = new ApiClient();
		// Needed before any chip is added, since every add*Chip call inflates through it.
		layoutInflater = LayoutInflater.from(getApplicationContext());

		// Read but not used to branch in this method; ClearFilterTask sets it to true again after
		// a successful clear.
		clearRequested = getIntent().getBooleanExtra("isClear", false);

		// Empty lists, not null: the onClick handlers for authority, MFA, region and country treat
		// "non-null and empty" as "not fetched yet".
		authorities = new ArrayList<AuthorityBean>();

		mfas = new ArrayList<TenderingBean>();

		regionList = new ArrayList<GeographicRegionBean>();

		selectedProductItems = new ArrayList<AutoProductSubBean>();

		countryList = new ArrayList<CountryBean>();
		states = new ArrayList<StateBean>();

		selectedTenderings = new ArrayList<TenderingBean>();

		// Spinner labels; index i here must match index i of operatorValues. Index 4 ("between")
		// is the only one that shows the upper amount.
		operatorLabels = new ArrayList<String>();
		operatorLabels.add("< 'Less than'");
		operatorLabels.add("<= 'Less than or equal to'");
		operatorLabels.add("> 'Greater than'");
		operatorLabels.add(">= 'Greater than or equal to'");
		operatorLabels.add("between");

		operatorValues = new ArrayList<String>();
		operatorValues.add("<");
		operatorValues.add("<=");
		operatorValues.add(">");
		operatorValues.add(">=");
		operatorValues.add("between");

		// Allocates the four selection lists that the chip handlers and buildFilterJson read.
		initLists();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, operatorLabels);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		valueSpinner.setAdapter(adapter);

		// Kept in fields so later updateFilterVisibility calls skip the preference read.
		companyServiceIds = PrefsHelper.getPref(getApplicationContext(),
				"companyServiceIds");
		userStatus = PrefsHelper.getPref(getApplicationContext(),
				"userStatus");
	}

	/**
	 * The up arrow returns RESULT_CANCELED with isClear set to true, unlike the back key, which
	 * sends no extras.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home: {

			Intent i = new Intent();
			i.putExtra("isClear", true);
			setResult(RESULT_CANCELED, i);
			finish();
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		AnalyticsManager.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		AnalyticsManager.getInstance(this).reportActivityStop(this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Looks up every input view, starts each panel icon as empty, and registers this activity as
	 * listener. The upper amount and its unit start hidden because the default operator, at
	 * position 0, is not "between".
	 */
	private void bindViews() {

		categoryAutoComplete = (AutoCompleteTextView) findViewById(R.id.category_autocomplete);
		categoryLayout = (RelativeLayout) findViewById(R.id.category_layout);
		categoryText = (TextView) findViewById(R.id.category_text);
		categoryPlus = (ImageView) findViewById(R.id.cat_plush);
		categoryListView = (ListView) findViewById(R.id.category_listview);
		countryLayout = (RelativeLayout) findViewById(R.id.country_layout);
		stateLayout = (RelativeLayout) findViewById(R.id.state_layout);
		cityLayout = (RelativeLayout) findViewById(R.id.city_layout);
		locationText = (TextView) findViewById(R.id.location_text);
		locationPlus = (ImageView) findViewById(R.id.loc_plush);
		statePlus = (ImageView) findViewById(R.id.state_plush);
		cityPlus = (ImageView) findViewById(R.id.city_plush);

		valueLayout = (RelativeLayout) findViewById(R.id.value_layout);
		valueText = (TextView) findViewById(R.id.value_text);
		valuePlus = (ImageView) findViewById(R.id.value_plush);

		deadlineLayout = (RelativeLayout) findViewById(R.id.deadline_layout);
		deadlineText = (TextView) findViewById(R.id.deadline_text);
		deadlinePlus = (ImageView) findViewById(R.id.deadline_plush);

		authorityLayout = (RelativeLayout) findViewById(R.id.authority_layout);
		authorityText = (TextView) findViewById(R.id.authority_text);
		authorityPlus = (ImageView) findViewById(R.id.authority_plush);

		tenderAuthorityLayout = (RelativeLayout) findViewById(R.id.tender_autority_layout);
		tenderAuthorityText = (TextView) findViewById(R.id.tender_autority_text);
		tenderAuthorityPlus = (ImageView) findViewById(R.id.tender_autority_plush);

		tenderingListView = (ListView) findViewById(R.id.tendering_listview);

		/**
		 * MFA fields references
		 */
		mfaLayout = (RelativeLayout) findViewById(R.id.mfa_layout);
		mfaText = (TextView) findViewById(R.id.mfa_text);
		mfaPlus = (ImageView) findViewById(R.id.mfa_plush);

		geographicRegionLayout = (RelativeLayout) findViewById(R.id.geographic_region_layout);
		geographicRegionText = (TextView) findViewById(R.id.geographic_region_text);
		geographicRegionPlus = (ImageView) findViewById(R.id.geographic_region_plush);

		valueLayoutHide = (LinearLayout) findViewById(R.id.value_layout_hide);
		tenderValueFrom = (EditText) findViewById(R.id.tender_value_from);
		tenderValueTo = (EditText) findViewById(R.id.tender_value_upto);
		valueSpinner = (Spinner) findViewById(R.id.value_spinner);
		tenderValueTo.setVisibility(View.GONE);

		spinnerFrom = (Spinner) findViewById(R.id.spinnerFrom);

		spinnerTo = (Spinner) findViewById(R.id.spinnerTo);
		spinnerTo.setVisibility(View.GONE);

		addWordSearchButton = (ImageButton) findViewById(R.id.addWordSearch);
		clearButton = (Button) findViewById(R.id.clear);
		submitButton = (Button) findViewById(R.id.submit);

		deadlineLayoutHide = (LinearLayout) findViewById(R.id.deadline_layout_hide);

		deadLineFromText = (TextView) findViewById(R.id.dead_line_from);
		deadLineToText = (TextView) findViewById(R.id.dead_line_to);

		tenderingAutoComplete = (AutoCompleteTextView) findViewById(R.id.tendering_autocomplete);

		authoritySpinner = (Spinner) findViewById(R.id.authority_spinner);
		mfaSpinner = (Spinner) findViewById(R.id.mfa_spinner);

		// The shown icons and the stored icon ids start the same, so collapsing an untouched panel
		// keeps the empty icon.
		categoryPlus.setBackgroundResource(R.drawable.filter_panel_empty);
		locationPlus.setBackgroundResource(R.drawable.filter_panel_empty);
		statePlus.setBackgroundResource(R.drawable.filter_panel_empty);
		cityPlus.setBackgroundResource(R.drawable.filter_panel_empty);
		valuePlus.setBackgroundResource(R.drawable.filter_panel_empty);
		deadlinePlus.setBackgroundResource(R.drawable.filter_panel_empty);
		authorityPlus.setBackgroundResource(R.drawable.filter_panel_empty);
		tenderAuthorityPlus.setBackgroundResource(R.drawable.filter_panel_empty);

		geographicRegionPlus.setBackgroundResource(R.drawable.filter_panel_empty);
		mfaPlus.setBackgroundResource(R.drawable.filter_panel_empty);

		categoryIconRes = R.drawable.filter_panel_empty;
		countryIconRes = R.drawable.filter_panel_empty;
		stateIconRes = R.drawable.filter_panel_empty;
		cityIconRes = R.drawable.filter_panel_empty;
		valueIconRes = R.drawable.filter_panel_empty;
		deadlineIconRes = R.drawable.filter_panel_empty;
		authorityIconRes = R.drawable.filter_panel_empty;
		mfaIconRes = R.drawable.filter_panel_empty;
		tenderAuthorityIconRes = R.drawable.filter_panel_empty;
		regionIconRes = R.drawable.filter_panel_empty;

		regionChipContainer = (FlowLayout) findViewById(R.id.flowLayoutRegion);
		regionAutoComplete = (AutoCompleteTextView) findViewById(R.id.autoTextRegion);
		regionFilterLayout = (LinearLayout) findViewById(R.id.layout_region);

		countryChipContainer = (FlowLayout) findViewById(R.id.flowLayoutCountry);
		countryAutoComplete = (AutoCompleteTextView) findViewById(R.id.autoTextCountry);
		countryFilterLayout = (LinearLayout) findViewById(R.id.layout_country);

		stateChipContainer = (FlowLayout) findViewById(R.id.flowLayoutState);
		stateAutoComplete = (AutoCompleteTextView) findViewById(R.id.autoTextState);
		stateFilterLayout = (LinearLayout) findViewById(R.id.layout_state);

		cityChipContainer = (FlowLayout) findViewById(R.id.flowLayoutCity);
		cityAutoComplete = (AutoCompleteTextView) findViewById(R.id.autoTextCity);
		cityFilterLayout = (LinearLayout) findViewById(R.id.layout_city);

		// Both suggestion fields feed afterTextChanged, which tells them apart by the focused
		// view.
		categoryAutoComplete.addTextChangedListener(this);
		tenderingAutoComplete.addTextChangedListener(this);

		categoryLayout.setOnClickListener(this);

		countryLayout.setOnClickListener(this);
		stateLayout.setOnClickListener(this);
		cityLayout.setOnClickListener(this);

		geographicRegionLayout.setOnClickListener(this);

		valueLayout.setOnClickListener(this);
		deadlineLayout.setOnClickListener(this);

		deadLineFromText.setOnClickListener(this);
		deadLineToText.setOnClickListener(this);

		authorityLayout.setOnClickListener(this);
		tenderAuthorityLayout.setOnClickListener(this);

		addWordSearchButton.setOnClickListener(this);
		mfaLayout.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);

	}

	/**
	 * Looks up the views of the saved-filter summary; showSavedFilterSummary fills them, and this
	 * must run before it.
	 */
	private void bindSummaryViews() {

		currentLayout = (LinearLayout) findViewById(R.id.current_layout);
		currentFilterLabel = (TextView) findViewById(R.id.current_filter_lable);

		currentCategoryLayout = (LinearLayout) findViewById(R.id.current_category_layout);
		currentCategoryText = (TextView) findViewById(R.id.current_category_text);

		currentLocationLayout = (LinearLayout) findViewById(R.id.current_location_layout);
		currentLocationLayout2 = (LinearLayout) findViewById(R.id.current_location_layout_2);
		currentLocationText = (TextView) findViewById(R.id.current_location_text);
		currentLocationText2 = (TextView) findViewById(R.id.current_location_text_2);

		currentTenderValueLayout = (LinearLayout) findViewById(R.id.current_tender_value_layout);
		currentTenderValueText = (TextView) findViewById(R.id.current_tender_value_text);

		currentDeadlineLayout = (LinearLayout) findViewById(R.id.current_deadline_layout);
		currentDeadlineText = (TextView) findViewById(R.id.current_deadline_text);

		currentOwnershipLayout = (LinearLayout) findViewById(R.id.current_ownership_layout);
		currentOwnershipText = (TextView) findViewById(R.id.current_ownership_text);

		currentTenderingLayout = (LinearLayout) findViewById(R.id.current_tendering_layout);
		currentTenderingText = (TextView) findViewById(R.id.current_tendering_text);

		currentMfaLayout = (LinearLayout) findViewById(R.id.current_mfa_layout);
		currentMfaText = (TextView) findViewById(R.id.current_mfa_text);

	}

	/**
	 * Empty selections; the isNew* checks and buildFilterJson treat an empty list as "nothing
	 * chosen".
	 */
	private void initLists() {
		selectedRegions = new ArrayList<GeographicRegionBean>();
		selectedCountries = new ArrayList<CountryBean>();

		selectedStates = new ArrayList<StateBean>();
		selectedCities = new ArrayList<CityBean>();
	}

	/**
	 * Deduplicates by id with String.equals. A null city or an empty selection counts as new. For
	 * example, with selected ids "3" and "7", a city with id "7" returns false.
	 */
	private boolean isNewCity(CityBean city) {

		if (city == null || selectedCities == null || selectedCities.isEmpty()) {
			return true;
		}

		for (CityBean c : selectedCities) {
			if (city.getCityID().equals(c.getCityID())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Same id check as for cities, using getCountryID.
	 */
	private boolean isNewCountry(CountryBean country) {

		if (country == null || selectedCountries == null
				|| selectedCountries.isEmpty()) {
			return true;
		}

		for (CountryBean c : selectedCountries) {
			if (country.getCountryID().equals(c.getCountryID())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Same id check, using getRegionID.
	 */
	private boolean isNewRegion(GeographicRegionBean region) {

		if (region == null || selectedRegions == null
				|| selectedRegions.isEmpty()) {
			return true;
		}

		for (GeographicRegionBean r : selectedRegions) {
			if (region.getRegionID().equals(r.getRegionID())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Same id check, using getStateId.
	 */
	private boolean isNewState(StateBean state) {

		if (state == null || selectedStates == null || selectedStates.isEmpty()) {
			return true;
		}

		for (StateBean s : selectedStates) {
			if (state.getStateId().equals(s.getStateId())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The chip's tag holds the bean and the cross's tag holds the chip, so the click handler can
	 * find both. The caller adds the bean to selectedRegions. Removing a region clears the chosen
	 * countries and fetches countries for the remaining regions.
	 */
	private void addRegionChip(final GeographicRegionBean region) {

		View chipLayout = layoutInflater.inflate(R.layout.chip_layout, null,
				false);

		if (chipLayout == null || regionChipContainer == null) {
			return;
		}

		chipLayout.setTag(region);

		TextView chipLabel = (TextView) chipLayout.findViewById(R.id.textChip);
		ImageView cross = (ImageView) chipLayout.findViewById(R.id.imgCross);

		if (region != null && chipLabel != null) {
			chipLabel.setText(region.getRegionName());
		}

		if (cross != null && region != null) {
			cross.setTag(chipLayout);
			cross.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					View chip = (View) v.getTag();
					if (regionChipContainer != null && chip != null) {
						Object o = chip.getTag();
						if (o != null) {
							GeographicRegionBean ft = (GeographicRegionBean) o;
							// The tag is the same bean instance the item click handler added to
							// selectedRegions, so remove finds that entry.
							selectedRegions.remove(ft);
						}

						regionChipContainer.removeView(chip);

						// Countries were filtered by the old region set, so they are dropped and
						// the list is reloaded; with no regions left the unfiltered country list
						// is requested.
						clearCountryChips();
						fetchCountries();

					}

				}
			});
		}

		regionChipContainer.addView(chipLayout);
	}

	/**
	 * Builds a country chip in the same way. Removing one only drops that country; nothing is
	 * refetched, because no list depends on countries.
	 */
	private void addCountryChip(final CountryBean country) {

		View chipLayout = layoutInflater.inflate(R.layout.chip_layout, null,
				false);

		if (chipLayout == null || countryChipContainer == null) {
			return;
		}

		chipLayout.setTag(country);

		TextView chipLabel = (TextView) chipLayout.findViewById(R.id.textChip);
		ImageView cross = (ImageView) chipLayout.findViewById(R.id.imgCross);

		if (country != null && chipLabel != null) {
			chipLabel.setText(country.getCountryName());
		}

		if (cross != null && country != null) {
			cross.setTag(chipLayout);
			cross.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					View chip = (View) v.getTag();
					if (countryChipContainer != null && chip != null) {
						Object o = chip.getTag();
						if (o != null) {
							CountryBean ft = (CountryBean) o;
							selectedCountries.remove(ft);
						}

						countryChipContainer.removeView(chip);
					}

				}
			});
		}

		countryChipContainer.addView(chipLayout);
	}

	/**
	 * Builds a state chip. Removing a state refetches cities for the remaining states and clears
	 * the chosen cities.
	 */
	private void addStateChip(final StateBean state) {
		View chipLayout = layoutInflater.inflate(R.layout.chip_layout, null,
				false);

		if (chipLayout == null || stateChipContainer == null) {
			return;
		}

		chipLayout.setTag(state);

		TextView chipLabel = (TextView) chipLayout.findViewById(R.id.textChip);
		ImageView cross = (ImageView) chipLayout.findViewById(R.id.imgCross);

		if (state != null && chipLabel != null) {
			chipLabel.setText(state.getStateName());
		}

		if (cross != null && state != null) {
			cross.setTag(chipLayout);
			cross.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					View chip = (View) v.getTag();
					if (stateChipContainer != null && chip != null) {
						Object o = chip.getTag();
						if (o != null) {
							StateBean ft = (StateBean) o;
							selectedStates.remove(ft);
						}

						stateChipContainer.removeView(chip);

						// The fetch runs in the background and reads only selectedStates, so it
						// does not matter that the city chips are cleared after it starts.
						fetchCities();

						clearCityChips();
					}

				}
			});
		}

		stateChipContainer.addView(chipLayout);
	}

	/**
	 * Builds a city chip; removing it only drops that city from the selection.
	 */
	private void addCityChip(final CityBean city) {
		View chipLayout = layoutInflater.inflate(R.layout.chip_layout, null,
				false);

		if (chipLayout == null || cityChipContainer == null) {
			return;
		}

		chipLayout.setTag(city);

		TextView chipLabel = (TextView) chipLayout.findViewById(R.id.textChip);
		ImageView cross = (ImageView) chipLayout.findViewById(R.id.imgCross);

		if (city != null && chipLabel != null) {
			chipLabel.setText(city.getCityName());
		}

		if (cross != null && city != null) {
			cross.setTag(chipLayout);
			cross.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					View chip = (View) v.getTag();
					if (cityChipContainer != null && chip != null) {
						Object o = chip.getTag();
						if (o != null) {
							CityBean ft = (CityBean) o;
							selectedCities.remove(ft);
						}

						cityChipContainer.removeView(chip);
					}

				}
			});
		}

		cityChipContainer.addView(chipLayout);
	}

	/**
	 * Asks the server to drop the saved filter for this user. On status "200" it removes the local
	 * "filter_query", shows the server message and restarts the home screen as a fresh task. Any
	 * other status shows the generic network error; an empty response shows nothing beyond
	 * dismissing the dialog.
	 */
	private class ClearFilterTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(Void... params) {

			// Sends the same account fields that buildFilterJson puts in a submitted filter.
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("DEVICETYPE",
						getString(R.string.DeviceType));
				jsonObject.put("UserID", PrefsHelper.getPref(
						getApplicationContext(),
						"userID"));
				jsonObject.put("COMPANYSERVICEID", PrefsHelper.getPref(
						getApplicationContext(), "companyServiceIds"));
				jsonObject.put("ACCESSTOKEN", PrefsHelper.getPref(
						getApplicationContext(), "token"));
				jsonObject.put("LoginId", PrefsHelper.getPref(
						getApplicationContext(), "loginid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return apiClient.post(
					"ClearFilterCriteria",
					jsonObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String status_code = jsonObject.optString("status_code");
					String msg = jsonObject.optString("response");

					if (!TextUtils.isEmpty(status_code)
							&& status_code
									.equals("200")) {

						/* Clear filter */
						clearRequested = true;
						PrefsHelper.removePref(getApplicationContext(),
								"filter_query");

						Toast.makeText(getApplicationContext(), msg + "",
								Toast.LENGTH_LONG).show();


						Intent i = new Intent(
								FilterActivity.this,
								HomeScreenWithLoginNew.class);
						// NEW_TASK with CLEAR_TASK starts the home screen on a new, empty task, so
						// back does not return to this screen.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);

						finish();
					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.NETWORK_ERROR),
								Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * The dialog cannot be cancelled, which blocks input until onPostExecute dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(FilterActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * Logged in means the stored userID is non-empty; submit is silently ignored otherwise.
	 */
	private boolean isUserLoggedIn() {

		return !(TextUtils.isEmpty(PrefsHelper.getPref(
				getApplicationContext(), "userID")));
	}

	/**
	 * Panel numbers: 1 category, 2 country, 3 value, 4 deadline, 5 authority, 6 tendering
	 * authority, 7 MFA. Each case collapses the other six of these. Region, state and city are in
	 * no case, so opening any panel leaves them as they are.
	 */
	private void resetOtherPanels(int panelType) {
		switch (panelType) {
		case 1:
			collapseCountry();
			collapseValue();
			collapseDeadline();
			collapseAuthority();
			collapseTenderAuthority();

			collapseMfa();

			break;
		case 2:
			collapseCategory();
			collapseValue();
			collapseDeadline();
			collapseAuthority();
			collapseTenderAuthority();

			collapseMfa();
			break;
		case 3:
			collapseCategory();
			collapseCountry();
			collapseDeadline();
			collapseAuthority();
			collapseTenderAuthority();

			collapseMfa();

			break;
		case 4:
			collapseCategory();
			collapseCountry();
			collapseValue();
			collapseAuthority();
			collapseTenderAuthority();

			collapseMfa();

			break;
		case 5:

			collapseCategory();
			collapseCountry();
			collapseValue();
			collapseDeadline();
			collapseTenderAuthority();

			collapseMfa();

			break;
		case 6:
			collapseCategory();
			collapseCountry();
			collapseValue();
			collapseDeadline();
			collapseAuthority();

			collapseMfa();
			break;
		case 7:
			collapseCategory();
			collapseCountry();
			collapseValue();
			collapseDeadline();
			collapseAuthority();
			collapseTenderAuthority();

			break;
		}
	}

	/**
	 * Every collapse method follows the same order: recompute the icon from the current selection,
	 * mark the panel collapsed, hide its body, then show the icon. collapseCountry also hides the
	 * state filter list.
	 */
	private void collapseCountry() {

		updateCountryIcon();

		countryCollapsed = true;
		stateFilterLayout.setVisibility(View.GONE);
		countryFilterLayout.setVisibility(View.GONE);
		locationPlus.setBackgroundResource(countryIconRes);
	}

	/**
	 * Called only from the region header toggle, since resetOtherPanels does not include regions.
	 */
	private void collapseRegion() {
		updateRegionIcon();

		regionCollapsed = true;
		regionFilterLayout.setVisibility(View.GONE);
		geographicRegionPlus.setBackgroundResource(regionIconRes);
	}

	/**
	 * Uses the spinner selection, so the icon shows selected only for a real entry past the
	 * placeholder.
	 */
	private void collapseMfa() {

		updateMfaIcon();

		mfaCollapsed = true;

		mfaSpinner.setVisibility(View.GONE);
		mfaPlus.setBackgroundResource(mfaIconRes);
	}

	/**
	 * Also hides the word-search button, which otherwise could stay visible after the text field
	 * is hidden.
	 */
	private void collapseCategory() {

		updateCategoryIcon();

		categoryCollapsed = true;
		categoryListView.setVisibility(View.GONE);
		categoryAutoComplete.setVisibility(View.GONE);
		addWordSearchButton.setVisibility(View.GONE);
		categoryPlus.setBackgroundResource(categoryIconRes);
	}

	private void collapseState() {

		updateStateIcon();

		stateCollapsed = true;
		stateFilterLayout.setVisibility(View.GONE);
		statePlus.setBackgroundResource(stateIconRes);
	}

	private void collapseAuthority() {

		updateAuthorityIcon();

		authorityCollapsed = true;
		authoritySpinner.setVisibility(View.GONE);
		authorityPlus.setBackgroundResource(authorityIconRes);
	}

	private void collapseTenderAuthority() {

		updateTenderAuthorityIcon();

		tenderAuthorityCollapsed = true;
		tenderAuthorityPlus.setBackgroundResource(tenderAuthorityIconRes);
		tenderingListView.setVisibility(View.GONE);
		tenderingAutoComplete.setVisibility(View.GONE);
	}

	private void collapseCity() {

		updateCityIcon();

		cityCollapsed = true;
		cityFilterLayout.setVisibility(View.GONE);
		cityPlus.setBackgroundResource(cityIconRes);
	}

	private void collapseValue() {

		updateValueIcon();

		valueCollapsed = true;
		valueLayoutHide.setVisibility(View.GONE);
		valuePlus.setBackgroundResource(valueIconRes);
	}

	private void collapseDeadline() {

		updateDeadlineIcon();

		deadlineCollapsed = true;
		deadlineLayoutHide.setVisibility(View.GONE);
		deadlinePlus.setBackgroundResource(deadlineIconRes);
	}

	/**
	 * Recomputes several stored icon ids in one pass when the category panel closes; the caller
	 * applies categoryIconRes straight away.
	 */
	private void updateSelectionIcons() {
		categoryIconRes = (selectedProductItems != null && selectedProductItems
				.size() > 0) ? R.drawable.filter_panel_selected : R.drawable.filter_panel_empty;
		countryIconRes = !selectedCountries.isEmpty() ? R.drawable.filter_panel_selected
				: R.drawable.filter_panel_empty;
		stateIconRes = (selectedStates != null && !selectedStates.isEmpty()) ? R.drawable.filter_panel_selected
				: R.drawable.filter_panel_empty;
		countryIconRes = !TextUtils.isEmpty(tenderValueFrom.getText()
				.toString()) ? R.drawable.filter_panel_selected : R.drawable.filter_panel_empty;
		updateDeadlineIcon();
		authorityIconRes = (authorities != null && authorities.size() > 0) ? R.drawable.filter_panel_selected
				: R.drawable.filter_panel_empty;
		tenderAuthorityIconRes = (selectedTenderings != null && selectedTenderings
				.size() > 0) ? R.drawable.filter_panel_selected : R.drawable.filter_panel_empty;
	}

	/**
	 * Empty or null selection gives the empty icon; one or more countries give the selected icon.
	 */
	private void updateCountryIcon() {
		countryIconRes = (selectedCountries == null || selectedCountries.isEmpty()) ? R.drawable.filter_panel_empty
				: R.drawable.filter_panel_selected;
	}

	private void updateRegionIcon() {
		regionIconRes = (selectedRegions == null || selectedRegions.isEmpty()) ? R.drawable.filter_panel_empty
				: R.drawable.filter_panel_selected;
	}

	private void updateCategoryIcon() {
		categoryIconRes = (selectedProductItems == null || selectedProductItems
				.size() <= 0) ? R.drawable.filter_panel_empty : R.drawable.filter_panel_selected;
	}

	private void updateCityIcon() {
		cityIconRes = (selectedCities == null || selectedCities.isEmpty()) ? R.drawable.filter_panel_empty
				: R.drawable.filter_panel_selected;
	}

	/**
	 * The labels show "from" and "to" until a date is picked, and those placeholders count as
	 * unset. The icon is empty only when both dates are unset.
	 */
	private void updateDeadlineIcon() {
		String fromDate = deadLineFromText.getText().toString();
		String toDate = deadLineToText.getText().toString();
		deadlineIconRes = (TextUtils.isEmpty(fromDate) || fromDate
				.equalsIgnoreCase("from"))
				&& (TextUtils.isEmpty(toDate) || toDate.equalsIgnoreCase("to")) ? R.drawable.filter_panel_empty
				: R.drawable.filter_panel_selected;
	}

	/**
	 * Position 0 is the placeholder, so a real ownership type must be chosen for the selected
	 * icon.
	 */
	private void updateAuthorityIcon() {
		authorityIconRes = (authorities == null
				|| authoritySpinner.getSelectedItemPosition() == 0 || authorities
					.size() <= 0) ? R.drawable.filter_panel_empty
				: R.drawable.filter_panel_selected;
	}

	/**
	 * Same rule as ownership: position 0 is the "Select MFA" placeholder.
	 */
	private void updateMfaIcon() {

		mfaIconRes = (mfas == null || mfaSpinner.getSelectedItemPosition() == 0 || mfas
				.size() <= 0) ? R.drawable.filter_panel_empty : R.drawable.filter_panel_selected;
	}

	private void updateStateIcon() {
		stateIconRes = (selectedStates == null || selectedStates.isEmpty()) ? R.drawable.filter_panel_empty
				: R.drawable.filter_panel_selected;
	}

	/**
	 * Only the lower amount is checked; the operator and the upper amount do not affect the icon.
	 */
	private void updateValueIcon() {
		String value = tenderValueFrom.getText().toString();
		valueIconRes = (TextUtils.isEmpty(value)) ? R.drawable.filter_panel_empty
				: R.drawable.filter_panel_selected;
	}

	private void updateTenderAuthorityIcon() {

		tenderAuthorityIconRes = (selectedTenderings == null || selectedTenderings
				.size() <= 0) ? R.drawable.filter_panel_empty : R.drawable.filter_panel_selected;
	}

	/**
	 * Joins the chosen state ids with commas, e.g. "4" and "9" give StateID "4,9". With no states
	 * the object stays empty, and FetchCityTask then calls the unfiltered city method.
	 */
	private void fetchCities() {

		JSONObject jsonObject = new JSONObject();

		if (selectedStates != null && !selectedStates.isEmpty()) {

			String stateIDs = null;
			for (StateBean stateBean : selectedStates) {

				if (TextUtils.isEmpty(stateIDs)) {
					stateIDs = stateBean.getStateId();
				} else {
					stateIDs = stateIDs + "," + stateBean.getStateId();
				}
			}

			if (!TextUtils.isEmpty(stateIDs)) {
				try {
					jsonObject.put("StateID", stateIDs);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		new FetchCityTask().execute(jsonObject);
	}

	/**
	 * Joins the chosen region ids the same way under RegionIDs; FetchCountryTask uses the key's
	 * presence to pick the multi-region method.
	 */
	private void fetchCountries() {

		JSONObject jsonObject = new JSONObject();

		if (selectedRegions != null && !selectedRegions.isEmpty()) {

			try {
				String regionIDs = null;
				for (GeographicRegionBean regBean : selectedRegions) {

					if (TextUtils.isEmpty(regionIDs)) {
						regionIDs = regBean.getRegionID();
					} else {
						regionIDs = regionIDs + "," + regBean.getRegionID();
					}
				}

				if (!TextUtils.isEmpty(regionIDs)) {
					jsonObject.put("RegionIDs", regionIDs);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		new FetchCountryTask().execute(jsonObject);
	}

	/**
	 * Loads all geographic regions once and attaches them to the region autocomplete, along with a
	 * click handler that turns a pick into a chip.
	 */
	private class FetchRegionTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(Void... params) {

			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("DeviceType",
						getString(R.string.DeviceType));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return apiClient.post(
					"FetchGeographicRegion",
					jsonObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Dismissal, parsing and adapter setup all happen inside this check, so they run only
			// while the dialog is still showing.
			if (progressDialog.isShowing()) {

				progressDialog.dismiss();

				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						String status_code = jsonObject
								.optString("status_code");

						if (!TextUtils.isEmpty(status_code)
								&& status_code
										.equals("200")) {
							JSONArray regionArray = jsonObject
									.optJSONArray("response");
							if (regionArray != null && regionArray.length() > 0) {
								// Replaced only when the response has regions; otherwise the
								// previous list, if any, is used for the adapter.
								regionList = new ArrayList<GeographicRegionBean>();
								for (int i = 0; i < regionArray.length(); i++) {

									JSONObject regionObj = regionArray
											.optJSONObject(i);
									GeographicRegionBean geographicRegionBean = new GeographicRegionBean();
									geographicRegionBean.setRegionID(regionObj
											.optString("RegionID"));
									geographicRegionBean
											.setRegionName(regionObj
													.optString("RegionName"));

									regionList.add(geographicRegionBean);

								}
							}
						}

						if (regionList != null && regionList.size() > 0) {

							ArrayAdapter<GeographicRegionBean> regionAdapter = new ArrayAdapter<GeographicRegionBean>(
									FilterActivity.this,
									android.R.layout.simple_dropdown_item_1line,
									regionList);
							regionAutoComplete.setAdapter(regionAdapter);
							// A pick adds a chip and selection unless the region is already
							// chosen, then reloads countries for the new region set.
							regionAutoComplete
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {

											/**
											 * Hide keyboard
											 */
											hideKeyboard();

											GeographicRegionBean regionBean = (GeographicRegionBean) parent
													.getItemAtPosition(position);

											if (regionBean != null
													&& isNewRegion(regionBean)) {

												addRegionChip(regionBean);
												selectedRegions
														.add(regionBean);

												/**
												 * Clear country container
												 */
												clearCountryChips();

												fetchCountries();
											}

											// Empties the typed text after every pick, duplicate
											// or not, so the field is ready for the next search.
											TextKeyListener
													.clear(regionAutoComplete
															.getText());
										}
									});
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(FilterActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * Adds DeviceType to the object built by fetchCountries, then calls FetchCountryMultipleRegion
	 * when region ids are present and FetchCountry otherwise.
	 */
	private class FetchCountryTask extends AsyncTask<JSONObject, Void, String> {
		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(JSONObject... params) {

			JSONObject jsonObject = params[0];

			try {
				jsonObject.put("DeviceType",
						getString(R.string.DeviceType));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String apiMethod = "FetchCountry";

			if (jsonObject.has("RegionIDs")) {
				apiMethod = "FetchCountryMultipleRegion";
			}

			return apiClient.post(apiMethod, jsonObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (progressDialog.isShowing()) {

				progressDialog.dismiss();

				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject responseObj = new JSONObject(result);
						String status_code = responseObj
								.optString("status_code");

						if (!TextUtils.isEmpty(status_code)
								&& status_code
										.equals("200")) {
							JSONArray countryArray = responseObj
									.optJSONArray("response");

							if (countryArray != null && countryArray.length() > 0) {
								// A new list each time, with the "Select country" placeholder (id
								// "0") at index 0 ahead of the server entries.
								countryList = new ArrayList<CountryBean>();
								CountryBean countryBean = new CountryBean();
								countryBean.setCountryName("Select country");
								countryBean.setCountryID("0");
								countryList.add(countryBean);

								for (int i = 0; i < countryArray.length(); i++) {

									JSONObject countryObj = countryArray
											.optJSONObject(i);
									CountryBean newCountryBean = new CountryBean();
									newCountryBean.setCountryID(countryObj
											.optString("CountryID"));
									newCountryBean.setCountryName(countryObj
											.optString("CountryName"));

									countryList.add(newCountryBean);

								}

								if (countryList != null && countryList.size() > 0) {

									ArrayAdapter<CountryBean> countryAdapter = new ArrayAdapter<CountryBean>(
											FilterActivity.this,
											android.R.layout.simple_dropdown_item_1line,
											countryList);
									countryAdapter
											.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									// Setting a new adapter replaces the suggestions from any
									// earlier region set.
									countryAutoComplete.setAdapter(countryAdapter);
									countryAutoComplete
											.setOnItemClickListener(new AdapterView.OnItemClickListener() {

												@Override
												public void onItemClick(
														AdapterView<?> parent,
														View view, int position, long id) {

													/**
													 * Hide keyboard
													 */
													hideKeyboard();

													// The bean comes from the adapter, so its id is the
													// one the server sent for that name.
													CountryBean countryBean = (CountryBean) parent
															.getItemAtPosition(position);

													if (countryBean != null
															&& isNewCountry(countryBean)) {
														addCountryChip(countryBean);

														selectedCountries
																.add(countryBean);
													}

													TextKeyListener
															.clear(countryAutoComplete
																	.getText());
												}
											});
								}
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(FilterActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * Requests states with a fixed CountryID and appends a "Select state" placeholder and the
	 * results to states. onClick runs it only while that list is empty.
	 */
	private class FetchStateTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(Void... params) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("DeviceType",
						getString(R.string.DeviceType));
				jsonObject.put("CountryID", "101");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return apiClient.post("FetchState",
					jsonObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (progressDialog.isShowing()) {

				progressDialog.dismiss();

				if (!TextUtils.isEmpty(result)) {
					try {
						JSONObject stateObj = new JSONObject(result);
						String status_code = stateObj
								.optString("status_code");

						if (!TextUtils.isEmpty(status_code)
								&& status_code
										.equals("200")) {

							JSONArray stateArray = stateObj.optJSONArray("response");
							if (stateArray != null && stateArray.length() > 0) {

								StateBean bean = new StateBean();
								bean.setStateId("0");
								bean.setStateName("Select state");

								// Appended to the shared list, not to a new one, which is why the
								// caller fetches only when the list is empty.
								states.add(bean);

								for (int i = 0; i < stateArray.length(); i++) {

									JSONObject stateObj1 = stateArray.optJSONObject(i);
									StateBean stateBean = new StateBean();
									stateBean.setStateId(stateObj1.optString("StateId"));
									stateBean.setStateName(stateObj1.optString("StateName"));

									states.add(stateBean);

								}

								if (states != null && states.size() > 0) {
									ArrayAdapter<StateBean> stateAdapter = new ArrayAdapter<StateBean>(
											FilterActivity.this,
											android.R.layout.simple_dropdown_item_1line,
											states);
									stateAdapter
											.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									stateAutoComplete.setAdapter(stateAdapter);

									stateAutoComplete
											.setOnItemClickListener(new AdapterView.OnItemClickListener() {

												@Override
												public void onItemClick(
														AdapterView<?> parent,
														View view, int position, long id) {

													/**
													 * Hide keyboard
													 */
													hideKeyboard();

													StateBean stateBean = (StateBean) parent
															.getItemAtPosition(position);

													// The state is added to the selection before
													// fetchCities runs, so the new state is part of
													// StateID.
													if (stateBean != null
															&& isNewState(stateBean)) {
														selectedStates.add(stateBean);
														addStateChip(stateBean);

														/**
														 * Clear city container
														 */
														clearCityChips();

														fetchCities();
													}

													TextKeyListener
															.clear(stateAutoComplete
																	.getText());
												}
											});
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(FilterActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * Clears the city chip views and selectedCities together, so they stay in step.
	 */
	private void clearCityChips() {

		if (cityChipContainer != null) {
			cityChipContainer.removeAllViews();
		}
		selectedCities.clear();
	}

	/**
	 * Calls FetchCityMultipleState when StateID is present and FetchCity otherwise, and parses the
	 * reply through FetchCityResponse. The dialog is dismissed before parsing, whatever the
	 * outcome.
	 */
	private class FetchCityTask extends AsyncTask<JSONObject, Void, String> {
		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(JSONObject... params) {

			JSONObject jsonObject = params[0];

			String apiMethod = "FetchCity";

			if (jsonObject.has("StateID")) {
				apiMethod = "FetchCityMultipleState";
			}

			return apiClient.post(apiMethod, jsonObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (!TextUtils.isEmpty(result)) {

				FetchCityResponse fetchCityResponse = FetchCityResponse
						.getObject(result);

				// cityList and the autocomplete adapter change only when the status is "200" and
				// at least one city came back.
				if (fetchCityResponse != null
						&& fetchCityResponse.getStatusCode().equals("200")
						&& fetchCityResponse.getCity() != null
						&& fetchCityResponse.getCity().size() > 0) {

					cityList = fetchCityResponse.getCity();
					ArrayAdapter<CityBean> cityAdapter = new ArrayAdapter<CityBean>(
							FilterActivity.this,
							android.R.layout.simple_dropdown_item_1line,
							cityList);
					cityAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					cityAutoComplete.setAdapter(cityAdapter);
					cityAutoComplete
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(
										AdapterView<?> parent, View view,
										int position, long id) {

									/**
									 * Hide keyboard
									 */
									hideKeyboard();

									CityBean cityBean = (CityBean) parent
											.getItemAtPosition(position);

									if (cityBean != null
											&& isNewCity(cityBean)) {
										selectedCities.add(cityBean);

										addCityChip(cityBean);
									}

									TextKeyListener
											.clear(cityAutoComplete
													.getText());
								}
							});
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(FilterActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * Loads ownership types into authoritySpinner. On status "200" the placeholder is added even
	 * if the array is empty, so the spinner then offers only "Select authority". An empty response
	 * shows the network error toast.
	 */
	private class FetchOwnershipTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(Void... params) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("DeviceType",
						getString(R.string.DeviceType));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return apiClient.post(
					"FetchOwnershipType",
					jsonObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject authorityObj = new JSONObject(result);
					String status_code = authorityObj
							.optString("status_code");

					if (!TextUtils.isEmpty(status_code)
							&& status_code
									.equals("200")) {

						JSONArray authorityArray = authorityObj
								.optJSONArray("response");

						// Id "0" marks the placeholder; buildFilterJson skips a selection with
						// that id.
						AuthorityBean selectbean = new AuthorityBean("0",
								"Select authority");
						authorities.add(selectbean);

						if (authorityArray != null && authorityArray.length() > 0) {

							for (int i = 0; i < authorityArray.length(); i++) {

								JSONObject authorityObj1 = authorityArray
										.optJSONObject(i);
								AuthorityBean authorityBean = new AuthorityBean(
										authorityObj1
												.optString("OrganizationTypeId"),
										authorityObj1
												.optString("OrganizationTypeName"));

								authorities.add(authorityBean);

							}
						}

						if (authorities != null && authorities.size() > 0) {
							/* Authority Spinner adapter */
							ArrayAdapter<AuthorityBean> adapter = new ArrayAdapter<AuthorityBean>(
									FilterActivity.this,
									android.R.layout.simple_spinner_item,
									authorities);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							authoritySpinner.setAdapter(adapter);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(FilterActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * Posts the built filter JSON to SubmitFilterCriteria and keeps a copy in submittedQuery, so
	 * it can be saved once the server accepts it.
	 */
	private class SubmitFilterTask extends AsyncTask<String, Void, String> {
		ProgressDialog progressDialog;

		private String submittedQuery = null;

		@Override
		protected String doInBackground(String... params) {

			submittedQuery = params[0];

			return apiClient.post(
					"SubmitFilterCriteria", params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (!TextUtils.isEmpty(result)) {

				try {
					JSONObject jsonObject = new JSONObject(result);
					String statusCode = jsonObject
							.optString("status_code");

					if (statusCode != null
							&& statusCode
									.equalsIgnoreCase("200")) {

						// Stored as "filter_query" only after a "200" status;
						// showSavedFilterSummary and the clear button both read this key.
						if (!TextUtils.isEmpty(submittedQuery)) {
							/**
							 * Save filter query to preferences to display-it
							 * next time
							 */
							PrefsHelper.savePref(getApplicationContext(),
									"filter_query",
									submittedQuery);
						}

						// Either value of isForwardFilter leads to the same home-screen start with
						// a cleared task.
						boolean isforward = getIntent().getBooleanExtra(
								"isForwardFilter", false);

						Toast.makeText(
										getApplicationContext(), "Filter saved successfully",
										Toast.LENGTH_LONG).show();

						if (isforward) {
							Intent intent = new Intent(
									FilterActivity.this,
									HomeScreenWithLoginNew.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
						}
						else {
							Intent intent = new Intent(
									FilterActivity.this,
									HomeScreenWithLoginNew.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
						}
					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.NETWORK_ERROR),
								Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.NETWORK_ERROR),
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(FilterActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			progressDialog.setCancelable(false);
		}
	}

	/**
	 * Static so the fragment manager can recreate it without an outer activity instance; it
	 * reaches the label through the static deadLineFromText. It opens on today's date.
	 */
	public static class DeadlineFromPickerFragment extends DialogFragment
			implements
			DatePickerDialog.OnDateSetListener {

		/**
		 * Maps the 0-based month from DatePicker to two digits, e.g. index 2 gives "03".
		 */
		String[] monthNames = { "01", "02", "03", "04", "05", "06", "07", "08",
				"09", "10", "11", "12" };

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this,
					year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {

			// The day is not padded: day 5 with month index 2 gives "5/03/" followed by the year.
			deadLineFromText.setText(day + "/" + monthNames[month] + "/" + year);
		}
	}

	/**
	 * Same as the "from" picker, but it writes into deadLineToText.
	 */
	public static class DeadlineToPickerFragment extends DialogFragment
			implements
			DatePickerDialog.OnDateSetListener {

		String[] monthNames = { "01", "02", "03", "04", "05", "06", "07", "08",
				"09", "10", "11", "12" };

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this,
					year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {

			// Same d/MM/yyyy text as the "from" label; buildFilterJson sends it as DEADLINETO
			// unchanged.
			deadLineToText.setText(day + "/" + monthNames[month] + "/" + year);
		}
	}

	/**
	 * Always starts with the four account fields, then adds a key pair only for each criterion
	 * that has a value. Multi-selections are joined with commas, amounts get their unit zeros, and
	 * spinner entries with id "0" are skipped. It returns null when nothing beyond the account
	 * fields was added or when the value row is incomplete.
	 */
	private String buildFilterJson() throws JSONException {

		JSONObject jsonObject = new JSONObject();

		jsonObject.put("USERID", PrefsHelper.getPref(getApplicationContext(),
				"userID"));
		jsonObject.put("COMPANYSERVICEID", PrefsHelper.getPref(
				getApplicationContext(), "companyServiceIds"));
		jsonObject.put("ACCESSTOKEN", PrefsHelper.getPref(
				getApplicationContext(), "token"));
		jsonObject.put("LoginId", PrefsHelper.getPref(
				getApplicationContext(), "loginid"));

		String wordsearch = null;

		String productID = null, productName = null, keywordID = null, keywordName = null, subindustryID = null, subIndustryName = null;

		// Items are grouped by type, compared ignoring case, and items of any other type are
		// skipped. For example, two Product items with ids "12" and "40" give PRODUCTID "12,40"
		// and their names joined the same way.
		if (selectedProductItems != null && selectedProductItems.size() > 0) {

			for (int i = 0; i < selectedProductItems.size(); i++) {

				if (selectedProductItems.get(i).getType()
						.equalsIgnoreCase("SubIndustry")) {

					if (subindustryID == null) {
						subindustryID = selectedProductItems.get(i).getId();
						subIndustryName = selectedProductItems.get(i).getName();
					} else {
						subindustryID = subindustryID + ","
								+ selectedProductItems.get(i).getId();
						subIndustryName = subIndustryName + ","
								+ selectedProductItems.get(i).getName();
					}
				} else if (selectedProductItems.get(i).getType()
						.equalsIgnoreCase("Product")) {

					if (productID == null) {
						productID = selectedProductItems.get(i).getId();
						productName = selectedProductItems.get(i).getName();
					} else {
						productID = productID + ","
								+ selectedProductItems.get(i).getId();
						productName = productName + ","
								+ selectedProductItems.get(i).getName();
					}
				} else if (selectedProductItems.get(i).getType()
						.equalsIgnoreCase("Keyword")) {

					if (keywordID == null) {
						keywordID = selectedProductItems.get(i).getId();
						keywordName = selectedProductItems.get(i).getName();
					} else {
						keywordID = keywordID + ","
								+ selectedProductItems.get(i).getId();
						keywordName = keywordName + ","
								+ selectedProductItems.get(i).getName();
					}
				} else if (selectedProductItems.get(i).getType()
						.equalsIgnoreCase("WordSearch")) {

					if (wordsearch == null) {
						wordsearch = selectedProductItems.get(i).getName();
					} else {
						wordsearch = wordsearch + ","
								+ selectedProductItems.get(i).getName();
					}
				}

			}

		}

		// Regions, countries, states and cities are joined the same way; the first entry starts
		// the string and later ones are added after a comma.
		String regionID = null, regionName = null;
		if (selectedRegions != null && !selectedRegions.isEmpty()) {

			for (GeographicRegionBean g : selectedRegions) {
				if (TextUtils.isEmpty(regionID)) {
					regionID = g.getRegionID();
					regionName = g.getRegionName();
				} else {
					regionID = regionID + "," + g.getRegionID();
					regionName = regionName + "," + g.getRegionName();
				}
			}

		}

		String countryID = null, countryName = null;
		if (selectedCountries != null && !selectedCountries.isEmpty()) {

			for (CountryBean countryBean : selectedCountries) {
				if (TextUtils.isEmpty(countryID)) {
					countryID = countryBean.getCountryID();
					countryName = countryBean.getCountryName();
				} else {
					countryID = countryID + "," + countryBean.getCountryID();
					countryName = countryName + ","
							+ countryBean.getCountryName();
				}
			}
		}

		String stateID = null, stateName = null;
		if (selectedStates != null && !selectedStates.isEmpty()) {

			for (StateBean stateBean : selectedStates) {
				if (TextUtils.isEmpty(stateID)) {
					stateID = stateBean.getStateId();
					stateName = stateBean.getStateName();
				} else {
					stateID = stateID + "," + stateBean.getStateId();
					stateName = stateName + "," + stateBean.getStateName();
				}
			}

		}

		String cityID = null, cityName = null;

		if (selectedCities != null && !selectedCities.isEmpty()) {
			for (CityBean cityBean : selectedCities) {
				if (TextUtils.isEmpty(cityID)) {
					cityID = cityBean.getCityID();
					cityName = cityBean.getCityName();
				} else {
					cityID = cityID + "," + cityBean.getCityID();
					cityName = cityName + ","
							+ cityBean.getCityName();
				}
			}
		}

		// The spinner position indexes operatorValues, e.g. position 2 gives ">". This is never
		// null while the adapter holds all five labels.
		String operator = operatorValues.get(valueSpinner
				.getSelectedItemPosition());

		boolean validValueQuery = true;

		String tenderValue1 = null, tenderValue2 = null;
		if (operator != null) {
			// Both amounts are required for "between". For example, "5" with Thousand and "2" with
			// Million become "5000" and "2000000".
			if (operator.equalsIgnoreCase("between")) {
				tenderValue1 = tenderValueFrom.getText().toString();
				tenderValue2 = tenderValueTo.getText().toString();

				if (!TextUtils.isEmpty(tenderValue1)
						&& !TextUtils.isEmpty(tenderValue2)) {

					String unit1 = (String) spinnerFrom.getSelectedItem();
					String unit2 = (String) spinnerTo.getSelectedItem();

					if (!TextUtils.isEmpty(unit1)) {
						tenderValue1 = tenderValue1
								+ unitZeroPadding(unit1);
					}
					if (!TextUtils.isEmpty(unit2)) {
						tenderValue2 = tenderValue2
								+ unitZeroPadding(unit2);
					}

				} else {
					// An incomplete range makes the whole method return null, even if other
					// criteria were chosen, so nothing is submitted.
					validValueQuery = false;
					Toast.makeText(getApplicationContext(),
							"Please enter proper value in Tender value row.",
							Toast.LENGTH_LONG).show();
					tenderValue1 = null;
					tenderValue2 = null;
				}
			} else {
				// For any other operator only the lower amount counts, e.g. "7" with Crore becomes
				// "70000000". An empty field adds no value keys.
				String enteredValue = tenderValueFrom.getText().toString();
				if (!TextUtils.isEmpty(enteredValue)) {

					String unit1 = (String) spinnerFrom.getSelectedItem();

					tenderValue1 = !TextUtils.isEmpty(unit1) ? enteredValue
							+ unitZeroPadding(unit1) : enteredValue;
				}
			}
		}

		String deadlineFrom = deadLineFromText.getText().toString();
		String deadlineTo = deadLineToText.getText().toString();

		// The labels show "from" and "to" until a date is picked; those placeholders are treated
		// as no date.
		if (TextUtils.isEmpty(deadlineFrom)
				|| deadlineFrom.equalsIgnoreCase("from")) {
			deadlineFrom = null;
		}
		if (TextUtils.isEmpty(deadlineTo) || deadlineTo.equalsIgnoreCase("to")) {
			deadlineTo = null;
		}

		String authorityOwnershipID = null, authorityOwnershipName = null;

		AuthorityBean authorityBean = (AuthorityBean) authoritySpinner
				.getSelectedItem();

		// Null when the spinner has no adapter yet (ownership never fetched); id "0" is the
		// placeholder. In both cases no ownership is sent.
		if (authorityBean != null && !authorityBean.getId().equals("0")) {
			authorityOwnershipID = authorityBean.getId();
			authorityOwnershipName = authorityBean.getName();
		}

		String mfaID = null, mfaName = null;

		TenderingBean mfaBean = (TenderingBean) mfaSpinner
				.getSelectedItem();

		// Same placeholder rule for the MFA spinner, using the organisation id.
		if (mfaBean != null && !mfaBean.getOrganizationId().equals("0")) {
			mfaID = mfaBean.getOrganizationId();
			mfaName = mfaBean.getOrganizationName();
		}

		String tenderingID = null, tenderingName = null;

		if (selectedTenderings != null && selectedTenderings.size() > 0) {
			for (int i = 0; i < selectedTenderings.size(); i++) {
				if (tenderingID == null) {
					tenderingID = selectedTenderings.get(i).getOrganizationId();
					tenderingName = selectedTenderings.get(i)
							.getOrganizationName();
				} else {
					tenderingID = tenderingID
							+ ","
							+ selectedTenderings.get(i).getOrganizationId();
					tenderingName = tenderingName
							+ ","
							+ selectedTenderings.get(i).getOrganizationName();
				}
			}

		}

		String filterFieldValue = null;

		// Each id key is sent with a matching name key; the name keys are what
		// showSavedFilterSummary later displays.
		if (!TextUtils.isEmpty(subindustryID)) {
			jsonObject.put("SUBINDUSTRYID", subindustryID);
			jsonObject.put("subIndustryName", subIndustryName);
		}
		if (!TextUtils.isEmpty(productID)) {
			jsonObject.put("PRODUCTID", productID);
			jsonObject.put("productName", productName);
		}
		if (!TextUtils.isEmpty(keywordID)) {
			jsonObject.put("KEYWORDID", keywordID);
			jsonObject.put("keywordName", keywordName);
		}

		if (!TextUtils.isEmpty(wordsearch)) {
			jsonObject.put("WORDSEARCH", wordsearch);
		}

		if (!TextUtils.isEmpty(regionID)) {
			jsonObject.put("REGIONID", regionID);
			jsonObject.put("regionName", regionName);
		}
		if (!TextUtils.isEmpty(cityID)) {
			jsonObject.put("CITYID", cityID);
			jsonObject.put("cityName", cityName);
		}
		if (!TextUtils.isEmpty(countryID)) {
			jsonObject.put("COUNTRYID", countryID);
			jsonObject.put("countryName", countryName);
		}
		if (!TextUtils.isEmpty(stateID)) {
			jsonObject.put("STATEID", stateID);
			jsonObject.put("stateName", stateName);
		}
		// The operator is sent only with a lower amount, so the saved summary can rely on
		// TENDERVALUEFROM whenever VALUEOPERATOR is present.
		if (!TextUtils.isEmpty(operator)
				&& !TextUtils.isEmpty(tenderValue1)) {
			jsonObject.put("VALUEOPERATOR", operator);
		}
		if (!TextUtils.isEmpty(tenderValue1)) {
			jsonObject.put("TENDERVALUEFROM", tenderValue1);
		}
		if (!TextUtils.isEmpty(tenderValue2)) {
			jsonObject.put("TENDERVALUETO", tenderValue2);
		}
		if (!TextUtils.isEmpty(deadlineFrom)) {
			jsonObject.put("DEADLINEFROM", deadlineFrom);
		}
		if (!TextUtils.isEmpty(deadlineTo)) {
			jsonObject.put("DEADLINETO", deadlineTo);
		}
		if (!TextUtils.isEmpty(authorityOwnershipID)) {
			jsonObject.put("AUTHOWNERSHIP", authorityOwnershipID);
			jsonObject.put("authownershipName", authorityOwnershipName);
		}
		if (!TextUtils.isEmpty(tenderingID)) {
			jsonObject.put("TENDERAUTHORITY", tenderingID);
			jsonObject.put("tenderauthorityName", tenderingName);
		}

		if (!TextUtils.isEmpty(mfaID)) {
			jsonObject.put("organizationId", mfaID);
			jsonObject.put("OrganizationName", mfaName);
		}

		// More than the four account fields means at least one criterion is set
		if (jsonObject.names().length() > 4 && validValueQuery) {
			filterFieldValue = jsonObject.toString();
		}

		return filterFieldValue;
	}

	/**
	 * Returns zeros to append as text to a typed amount: Hundred 2, Thousand 3 (also used for any
	 * unknown unit), Lacs and Hundred Thousand 5, Million 6, Crore 7, Billion 9, Trillion 12.
	 */
	private String unitZeroPadding(String unit) {
		String pad = "0000000";
		switch (unit) {
			// Crore keeps the initial seven-zero value, so this case only needs to break.
			case "Crore":
				break;
			case "Million":
				pad = "000000";
				break;
			case "Hundred":
				pad = "00";
				break;
			case "Lacs":
			case "Hundred Thousand":
				pad = "00000";
				break;
			case "Billion":
				pad = "000000000";
				break;
			case "Trillion":
				pad = "000000000000";
				break;
			case "Thousand":
			// Any name not listed above falls through to three zeros, the same as Thousand.
			default:
				pad = "000";
				break;
		}
		return pad;

	}

	/**
	 * Does nothing when no view has focus, since the input method needs a window token.
	 */
	private void hideKeyboard() {

		// Check if no view has focus:
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Posts the typed text for product and sub-industry suggestions. A JSON array reply fills the
	 * drop-down; a plain "WordSearch" reply shows the add-word button instead. It has no progress
	 * dialog, so typing is not blocked.
	 */
	private class ProductSuggestTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("DeviceType",
						getString(R.string.DeviceType));
				jsonObject.put("ProductName", params[0]);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return apiClient.post(
					"AutoSuggestProductSbIndustry",
					jsonObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject responseObj = new JSONObject(result);
					String status_code = responseObj.optString("status_code");

					if (!TextUtils.isEmpty(status_code)
							&& status_code
									.equals("200")) {

						JSONArray categoryArray = responseObj
								.optJSONArray("response");

						// optString gives the text form of the field, so the "WordSearch"
						// comparison below matches only when the reply holds that plain string
						// rather than an array.
						String response = responseObj.optString("response");

						// Kept parallel: index i of categoryNames is the name of categories[i],
						// and the click handler relies on that pairing.
						ArrayList<AutoProductSubBean> categories = new ArrayList<AutoProductSubBean>();
						ArrayList<String> categoryNames = new ArrayList<String>();

						if (categoryArray != null && categoryArray.length() > 0) {

							addWordSearchButton.setVisibility(View.INVISIBLE);

							for (int i = 0; i < categoryArray.length(); i++) {

								JSONObject categoryObj = categoryArray
										.optJSONObject(i);

								AutoProductSubBean autoProductSubBean = new AutoProductSubBean();
								autoProductSubBean.setId(categoryObj
										.optString("Id"));
								autoProductSubBean.setName(categoryObj
										.optString("Name"));
								autoProductSubBean.setType(categoryObj
										.optString("Type"));

								categories.add(autoProductSubBean);
								categoryNames.add(categoryObj.optString("Name"));

							}
						} else if (!TextUtils.isEmpty(response)
								&& response.equalsIgnoreCase("WordSearch")) {
							addWordSearchButton.setVisibility(View.VISIBLE);
						}

						if (categories.size() > 0) {
							ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(
									FilterActivity.this,
									android.R.layout.simple_spinner_item,
									categoryNames);
							categoryAutoComplete.setAdapter(categoryAdapter);
							categoryAutoComplete
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {

											// The drop-down may show fewer rows than categories
											// holds, so the tapped name is looked up there.
											AutoProductSubBean picked = categories
													.get(categoryNames.indexOf(parent
															.getItemAtPosition(position)));

											// A duplicate is detected by id, ignoring case; the
											// field is cleared and nothing is added.
											for (int i = 0; i < selectedProductItems
													.size(); i++) {
												if (picked
														.getId()
														.equalsIgnoreCase(
																selectedProductItems
																		.get(i)
																		.getId())) {
													categoryAutoComplete
															.setText("");
													return;
												}
											}
											// The picked bean carries the server's Id and Type,
											// which decide which JSON keys it later fills in
											// buildFilterJson.
											selectedProductItems.add(picked);
											categoryAutoComplete.setText("");

											if (productAdapter == null) {
												productAdapter = new AutoProductAdapter(
														FilterActivity.this,
														selectedProductItems);
												categoryListView
														.setAdapter(productAdapter);
											} else {
												productAdapter
														.setItems(selectedProductItems);
												productAdapter
														.notifyDataSetChanged();
											}

										}
									});

							// The only work here is hiding the keyboard when the list reports that
							// nothing is selected.
							categoryAutoComplete
									.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(
												AdapterView<?> parent,
												View view, int position, long id) {

										}

										@Override
										public void onNothingSelected(
												AdapterView<?> parent) {
											((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
													.hideSoftInputFromWindow(
															getCurrentFocus()
																	.getWindowToken(),
															0);
										}
									});
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same pattern as ProductSuggestTask for tendering authorities, except that an empty response
	 * shows the network error toast.
	 */
	private class TenderingSuggestTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("DeviceType",
						getString(R.string.DeviceType));
				jsonObject.put("TenderingAuthorityName", params[0]);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return apiClient.post(
					"AutoSuggestTenderingAuthority",
					jsonObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject responseObj = new JSONObject(result);
					String status_code = responseObj.optString("status_code");

					if (!TextUtils.isEmpty(status_code)
							&& status_code
									.equals("200")) {

						JSONArray tenderingArray = responseObj
								.optJSONArray("response");

						// Final so the click handler below could reach it; the handler reads beans
						// from the adapter instead.
						final ArrayList<TenderingBean> tenderingBeans = new ArrayList<TenderingBean>();

						if (tenderingArray != null && tenderingArray.length() > 0) {

							for (int i = 0; i < tenderingArray.length(); i++) {

								JSONObject tenderObj = tenderingArray
										.optJSONObject(i);

								TenderingBean tenderingBean = new TenderingBean(
										tenderObj.optString("organizationId"),
										tenderObj.optString("OrganizationName"));

								tenderingBeans.add(tenderingBean);

							}
						}

						if (tenderingBeans.size() > 0) {
							ArrayAdapter<TenderingBean> tenderAdapter = new ArrayAdapter<TenderingBean>(
									FilterActivity.this,
									android.R.layout.simple_spinner_item,
									tenderingBeans);
							tenderingAutoComplete.setAdapter(tenderAdapter);
							tenderingAutoComplete
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {

											// Duplicates are detected by organisation id, ignoring
											// case; a repeat pick only clears the field.
											for (int i = 0; i < selectedTenderings
													.size(); i++) {
												if (selectedTenderings
														.get(i)
														.getOrganizationId()
														.equalsIgnoreCase(
																((TenderingBean) parent
																		.getItemAtPosition(position))
																		.getOrganizationId())) {
													tenderingAutoComplete
															.setText(null);
													return;
												}
											}

											// Picks accumulate in selectedTenderings, which
											// buildFilterJson joins into TENDERAUTHORITY.
											selectedTenderings
													.add((TenderingBean) parent
															.getItemAtPosition(position));

											tenderingAutoComplete.setText(null);

											if (tenderingAdapter == null) {
												tenderingAdapter = new TenderingAdapter(
														FilterActivity.this,
														selectedTenderings);
												tenderingListView
														.setAdapter(tenderingAdapter);
											} else {
												tenderingAdapter
														.setItems(selectedTenderings);
												tenderingAdapter
														.notifyDataSetChanged();
											}

										}
									});

							tenderingAutoComplete
									.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(
												AdapterView<?> parent,
												View view, int position, long id) {

										}

										@Override
										public void onNothingSelected(
												AdapterView<?> parent) {
											((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
													.hideSoftInputFromWindow(
															getCurrentFocus()
																	.getWindowToken(),
															0);
										}
									});
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	/**
	 * Loads MFA organisations with fixed COUNTRYID and USERTYPE values. On status "200" it appends
	 * a "Select MFA" placeholder and the results to mfas, then sets the spinner adapter.
	 */
	private class FetchMfaTask extends AsyncTask<Void, Void, String> {

		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(Void... params) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("DeviceType",
						getString(R.string.DeviceType));
				jsonObject.put("COUNTRYID", "101");
				jsonObject.put("USERTYPE", "0");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return apiClient.post(
					"FetchAllMFATenderingAuthority",
					jsonObject.toString());
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (!TextUtils.isEmpty(result)) {
				try {
					JSONObject mfaObj = new JSONObject(result);
					String status_code = mfaObj.optString("status_code");

					if (!TextUtils.isEmpty(status_code)
							&& status_code
									.equals("200")) {

						JSONArray mfaArray = mfaObj.optJSONArray("response");

						// Added on every "200" reply, so onClick fetches only while mfas is still
						// empty to avoid a second placeholder.
						TenderingBean mfaBean = new TenderingBean("0", "Select MFA");
						mfas.add(mfaBean);

						if (mfaArray != null && mfaArray.length() > 0) {

							for (int i = 0; i < mfaArray.length(); i++) {

								JSONObject mfaObj1 = mfaArray.optJSONObject(i);
								TenderingBean beanMFA = new TenderingBean(mfaObj1
										.optString("organizationId"), mfaObj1
										.optString("OrganizationName"));

								mfas.add(beanMFA);

							}
						}

						if (mfas != null && mfas.size() > 0) {
							/* MFA Spinner adapter */
							ArrayAdapter<TenderingBean> adapter = new ArrayAdapter<TenderingBean>(
									FilterActivity.this,
									android.R.layout.simple_spinner_item, mfas);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							mfaSpinner.setAdapter(adapter);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// An empty response leaves mfas empty, so the next tap on the MFA header fetches
				// again.
				Toast.makeText(getApplicationContext(),
						getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(FilterActivity.this);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			progressDialog.setCancelable(false);
		}
	}
}
