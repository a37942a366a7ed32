/*
 * Checks, under Robolectric, the screens reached from one row of a logged-in list: the tender
 * detail and the tender result detail. Each test logs in through the real login screen against the
 * loopback server, then builds a one-row list adapter on a bare activity and taps its row. It
 * opens the intent that tap started as the system would, then reads the detail's list rows, footer
 * button and heart icon. AppHost.server is static, so its event log, favourites and paid orders
 * carry over between tests. Checks that count on its state therefore measure from a starting count
 * or toggle from whatever state they find.
 */
package com.elbelia.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import api.ApiClient;

import app.adapter.TenderListAdapter;
import app.adapter.TenderResultAdapter;
import app.tender247.util.PrefsHelper;

import com.elbelia.bean.TenderBean;
import com.elbelia.bean.TenderResultBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** From a logged-in list row: tender detail, favourite, share, reminder, documents; tender result detail and documents. */
@RunWith(RobolectricTestRunner.class)
public class DetailJobsTest {

    /** Logs in through the login screen, which saves the prefs the detail screens read; ORD2 makes john a paid Global user. */
    private static Context login(String email, String password) throws Exception {
        // AppHost.start creates the server on first use, so it has to run before markPaid reaches
        // AppHost.server.
        Context app = AppHost.start();
        // Marked before the login click, so the payment is in place when the login is answered.
        AppHost.server.markPaid("ORD2");
        // setup() runs create, start and resume, so the username and password fields exist to be
        // filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The click only sends the request; the saved prefs are what the detail screens read
        // later.
        login.findViewById(R.id.btnLogin).performClick();
        // The returned screen is ignored and only the wait matters. next returns null after 10 s
        // without failing, so a failed login shows up later, in the detail checks.
        AppHost.next(login);
        return app;
    }

    /** Taps the tender's row in a logged-in list (TenderListAdapter mode 2) and opens the detail it starts. */
    private static TenderDetailActivity openTender(String id) throws Exception {
        // A bare activity gives the row a context to start the detail from; AppHost.next then
        // reads the intent it started.
        Activity list = Robolectric.setupActivity(Activity.class);
        // Id, brief, deadline and cost are the values the share test expects back in the shared
        // text, e.g. "Tender Id: T2001" and "Deadline: 20-05-2030".
        TenderBean tender = new TenderBean();
        tender.setTenderId(id);
        tender.setRequirementWorkBrief("Road works");
        tender.setSubmissionEndDate("20-05-2030");
        tender.setTenderEstimatedCost("35000000");
        tender.setCurrencyName("USD");
        // With a null convertView, getView inflates a fresh row; the FrameLayout only serves as
        // its parent for inflation.
        new TenderListAdapter(list, 2, new ArrayList<>(List.of(tender)), 1, null).getView(0, null, new FrameLayout(list))
                .findViewById(R.id.tender_list_layout).performClick();
        // open builds the class the intent names with that intent, so the detail's onCreate sees
        // the extras the row's click put on it.
        return AppHost.open(AppHost.next(list));
    }

    /** Taps the result's row in a logged-in result list (TenderResultAdapter mode 2) and opens the detail it starts. */
    private static TenderResultDetailActivity openResult(String id) throws Exception {
        // The row lives on a bare activity for the same reason as in openTender.
        Activity list = Robolectric.setupActivity(Activity.class);
        TenderResultBean result = new TenderResultBean();
        result.setTenderId(id);
        result.setBrifDescription("Rural electrification");
        result.setSiteLocation("Kenya");
        result.setEndSubmissionDate("01-01-1753");
        result.setTenderEstimatedCost("18000000");
        result.setCurrencyName("USD");
        // The result share test expects the link to end in "R6001/c0de", so this code travels from
        // the row into the detail.
        result.setSecurityCode("c0de");
        new TenderResultAdapter(list, new ArrayList<>(List.of(result)), null, 2).getView(0, null, new FrameLayout(list))
                .findViewById(R.id.tender_list_layout).performClick();
        return AppHost.open(AppHost.next(list));
    }

