/*
 * Tests the logged-in home under Robolectric: services, tabs with counts, drawer, search, sort,
 * filter screen, saved-query dialog, notification permission and session expiry. login follows
 * LoginActivity to SplashScreen to HomeScreenWithLoginNew through the intents each one starts. It
 * then waits for a count on the Fresh tab. Helpers read state from the view tree: tab titles from
 * the strip's children, a tab's list through its fragment, and the action menu and SearchView by a
 * depth-first search. The server is static and shared, so tests that change a user's saved filter
 * set it back through ApiClient. Most waits are followed by an assertion because AppHost.await
 * does not fail when time runs out; race tests sleep and idle again so a late answer would show.
 */
package com.elbelia.mobileapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import api.ApiClient;
import app.tender247.util.AppConstants;
import app.tender247.util.PrefsHelper;
import app.tenderlist.LoginTenderListFragment;
import app.tenderlist.SearchResultFragment;
import app.tenderlist.TenderListFragment;
import app.tenderlist.TenderResultFragment;

import com.elbelia.bean.AutoProductSubBean;
import com.elbelia.bean.TenderBean;
import com.elbelia.bean.TenderResultBean;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The logged-in home (jobs 13-17 and 30): services, tabs and drawer, search, sort, filter, category, permission. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /** Logs in through LoginActivity and SplashScreen as a user would, and returns the home they open. */
    private static HomeScreenWithLoginNew login(String email, String password) throws Exception {
        // Runs before anything reads AppHost.server or prefs; it also points the app at the
        // server.
        Application app = AppHost.start();
        // Built through open, so the activity gets the intent a launcher would give it.
        LoginActivity login = AppHost.open(new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Each hop waits for a screen of the named class, skipping any other screens started
        // first.
        HomeScreenWithLoginNew home = AppHost.open(next(AppHost.open(next(login, SplashScreen.class)), HomeScreenWithLoginNew.class));
        // The Fresh title gains its count only once the list is loaded; before that it reads
        // "Fresh".
        AppHost.await(() -> tabs(home).startsWith("Fresh ("));
        return home;
    }

    /** asha, made a paid user (India tenders and results, two saved tender queries) by her order's payment. */
    private static HomeScreenWithLoginNew paidHome() throws Exception {
        // Starts the server first, since markPaid needs it and login would create it too late.
        AppHost.start();
        AppHost.server.markPaid("ORD1");
        return login("asha@example.com", "secret1");
    }

    /** The next screen of that class the app started (the home's permission request may come first). */
    private static Intent next(Activity from, Class<?> type) throws Exception {
        // Each poll drains every started intent and keeps the last one of the wanted class.
        // Intents of other classes are dropped and can't be read afterwards.
        Intent[] found = new Intent[1];
        AppHost.await(() -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private static String tabs(HomeScreenWithLoginNew home) {
        // The strip is the tab layout's first child, with one TextView per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0);
        StringBuilder titles = new StringBuilder();
        // Titles are joined with a trailing bar, e.g. "Fresh (2)|Live (2)|Fav.|".
        for (int i = 0; i < strip.getChildCount(); i++) titles.append(((TextView) strip.getChildAt(i)).getText()).append('|');
        return titles.toString();
    }

    private static View fresh(HomeScreenWithLoginNew home) {
        return tab(home, LoginTenderListFragment.class);
    }

    /** The view of the tab fragment of that class. */
    private static View tab(HomeScreenWithLoginNew home, Class<? extends Fragment> type) {
        // The first fragment of that class with a view wins; it returns null when none has a view
        // yet.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (type.isInstance(f) && f.getView() != null) return f.getView();
        return null;
    }

    /** The ids (tenders or results) a tab lists, in order. */
    private static String rows(HomeScreenWithLoginNew home, Class<? extends Fragment> type, int listId) {
        Adapter list = ((ListView) tab(home, type).findViewById(listId)).getAdapter();
        StringBuilder ids = new StringBuilder();
        // A null adapter gives an empty string, as does a list holding no beans.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object row = list.getItem(i);
            // Items that are neither bean, such as a footer, are skipped.
            if (row instanceof TenderBean || row instanceof TenderResultBean)
                ids.append(row instanceof TenderBean ? ((TenderBean) row).getTenderId() : ((TenderResultBean) row).getTenderId()).append(',');
        }
        return ids.toString();
    }

    /** The message a tab shows once its spinner has stopped (10 s at most). */
    private static String message(HomeScreenWithLoginNew home, Class<? extends Fragment> type) throws Exception {
        // Reads the message even if the spinner is still showing when the wait gives up.
        AppHost.await(() -> tab(home, type).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return ((TextView) tab(home, type).findViewById(R.id.list_empty_view)).getText().toString();
    }

    /** The ids the Fresh tender tab lists, in order. */
    private static String rows(HomeScreenWithLoginNew home) {
        return rows(home, LoginTenderListFragment.class, R.id.fresh_listview);
    }

    /** The action bar's menu, where a tap (or a pick from its overflow) lands. */
    private static Menu menu(Activity activity) {
        // The ActionMenuView is found by walking the decor view, since the test holds no menu
        // reference.
        return find(activity.getWindow().getDecorView(), ActionMenuView.class).getMenu();
    }

    private static <T> T find(View view, Class<T> type) {
        // The view itself is checked before its children, and the first match in depth-first order
        // is returned.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Opens a filter panel and taps a row of its field's drop-down. */
    private static void pick(Activity filter, int panel, int field, int position) throws Exception {
        // Tapping the panel opens it; the field's adapter appears only after its rows arrive,
        // hence the wait.
        filter.findViewById(panel).performClick();
        AutoCompleteTextView text = filter.findViewById(field);
        AppHost.await(() -> text.getAdapter() != null);
        SearchJobsTest.pick(text, position);
    }

    /** Types into a suggestion field; once the server's rows are in, types on so the drop-down narrows, and taps the one row left. */
    private static void narrowAndTap(Activity filter, int field, String typed, String more) throws Exception {
        AutoCompleteTextView text = filter.findViewById(field);
        // Marked as the focused view before typing, as a user's typing would have it.
        shadowOf(filter).setCurrentFocus(text);
        text.setText(typed);
        AppHost.await(() -> text.getAdapter() != null);
        ((Filterable) text.getAdapter()).getFilter().filter(more); // what the drop-down does with the longer text
        // The narrowed filter runs asynchronously; a count of 1 means only the intended row is
        // left.
        AppHost.await(() -> text.getAdapter().getCount() == 1);
        SearchJobsTest.pick(text, 0);
    }

    @Test
    public void paidHomeShowsItsServicesTabsWithCountsAndItsDrawer() throws Exception {
        HomeScreenWithLoginNew home = paidHome();
        BottomNavigationView services = home.findViewById(R.id.bottom_navigation);
        // asha's India orders show the India services.
        assertTrue(services.getMenu().findItem(R.id.india_tender).isVisible() && services.getMenu().findItem(R.id.india_result).isVisible());
        // They also leave the Global services hidden.
        assertFalse(services.getMenu().findItem(R.id.global_tender).isVisible() || services.getMenu().findItem(R.id.global_result).isVisible());
        // This checks the Fresh rows the home loaded, in order.
        assertEquals("T1001,T1002,", rows(home)); // fresh India tenders of her first query (roads, bridges), newest first
        ListView list = fresh(home).findViewById(R.id.fresh_listview);
        for (int bind = 0; bind < 2; bind++) { // her stored words (road bridge) mark "road" once, however often the row is bound
            // Each getView call with a null convertView binds a new row, so the span count checks
            // one binding at a time.
            Spanned brief = (Spanned) ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tender_brief)).getText();
            assertEquals(1, brief.getSpans(0, brief.length(), ForegroundColorSpan.class).length);
        }
        // The second title in the strip is the Live tab.
        View live = ((ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(1);
        live.performClick();
        AppHost.await(() -> tabs(home).contains("Live ("));
        // Opening Live gives it a count while Fresh keeps its own.
        assertEquals("Fresh (2)|Live (2)|Fav.|", tabs(home));
        ListView drawer = home.findViewById(R.id.navigationDrawer);
        // A paid user's drawer has seven entries, led by Change Category.
        assertEquals(7, drawer.getAdapter().getCount());
        assertEquals("Change Category", drawer.getAdapter().getItem(0));

        services.setSelectedItemId(R.id.india_result); // back on the first tab, now of results
        // Results have no filter action.
        assertFalse(menu(home).findItem(R.id.menu_filter).isVisible());
        live.performClick();
        // Waits for the result count itself, since a tender count may show first.
        AppHost.await(() -> tabs(home).contains("Live (3)"));
        assertEquals("Fresh (2)|Live (3)|Fav.|", tabs(home)); // every India result is live
    }

    @Test
    public void searchNarrowsTheListAndAnUnknownPhraseEmptiesIt() throws Exception {
        HomeScreenWithLoginNew home = paidHome();
        // Expands the search action so its SearchView exists in the window.
        menu(home).performIdentifierAction(R.id.menu_search, 0);
        SearchView search = find(home.getWindow().getDecorView(), SearchView.class);
        // true submits the query, as the keyboard's search key would.
        search.setQuery("road", true);
        AppHost.await(() -> rows(home).equals("T1001,"));
        // After a search only the Fresh tab shows a count.
        assertEquals("Fresh (1)|Live|Fav.|", tabs(home));

        search.setQuery("road xyz", true);
        AppHost.await(() -> rows(home).isEmpty());
        // A search with no finds shows the search-specific empty message, not the plain one.
        assertEquals(home.getString(R.string.NO_RECORD_SEARCH), ((TextView) fresh(home).findViewById(R.id.list_empty_view)).getText());
        assertEquals("Fresh|Live|Fav.|", tabs(home));

        // Collapsing the search restores the unsearched list and clears the stored query.
        menu(home).findItem(R.id.menu_search).collapseActionView();
        AppHost.await(() -> rows(home).equals("T1001,T1002,"));
        assertNull(home.getSearchQuery());
    }

    @Test
    public void aSecondSearchBeforeTheFirstAnswersListsOnlyItsOwnFinds() throws Exception {
        HomeScreenWithLoginNew home = paidHome();
        BottomNavigationView services = home.findViewById(R.id.bottom_navigation);
        services.setSelectedItemId(R.id.india_result);
        // The unsearched results must be in before the searches start.
        AppHost.await(() -> rows(home, TenderResultFragment.class, R.id.listView).equals("R5001,R5002,"));
        menu(home).performIdentifierAction(R.id.menu_search, 0);
        SearchView search = find(home.getWindow().getDecorView(), SearchView.class);
        search.setQuery("road", true);
        search.setQuery("water", true); // before the road search answers
        // Waits for the first non-empty answer, which could be either search's.
        AppHost.await(() -> !rows(home, TenderResultFragment.class, R.id.listView).isEmpty());
        Thread.sleep(300); // the road answer would land by now
        // The condition is true at once, so this only runs the final idle, delivering any answer
        // that came during the sleep.
        AppHost.await(() -> true);
        // Only the water find is listed; R5001 showing would mean the earlier road answer had
        // replaced it.
        assertEquals("R5002,", rows(home, TenderResultFragment.class, R.id.listView));

        services.setSelectedItemId(R.id.india_tender);
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(1).performClick(); // Live
        // Waits for the spinner to stop, so the next searches start from a settled Live tab.
        message(home, TenderListFragment.class); // its water search has answered
        search.setQuery("road", true);
        search.setQuery("bridge", true);
        AppHost.await(() -> !rows(home, TenderListFragment.class, R.id.fresh_listview).isEmpty());
        Thread.sleep(300);
        AppHost.await(() -> true);
        // Only the bridge search's tender may remain once the road answer has had time to land.
        assertEquals("T1002,", rows(home, TenderListFragment.class, R.id.fresh_listview));
    }

    @Test
    public void aListAnsweredWithAPlainTextErrorPageSaysSo() throws Exception {
        HomeScreenWithLoginNew home = paidHome();
        BottomNavigationView services = home.findViewById(R.id.bottom_navigation);
        services.setSelectedItemId(R.id.india_result);
        // The results must load from the real service before the URL is switched.
        AppHost.await(() -> rows(home, TenderResultFragment.class, R.id.listView).equals("R5001,R5002,"));
        AppConstants.serviceUrl = AppHost.server.url().replace("/service/", "/docs/"); // answers "Cannot answer ...", not JSON
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(1).performClick(); // Live
        // The Live tab of results is a SearchResultFragment; a non-JSON answer shows the network
        // error.
        assertEquals(home.getString(R.string.NETWORK_ERROR), message(home, SearchResultFragment.class));
        services.setSelectedItemId(R.id.india_tender);
        // Switching to tenders loads through the same bad URL and shows the same message.
        assertEquals(home.getString(R.string.NETWORK_ERROR), message(home, LoginTenderListFragment.class));
    }

    @Test
    public void sortChoiceIsSavedAndTheListReloadsInThatOrder() throws Exception {
        HomeScreenWithLoginNew home = paidHome();
        menu(home).performIdentifierAction(R.id.menu_sort, 0);
        Dialog sort = ShadowDialog.getLatestDialog();
        ((RadioGroup) sort.findViewById(R.id.sort_by_group)).findViewWithTag("2").performClick(); // deadline
        ((RadioGroup) sort.findViewById(R.id.sort_type_group)).findViewWithTag("1").performClick(); // ascending
        sort.findViewById(R.id.sort_apply).performClick();
        // Applying closes the dialog.
        assertFalse(sort.isShowing());
        // The tags of the chosen radio buttons are saved as the sort prefs.
        assertEquals("2", PrefsHelper.getPref(home, "sort_order"));
        assertEquals("1", PrefsHelper.getPref(home, "sort_type"));
        // The list reloads with the saved order, T1002's deadline coming first.
        AppHost.await(() -> rows(home).equals("T1002,T1001,"));
        assertEquals("T1002,T1001,", rows(home));
    }

    @Test
    public void freeUserSavesAndClearsAFilterAndTheListFollows() throws Exception {
        HomeScreenWithLoginNew home = login("ravi@example.com", "secret3");
        Menu services = ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).getMenu();
        for (int i = 0; i < services.size(); i++) assertTrue(services.getItem(i).isVisible()); // status 2: every service
        // A free user's drawer begins with Subscribe in place of Change Category.
        assertEquals("Subscribe", ((ListView) home.findViewById(R.id.navigationDrawer)).getAdapter().getItem(0));

        menu(home).performIdentifierAction(R.id.menu_filter, 0);
        // The filter action starts FilterActivity, which is then opened from that intent.
        FilterActivity filter = AppHost.open(next(home, FilterActivity.class));
        pick(filter, R.id.city_layout, R.id.autoTextCity, 0); // Ahmedabad, whose chip the state pick below clears
        pick(filter, R.id.state_layout, R.id.autoTextState, 2); // Maharashtra, below "Select state" and Gujarat
        // Submitting starts a new home rather than refreshing the old one.
        filter.findViewById(R.id.submit).performClick();
        HomeScreenWithLoginNew filtered = AppHost.open(next(filter, HomeScreenWithLoginNew.class));
        AppHost.await(() -> rows(filtered).equals("T1003,"));
        assertEquals("T1003,", rows(filtered)); // the fresh tender in Mumbai

        menu(filtered).performIdentifierAction(R.id.menu_filter, 0);
        FilterActivity saved = AppHost.open(next(filtered, FilterActivity.class));
        // Reopening the filter shows the saved state, with the city chip gone after the state
        // pick.
        assertEquals("State : Maharashtra", ((TextView) saved.findViewById(R.id.current_location_text)).getText().toString());
        // Clearing also starts a new home.
        saved.findViewById(R.id.clear).performClick();
        HomeScreenWithLoginNew cleared = AppHost.open(next(saved, HomeScreenWithLoginNew.class));
        AppHost.await(() -> rows(cleared).equals("T1001,T1003,T1002,T1008,"));
        // Clearing removes the saved filter query from prefs.
        assertNull(PrefsHelper.getPref(cleared, "filter_query"));
        int[] switched = {R.id.global_tender, R.id.india_tender};
        String[] listed = {"T2001,T2002,", "T1001,T1003,T1002,T1008,"};
        for (int i = 0; i < switched.length; i++) {
            ((BottomNavigationView) cleared.findViewById(R.id.bottom_navigation)).setSelectedItemId(switched[i]);
            String once = listed[i];
            AppHost.await(() -> rows(cleared).startsWith(once));
            // Sleep and idle again so a duplicate load of page 1 would have shown up.
            Thread.sleep(300); // a second load of page 1 would land by now
            AppHost.await(() -> true);
            assertEquals(once, rows(cleared)); // each tender once after a switch of service, and back
            // split drops trailing empty strings, so "T2001,T2002," gives 2 and the title must
            // start "Fresh (2)".
            assertTrue(tabs(cleared).startsWith("Fresh (" + once.split(",").length + ")"));
        }
        // ravi's saved filter (Gujarat) back, for the other classes sharing this server
        new ApiClient().post("SubmitFilterCriteria", "{\"USERID\":\"1003\",\"COMPANYSERVICEID\":\"1\",\"STATEID\":\"12\"}");
    }

    @Test
    public void aValueInMillionFiltersBySixZerosAndARegionPickDropsTheCountries() throws Exception {
        // mary has no saved filter, so the home forwards her to the filter screen, which opens
        // here.
        FilterActivity filter = AppHost.open(next(login("mary@example.com", "secret4"), FilterActivity.class)); // free, no filter yet
        pick(filter, R.id.country_layout, R.id.autoTextCountry, 3); // Kenya, whose chip the region pick clears
        pick(filter, R.id.geographic_region_layout, R.id.autoTextRegion, 0); // Africa
        // Opens the value panel so its spinners and field are in use.
        filter.findViewById(R.id.value_layout).performClick();
        ((Spinner) filter.findViewById(R.id.value_spinner)).setSelection(3); // >=
        ((EditText) filter.findViewById(R.id.tender_value_from)).setText("40");
        Spinner unit = filter.findViewById(R.id.spinnerFrom);
        // Item 3 of the unit spinner is Million, so 40 means 40,000,000.
        unit.setSelection(3);
        assertEquals("Million", unit.getSelectedItem());
        filter.findViewById(R.id.submit).performClick();
        HomeScreenWithLoginNew filtered = AppHost.open(next(filter, HomeScreenWithLoginNew.class));
        // Only the Nigerian tender is at least 40,000,000, and the region pick must leave it in.
        AppHost.await(() -> rows(filtered).equals("T2002,"));
        assertEquals("T2002,", rows(filtered)); // 60,000,000 USD in Nigeria; T2001 (35,000,000, Kenya) is below
        new ApiClient().post("ClearFilterCriteria", "{\"USERID\":\"1004\",\"COMPANYSERVICEID\":\"2\"}"); // mary unfiltered again
    }

    @Test
    public void aSuggestionTappedAfterTheDropDownNarrowsIsTheOneAdded() throws Exception {
        FilterActivity filter = AppHost.open(next(login("mary@example.com", "secret4"), FilterActivity.class));
        // Opens the category panel before typing into its field.
        filter.findViewById(R.id.category_layout).performClick();
        narrowAndTap(filter, R.id.category_autocomplete, "road", "road c"); // Roads & Highways, Road Marking Paint, road construction
        // The tapped suggestion is added to the category list as its first item.
        assertEquals("road construction", ((AutoProductSubBean) ((ListView) filter.findViewById(R.id.category_listview)).getAdapter().getItem(0)).getName());
        // Opens the tendering-authority panel the same way.
        filter.findViewById(R.id.tender_autority_layout).performClick();
        narrowAndTap(filter, R.id.tendering_autocomplete, "rai", "railw"); // Mumbai Metro Rail Corporation, Indian Railways
        // The tapped authority is added to its list as the first item.
        assertEquals("Indian Railways", ((ListView) filter.findViewById(R.id.tendering_listview)).getAdapter().getItem(0).toString());
    }

    @Test
    public void categoryDialogSwitchesTheSavedQueryAndViewMoreShowsItInFull() throws Exception {
        HomeScreenWithLoginNew home = paidHome();
        ListView drawer = home.findViewById(R.id.navigationDrawer);
        // performItemClick needs a row view, so one is built for position 0.
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0); // Change Category
        // Lets the dialog fragment's transaction commit so the fragment manager can find it.
        shadowOf(Looper.getMainLooper()).idle();
        CategoryEditDialog dialog = (CategoryEditDialog) home.getSupportFragmentManager().findFragmentByTag("fragment_edit_name");
        // The dialog's root view is the ListView of saved queries.
        ListView queries = (ListView) dialog.getView();
        // asha has two saved tender queries.
        assertEquals(2, queries.getAdapter().getCount());
        View row = queries.getAdapter().getView(1, null, queries);
        // View more opens the query's full text on its own screen.
        row.findViewById(R.id.btn_view_more).performClick();
        Activity full = AppHost.open(next(home, FullCategoryDisplay.class));
        assertEquals("State: Maharashtra", ((TextView) full.findViewById(R.id.text_category)).getText().toString());

        // Tapping the row closes the dialog and asks to apply the query.
        row.findViewById(R.id.expandedListItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Apply Category?
        // Applying starts a new home, and the query id is saved to prefs.
        HomeScreenWithLoginNew again = AppHost.open(next(home, HomeScreenWithLoginNew.class));
        assertEquals("12", PrefsHelper.getPref(home, "dl_user_query_id"));
        // The new home lists that query's tenders.
        AppHost.await(() -> rows(again).equals("T1003,"));
        assertEquals("T1003,", rows(again));
    }

    @Test
    public void notificationPermissionIsAskedUnlessTheHomeForwardsToTheFilter() throws Exception {
        HomeScreenWithLoginNew home = login("ravi@example.com", "secret3");
        // Taken straight after login; the request is for the notification permission alone.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, asked.requestedPermissions);
        // Answered as a denial, which shows the not-granted toast.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(home.getString(R.string.msg_notificaiton_permissiong_not_grant), ShadowToast.getTextOfLatestToast());

        HomeScreenWithLoginNew forwarding = login("mary@example.com", "secret4"); // free, no filter saved yet
        // The home forwards mary to the filter, marked by the forward extra.
        assertTrue(next(forwarding, FilterActivity.class).getBooleanExtra("isForwardFilter", false));
        // A forwarding home makes no permission request.
        assertNull(shadowOf(forwarding).getLastRequestedPermission());
    }

    @Test
    public void aListAnsweringSessionExpiredLogsOut() throws Exception {
        Application app = AppHost.start();
        // The prefs are seeded directly, with no login, as a session saved earlier would leave
        // them.
        PrefsHelper.savePref(app, "userStatus", "2");
        PrefsHelper.savePref(app, "userID", "1003");
        PrefsHelper.savePref(app, "token", "ended-session");
        // The home's list load sends this token, which the server answers as an expired session.
        HomeScreenWithLoginNew home = AppHost.open(new Intent(app, HomeScreenWithLoginNew.class));
        // The splash is started with CLEAR_TASK, so back can't return to the home.
        assertTrue((next(home, SplashScreen.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The logout removes the saved token.
        assertNull(PrefsHelper.getPref(app, "token"));
    }
}
