/*
 * Exercises the complaint form and request list, the contact and about pages, the category list
 * and the older guest tender lists under Robolectric. Most tests wait through AppHost.await for
 * data that loads in the background. Sign-in and user creation come from AccountJobsTest, and
 * drawer navigation comes from drawer. List checks go through rows, which leaves footers out. The
 * older guest lists get new keywords through search, which answers the search screen's request the
 * same way that screen hands a keyword back.
 */
package com.elbelia.mobileapp;

import static com.elbelia.mobileapp.AccountJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Issue 15: complaints, contact and about pages, all categories, the deprecated screens. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensJobsTest {

    /**
     * Set before each test from AppHost.start; services such as connectivity are read from it.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
    }

    /** Taps a drawer entry by its label; returns the screen it started. */
    static Intent drawer(Activity home, String label) throws Exception {
        ListView drawer = home.findViewById(R.id.navigationDrawer);
        // Clears earlier started intents first, so AppHost.next reports the screen this click
        // starts rather than one left from before.
        shadowOf(home).clearNextStartedActivities();
        for (int i = 0; i < drawer.getCount(); i++) {
            // The label is compared with the adapter item itself, so an entry matches only if its
            // item is a String equal to the label. The row view passed along is built fresh from
            // the adapter for that position.
            if (label.equals(drawer.getAdapter().getItem(i))) drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
        }
        return AppHost.next(home);
    }

    @Test
    public void subscriberRaisesAComplaintAndFindsItAmongTheRequests() throws Exception {
        // Creates a user, logs in and follows the login's next screen, the splash, on to home.
        AccountJobsTest.newUser("j11.subscriber@example.com", "subs11", true);
        Activity splash = AppHost.open(AppHost.next(AccountJobsTest.logIn("j11.subscriber@example.com", "subs11")));
        Activity home = AppHost.open(AppHost.next(splash));

        CreateComplaintActivity form = AppHost.open(drawer(home, "Create Complaint"));
        Spinner types = form.findViewById(R.id.spinnerComplaintType);
        // Complaint types are fetched after the form opens, so the spinner is waited on before a
        // type is picked.
        AppHost.await(() -> types.getCount() > 1);
        ((CheckBox) form.findViewById(R.id.checkBoxTender)).setChecked(true);
        types.setSelection(2);
        // Submitting with no description is refused by toast first.
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please enter Complaint Description", ShadowToast.getTextOfLatestToast());
        type(form, R.id.edtComplaintDescription, "The BOQ of T1001 is blank.");
        form.findViewById(R.id.btnSubmit).performClick();
        // A successful submit finishes the form; waiting on isFinishing covers the request's round
        // trip.
        AppHost.await(form::isFinishing);
        assertTrue(form.isFinishing());

        ComplaintChangeRequestsActivity requests = AppHost.open(drawer(home, "Complaint / Change Requests"));
        ListView list = requests.findViewById(R.id.listView);
        AppHost.await(() -> list.getAdapter() != null);
        // The complaint just raised is expected as the first row of the requests list.
        TextView description = list.getAdapter().getView(0, null, list).findViewById(R.id.txvDescription);
        assertEquals("The BOQ of T1001 is blank.", description.getText().toString());
    }

    @Test
    public void aRecycledTicketRowHidesWhatTheNextTicketLacks() throws Exception {
        AccountJobsTest.logIn("asha@example.com", "secret1");
        // Built straight through Robolectric after logging in, without going through drawer
        // navigation.
        ComplaintChangeRequestsActivity requests = Robolectric.buildActivity(ComplaintChangeRequestsActivity.class).setup().get();
        ListView list = requests.findViewById(R.id.listView);
        AppHost.await(() -> list.getAdapter() != null);
        View row = list.getAdapter().getView(0, null, list); // TK1, handled by the support desk
        assertEquals(View.VISIBLE, row.findViewById(R.id.linEmployeeName).getVisibility());
        // Building row 1 into row 0's view exercises the adapter's recycling path. Fields the
        // first ticket showed must be hidden again when the second ticket lacks them.
        row = list.getAdapter().getView(1, row, list); // the row reused for TK2, open and not yet taken by anyone
        assertEquals("TK2", ((TextView) row.findViewById(R.id.txvTicketId)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.linEmployeeName).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.linEmployeeContactNo).getVisibility());
    }

    @Test
    public void complaintFormOpenedOfflineAsksForATypeOnSubmit() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // With both networks null the form cannot fetch its types.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        CreateComplaintActivity form = Robolectric.buildActivity(CreateComplaintActivity.class).setup().get(); // no types loaded
        ((CheckBox) form.findViewById(R.id.checkBoxTender)).setChecked(true);
        type(form, R.id.edtComplaintDescription, "The BOQ of T1001 is blank.");
        // The tender box and description are filled, so the type check is the one that must fail.
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please select Complaint Type", ShadowToast.getTextOfLatestToast());
    }

    /** The text of a page whose layout is a ScrollView around one TextView. */
    private static String page(Activity screen) {
        // android.R.id.content holds the inflated layout. Its first child must be the ScrollView
        // and that view's first child the TextView; any other layout shape throws a
        // ClassCastException or reads the wrong view.
        ViewGroup content = screen.findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void contactAndAboutPagesShowTheirText() throws Exception {
        // Only the opening words or a phrase of each page's text is checked.
        assertTrue(page(Robolectric.buildActivity(ContactUsActivity.class).setup().get()).startsWith("Contact Us"));
        assertTrue(page(Robolectric.buildActivity(AboutUsActiivity.class).setup().get()).contains("tender results"));
    }

    @Test
    public void allCategoriesListSubIndustriesThenTheProductsOfOne() throws Exception {
        ViewAllCategory screen = Robolectric.buildActivity(ViewAllCategory.class).setup().get();
        ExpandableListView list = screen.findViewById(R.id.expandable_listview);
        // The adapter appears once categories finish loading, and group 0 is expected to be the
        // first sub-industry.
        AppHost.await(() -> list.getExpandableListAdapter() != null);
        assertEquals("Roads & Highways", String.valueOf(list.getExpandableListAdapter().getGroup(0)));
        // Expanding group 0 is expected to load its products, so the child count is awaited before
        // it is checked as 2.
        list.expandGroup(0);
        AppHost.await(() -> list.getExpandableListAdapter().getChildrenCount(0) > 0);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
    }

    /** The rows a list fragment shows, footer left out. */
    private static int rows(Fragment fragment, int listId) {
        ListView list = fragment.getView().findViewById(listId);
        // For an adapter holding two tenders and one loading footer, this gives 3 - 1 = 2. A
        // fragment whose view is not yet created makes getView return null.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    // HomeScreenWithLogin and TenderListingTabScreenWithoutLogin's keyword and tender modes are left out: their tab
    // fragments cast the host to HomeScreenWithLoginNew / TenderListWithoutLoginNew (see the issue 15 note).
    @Test
    public void oldGuestListsShowTheTendersAndResultsSearchedFor() throws Exception {
        // Keyword mode opens on the fresh tab, whose fragment is first in the fragment manager's
        // list.
        TenderListingWithoutLogin keyword = Robolectric.buildActivity(TenderListingWithoutLogin.class,
                new Intent().putExtra("isKeyword", true).putExtra("keywordText", "road")).setup().get();
        List<Fragment> tabs = keyword.getSupportFragmentManager().getFragments();
        AppHost.await(() -> rows(tabs.get(0), R.id.fresh_listview) > 0);
        assertEquals(1, rows(tabs.get(0), R.id.fresh_listview)); // T1001, published today
        ((ViewPager) keyword.findViewById(R.id.viewpager)).setCurrentItem(1); // the Live tab loads when selected
        AppHost.await(() -> rows(tabs.get(1), R.id.fresh_listview) > 0);
        assertEquals(1, rows(tabs.get(1), R.id.fresh_listview));

        TenderListingWithoutLogin product = Robolectric.buildActivity(TenderListingWithoutLogin.class,
                new Intent().putExtra("productName", "Steel Girders")).setup().get();
        // Product mode is expected to list one fresh tender for the product name.
        Fragment fresh = product.getSupportFragmentManager().getFragments().get(0);
        AppHost.await(() -> rows(fresh, R.id.fresh_listview) > 0);
        assertEquals(1, rows(fresh, R.id.fresh_listview)); // T1002

        // Advance search on results passes the search as JSON text under SEARCHTEXT. Its
        // fragment's list is R.id.listView rather than fresh_listview.
        TenderListingTabScreenWithoutLogin results = Robolectric.buildActivity(TenderListingTabScreenWithoutLogin.class,
                new Intent().putExtra("isAdvanceSearch", true).putExtra("isSearchInTenderResult", true)
                        .putExtra("jsonObject", "{\"SEARCHTEXT\":\"road\"}")).setup().get();
        Fragment result = results.getSupportFragmentManager().getFragments().get(0);
        AppHost.await(() -> rows(result, R.id.listView) > 0);
        assertEquals(1, rows(result, R.id.listView)); // R5001
    }

    /** A new keyword for the old guest lists, as AutoSuggestActivity hands it back. */
    private static void search(Activity guest, String keyword) {
        // The search menu item starts the search screen for result. Answering that same intent
        // with RESULT_OK and keyword extras is what the guest list receives when a keyword is
        // picked.
        shadowOf(guest).clickMenuItem(R.id.menu_search);
        shadowOf(guest).receiveResult(shadowOf(guest).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("isKeyword", true).putExtra("keywordText", keyword));
    }

    @Test
    public void oldGuestListsShowOnlyTheLastOfTwoQuickSearches() throws Exception {
        TenderListingWithoutLogin guest = Robolectric.buildActivity(TenderListingWithoutLogin.class,
                new Intent().putExtra("isKeyword", true).putExtra("keywordText", "road")).setup().get();
        List<Fragment> tabs = guest.getSupportFragmentManager().getFragments();
        AppHost.await(() -> rows(tabs.get(0), R.id.fresh_listview) > 0);
        // The two searches go out back to back, so the bridge answer may arrive after the supply
        // answer.
        search(guest, "bridge");
        search(guest, "supply"); // before the bridge search answers
        AppHost.await(() -> rows(tabs.get(0), R.id.fresh_listview) >= 2);
        Thread.sleep(300); // the bridge answer would land by now
        AppHost.await(() -> true);
        // After the pause, a count that is still 2 shows that the late bridge answer neither
        // replaced nor added to the supply rows.
        assertEquals(2, rows(tabs.get(0), R.id.fresh_listview)); // T1003, T1008

        ((ViewPager) guest.findViewById(R.id.viewpager)).setCurrentItem(1); // Live loads its supply tenders
        // Searching road while Live is still loading supply tenders. The single row after the
        // pause shows that the supply answer was dropped in favour of the road search.
        search(guest, "road"); // before they come
        AppHost.await(() -> rows(tabs.get(1), R.id.fresh_listview) >= 1);
        Thread.sleep(300);
        AppHost.await(() -> true);
        assertEquals(1, rows(tabs.get(1), R.id.fresh_listview)); // T2001: without a saved location a guest searches abroad
    }
}