    /** The detail rows once loaded, one "label : value" a line; the last list item is the footer. */
    private static String rows(ListView list) throws Exception {
        // The footer alone makes a count of 1, so more than one item means the detail rows have
        // arrived.
        AppHost.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        StringBuilder text = new StringBuilder();
        // Stops before the footer: with a count of 5, items 0 to 3 are read.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++)
            text.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tender_detail)).getText()).append('\n');
        return text.toString();
    }

    private static View footerButton(ListView list) {
        // The footer is the last item; only its download button is returned.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.download_docBtn);
    }

    /** What the app reported to the server since the given count of reports. */
    private static String reportsSince(int count) {
        // The server's event log keeps growing across tests, so only the entries after the given
        // count belong to the caller.
        List<String> reports = AppHost.server.events();
        // With 40 reports before and 43 now, this gives the last three as "[a, b, c]", which the
        // tests match with contains or a regex.
        return reports.subList(count, reports.size()).toString();
    }

    private static int icon(View view) {
        // Gives the drawable resource the background was created from, so the heart's state
        // compares against R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The documents screen the button opened, listed; taps the last document and checks its download. */
    private static void downloadLastDocument(Activity detail, String expectedRows) throws Exception {
        // The footer tap started the documents screen; this consumes that intent.
        Activity documents = AppHost.open(AppHost.next(detail));
        ListView list = documents.findViewById(R.id.document_listview);
        AppHost.await(() -> list.getAdapter() != null);
        StringBuilder titles = new StringBuilder();
        // Item 0 is left out, and each title ends with a comma: two documents give "NIT,BOQ 1,".
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            titles.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1)).getText()).append(',');
        assertEquals(expectedRows, titles.toString());
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        DownloadManager downloads = (DownloadManager) documents.getSystemService(Context.DOWNLOAD_SERVICE);
        // Tapping the last document must queue exactly one request with the download service.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // Completion is announced by broadcast here, standing in for the download service
        // finishing.
        documents.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // await returns quietly after its tries run out, so the assertEquals below is what fails
        // the test.
        AppHost.await(() -> "Documents downloaded successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Documents downloaded successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidUserSeesEveryFieldAndDownloadsTheDocuments() throws Exception {
        login("john@example.com", "secret2");
        // Taken after the login, so reports from the login itself are not counted.
        int reports = AppHost.server.events().size();
        TenderDetailActivity detail = openTender("T2001");
        ListView list = detail.findViewById(R.id.tender_detaillistView);
        String rows = rows(list);
        assertTrue(rows, rows.contains("Reference No. : KeRRA/AfDB/12\n") && rows.contains("Contact person : Director of Roads\n")
                && rows.contains("Last Date for Submission : ") && rows.contains("Site Location : Kenya\n"));
        footerButton(list).performClick();
        // peek leaves the intent in place, so downloadLastDocument's next still finds the
        // documents screen.
        assertTrue(shadowOf(detail).peekNextStartedActivity().getBooleanExtra("isTenderDocumentExist", false));
        downloadLastDocument(detail, "NIT,BOQ 1,");
        // A paid user's detail sends no tracking report.
        assertFalse(reportsSince(reports).contains("TrackRegisterUserActivity"));
    }

    @Test
    public void unpaidUserSeesPaidOnlyFieldsIsTrackedAndIsOfferedTheSubscription() throws Exception {
        login("ravi@example.com", "secret3");
        // Only reports after this count belong to opening T1001.
        int reports = AppHost.server.events().size();
        TenderDetailActivity detail = openTender("T1001");
        String rows = rows(detail.findViewById(R.id.tender_detaillistView));
        assertTrue(rows, rows.contains("Reference No. : For paid user only\n") && rows.contains("Description : For paid user only\n")
                && rows.contains("Contact Address : For paid user only\n") && rows.contains("Location : Gujarat, India\n"));
        // The tracking report is sent in the background, so the test waits for it; the regex needs
        // tenderid=T1001 inside the same braces as the event name.
        AppHost.await(() -> reportsSince(reports).matches(".*TrackRegisterUserActivity \\{[^}]*tenderid=T1001.*"));
        assertTrue(reportsSince(reports).matches(".*TrackRegisterUserActivity \\{[^}]*tenderid=T1001.*"));
        footerButton(detail.findViewById(R.id.tender_detaillistView)).performClick();
        // The footer tap shows a dialog for an unpaid user instead of opening the documents.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(SubscriptionActivationStep2.class.getName(), AppHost.next(detail).getComponent().getClassName());
        // Accepting the offer also closes the detail, so back does not return to it.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void favouriteFollowsOnTheIconAndInTheFavList() throws Exception {
        Context app = login("john@example.com", "secret2");
        TenderDetailActivity detail = openTender("T2006");
        rows(detail.findViewById(R.id.tender_detaillistView));
        View heart = detail.findViewById(R.id.favourite_tender);
        // The same request the app uses for the liked list, built from the token the login saved
        // for john (UserID 1002).
        String liked = "{\"ACCESSTOKEN\":\"" + PrefsHelper.getPref(app, "token") + "\",\"UserID\":\"1002\"}";
        // First tap must like and second unlike. T2006 must start unliked on the server, and the
        // loop leaves it unliked again.
        for (boolean on : new boolean[]{true, false}) {
            heart.performClick();
            int expected = on ? R.drawable.favourite_on : R.drawable.favourite_off;
            // The icon changes only once the server answers, hence the wait.
            AppHost.await(() -> icon(heart) == expected);
            assertEquals(expected, icon(heart));
            assertEquals(on, new ApiClient().post("WebFetchLikedTenders", liked).contains("T2006"));
        }
    }

    @Test
    public void shareAndReminderHandTheTenderOn() throws Exception {
        login("john@example.com", "secret2");
        TenderDetailActivity detail = openTender("T2001");
        rows(detail.findViewById(R.id.tender_detaillistView));
        detail.findViewById(R.id.share_tender).performClick();
        // The share opens a chooser, which carries the actual SEND intent in EXTRA_INTENT.
        Intent send = AppHost.next(detail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Important Tender Notice:\n\nTender Id: T2001\n\nRoad works\nDeadline: 20-05-2030\nValue: 35000000"));
        detail.findViewById(R.id.notification_tender).performClick();
        // The reminder hands the tender to the calendar as a new event.
        Intent reminder = AppHost.next(detail);
        assertEquals(Intent.ACTION_INSERT, reminder.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, reminder.getData());
        assertEquals("BidBoard Reminder for TenderId: T2001", reminder.getStringExtra(CalendarContract.Events.TITLE));
    }

    @Test
    public void globalResultDetailFavouriteShareAndDocuments() throws Exception {
        login("john@example.com", "secret2");
        TenderResultDetailActivity detail = openResult("R6001");
        ListView list = detail.findViewById(R.id.listView);
        String rows = rows(list);
        // The value differs from the 18000000 set on the row's bean, so the rows come from the
        // detail load.
        assertTrue(rows, rows.contains("Result ID : R6001\n") && rows.contains("Contract Value / Estimated Cost : USD.17,250,000\n"));
        View heart = detail.findViewById(R.id.favourite_tender);
        for (int click = 0; click < 2; click++) { // on and off again, from whatever state the server holds
            int before = icon(heart);
            heart.performClick();
            AppHost.await(() -> icon(heart) != before);
            assertNotEquals(before, icon(heart));
        }
        detail.findViewById(R.id.share_tender).performClick();
        // As with tenders, the SEND intent sits inside the chooser.
        String text = ((Intent) AppHost.next(detail).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The brief here is longer than the row's "Rural electrification", so the shared text
        // comes from the loaded result.
        assertTrue(text, text.startsWith("Important Tender Result Notice:\n\nResult Id: R6001\n\nRural electrification and road lighting in Kenya\nDeadline: Not Available\nValue: ")
                && text.endsWith("GlobalTenderResultDetails/R6001/c0de"));
        footerButton(list).performClick();
        downloadLastDocument(detail, "Result 1,");
    }

    @Test
    public void indiaResultDetailOffersTheSubscriptionForDocuments() throws Exception {
        login("ravi@example.com", "secret3");
        // ravi gets an India result; its documents are offered only after a subscription.
        TenderResultDetailActivity detail = openResult("R5001");
        ListView list = detail.findViewById(R.id.listView);
        assertTrue(rows(list).contains("Result ID : R5001\n"));
        footerButton(list).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(SubscriptionActivationStep2.class.getName(), AppHost.next(detail).getComponent().getClassName());
    }

    /**
     * Each screen is created from an intent with no extras; create alone must leave it finishing.
     */
    @Test
    public void aScreenOpenedWithoutItsTenderCloses() throws Exception {
        Context app = login("ravi@example.com", "secret3");
        // Each screen is created from an intent with no extras; create() alone must leave it
        // finishing, and the simple name labels any failure.
        for (Class<? extends Activity> screen : List.of(TenderDetailActivity.class, TenderResultDetailActivity.class, TenderResultDocumentList.class))
            assertTrue(screen.getSimpleName(), Robolectric.buildActivity(screen, new Intent(app, screen)).create().get().isFinishing());
    }

    @Test
    public void expiredSessionSendsBothDetailsToTheSplash() throws Exception {
        // Each pass logs in afresh, since the previous pass's expired session logged ravi out.
        for (int screen = 0; screen < 2; screen++) {
            Context app = login("ravi@example.com", "secret3");
            // The push token is read before the session ends, to check it survives the logout.
            String device = PrefsHelper.getPref(app, "fcmToken");
            // The server rejects this token, so the detail's load reports an expired session.
            PrefsHelper.savePref(app, "token", "expired");
            Activity detail = screen == 0 ? openTender("T1001") : openResult("R5001");
            assertEquals(SplashScreen.class.getName(), AppHost.next(detail).getComponent().getClassName());
            // The logout clears the user id but must keep the device's push token.
            assertNull(PrefsHelper.getPref(app, "userID"));
            assertEquals(device, PrefsHelper.getPref(app, "fcmToken"));
        }
    }
}
