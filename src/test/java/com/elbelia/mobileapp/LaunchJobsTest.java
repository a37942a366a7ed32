/*
 * Drives the app's launch and sign-in screens under Robolectric: where the launcher sends a user,
 * given what is saved in preferences, and what the no-network, mobile-number, OTP, terms and
 * guest-home screens do when tapped. Each test starts from the application AppHost.start returns
 * and seeds state through save or the shadowed connectivity service. It then walks from screen to
 * screen by pairing AppHost.open, which turns an intent into a running activity, with
 * AppHost.next, which gives the intent that activity started. Screens are compared by short class
 * name through screen, and saved values are read back through PrefsHelper.
 */
package com.elbelia.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.tender247.util.AppConstants;
import app.tender247.util.PrefsHelper;

import com.chaos.view.PinView;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Launch routing, the offline screen, mobile number and OTP, the terms pages and the guest home (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobsTest {

    /**
     * Set before each test, and read by every helper and test for preferences, resources and
     * system services.
     */
    private Application app;

    @Before
    public void startHost() throws Exception {
        // Assigned in a @Before method, so the field is never null when a test body or helper
        // reads it.
        app = AppHost.start();
    }

    /**
     * Opens the activity named by the package's launcher intent and returns the intent it went on
     * to start. That intent shows where launch routing sent the user; the launcher activity itself
     * is never compared.
     */
    private Intent launch() throws Exception {
        return AppHost.next(AppHost.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
    }

    /**
     * Returns the component's short class name, which for a class inside the app's package begins
     * with a dot, e.g. ".SplashScreen". An intent without an explicit component makes getComponent
     * return null, and this line then throws.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getShortClassName();
    }

    /**
     * Takes keys and values in turn and saves each pair, so ("token", "t-1", "userStatus", "1")
     * saves two entries, at i = 0 and i = 2. An odd count reads past the end at i + 1 and throws.
     */
    private void save(String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) PrefsHelper.savePref(app, keysAndValues[i], keysAndValues[i + 1]);
    }

    @Test
    public void paidUserGetsSavedQueriesRestoredThenHomeAsksToNotify() throws Exception {
        // A token, status 1 and a user ID together make launch treat the user as a paying,
        // signed-in user. The two query IDs asserted below are not saved by this test, so they
        // show what the launch itself stored.
        save("token", "t-1001", "userStatus", "1", "userID", "1001");
        Intent home = launch();
        assertEquals(".HomeScreenWithLoginNew", screen(home));
        assertEquals("11", PrefsHelper.getPref(app, "dl_user_query_id"));
        assertEquals("13", PrefsHelper.getPref(app, "dr_user_query_id"));

        Activity loggedIn = AppHost.open(home);
        // The home screen is expected to ask for the notification permission as soon as it opens.
        // The request is then answered as denied with its own request code and permission array,
        // so the activity's result handler runs and must show the not-granted toast.
        ShadowActivity.PermissionsRequest asked = shadowOf(loggedIn).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        loggedIn.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(loggedIn.getString(R.string.msg_notificaiton_permissiong_not_grant), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherStatusGoesHomeDirectlyAndExpiredSessionStartsOverLoggedOut() throws Exception {
        // Any status other than 1 with a token is expected to go straight to the logged-in home.
        save("token", "t-x", "userStatus", "2");
        assertEquals(".HomeScreenWithLoginNew", screen(launch()));

        // Status 1 with user ID 999 should find no valid session. The token "t-x" saved above is
        // never overwritten, so its absence after launch shows that the launch cleared it before
        // starting over at the splash screen.
        save("userStatus", "1", "userID", "999");
        Intent again = launch();
        assertEquals(".SplashScreen", screen(again));
        assertNull(PrefsHelper.getPref(app, "token"));
        // With no token left, the restarted splash routes to mobile-number entry.
        assertEquals(".MobileNumberActivity", screen(AppHost.next(AppHost.open(again))));
    }

    @Test
    public void offlineLaunchWaitsForRefreshOnceOnline() throws Exception {
        // Both real network infos are kept so they can be put back later. Setting the mobile and
        // Wi-Fi entries to null is what makes the app see no connection.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        Intent offline = launch();
        assertEquals(".NoInternetActivity", screen(offline));
        Activity noInternet = AppHost.open(offline);
        // A refresh while still offline must start nothing.
        noInternet.findViewById(R.id.refresh).performClick();
        assertNull(shadowOf(noInternet).getNextStartedActivity());

        // Once both entries are restored, the next refresh must restart from the splash screen.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        noInternet.findViewById(R.id.refresh).performClick();
        assertEquals(".SplashScreen", screen(AppHost.next(noInternet)));
    }

    @Test
    public void rightOtpSavesTheNumberAndStartsOver() throws Exception {
        Activity numberScreen = AppHost.open(new Intent(app, MobileNumberActivity.class));
        ((EditText) numberScreen.findViewById(R.id.mobileNumberInput)).setText("9876543210");
        // A ten-digit number passes the length check, and the OTP screen it starts carries that
        // number as the mobileNo extra.
        numberScreen.findViewById(R.id.sendOtpButton).performClick();
        Intent otp = AppHost.next(numberScreen);
        assertEquals("9876543210", otp.getStringExtra("mobileNo"));

        Activity otpScreen = AppHost.open(otp);
        ((PinView) otpScreen.findViewById(R.id.pinView)).setText("123456");
        // The code 123456 is expected to be accepted. The number is then saved as
        // mobileNoBeforeLogin and the app restarts from the splash screen.
        otpScreen.findViewById(R.id.btnVerifyOTP).performClick();
        assertEquals(".SplashScreen", screen(AppHost.next(otpScreen)));
        assertEquals("9876543210", PrefsHelper.getPref(app, "mobileNoBeforeLogin"));
    }

    @Test
    public void shortNumberIsRefusedWrongOtpToldAndResendWaits() throws Exception {
        Activity numberScreen = AppHost.open(new Intent(app, MobileNumberActivity.class));
        ((EditText) numberScreen.findViewById(R.id.mobileNumberInput)).setText("98765");
        // Five digits are refused with a toast before any OTP screen starts.
        numberScreen.findViewById(R.id.sendOtpButton).performClick();
        assertEquals("Please enter mobile number without country code. i.e. 98765*****", ShadowToast.getTextOfLatestToast());

        // The OTP screen is opened directly with a number extra, so a wrong code can be tried
        // without going through number entry.
        Activity otpScreen = AppHost.open(new Intent(app, MobileNoOTPActivity.class).putExtra("mobileNo", "9876543210"));
        ((PinView) otpScreen.findViewById(R.id.pinView)).setText("654321");
        otpScreen.findViewById(R.id.btnVerifyOTP).performClick();
        // The mismatch appears in a dialog once the check completes, so the test waits for it
        // instead of reading it at once. The number must stay unsaved after a wrong code.
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The entered OTP is not matched!! Please enter correct OTP.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(PrefsHelper.getPref(app, "mobileNoBeforeLogin"));

        TextView resend = otpScreen.findViewById(R.id.txtResendOtp);
        // Resend is disabled right after the screen opens. Idling the main looper for 61 seconds
        // lets its countdown run out and re-enable it.
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        resend.performClick();
        // After a resend tap the link is disabled again. The test waits for that before reading
        // the success toast.
        AppHost.await(() -> !resend.isEnabled());
        assertEquals("OTP sent successfully.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsConsentPutsTheCodeOfTheMessageInTheBoxes() throws Exception {
        Activity otpScreen = AppHost.open(new Intent(app, MobileNoOTPActivity.class).putExtra("mobileNo", "9876543210"));
        // The same consent intent is carried in the broadcast and later answered through
        // receiveResult. This ties the result to the request the screen makes from the broadcast.
        Intent consent = new Intent("com.google.android.gms.auth.api.phone.ACTION_USER_CONSENT");
        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION); // Play services, which sends the retrieved SMS
        // A successful retrieved-SMS broadcast carrying the consent intent. Idling the main looper
        // afterwards lets the screen's receiver handle it before the result arrives.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS,
                new Status(CommonStatusCodes.SUCCESS)).putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        shadowOf(Looper.getMainLooper()).idle();
        // When the message comes back as consent granted, only its six-digit code, 123456, should
        // land in the pin boxes, with the surrounding words dropped.
        shadowOf(otpScreen).receiveResult(consent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your BidPortal OTP is 123456. Do not share it."));
        assertEquals("123456", ((PinView) otpScreen.findViewById(R.id.pinView)).getText().toString());
    }

    @Test
    public void otpRequestsTheServiceDoesNotAnswerStopLoadingAndSaySo() throws Exception {
        AppConstants.serviceUrl = "http://127.0.0.1:1/service/"; // the service can't be reached
        Activity numberScreen = AppHost.open(new Intent(app, MobileNumberActivity.class));
        ((EditText) numberScreen.findViewById(R.id.mobileNumberInput)).setText("9876543210");
        numberScreen.findViewById(R.id.sendOtpButton).performClick();
        // A request the service never answers must end in the server-error dialog. The progress
        // bar being gone afterwards shows that loading was stopped.
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.msg_server_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, numberScreen.findViewById(R.id.progressBar).getVisibility());

        // Clears the first dialog, so the wait below can only be met by a dialog that the resend
        // raises.
        ShadowAlertDialog.reset();
        Activity otpScreen = AppHost.open(new Intent(app, MobileNoOTPActivity.class).putExtra("mobileNo", "9876543210"));
        // Waits out the resend countdown so the tap below is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        otpScreen.findViewById(R.id.txtResendOtp).performClick();
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.msg_server_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aCrashIsReportedThenHandedToTheSystemsHandler() throws Exception {
        // The previous default handler is restored in finally, so later tests in the same process
        // do not inherit the capturing lambda.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed[0] = e); // the system's: on a phone it ends the process
        try {
            // Calling onCreate again is expected to install the app's own crash handler over the
            // capturing one just set, so the thread's crash must pass through it.
            app.onCreate();
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            crash.start();
            crash.join();
            // The crash must first be logged under the crash tag with the very same throwable,
            // then passed on to the earlier default handler, which stores it in handed[0].
            assertEquals("crash", handed[0].getMessage());
            assertEquals(handed[0], ShadowLog.getLogsForTag("FirebaseCrash").get(0).throwable);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() throws Exception {
        Activity numberScreen = AppHost.open(new Intent(app, MobileNumberActivity.class));
        TextView terms = numberScreen.findViewById(R.id.termsTextView);
        // The terms text holds its clickable spans in order. The first opens the terms page and
        // the second the privacy page, both in the web view screen.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        links[0].onClick(terms);
        Intent page = AppHost.next(numberScreen);
        assertEquals(".TenderWebViewActivity", screen(page));
        Activity web = AppHost.open(page);
        // The web view's last loaded URL shows that the opened screen loads the page it was given.
        assertEquals("https://www.bidportal.example/TermsAndCondition", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        // The second link is checked by its url extra alone, without opening the screen.
        links[1].onClick(terms);
        assertEquals("https://www.bidportal.example/PrivacyPolicy", AppHost.next(numberScreen).getStringExtra("url"));
    }

    @Test
    public void guestHomeShowsOffersAndOpensItsEntries() throws Exception {
        // A saved number with no token sends launch to the guest home.
        save("mobileNoBeforeLogin", "9876543210");
        Intent home = launch();
        assertEquals(".HomeScreenWithoutLoginNew", screen(home));
        Activity guest = AppHost.open(home);
        RecyclerView banner = guest.findViewById(R.id.recycler_view);
        // The banner is expected to hold three offers, the first of them the search text.
        assertEquals(3, banner.getAdapter().getItemCount());
        assertEquals("Search any tender of India and the world", ((TextView) banner.getChildAt(0)).getText().toString());

        ListView drawer = guest.findViewById(R.id.navigationDrawer);
        // Drawer positions 0 to 3 map to these screens in order. Each click is checked against the
        // intent it started.
        String[] opened = {".RegistrationActivity", ".SubscriptionActivationStep2", ".LoginActivity", ".ContactUsActivity"};
        for (int i = 0; i < opened.length; i++) {
            drawer.performItemClick(null, i, i);
            assertEquals(opened[i], screen(AppHost.next(guest)));
        }
        guest.findViewById(R.id.searchView).performClick();
        Intent search = AppHost.next(guest);
        assertEquals(".AutoSuggestActivity", screen(search));
        // The search screen started from the guest home carries isHome set to true.
        assertTrue(search.getBooleanExtra("isHome", false));
        guest.findViewById(R.id.txtAdvanceSearch).performClick();
        assertEquals(".AdvanceSearchActivity", screen(AppHost.next(guest)));
    }
}
