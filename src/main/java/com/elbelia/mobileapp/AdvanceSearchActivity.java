/*
 * Drives an advanced tender search form: it fills spinners and autocomplete fields from API calls
 * made in AsyncTask subclasses, collects the user's multi-select picks as removable chips, and
 * packs the entries into a JSON string passed to TenderListWithoutLoginNew. The Search in spinner
 * decides which cards are shown. Global positions use region, country and MFA. The other positions
 * use state and city. Each switch resets the hidden group. The selected* lists are shared state:
 * pick handlers and chip-removal handlers keep each list matched to the chips in its FlowLayout,
 * and onSubmitClicked reads those lists as comma-joined IDs. Picking or removing a region reloads
 * countries for the regions still selected, and states work the same way for cities.
 */
package com.elbelia.mobileapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.gson.JsonObject;
import com.elbelia.bean.CityBean;
import com.elbelia.bean.CountryBean;
import com.elbelia.bean.FetchCityResponse;
import com.elbelia.bean.GeographicRegionBean;
import com.elbelia.bean.StateBean;
import com.elbelia.bean.SubIndustryBean;
import com.elbelia.bean.TenderingBean;

import api.ApiClient;
import analytics.AnalyticsManager;
import analytics.HitBuilder;
import analytics.Tracker;
import logging.AppLogger;
import app.tender247.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the TextWatcher for three autocomplete inputs; afterTextChanged tells
 * them apart by which view has focus, not by the Editable it receives.
 */
public class AdvanceSearchActivity extends AppCompatActivity implements TextWatcher {

    private EditText tenderIdInput;
    private Spinner searchInSpinner;
    private Spinner searchBySpinner;
    private AutoCompleteTextView searchByInput;
    private AutoCompleteTextView productInput;
    private Spinner subIndustrySpinner;
    private TextView tenderValueLabel;
    private Spinner tenderValueOperatorSpinner;
    private EditText tenderValueFromInput;
    private Spinner tenderValueFromUnitSpinner;
    private EditText tenderValueToInput;
    private Spinner tenderValueToUnitSpinner;
    private FlowLayout regionChipLayout;
    private AutoCompleteTextView regionInput;
    private FlowLayout countryChipLayout;
    private AutoCompleteTextView countryInput;
    private AutoCompleteTextView authorityInput;
    private FlowLayout mfaChipLayout;
    private AutoCompleteTextView mfaInput;
    private Button submitButton;
    private Button clearButton;
    private FlowLayout stateChipLayout;
    private AutoCompleteTextView stateInput;
    private FlowLayout cityChipLayout;
    private AutoCompleteTextView cityInput;
    /**
     * Built from the application context in initViews and used for every chip view inflated by the
     * add*Chip methods.
     */
    private LayoutInflater inflater;

    /**
     * Order matters: onSubmitClicked sends the selected index plus one as Searchin, the spinner
     * listener treats indexes 1 and 3 as global searches, and index 2 sets the tender-result
     * intent flag.
     */
    private ArrayList<String> searchInOptions = new ArrayList<>(Arrays.asList("Indian Tender", "Global Tender", "Tender Result", "Global Result"));
    /**
     * The selected index plus one is sent as SEARCHBY, but only when the search text is non-empty;
     * for example "Relevant word" at index 1 is sent as "2".
     */
    private ArrayList<String> searchByOptions = new ArrayList<>(Arrays.asList("Keyword", "Relevant word", "Exact Pharse"));
    /**
     * Index plus one is sent as TENDERVALUEOPERATOR, and index 3 ("Between") is the only one that
     * shows the To field and makes it count on submit.
     */
    private ArrayList<String> operatorOptions = new ArrayList<>(Arrays.asList("=", ">=", "<=", "Between"));
    /**
     * Indexes line up with the cases in getUnitZeroPadding, so reordering this list changes the
     * scale applied; for example index 2 (Lakhs) appends five zeros.
     */
    private ArrayList<String> tenderValueFromUnitOptions = new ArrayList<>(Arrays.asList("Hundred", "Thousand", "Lakhs", "Crore", "Million", "Billion", "Trillion"));
    /**
     * Holds the same values as the From list but feeds its own adapter, so the To bound can be
     * scaled with a different unit than the From bound.
     */
    private ArrayList<String> tenderValueToUnitOptions = new ArrayList<>(Arrays.asList("Hundred", "Thousand", "Lakhs", "Crore", "Million", "Billion", "Trillion"));
    /**
     * Each *Suggestions list feeds a dropdown adapter, while the matching selected* list holds the
     * beans shown as chips and is what onSubmitClicked turns into an ID list. Several of these
     * lists are replaced with new instances rather than cleared.
     */
    private ArrayList<GeographicRegionBean> regionSuggestions = new ArrayList<>();
    private ArrayList<GeographicRegionBean> selectedRegions = new ArrayList<>();
    private ArrayList<CountryBean> countrySuggestions = new ArrayList<>();
    private ArrayList<CountryBean> selectedCountries = new ArrayList<>();
    private ArrayList<TenderingBean> mfaSuggestions = new ArrayList<>();
    private ArrayList<TenderingBean> selectedMfas = new ArrayList<>();
    private ArrayList<StateBean> stateSuggestions = new ArrayList<>();
    private ArrayList<StateBean> selectedStates = new ArrayList<>();
    private ArrayList<CityBean> citySuggestions = new ArrayList<>();
    private ArrayList<CityBean> selectedCities = new ArrayList<>();
    /**
     * Shown or hidden by the Search in listener; the tender value card's visibility is also
     * checked on submit to decide whether a value is sent at all.
     */
    private CardView tenderValueCard;
    private CardView regionCard;
    private CardView countryCard;
    private CardView authorityCard;
    private CardView stateCard;
    private CardView cityCard;
    private CardView mfaCard;
    private LinearLayout tenderValueFromLayout;
    private LinearLayout tenderValueToLayout;
    /**
     * Created in initViews before any task starts; every background task calls post on it from its
     * worker thread.
     */
    private ApiClient apiClient;

