/*
 * Drives the guest search screens end to end through AppHost against the replacement server. The
 * home screen opens AutoSuggestActivity or AdvanceSearchActivity, and their results open
 * TenderListWithoutLoginNew, which has bottom tabs for tenders and results. Lists, lookups and
 * reports all arrive asynchronously, so tests poll with AppHost.await before asserting. They then
 * read rows, tab badges, dialogs and the saved sort preferences. The helpers wait for a list to
 * hold a set number of data rows, join its tender ids, read a tab badge, type into suggestion
 * fields and pick drop-down entries without a real popup.
 */
package com.elbelia.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.elbelia.bean.TenderBean;
import com.elbelia.bean.TenderResultBean;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.tender247.util.PrefsHelper;

import org.json.JSONObject;

import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7-9 and 34: keyword search, advanced search, the guest tender and result lists and the reported tap. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * A query with no match shows the empty-view message. "brid" gives the single suggestion
     * "bridge", and tapping it passes keywordText and finishes the suggest screen. The guest list
     * then shows one tender, with a badge of 1 on the first tab.
     */
    @Test
    public void keywordSuggestionOpensTheGuestList() throws Exception {
        AppHost.start();
        Activity home = Robolectric.buildActivity(HomeScreenWithoutLoginNew.class).setup().get();
        home.findViewById(R.id.searchView).performClick();
        AutoSuggestActivity suggest = AppHost.open(AppHost.next(home));
        SearchView search = find(suggest.getWindow().getDecorView(), SearchView.class);
        TextView empty = suggest.findViewById(R.id.list_empty_view);
        search.setQuery("zzqx", false);
        // Suggestions come back from the server asynchronously, so the empty view is polled until
        // the message appears.
        AppHost.await(() -> empty.getText().toString().equals("Search text not match"));
        assertEquals("Search text not match", empty.getText().toString());
        ListView suggestions = suggest.findViewById(R.id.search_listview);
        search.setQuery("brid", false);
        AppHost.await(() -> suggestions.getAdapter() != null);
        assertEquals(1, suggestions.getAdapter().getCount());
        suggestions.performItemClick(null, 0, 0);
        Intent open = AppHost.next(suggest);
        assertEquals("bridge", open.getStringExtra("keywordText"));
        // The suggest screen finishes itself after starting the list, so Back from the list does
        // not return to it.
        assertTrue(suggest.isFinishing());
        TenderListWithoutLoginNew guest = AppHost.open(open);
        assertEquals("T1002", ids(rows(guest, R.id.fresh_listview, 1)));
        assertEquals("1", badge(guest, 0));
    }

    /**
     * Runs at xhdpi, where a divider set in dp and one set in pixels give different heights, so
     * the assert can tell them apart.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void guestListDividerIsOneDpOnADenseScreen() throws Exception {
        assertEquals(2, rows(guestList("bridge"), R.id.fresh_listview, 1).getDividerHeight()); // 1 dp at density 2
    }

    /**
     * Sub-industry, state and city lookups load when the form starts. Search-in index 1 hides the
     * state row and loads region, funding agency and country lookups; index 2 shows the state row
     * again. A tender value too large to scale is refused with a toast, and a valid search is sent
     * as JSON to the result tab.
     */
    @Test
    public void advanceSearchFillsItsLookupsAndOpensTheResultTab() throws Exception {
        AppHost.start();
        Activity home = Robolectric.buildActivity(HomeScreenWithoutLoginNew.class).setup().get();
        home.findViewById(R.id.txtAdvanceSearch).performClick();
        AdvanceSearchActivity form = AppHost.open(AppHost.next(home));
        Spinner searchIn = form.findViewById(R.id.spinnerSearchIn), subIndustry = form.findViewById(R.id.spinnerSubIndustry);
        AutoCompleteTextView keyword = form.findViewById(R.id.autoTextViewSearchBy), state = form.findViewById(R.id.autoTextState),
                city = form.findViewById(R.id.autoTextCity), region = form.findViewById(R.id.autoTextRegion);
        AppHost.await(() -> subIndustry.getAdapter() != null && state.getAdapter() != null && city.getAdapter() != null);
        assertEquals("Roads & Highways", subIndustry.getAdapter().getItem(1).toString());
        // Before a state is picked the city lookup holds 8 entries; picking the state at index 1
        // narrows it to 2.
        assertEquals(8, city.getAdapter().getCount());
        // Each typed prefix yields the first suggestion the server sends for it.
        assertEquals("bridge", type(form, keyword, "brid"));
        assertEquals("Cement", type(form, form.findViewById(R.id.autoTextViewProduct), "cem"));
        assertEquals("Indian Railways", type(form, form.findViewById(R.id.autoTextViewAuthority), "railw"));
        pick(state, 1);
        AppHost.await(() -> city.getAdapter().getCount() == 2);
        assertEquals("Mumbai", city.getAdapter().getItem(0).toString());

        searchIn.setSelection(1);
        AutoCompleteTextView mfa = form.findViewById(R.id.autoTextMFA), country = form.findViewById(R.id.autoTextCountry);
        AppHost.await(() -> region.getAdapter() != null && mfa.getAdapter() != null);
        assertEquals("World Bank", mfa.getAdapter().getItem(1).toString());
        assertEquals(View.GONE, form.findViewById(R.id.linState).getVisibility());
        // Picking a region loads the countries of that region into the country field.
        pick(region, 0);
        AppHost.await(() -> country.getAdapter() != null);
        assertEquals("Kenya", country.getAdapter().getItem(1).toString());

        searchIn.setSelection(2);
        AppHost.await(() -> form.findViewById(R.id.linState).getVisibility() == View.VISIBLE);
        pick(state, 1);
        keyword.setText("road");
        ((TextView) form.findViewById(R.id.autoTextViewProduct)).setText("");
        // Between shows the To field and a value is typed there, then the operator goes back to
        // >=. The sent JSON has no TENDERVALUETO, so a hidden To value is not sent.
        Spinner operator = form.findViewById(R.id.spinnerTenderValueOperator);
        operator.setSelection(3); // Between
        ((TextView) form.findViewById(R.id.edtTenderValueTo)).setText("5");
        operator.setSelection(1); // >=, which hides the To field again
        TextView from = form.findViewById(R.id.edtTenderValueFrom);
        from.setText("100000000000000000");
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Invalid tender value", ShadowToast.getTextOfLatestToast()); // 10^19 once scaled by Hundred, past a long
        // A value of 10 is sent as TENDERVALUEFROM 1000, a factor of 100, and operator index 1 is
        // sent as 2.
        from.setText("10");
        form.findViewById(R.id.btnSubmit).performClick();
        Intent open = AppHost.next(form);
        assertTrue(open.getBooleanExtra("isSearchInTenderResult", false));
        JSONObject sent = new JSONObject(open.getStringExtra("jsonObject"));
        // Searchin 3 comes from search-in index 2, STATEIDS 21 is the id sent for the state at
        // index 1, and SEARCHTEXT is the keyword.
        assertEquals("3 21 road", sent.get("Searchin") + " " + sent.get("STATEIDS") + " " + sent.get("SEARCHTEXT"));
        assertEquals("2 1000 false", sent.get("TENDERVALUEOPERATOR") + " " + sent.get("TENDERVALUEFROM") + " " + sent.has("TENDERVALUETO"));
        TenderListWithoutLoginNew guest = AppHost.open(open);
        // The list opens on the result tab: result rows fill listView, india_result is selected
        // and the badge on tab 2 shows 1.
        assertEquals("R5001", ids(rows(guest, R.id.listView, 1)));
        assertEquals(R.id.india_result, ((BottomNavigationView) guest.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertEquals("1", badge(guest, 2));
        // The search menu item is hidden when the list is opened from an advanced search.
        assertFalse(shadowOf(guest).getOptionsMenu().findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void guestTenderTapOpensRegistrationAndIsReported() throws Exception {
        Application app = AppHost.start();
        PrefsHelper.savePref(app, "mobileNoBeforeLogin", "9876543210");
        TenderListWithoutLoginNew guest = guestList("bridge");
        ListView list = rows(guest, R.id.fresh_listview, 1);
        // The row is built from the adapter and its tender_list_layout is clicked; that click is
        // what starts registration.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tender_list_layout).performClick();
        Intent registration = shadowOf(guest).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());
        assertEquals("bridge", registration.getStringExtra("searchCategory"));
        assertTrue(registration.getBooleanExtra("isBeforeLogin", false));
        Callable<Boolean> reported = () -> AppHost.server.events().stream().anyMatch(e -> e.startsWith("MobileAppUserTenderActivity {")
                && e.contains("tenderid=T1002") && e.contains("gcmid=" + PrefsHelper.getPref(app, "fcmToken")) && e.contains("mobileno=9876543210"));
        AppHost.await(reported);
        assertTrue(reported.call());
    }

    @Test
    public void sortAndANewSearchReloadTheVisibleTab() throws Exception {
        TenderListWithoutLoginNew guest = guestList("supply");
        // The supply search returns four tenders in server order.
        ListView list = rows(guest, R.id.fresh_listview, 4);
        assertEquals("T1003 T1008 T1005 T1004", ids(list));
        // fewer than 20 rows: scrolling to the end asks for no further page
        ((AbsListView.OnScrollListener) guest.getSupportFragmentManager().findFragmentById(R.id.fragment_place_holder)).onScroll(list, 0, 5, 5);
        // Four rows plus the footer make a total of 5, so 5 visible of 5 is the end of the list;
        // the footer staying GONE shows no page load began.
        assertEquals(View.GONE, footer(list).getVisibility());

        shadowOf(guest).clickMenuItem(R.id.menu_sort);
        Dialog sort = ShadowDialog.getLatestDialog();
        // nothing saved yet: the defaults login saves are shown
        assertEquals("1 2", checked(sort, R.id.sort_by_group) + " " + checked(sort, R.id.sort_type_group));
        // Radio buttons are found by tag. Sort-by 3 with type 1 is saved to preferences on apply,
        // and the list reloads in the new order.
        sort.findViewById(R.id.sort_by_group).findViewWithTag("3").performClick();
        sort.findViewById(R.id.sort_type_group).findViewWithTag("1").performClick();
        sort.findViewById(R.id.sort_apply).performClick();
        assertEquals("3 1", PrefsHelper.getPref(guest, "sort_order") + " " + PrefsHelper.getPref(guest, "sort_type"));
        // The reload is asynchronous, so the new order is polled for.
        AppHost.await(() -> ids(list).equals("T1005 T1003 T1008 T1004"));
        assertEquals("T1005 T1003 T1008 T1004", ids(list));

        // The search menu opens AutoSuggestActivity for a result. Submitting "bridge" sets that
        // result, which is handed back with receiveResult, and the visible tab reloads for the new
        // keyword.
        shadowOf(guest).clickMenuItem(R.id.menu_search);
        Intent ask = shadowOf(guest).getNextStartedActivityForResult().intent;
        AutoSuggestActivity suggest = AppHost.open(ask);
        find(suggest.getWindow().getDecorView(), SearchView.class).setQuery("bridge", true);
        shadowOf(guest).receiveResult(ask, shadowOf(suggest).getResultCode(), shadowOf(suggest).getResultIntent());
        AppHost.await(() -> ids(list).equals("T1002"));
        assertEquals("T1002", ids(list));
    }

    @Test
    public void emptySearchAndFilterAskAGuestToRegister() throws Exception {
        TenderListWithoutLoginNew guest = guestList("zzqx");
        TextView empty = guest.findViewById(R.id.list_empty_view);
        AppHost.await(() -> empty.getText().toString().equals("No tenders found."));
        assertEquals("No tenders found.", empty.getText().toString());
        assertEquals("", badge(guest, 0));

        shadowOf(guest).clickMenuItem(R.id.menu_filter);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("Only Registered User is allowed to set Filter"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(RegistrationActivity.class.getName(), AppHost.next(guest).getComponent().getClassName());
    }

    @Test
    public void guestResultsGoOnBySplitWordsUntilAnEmptyPage() throws Exception {
        TenderListWithoutLoginNew guest = guestList("water road");
        ((BottomNavigationView) guest.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.india_result);
        ListView list = rows(guest, R.id.listView, 2);
        assertEquals("R5001 R5002", ids(list));
        AbsListView.OnScrollListener results = (AbsListView.OnScrollListener) guest.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_place_holder);
        // at the end of the list page 2 is asked for; it comes back empty and ends the paging
        results.onScroll(list, 0, 3, 3);
        // Two rows plus the footer make a total of 3, so 3 visible reaches the end and starts
        // loading page 2.
        assertEquals(View.VISIBLE, footer(list).getVisibility());
        AppHost.await(() -> footer(list).getVisibility() == View.GONE);
        // Paging has stopped after the empty page, so the same scroll leaves the footer hidden.
        results.onScroll(list, 0, 3, 3);
        assertEquals(View.GONE, footer(list).getVisibility());
        assertEquals("R5001 R5002", ids(list));

        list.getAdapter().getView(0, null, list).findViewById(R.id.tender_list_layout).performClick();
        Intent registration = shadowOf(guest).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());
        // The tap passes the whole keyword, not one of its words, as searchCategory.
        assertEquals("water road", registration.getStringExtra("searchCategory"));
    }

    /** The guest list for a keyword, as AutoSuggestActivity opens it. */
    private static TenderListWithoutLoginNew guestList(String keyword) throws Exception {
        Application app = AppHost.start();
        return AppHost.open(new Intent(app, TenderListWithoutLoginNew.class).putExtra("isKeyword", true).putExtra("keywordText", keyword));
    }

    /** The list once it holds the given number of rows. */
    private static ListView rows(Activity activity, int id, int count) throws Exception {
        // Footer views are subtracted because the paging footer is an adapter item too. Polling
        // stops once the list exists, has an adapter and holds exactly count data rows.
        AppHost.await(() -> {
            ListView list = activity.findViewById(id);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == count;
        });
        ListView list = activity.findViewById(id);
        // Asserted again after waiting, so a timeout fails with the expected and actual counts.
        assertEquals(count, list.getAdapter().getCount() - list.getFooterViewsCount());
        return list;
    }

    /**
     * Joins the tender ids of the data rows with single spaces, e.g. "T1003 T1008". Rows are
     * TenderBean on the tender tab and TenderResultBean on the result tab; any other item type
     * fails the cast.
     */
    private static String ids(ListView list) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            ids.append(i == 0 ? "" : " ").append(row instanceof TenderBean ? ((TenderBean) row).getTenderId() : ((TenderResultBean) row).getTenderId());
        }
        return ids.toString();
    }

    /**
     * Returns the tag of the checked button in a radio group; these tags match the values the sort
     * dialog saves.
     */
    private static Object checked(Dialog dialog, int group) {
        return dialog.findViewById(((RadioGroup) dialog.findViewById(group)).getCheckedRadioButtonId()).getTag();
    }

    /**
     * Treats the last adapter item as the footer, which holds only while the adapter ends with it.
     */
    private static View footer(ListView list) {
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    /** The count shown on a bottom tab, "" when hidden. */
    private static String badge(TenderListWithoutLoginNew guest, int tab) {
        // The first child of the bottom navigation is its menu view, and each child of that is a
        // tab holding a cart_badge.
        ViewGroup menu = (ViewGroup) ((ViewGroup) guest.findViewById(R.id.bottom_navigation)).getChildAt(0);
        TextView badge = menu.getChildAt(tab).findViewById(R.id.cart_badge);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** Types into a focused suggestion field; the first suggestion the server gives. */
    private static String type(Activity form, AutoCompleteTextView field, String text) throws Exception {
        shadowOf(form).setCurrentFocus(field);
        field.setText(text);
        // Waits for the adapter that the server reply fills, then returns its first item.
        AppHost.await(() -> field.getAdapter() != null);
        return field.getAdapter().getItem(0).toString();
    }

    /** Picks a suggestion of an AutoCompleteTextView as its drop-down does. */
    static void pick(AutoCompleteTextView field, int position) {
        // A throwaway ListView stands in for the popup list and shares the field's adapter, so a
        // listener that reads the item through its parent gets the right one. The position is also
        // passed as the id.
        ListView dropDown = new ListView(field.getContext());
        dropDown.setAdapter(field.getAdapter());
        field.getOnItemClickListener().onItemClick(dropDown, null, position, position);
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null if
     * there is none; used to reach the SearchView nested in a window.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }
}