    /**
     * Sends a screen hit to the app tracker before initViews. initViews must follow
     * setContentView, because it looks every view up by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advance_search);
        Tracker mTracker = ((T247Appliction) getApplication()).getTracker(T247Appliction.TrackerType.APP_TRACKER);
        mTracker.setScreenName(getString(R.string.title_activity_login));
        mTracker.send(new HitBuilder().build());
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item hides the soft keyboard for the focused window, then closes the
        // screen without starting a search.
        switch (item.getItemId()) {
            case android.R.id.home:
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up all views, attaches adapters and selection listeners, and starts the sub-industry
     * fetch. Attaching the Search in adapter normally produces an initial selection callback at
     * index 0, and that callback is what first loads the state and city lists.
     */
    private void initViews() {
        apiClient = new ApiClient();
        inflater = LayoutInflater.from(getApplicationContext());
        tenderIdInput = (EditText) findViewById(R.id.edtTenderId);
        searchInSpinner = (Spinner) findViewById(R.id.spinnerSearchIn);
        searchBySpinner = (Spinner) findViewById(R.id.spinnerSearchBy);
        searchByInput = (AutoCompleteTextView) findViewById(R.id.autoTextViewSearchBy);
        productInput = (AutoCompleteTextView) findViewById(R.id.autoTextViewProduct);
        subIndustrySpinner = (Spinner) findViewById(R.id.spinnerSubIndustry);
        tenderValueLabel = (TextView) findViewById(R.id.txvTenderValue);
        tenderValueOperatorSpinner = (Spinner) findViewById(R.id.spinnerTenderValueOperator);
        tenderValueFromInput = (EditText) findViewById(R.id.edtTenderValueFrom);
        tenderValueFromUnitSpinner = (Spinner) findViewById(R.id.spinnerTenderValueFromAmount);
        tenderValueFromLayout = (LinearLayout) findViewById(R.id.linTenderFrom);
        tenderValueToLayout = (LinearLayout) findViewById(R.id.linTenderTo);
        tenderValueToInput = (EditText) findViewById(R.id.edtTenderValueTo);
        tenderValueToUnitSpinner = (Spinner) findViewById(R.id.spinnerTenderValueToAmount);
        tenderValueCard = (CardView) findViewById(R.id.linTenderValue);
        regionCard = (CardView) findViewById(R.id.linRegion);
        regionChipLayout = (FlowLayout) findViewById(R.id.flowLayoutRegion);
        regionInput = (AutoCompleteTextView) findViewById(R.id.autoTextRegion);
        countryCard = (CardView) findViewById(R.id.linCountry);
        countryChipLayout = (FlowLayout) findViewById(R.id.flowLayoutCountry);
        countryInput = (AutoCompleteTextView) findViewById(R.id.autoTextCountry);
        authorityCard = (CardView) findViewById(R.id.linTenderingAuthority);
        authorityInput = (AutoCompleteTextView) findViewById(R.id.autoTextViewAuthority);
        stateCard = (CardView) findViewById(R.id.linState);
        stateChipLayout = (FlowLayout) findViewById(R.id.flowLayoutState);
        stateInput = (AutoCompleteTextView) findViewById(R.id.autoTextState);
        cityCard = (CardView) findViewById(R.id.linCity);
        cityChipLayout = (FlowLayout) findViewById(R.id.flowLayoutCity);
        cityInput = (AutoCompleteTextView) findViewById(R.id.autoTextCity);
        mfaCard = (CardView) findViewById(R.id.linMFA);
        mfaChipLayout = (FlowLayout) findViewById(R.id.flowLayoutMFA);
        mfaInput = (AutoCompleteTextView) findViewById(R.id.autoTextMFA);
        submitButton = (Button) findViewById(R.id.btnSubmit);
        clearButton = (Button) findViewById(R.id.btnClear);
        ArrayAdapter<String> searchInAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, searchInOptions);
        searchInAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchInSpinner.setAdapter(searchInAdapter);
        searchInSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, final int pos, long id) {
                // Indexes 1 and 3 are the global searches. The tender value card is hidden and
                // both amount inputs are emptied, so a value typed earlier is neither visible nor
                // sent.
                if (pos == 1 || pos == 3) {
                    tenderValueCard.setVisibility(View.GONE);
                    tenderValueToInput.setText("");
                    tenderValueFromInput.setText("");
                } else {
                    tenderValueCard.setVisibility(View.VISIBLE);
                }
                // Global searches show region, country and MFA and reset the state and city state;
                // the other searches do the reverse. Each switch starts fresh fetches, so turning
                // back to a group reloads its lists instead of reusing earlier ones.
                if (pos == 1 || pos == 3) {
                    regionCard.setVisibility(View.VISIBLE);
                    countryCard.setVisibility(View.VISIBLE);
                    mfaCard.setVisibility(View.VISIBLE);
                    // The two fetches run independently, and each sets its own input's adapter
                    // when its response arrives.
                    new FetchRegionsTask().execute();
                    new FetchMfaTask().execute();
                    // New list instances drop any earlier state and city picks, so submit sends
                    // neither STATEIDS nor CITYIDS for a global search.
                    stateSuggestions = new ArrayList<>();
                    selectedStates = new ArrayList<StateBean>();
                    stateChipLayout.removeAllViews();
                    stateInput.setText("");
                    stateCard.setVisibility(View.GONE);
                    citySuggestions = new ArrayList<>();
                    selectedCities = new ArrayList<CityBean>();
                    cityChipLayout.removeAllViews();
                    cityInput.setText("");
                    cityCard.setVisibility(View.GONE);
                } else {
                    // The region, country and MFA lists and chips are discarded together, so none
                    // of their IDs reach the JSON for a local search.
                    regionSuggestions = new ArrayList<>();
                    selectedRegions = new ArrayList<GeographicRegionBean>();
                    regionChipLayout.removeAllViews();
                    regionInput.setText("");
                    regionCard.setVisibility(View.GONE);
                    countrySuggestions = new ArrayList<>();
                    selectedCountries = new ArrayList<CountryBean>();
                    countryChipLayout.removeAllViews();
                    countryInput.setText("");
                    countryCard.setVisibility(View.GONE);
                    mfaSuggestions = new ArrayList<>();
                    selectedMfas = new ArrayList<TenderingBean>();
                    mfaChipLayout.removeAllViews();
                    mfaInput.setText("");
                    mfaCard.setVisibility(View.GONE);
                    stateCard.setVisibility(View.VISIBLE);
                    cityCard.setVisibility(View.VISIBLE);
                    new FetchStatesTask().execute();
                    // An empty object has no StateID key, so FetchCitiesTask calls FetchCity
                    // rather than FetchCityMultipleState and lists cities without a state filter.
                    new FetchCitiesTask().execute(new JSONObject());
                }
                // Index 2 is the tender result search. Its authority card is hidden and the text
                // is cleared, so ORGANIZATIONNAME is left out of the JSON.
                if (pos == 2) {
                    authorityCard.setVisibility(View.GONE);
                    authorityInput.setText("");
                } else {
                    authorityCard.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        ArrayAdapter<String> searchByAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, searchByOptions);
        searchByAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        searchBySpinner.setAdapter(searchByAdapter);
        searchBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Clearing the text whenever the mode changes stops text typed under one mode from
                // being submitted under another SEARCHBY value.
                searchByInput.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The sub-industry list arrives asynchronously. Until then the spinner has no adapter and
        // getSelectedItem returns null, which onSubmitClicked checks.
        new FetchSubIndustriesTask().execute();
        ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, operatorOptions);
        operatorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tenderValueOperatorSpinner.setAdapter(operatorAdapter);
        tenderValueOperatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Index 3 is "Between". It shows the To row and relabels the first field as
                // "From"; every other operator uses the first field as the single value.
                if (pos == 3) {
                    tenderValueToLayout.setVisibility(View.VISIBLE);
                    tenderValueFromInput.setHint("From");
                } else {
                    tenderValueToLayout.setVisibility(View.GONE);
                    tenderValueFromInput.setHint("Value");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // The adapter variable is reused, but each unit spinner gets its own ArrayAdapter instance
        // backed by its own list.
        ArrayAdapter<String> tendervalueAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tenderValueFromUnitOptions);
        tendervalueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tenderValueFromUnitSpinner.setAdapter(tendervalueAdapter);
        tendervalueAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tenderValueToUnitOptions);
        tendervalueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tenderValueToUnitSpinner.setAdapter(tendervalueAdapter);
        // Both buttons go through private methods, so the handlers can also be reached from other
        // code in this activity.
        submitButton.setOnClickListener(view -> onSubmitClicked(view));
        clearButton.setOnClickListener(view -> onClearClicked(view));
        // Region, country, MFA, state and city inputs are not watched; they only react to dropdown
        // item clicks.
        searchByInput.addTextChangedListener(this);
        productInput.addTextChangedListener(this);
        authorityInput.addTextChangedListener(this);
    }

    /**
     * Builds a Gson JsonObject holding only the fields the user filled in, then opens the result
     * list. If the tender value cannot be parsed, or From exceeds To, a toast is shown and the
     * method returns before any intent is started.
     */
    private void onSubmitClicked(View view) {
        JsonObject jsonParams = new JsonObject();
        String tenderId = tenderIdInput.getText().toString();
        if (!tenderId.isEmpty()) {
            jsonParams.addProperty("TENDERID", tenderId);
        }
        // The index is concatenated into a string, so the result is never empty and Searchin is
        // always present; for example "Global Tender" at index 1 gives "2".
        String searchIn = searchInSpinner.getSelectedItemPosition() + 1 + "";
        if (!searchIn.isEmpty()) {
            jsonParams.addProperty("Searchin", searchIn);
        }
        // SEARCHBY goes out only together with SEARCHTEXT. A chosen mode with an empty text box
        // adds neither key.
        String searchText = searchByInput.getText().toString();
        if (!searchText.isEmpty()) {
            String searchBy = searchBySpinner.getSelectedItemPosition() + 1 + "";
            if (!searchBy.isEmpty()) {
                jsonParams.addProperty("SEARCHBY", searchBy);
            }
            jsonParams.addProperty("SEARCHTEXT", searchText);
        }
        String productName = productInput.getText().toString();
        if (!productName.isEmpty()) {
            jsonParams.addProperty("PRODUCTNAME", productName);
        }
        // A null item covers the list not being loaded yet, and ID "0" is the placeholder row
        // added by FetchSubIndustriesTask; neither adds SUBINDUSTRYID.
        SubIndustryBean subIndustryBean = (SubIndustryBean) subIndustrySpinner.getSelectedItem();
        if (subIndustryBean != null && !subIndustryBean.getSubIndustryId().equals("0")) {
            String subIndustryId = subIndustryBean.getSubIndustryId();
            if (!subIndustryId.isEmpty()) {
                jsonParams.addProperty("SUBINDUSTRYID", subIndustryId);
            }
        }
        String tenderValueFrom = tenderValueFromInput.getText().toString();
        // The card's visibility stands for the search type here: for the global searches it is
        // hidden and no value keys are sent, whatever the inputs hold.
        if (tenderValueCard.getVisibility() == View.VISIBLE) {
            if (!tenderValueFrom.isEmpty()) {
                // The operator key is added once From is non-empty, even if From later turns out
                // to be zero and TENDERVALUEFROM is left out. For example, ">=" at index 1 is sent
                // as "2".
                int operatorPos = tenderValueOperatorSpinner.getSelectedItemPosition();
                AppLogger.log("operator===========>" + operatorPos + "====>" + operatorOptions.get(operatorPos));
                jsonParams.addProperty("TENDERVALUEOPERATOR", String.valueOf(operatorPos + 1));
                // The To input counts only for "Between"; for the other operators it is hidden.
                String tenderValueTo = operatorPos == 3 ? tenderValueToInput.getText().toString() : "";
                // The unit is applied by appending zeros to the typed digits, not by multiplying.
                // For example, "12" with Crore becomes "12" + "0000000" = 120000000.
                // The fields take whole numbers only; an amount past the long range once scaled
                // gets the invalid value toast.
                long tenderValueMinimum, tenderValueMaximum;
                try {
                    // Long.parseLong throws NumberFormatException for signs mixed into the digits,
                    // decimals, or values past Long.MAX_VALUE once the zeros are added, and the
                    // catch turns each of these into the toast.
                    tenderValueMinimum = Long.parseLong(tenderValueFrom + getUnitZeroPadding(tenderValueFromUnitSpinner.getSelectedItemPosition()));
                    // An empty To, or any operator other than Between, gives a maximum of 0, which
                    // is never sent because the next branch tests the To text and not this number.
                    tenderValueMaximum = tenderValueTo.isEmpty() ? 0 : Long.parseLong(tenderValueTo + getUnitZeroPadding(tenderValueToUnitSpinner.getSelectedItemPosition()));
                } catch (NumberFormatException e) {
                    Toast.makeText(AdvanceSearchActivity.this, "Invalid tender value", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tenderValueTo.isEmpty()) {
                    // A From that scales to zero, such as "0" with Hundred giving "000", adds no
                    // TENDERVALUEFROM key.
                    if (tenderValueMinimum > 0) {
                        //Set only tender value from
                        jsonParams.addProperty("TENDERVALUEFROM", tenderValueMinimum + "");
                    }
                } else {
                    // The To value is scaled with its own unit spinner, so the two bounds can be
                    // entered in different units.
                    // Both bounds are compared after scaling. For example, 2 Crore (20000000)
                    // against 15 Million (15000000) is rejected with a toast and nothing is
                    // submitted, while 1 Crore (10000000) against 15 Million passes.
                    if (tenderValueMinimum > tenderValueMaximum) {
                        AppLogger.log("4===========>Not Valid");

                        Toast.makeText(AdvanceSearchActivity.this, "Invalid tender value", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Both bounds are sent as their scaled decimal strings; for example 1 Crore to
                    // 15 Million gives TENDERVALUEFROM "10000000" and TENDERVALUETO "15000000".
                    jsonParams.addProperty("TENDERVALUETO", tenderValueMaximum + "");
                    jsonParams.addProperty("TENDERVALUEFROM", tenderValueMinimum + "");
                    //Set both tender value from and to
                    AppLogger.log("4===========>Valid");
                }
            }
        }
        // The first ID starts the string and each later ID is added after a comma; for example
        // region IDs "2" and "5" give "2,5". The isEmpty test runs on the built string, so an
        // empty first ID leaves it empty and the next ID starts it without a leading comma.
        if (selectedRegions != null && !selectedRegions.isEmpty()) {
            String regionsCsv = null;
            for (GeographicRegionBean regionBean : selectedRegions) {
                if (TextUtils.isEmpty(regionsCsv)) {
                    regionsCsv = regionBean.getRegionID();
                } else {
                    regionsCsv += "," + regionBean.getRegionID();
                }
            }
            AppLogger.log("==============>" + regionsCsv);
            jsonParams.addProperty("REGIONIDS", regionsCsv);
        }
        // Countries are joined the same way as regions and sent as COUNTRYIDS; only the chips
        // still shown are in selectedCountries.
        if (selectedCountries != null && !selectedCountries.isEmpty()) {
            String countriesCsv = null;
            for (CountryBean countryBean : selectedCountries) {
                if (TextUtils.isEmpty(countriesCsv)) {
                    countriesCsv = countryBean.getCountryID();
                } else {
                    countriesCsv += "," + countryBean.getCountryID();
                }
            }
            AppLogger.log("==============>" + countriesCsv);
            jsonParams.addProperty("COUNTRYIDS", countriesCsv);
        }
        // The typed authority text is sent as ORGANIZATIONNAME, while MFA chip IDs go separately
        // under ORGANISATIONID, so both can appear in one search.
        String organizationName = authorityInput.getText().toString();
        if (!organizationName.isEmpty()) {
            AppLogger.log("==============>" + organizationName);
            jsonParams.addProperty("ORGANIZATIONNAME", organizationName);
        }
        if (selectedMfas != null && !selectedMfas.isEmpty()) {
            String mfasCsv = null;
            for (TenderingBean mfaBean : selectedMfas) {
                if (TextUtils.isEmpty(mfasCsv)) {
                    mfasCsv = mfaBean.getOrganizationId();
                } else {
                    mfasCsv += "," + mfaBean.getOrganizationId();
                }
            }
            AppLogger.log("==============>" + mfasCsv);
            jsonParams.addProperty("ORGANISATIONID", mfasCsv);
        }
        // States and cities are joined in selection order. Removing a chip takes its bean out of
        // the list, so the CSV matches the chips on screen.
        if (selectedStates != null && !selectedStates.isEmpty()) {
            String statesCsv = null;
            for (StateBean selectedState : selectedStates) {
                if (TextUtils.isEmpty(statesCsv)) {
                    statesCsv = selectedState.getStateId();
                } else {
                    statesCsv += "," + selectedState.getStateId();
                }
            }
            AppLogger.log("==============>" + statesCsv);
            jsonParams.addProperty("STATEIDS", statesCsv);
        }
        if (selectedCities != null && !selectedCities.isEmpty()) {
            String citiesCsv = null;
            for (CityBean selectedCity : selectedCities) {
                if (TextUtils.isEmpty(citiesCsv)) {
                    citiesCsv = selectedCity.getCityID();
                } else {
                    citiesCsv += "," + selectedCity.getCityID();
                }
            }
            AppLogger.log("==============>" + citiesCsv);
            jsonParams.addProperty("CITYIDS", citiesCsv);
        }
        AppLogger.log("Json==============>" + jsonParams.toString());
        // isSearchInTenderResult is true only for index 2. The JSON travels as a string extra
        // under "jsonObject".
        Intent adviceSearchIntent = new Intent(AdvanceSearchActivity.this, TenderListWithoutLoginNew.class);
        adviceSearchIntent.putExtra("isAdvanceSearch", true);
        adviceSearchIntent.putExtra("isSearchInTenderResult", searchInSpinner.getSelectedItemPosition() == 2);
        // Searchin is always added, so this size check holds and the extra is always attached.
        if (jsonParams.size() > 0) {
            adviceSearchIntent.putExtra("jsonObject", jsonParams.toString());
        }
        startActivity(adviceSearchIntent);
    }

    /**
     * Returns the zeros for a unit index; the caller appends them to the typed digits as text. Any
     * index outside 0 to 6, such as the -1 a spinner reports with no selection, keeps the two-zero
     * default.
     */
    private String getUnitZeroPadding(int pos) {
        String zeros = "00";
        switch (pos) {
            case 0:
                //Hundred, two zeros required, do nothing
                break;
            case 1:
                //Thousand, 3 zeros required
                zeros = "000";
                break;
            case 2:
                //Lakhs, 5 zeros required
                zeros = "00000";
                break;
            case 3:
                //Crore, 7 zeros required
                zeros = "0000000";
                break;
            case 4:
                //Million, 6 zeros required
                zeros = "000000";
                break;
            case 5:
                //Billion, 9 zeros required
                zeros = "000000000";
                break;
            case 6:
                //Trillion, 12 zeros required
                zeros = "000000000000";
                break;
        }
        return zeros;
    }

    /**
     * Resets the inputs and spinners to their first entries, removes the chip views, and replaces
     * the state and city lists. setSelection(0) on the Search in spinner reaches its listener only
     * when the position actually changes; that listener then resets the group it hides and starts
     * new fetches.
     */
    private void onClearClicked(View view) {
        tenderIdInput.getText().clear();
        searchInSpinner.setSelection(0);
        searchBySpinner.setSelection(0);
        searchByInput.getText().clear();
        productInput.getText().clear();
        subIndustrySpinner.setSelection(0);
        tenderValueOperatorSpinner.setSelection(0);
        tenderValueFromInput.getText().clear();
        tenderValueFromUnitSpinner.setSelection(0);
        tenderValueToInput.getText().clear();
        tenderValueToUnitSpinner.setSelection(0);
        regionChipLayout.removeAllViews();
        regionInput.getText().clear();
        countryChipLayout.removeAllViews();
        countryInput.getText().clear();
        authorityInput.getText().clear();
        mfaChipLayout.removeAllViews();
        mfaInput.getText().clear();
        stateChipLayout.removeAllViews();
        stateInput.getText().clear();
        cityChipLayout.removeAllViews();
        cityInput.getText().clear();
        // Focus goes back to the first field. Because the autocomplete inputs then no longer have
        // focus, the text cleared above does not start suggestion requests.
        tenderIdInput.requestFocus();
        selectedStates = new ArrayList<>();
        selectedCities = new ArrayList<>();
    }

    /**
     * Start and stop reports are paired in onStart and onStop, so the analytics manager sees each
     * visible period of this screen.
     */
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

    /**
     * Required by TextWatcher but empty; all work happens in afterTextChanged once the edit is
     * applied.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Also left empty; the three watched fields need only the final text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Picks the field by the focused view's id and starts a suggestion task once it holds at least
     * three characters. Each further keystroke starts another task, and earlier tasks are not
     * cancelled, so the response whose onPostExecute runs last sets the adapter. Text set by code
     * while a field has focus also passes through here.
     */
    @Override
    public void afterTextChanged(Editable s) {
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            if (currentFocus.getId() == R.id.autoTextViewSearchBy) {
                String search = searchByInput.getText().toString();
                // Empty text and one- or two-character text return quietly, so no request and no
                // toast happen; for example "ro" does nothing and "roa" fetches suggestions.
                if (TextUtils.isEmpty(search) || search.length() < 3) {
                    return;
                } else if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    AutoSuggestKeywordTask autoSuggestKeywordTask = new AutoSuggestKeywordTask();
                    autoSuggestKeywordTask.execute(search);
                    return;
                }
            } else if (currentFocus.getId() == R.id.autoTextViewProduct) {
                String search = productInput.getText().toString();
                if (TextUtils.isEmpty(search) || search.length() < 3) {
                    return;
                } else if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    AutoSuggestProductTask autoSuggestProductTask = new AutoSuggestProductTask();
                    autoSuggestProductTask.execute(search);
                    return;
                }
            } else if (currentFocus.getId() == R.id.autoTextViewAuthority) {
                String search = authorityInput.getText().toString();
                if (TextUtils.isEmpty(search) || search.length() < 3) {
                    return;
                } else if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    AutoSuggestAuthorityTask autoSuggestAuthorityTask = new AutoSuggestAuthorityTask();
                    autoSuggestAuthorityTask.execute(search);
                    return;
                }
            } else {
                // Any other focused view, including the region, country, state, city and MFA
                // inputs, returns with no request.
                return;
            }
        } else {
            return;
        }
        // Reached only when a watched field has three or more characters and the network check
        // fails; every other path returns before this point.
        Toast.makeText(getApplicationContext(), getString(R.string.NO_INTERNET), Toast.LENGTH_LONG).show();
    }

    /**
     * Posts the typed keyword to AutoSuggestKeyword off the main thread, then fills the search-by
     * dropdown on the main thread from each entry's KeywordName. A JSONException while building
     * the request is printed and the post is still made.
     */
    @SuppressLint("StaticFieldLeak")
    private class AutoSuggestKeywordTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            JSONObject postparams = new JSONObject();
            try {
                postparams.put("DeviceType", getString(R.string.DeviceType));
                postparams.put("SearchKeyword", strings[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return apiClient.post("AutoSuggestKeyword", postparams.toString());
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject keywords = new JSONObject(response);
                    String statusCode = keywords.optString("status_code");
                    // status_code is compared as the string "200"; any other code, or a missing
                    // one, shows the network error toast.
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        JSONArray jsonArray = keywords.optJSONArray("response");
                        // An empty or missing response array leaves the current adapter in place
                        // and shows no message.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            ArrayList<String> keywordList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // getString throws if any entry lacks KeywordName; the catch below
                                // then drops the whole list and the adapter is not replaced.
                                keywordList.add(jsonArray.getJSONObject(i).getString("KeywordName"));
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(AdvanceSearchActivity.this, android.R.layout.simple_spinner_item, keywordList);
                            searchByInput.setAdapter(adapter);
                            // The chosen item is written back with setText, which goes through the
                            // text watcher; while this field has focus it starts another
                            // suggestion request for the chosen text.
                            searchByInput.setOnItemClickListener((adapterView, view, position, l) ->
                                    searchByInput.setText((String) adapterView.getItemAtPosition(position)));
                            searchByInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                    // Hides the keyboard when the dropdown reports that nothing is
                                    // selected.
                                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                                }
                            });
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Works like the keyword task but posts ProductName to AutoSuggestProduct and reads each
     * entry's productName key.
     */
    @SuppressLint("StaticFieldLeak")
    private class AutoSuggestProductTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            JSONObject postparams = new JSONObject();
            try {
                postparams.put("DeviceType", getString(R.string.DeviceType));
                postparams.put("ProductName", strings[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return apiClient.post("AutoSuggestProduct", postparams.toString());
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject products = new JSONObject(response);
                    String statusCode = products.optString("status_code");
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        JSONArray jsonArray = products.optJSONArray("response");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            ArrayList<String> productList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // The key read from each entry is productName, starting in lower
                                // case, unlike KeywordName in the keyword task.
                                productList.add(jsonArray.getJSONObject(i).getString("productName"));
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(AdvanceSearchActivity.this, android.R.layout.simple_spinner_item, productList);
                            productInput.setAdapter(adapter);
                            productInput.setOnItemClickListener((adapterView, view, position, l) ->
                                    productInput.setText((String) adapterView.getItemAtPosition(position)));
                            productInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                                }
                            });
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Inflates one chip, tags the chip with its bean and the cross icon with the chip, so
     * onRegionChipRemoved can go from the icon to the chip to the bean. The caller adds the same
     * bean to selectedRegions, which keeps the list and the chips matched.
     */
    private void addRegionChip(GeographicRegionBean regionSelected) {
        View chipView = inflater.inflate(R.layout.chip_layout, null, false);
        if (chipView != null && regionChipLayout != null) {
            chipView.setTag(regionSelected);
            TextView chipText = (TextView) chipView.findViewById(R.id.textChip);
            ImageView imgCross = (ImageView) chipView.findViewById(R.id.imgCross);
            if (regionSelected != null && chipText != null) {
                chipText.setText(regionSelected.getRegionName());
            }
            // Without a bean, the chip is still added but its cross has no listener, so it cannot
            // be removed by tapping.
            if (imgCross != null && regionSelected != null) {
                imgCross.setTag(chipView);
                imgCross.setOnClickListener(view -> AdvanceSearchActivity.this.onRegionChipRemoved(view));
            }
            regionChipLayout.addView(chipView);
        }
    }

    /**
     * Same chip pattern for countries, showing the country name; the cross calls
     * onCountryChipRemoved.
     */
    private void addCountryChip(CountryBean countrySelected) {
        View chipView = inflater.inflate(R.layout.chip_layout, null, false);
        if (chipView != null && countryChipLayout != null) {
            chipView.setTag(countrySelected);
            TextView chipText = (TextView) chipView.findViewById(R.id.textChip);
            ImageView imgCross = (ImageView) chipView.findViewById(R.id.imgCross);
            if (countrySelected != null && chipText != null) {
                chipText.setText(countrySelected.getCountryName());
            }
            if (imgCross != null && countrySelected != null) {
                imgCross.setTag(chipView);
                imgCross.setOnClickListener(view -> AdvanceSearchActivity.this.onCountryChipRemoved(view));
            }
            countryChipLayout.addView(chipView);
        }
    }

    /**
     * Same chip pattern for MFA authorities, showing the organization name; removal goes through
     * onMfaChipRemoved.
     */
    private void addMfaChip(TenderingBean mfaSelected) {
        View chipView = inflater.inflate(R.layout.chip_layout, null, false);
        if (chipView != null && mfaChipLayout != null) {
            chipView.setTag(mfaSelected);
            TextView chipText = (TextView) chipView.findViewById(R.id.textChip);
            ImageView imgCross = (ImageView) chipView.findViewById(R.id.imgCross);
            if (mfaSelected != null && chipText != null) {
                chipText.setText(mfaSelected.getOrganizationName());
            }
            if (imgCross != null && mfaSelected != null) {
                imgCross.setTag(chipView);
                imgCross.setOnClickListener(view -> AdvanceSearchActivity.this.onMfaChipRemoved(view));
            }
            mfaChipLayout.addView(chipView);
        }
    }

    /**
     * Same chip pattern for states; removing a state chip also resets and reloads the cities.
     */
    private void addStateChip(StateBean stateSelected) {
        View chipView = inflater.inflate(R.layout.chip_layout, null, false);
        if (chipView != null && stateChipLayout != null) {
            chipView.setTag(stateSelected);
            TextView chipText = (TextView) chipView.findViewById(R.id.textChip);
            ImageView imgCross = (ImageView) chipView.findViewById(R.id.imgCross);
            if (stateSelected != null && chipText != null) {
                chipText.setText(stateSelected.getStateName());
            }
            if (imgCross != null && stateSelected != null) {
                imgCross.setTag(chipView);
                imgCross.setOnClickListener(view -> AdvanceSearchActivity.this.onStateChipRemoved(view));
            }
            stateChipLayout.addView(chipView);
        }
    }

    /**
     * Same chip pattern for cities; onCityPicked adds the bean to selectedCities before calling
     * this.
     */
    private void addCityChip(CityBean citySelected) {
        View chipView = inflater.inflate(R.layout.chip_layout, null, false);
        if (chipView != null && cityChipLayout != null) {
            chipView.setTag(citySelected);
            TextView chipText = (TextView) chipView.findViewById(R.id.textChip);
            ImageView imgCross = (ImageView) chipView.findViewById(R.id.imgCross);
            if (citySelected != null && chipText != null) {
                chipText.setText(citySelected.getCityName());
            }
            if (imgCross != null && citySelected != null) {
                imgCross.setTag(chipView);
                imgCross.setOnClickListener(view -> AdvanceSearchActivity.this.onCityChipRemoved(view));
            }
            cityChipLayout.addView(chipView);
        }
    }

    /**
     * Posts the typed name to AutoSuggestTenderingAuthority and offers the results as
     * TenderingBean items. The item click listener is empty, so the field's text after a pick is
     * whatever the view inserts for the bean, which ArrayAdapter takes from its toString. A
     * non-200 status shows no toast here.
     */
    @SuppressLint("StaticFieldLeak")
    private class AutoSuggestAuthorityTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            JSONObject postparams = new JSONObject();
            try {
                postparams.put("DeviceType", getString(R.string.DeviceType));
                postparams.put("TenderingAuthorityName", strings[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return apiClient.post("AutoSuggestTenderingAuthority", postparams.toString());
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject authorities = new JSONObject(response);
                    String statusCode = authorities.optString("status_code");
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        JSONArray jsonArray = authorities.optJSONArray("response");
                        ArrayList<TenderingBean> tenderingList = new ArrayList<>();
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                // optString gives an empty string for a missing key, so entries
                                // without an id or name still become beans instead of failing.
                                tenderingList.add(new TenderingBean(jsonObject.optString("organizationId"), jsonObject.optString("OrganizationName")));
                            }
                        }
                        if (tenderingList.size() > 0) {
                            ArrayAdapter<TenderingBean> adapter = new ArrayAdapter<TenderingBean>(AdvanceSearchActivity.this, android.R.layout.simple_spinner_item, tenderingList);
                            authorityInput.setAdapter(adapter);
                            authorityInput.setOnItemClickListener((adapterView, view, position, l) -> {

                            });
                            authorityInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads every sub-industry once, at screen start, and puts a "Select sub industry" row with ID
     * "0" first. That row is what onClearClicked returns to and what onSubmitClicked skips.
     */
    @SuppressLint("StaticFieldLeak")
    private class FetchSubIndustriesTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            JSONObject postparams = new JSONObject();
            try {
                postparams.put("DeviceType", getString(R.string.DeviceType));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return apiClient.post("FetchAllSubIndustry", postparams.toString());
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject object = new JSONObject(response);
                    String statusCode = object.optString("status_code");
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        JSONArray jsonArray = object.optJSONArray("response");
                        // An empty array leaves the spinner without an adapter, so getSelectedItem
                        // stays null on submit.
                        if (jsonArray.length() > 0) {
                            ArrayList<SubIndustryBean> subIndustryList = new ArrayList<SubIndustryBean>();
                            SubIndustryBean selectBean = new SubIndustryBean();
                            selectBean.setDisplayTopSubIndustryID("");
                            selectBean.setSubIndustryId("0");
                            selectBean.setSubIndustryName("Select sub industry");
                            subIndustryList.add(selectBean);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject currentObject = jsonArray.optJSONObject(i);
                                SubIndustryBean bean = new SubIndustryBean();
                                bean.setDisplayTopSubIndustryID("");
                                bean.setSubIndustryId(currentObject.optString("SubIndustryId"));
                                bean.setSubIndustryName(currentObject.optString("SubIndustryName"));
                                subIndustryList.add(bean);
                            }
                            if (subIndustryList.size() > 0) {
                                ArrayAdapter<SubIndustryBean> adapter = new ArrayAdapter<SubIndustryBean>(AdvanceSearchActivity.this,
                                        android.R.layout.simple_spinner_item, subIndustryList);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                subIndustrySpinner.setAdapter(adapter);
                            }
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads all geographic regions for the global searches and attaches onRegionPicked as the
     * dropdown click handler.
     */
    @SuppressLint("StaticFieldLeak")
    private class FetchRegionsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            JSONObject postparams = new JSONObject();
            try {
                postparams.put("DeviceType", getString(R.string.DeviceType));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return apiClient.post("FetchGeographicRegion", postparams.toString());
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject object = new JSONObject(response);
                    String statusCode = object.optString("status_code");
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        JSONArray jsonArray = object.optJSONArray("response");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            // The list is replaced only when the response has entries. Otherwise
                            // the adapter is built from the existing list, which the Search in
                            // listener has just emptied, so nothing is attached.
                            regionSuggestions = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject currentObject = jsonArray.optJSONObject(i);
                                GeographicRegionBean bean = new GeographicRegionBean();
                                bean.setRegionID(currentObject.optString("RegionID"));
                                bean.setRegionName(currentObject.optString("RegionName"));
                                regionSuggestions.add(bean);
                            }
                        }
                        if (regionSuggestions != null && regionSuggestions.size() > 0) {
                            ArrayAdapter<GeographicRegionBean> adapter = new ArrayAdapter<GeographicRegionBean>(AdvanceSearchActivity.this, android.R.layout.simple_dropdown_item_1line, regionSuggestions);
                            regionInput.setAdapter(adapter);
                            regionInput.setOnItemClickListener((adapterView, view, i, l) -> onRegionPicked(adapterView, view, i, l));
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Ignores a region whose ID is already selected; otherwise it adds the chip and the bean,
     * drops the country picks and reloads countries for all selected regions. The text is cleared
     * in every case, so a duplicate pick also empties the field.
     */
    private void onRegionPicked(AdapterView<?> adapterView, View view, int i, long l) {
        hideKeyboard();
        GeographicRegionBean regionSelected = (GeographicRegionBean) adapterView.getItemAtPosition(i);
        if (regionSelected != null && isRegionNotSelected(regionSelected)) {
            addRegionChip(regionSelected);
            selectedRegions.add(regionSelected);
            clearCountrySelection();
            fetchCountriesForRegions();
        }
        TextKeyListener.clear(regionInput.getText());
    }

    /**
     * Hides the keyboard only when some view has focus, so it is a no-op if nothing is focused.
     */
    private void hideKeyboard() {
        View currentView = getCurrentFocus();
        if (currentView != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }
    }

    /**
     * Resets the city suggestions, picks and chips. The old adapter stays on the input until the
     * next city fetch replaces it.
     */
    private void clearCitySelection() {
        if (cityChipLayout != null) {
            citySuggestions = new ArrayList<>();
            selectedCities = new ArrayList<>();
            cityChipLayout.removeAllViews();
            cityInput.setText("");
        }
    }

    /**
     * Drops the country picks and chips but keeps countrySuggestions; the fetch that follows each
     * call replaces that list.
     */
    private void clearCountrySelection() {
        if (countryChipLayout != null) {
            selectedCountries = new ArrayList<>();
            countryChipLayout.removeAllViews();
            countryInput.setText("");
        }
    }

    /**
     * Matches by RegionID rather than by object, because every region fetch builds new bean
     * objects for the same regions. A null bean returns true, and callers test for null first.
     */
    private boolean isRegionNotSelected(GeographicRegionBean regionSelected) {
        if (regionSelected != null && selectedRegions != null && !selectedRegions.isEmpty()) {
            for (GeographicRegionBean selectedRegion : selectedRegions) {
                if (regionSelected.getRegionID().equals(selectedRegion.getRegionID())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same ID check for countries; after a region change, countries come from a new fetch and are
     * new objects, so identity would not find earlier picks.
     */
    private boolean isCountryNotSelected(CountryBean countrySelected) {
        if (countrySelected != null && selectedCountries != null && !selectedCountries.isEmpty()) {
            for (CountryBean selectedCountry : selectedCountries) {
                if (countrySelected.getCountryID().equals(selectedCountry.getCountryID())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Duplicate check for MFA authorities by organization ID.
     */
    private boolean isMfaNotSelected(TenderingBean mfaSelected) {
        if (mfaSelected != null && selectedMfas != null && !selectedMfas.isEmpty()) {
            for (TenderingBean selectedMfa : selectedMfas) {
                if (mfaSelected.getOrganizationId().equals(selectedMfa.getOrganizationId())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Duplicate check for states by state ID.
     */
    private boolean isStateNotSelected(StateBean stateSelected) {
        if (stateSelected != null && selectedStates != null && !selectedStates.isEmpty()) {
            for (StateBean selectedState : selectedStates) {
                if (stateSelected.getStateId().equals(selectedState.getStateId())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Duplicate check for cities by city ID.
     */
    private boolean isCityNotSelected(CityBean citySelected) {
        if (citySelected != null && selectedCities != null && !selectedCities.isEmpty()) {
            for (CityBean selectedCity : selectedCities) {
                if (citySelected.getCityID().equals(selectedCity.getCityID())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Removes the chip and its bean together, so onSubmitClicked sends only IDs that are still
     * shown. Any change to the regions also drops the selected countries and reloads countries for
     * the remaining regions.
     */
    private void onRegionChipRemoved(View view) {
        View chipView = (View) view.getTag();
        if (regionChipLayout != null && chipView != null) {
            GeographicRegionBean regionSelected = (GeographicRegionBean) chipView.getTag();
            if (regionSelected != null) {
                // remove(Object) finds the bean because the chip's tag is the same instance
                // onRegionPicked added to selectedRegions.
                selectedRegions.remove(regionSelected);
            }
            regionChipLayout.removeView(chipView);
            clearCountrySelection();
            fetchCountriesForRegions();
        }
    }

    /**
     * Removes the country's chip and bean; unlike region and state removal, nothing is reloaded.
     */
    private void onCountryChipRemoved(View view) {
        View chipView = (View) view.getTag();
        if (countryChipLayout != null && chipView != null) {
            CountryBean countrySelected = (CountryBean) chipView.getTag();
            if (countrySelected != null) {
                selectedCountries.remove(countrySelected);
            }
            countryChipLayout.removeView(chipView);
        }
    }

    /**
     * Removes the MFA chip and its bean; the MFA list itself is not reloaded.
     */
    private void onMfaChipRemoved(View view) {
        View chipView = (View) view.getTag();
        if (mfaChipLayout != null && chipView != null) {
            TenderingBean mfaSelected = (TenderingBean) chipView.getTag();
            if (mfaSelected != null) {
                selectedMfas.remove(mfaSelected);
            }
            mfaChipLayout.removeView(chipView);
        }
    }

    /**
     * Removing a state drops every city pick and reloads cities for the states left. When none are
     * left, the request has no StateID and falls back to the FetchCity list.
     */
    private void onStateChipRemoved(View view) {
        View chipView = (View) view.getTag();
        if (stateChipLayout != null && chipView != null) {
            StateBean stateSelected = (StateBean) chipView.getTag();
            if (stateSelected != null) {
                selectedStates.remove(stateSelected);
            }
            stateChipLayout.removeView(chipView);
            clearCitySelection();
            fetchCitiesForStates();
        }
    }

    /**
     * Removes only the city chip and its bean; states and the city suggestions stay as they are.
     */
    private void onCityChipRemoved(View view) {
        View chipView = (View) view.getTag();
        if (cityChipLayout != null && chipView != null) {
            CityBean citySelected = (CityBean) chipView.getTag();
            if (citySelected != null) {
                selectedCities.remove(citySelected);
            }
            cityChipLayout.removeView(chipView);
        }
    }

    /**
     * Joins the selected region IDs under RegionIDs and starts a country fetch. With no regions
     * left, the key is omitted and FetchCountriesTask calls FetchCountry; for example regions "2"
     * and "5" send RegionIDs "2,5" to FetchCountryMultipleRegion.
     */
    private void fetchCountriesForRegions() {
        JSONObject postParams = new JSONObject();
        if (selectedRegions != null && !selectedRegions.isEmpty()) {
            try {
                String regionIdsCsv = null;
                for (GeographicRegionBean selectedRegion : selectedRegions) {
                    if (TextUtils.isEmpty(regionIdsCsv)) {
                        regionIdsCsv = selectedRegion.getRegionID();
                    } else {
                        regionIdsCsv += "," + selectedRegion.getRegionID();
                    }
                }
                if (!TextUtils.isEmpty(regionIdsCsv)) {
                    postParams.put("RegionIDs", regionIdsCsv);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        new FetchCountriesTask().execute(postParams);
    }

    /**
     * Adds DeviceType to the given object on the worker thread and chooses the endpoint by whether
     * RegionIDs is present, then fills the country dropdown.
     */
    @SuppressLint("StaticFieldLeak")
    private class FetchCountriesTask extends AsyncTask<JSONObject, Void, String> {
        @Override
        protected String doInBackground(JSONObject... jsonObjects) {
            JSONObject postParams = jsonObjects[0];
            try {
                postParams.put("DeviceType", getString(R.string.DeviceType));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String apiName = postParams.has("RegionIDs") ? "FetchCountryMultipleRegion" : "FetchCountry";
            return apiClient.post(apiName, postParams.toString());
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject object = new JSONObject(response);
                    String statusCode = object.optString("status_code");
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        JSONArray jsonArray = object.optJSONArray("response");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            // A new list is built with a "Select country" row whose ID is "0" at
                            // index 0, ahead of the fetched countries.
                            countrySuggestions = new ArrayList<>();
                            CountryBean selectCountry = new CountryBean();
                            selectCountry.setCountryName("Select country");
                            selectCountry.setCountryID("0");
                            countrySuggestions.add(selectCountry);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject currentObject = jsonArray.optJSONObject(i);
                                CountryBean bean = new CountryBean();
                                bean.setCountryID(currentObject.optString("CountryID"));
                                bean.setCountryName(currentObject.optString("CountryName"));
                                countrySuggestions.add(bean);
                            }
                            if (countrySuggestions != null && countrySuggestions.size() > 0) {
                                ArrayAdapter<CountryBean> adapter = new ArrayAdapter<CountryBean>(AdvanceSearchActivity.this, android.R.layout.simple_dropdown_item_1line, countrySuggestions);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                countryInput.setAdapter(adapter);
                                // The click handler is attached again with each adapter, and it
                                // reads the item from the adapter passed in, so picks always come
                                // from the latest list.
                                countryInput.setOnItemClickListener((adapterView, view, i, l) -> onCountryPicked(adapterView, view, i, l));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adds a country chip and bean unless the ID is already selected, then clears the text;
     * picking a country does not trigger any further fetch.
     */
    private void onCountryPicked(AdapterView<?> adapterView, View view, int i, long l) {
        hideKeyboard();
        CountryBean countrySelected = (CountryBean) adapterView.getItemAtPosition(i);
        if (countrySelected != null && isCountryNotSelected(countrySelected)) {
            addCountryChip(countrySelected);
            selectedCountries.add(countrySelected);
        }
        TextKeyListener.clear(countryInput.getText());
    }

    /**
     * Loads all MFA tendering authorities when a global search is chosen. A "Select MFA" row with
     * ID "0" comes first, then one TenderingBean per entry.
     */
    @SuppressLint("StaticFieldLeak")
    private class FetchMfaTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            JSONObject postparams = new JSONObject();
            try {
                postparams.put("DeviceType", getString(R.string.DeviceType));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return apiClient.post("FetchAllMFATenderingAuthority", postparams.toString());
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject object = new JSONObject(response);
                    String statusCode = object.optString("status_code");
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        JSONArray jsonArray = object.optJSONArray("response");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            mfaSuggestions = new ArrayList<>();
                            TenderingBean selectMfa = new TenderingBean("0", "Select MFA");
                            mfaSuggestions.add(selectMfa);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject currentObject = jsonArray.optJSONObject(i);
                                TenderingBean bean = new TenderingBean(currentObject.optString("organizationId"), currentObject.optString("OrganizationName"));
                                mfaSuggestions.add(bean);
                            }
                            if (mfaSuggestions != null && mfaSuggestions.size() > 0) {
                                ArrayAdapter<TenderingBean> adapter = new ArrayAdapter<TenderingBean>(AdvanceSearchActivity.this, android.R.layout.simple_dropdown_item_1line, mfaSuggestions);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                mfaInput.setAdapter(adapter);
                                mfaInput.setOnItemClickListener((adapterView, view, i, l) -> onMfaPicked(adapterView, view, i, l));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adds an MFA chip and bean unless that organization ID is already selected, then clears the
     * input text.
     */
    private void onMfaPicked(AdapterView<?> adapterView, View view, int i, long l) {
        hideKeyboard();
        TenderingBean mfaSelected = (TenderingBean) adapterView.getItemAtPosition(i);
        if (mfaSelected != null && isMfaNotSelected(mfaSelected)) {
            addMfaChip(mfaSelected);
            selectedMfas.add(mfaSelected);
        }
        TextKeyListener.clear(mfaInput.getText());
    }

    /**
     * Posts DeviceType with a fixed CountryID value to FetchState, so the state list never depends
     * on any pick on this screen.
     */
    @SuppressLint("StaticFieldLeak")
    private class FetchStatesTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            JSONObject postparams = new JSONObject();
            try {
                postparams.put("DeviceType", getString(R.string.DeviceType));
                postparams.put("CountryID", "101");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return apiClient.post("FetchState", postparams.toString());
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject object = new JSONObject(response);
                    String statusCode = object.optString("status_code");
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        JSONArray jsonArray = object.optJSONArray("response");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            // The list is rebuilt only for a non-empty response; an empty one
                            // leaves the list the Search in listener just reset, so no adapter is
                            // set.
                            stateSuggestions = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject currentObject = jsonArray.optJSONObject(i);
                                StateBean bean = new StateBean();
                                bean.setStateId(currentObject.optString("StateId"));
                                bean.setStateName(currentObject.optString("StateName"));
                                stateSuggestions.add(bean);
                            }
                        }
                        if (stateSuggestions != null && stateSuggestions.size() > 0) {
                            ArrayAdapter<StateBean> adapter = new ArrayAdapter<StateBean>(AdvanceSearchActivity.this, android.R.layout.simple_dropdown_item_1line, stateSuggestions);
                            stateInput.setAdapter(adapter);
                            stateInput.setOnItemClickListener((adapterView, view, i, l) -> onStatePicked(adapterView, view, i, l));
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adds a state chip and bean unless the ID is already selected, then drops the city picks and
     * reloads cities for every selected state.
     */
    private void onStatePicked(AdapterView<?> adapterView, View view, int i, long l) {
        hideKeyboard();
        StateBean stateSelected = (StateBean) adapterView.getItemAtPosition(i);
        if (stateSelected != null && isStateNotSelected(stateSelected)) {
            addStateChip(stateSelected);
            selectedStates.add(stateSelected);
            clearCitySelection();
            fetchCitiesForStates();
        }
        TextKeyListener.clear(stateInput.getText());
    }

    /**
     * Joins the selected state IDs into one comma-separated value under the StateID key; for
     * example states "4" and "9" send "4,9". An empty selection sends an object without the key.
     */
    private void fetchCitiesForStates() {
        JSONObject postParams = new JSONObject();
        if (selectedStates != null && !selectedStates.isEmpty()) {
            try {
                String stateIdsCsv = null;
                for (StateBean selectedState : selectedStates) {
                    if (TextUtils.isEmpty(stateIdsCsv)) {
                        stateIdsCsv = selectedState.getStateId();
                    } else {
                        stateIdsCsv += "," + selectedState.getStateId();
                    }
                }
                if (!TextUtils.isEmpty(stateIdsCsv)) {
                    postParams.put("StateID", stateIdsCsv);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        new FetchCitiesTask().execute(postParams);
    }

    /**
     * Posts the given object as it is, with no DeviceType added, choosing FetchCityMultipleState
     * when StateID is present and FetchCity otherwise. The response is parsed by FetchCityResponse
     * rather than by hand.
     */
    @SuppressLint("StaticFieldLeak")
    private class FetchCitiesTask extends AsyncTask<JSONObject, Void, String> {
        @Override
        protected String doInBackground(JSONObject... jsonObjects) {
            JSONObject postParams = jsonObjects[0];
            String apiName = postParams.has("StateID") ? "FetchCityMultipleState" : "FetchCity";
            return apiClient.post(apiName, postParams.toString());
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (!TextUtils.isEmpty(response)) {
                FetchCityResponse fetchCityResponse = FetchCityResponse.getObject(response);
                // The dropdown is replaced only for a 200 status with at least one city; any other
                // parsed result leaves the current adapter and shows no message.
                if (fetchCityResponse != null && fetchCityResponse.getStatusCode().equals("200")
                        && fetchCityResponse.getCity() != null && fetchCityResponse.getCity().size() > 0) {
                    // citySuggestions takes the list straight from the response object instead of
                    // copying entries into a new list.
                    citySuggestions = fetchCityResponse.getCity();
                    ArrayAdapter<CityBean> adapter = new ArrayAdapter<CityBean>(AdvanceSearchActivity.this,
                            android.R.layout.simple_dropdown_item_1line, citySuggestions);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    cityInput.setAdapter(adapter);
                    cityInput.setOnItemClickListener((adapterView, view, i, l) -> onCityPicked(adapterView, view, i, l));
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.NETWORK_ERROR), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Declared inside the task but works on the activity's fields. It adds the bean before the
         * chip, while the other pick handlers add the chip first; the two steps run together, so
         * the list and the chips stay matched.
         */
        private void onCityPicked(AdapterView<?> adapterView, View view, int i, long l) {
            hideKeyboard();
            CityBean citySelected = (CityBean) adapterView.getItemAtPosition(i);
            if (citySelected != null && isCityNotSelected(citySelected)) {
                selectedCities.add(citySelected);
                addCityChip(citySelected);
            }
            TextKeyListener.clear(cityInput.getText());
        }
    }
}
