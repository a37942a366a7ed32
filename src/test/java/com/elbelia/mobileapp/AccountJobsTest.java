/*
 * End-to-end Robolectric tests of the account screens, run against the test server that AppHost
 * provides. AppHost also waits on background replies and opens started activities. Helpers fill
 * fields, click buttons, read the latest alert dialog and tap its buttons, while logIn and newUser
 * prepare sessions and server-side users. Each test then checks the dialog text, the saved prefs
 * and the next started activity.
 */
package com.elbelia.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import api.ApiClient;
import app.tender247.util.PrefsHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 11: register, log in, forgot password, change password, log out, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The Application returned by AppHost.start, used as the context for every pref read and
     * write.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppHost.start();
    }

    /**
     * Works only for views that are EditText; any other view fails the cast.
     */
    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Returns null until a dialog is shown after the last ShadowAlertDialog.reset, so callers
     * reset before an action to avoid reading an older dialog.
     */
    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Whether a message (not the progress spinner) is up. */
    static boolean answered() {
        return alert() != null && !(alert() instanceof ProgressDialog);
    }

    static String alertText() {
        // String.valueOf turns a null message into "null", and trim drops surrounding whitespace
        // before comparison.
        return String.valueOf(shadowOf(alert()).getMessage()).trim();
    }

    /** Taps a button of the latest alert; its handler runs on the main looper. */
    static void press(int button) {
        alert().getButton(button).performClick();
        // Idling the looper runs the posted work, so any activity started by the handler is
        // recorded before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String name(Intent intent) {
        // Gives the target class name, so a started activity can be compared with Class.getName().
        return intent.getComponent().getClassName();
    }

    static LoginActivity logIn(String email, String password) throws Exception {
        // The reset ensures answered() reacts only to this login's dialog.
        ShadowAlertDialog.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.btnLogin).performClick();
        // Success finishes the screen and failure shows a message. Waiting for either lets both
        // outcomes use this helper.
        AppHost.await(() -> login.isFinishing() || answered());
        return login;
    }

    /** A user of the tests' own, made on the server with a known password, paid when asked. */
    static void newUser(String email, String password, boolean paid) throws Exception {
        ApiClient api = new ApiClient();
        // The registration reply is not checked. For a paid user, a subscription with PlanID "2"
        // is requested, and its OrderNo is marked paid on the server.
        api.post("NewRegisterUser", new JSONObject().put("EmailID", email).put("Password", password).toString());
        if (paid) AppHost.server.markPaid(new JSONObject(api.post("WebSubscribeUser",
                new JSONObject().put("EmailID", email).put("PlanID", "2").toString())).getString("OrderNo"));
    }

    /** The sign-up form with its lookups loaded and the fields filled; the state is picked when asked. */
    private static RegistrationActivity registration(boolean pickState) throws Exception {
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        AutoCompleteTextView state = form.findViewById(R.id.autoTextState);
        // The state field gets its adapter only once the lookups arrive, so the form is filled
        // after that.
        AppHost.await(() -> state.getAdapter() != null);
        type(form, R.id.username, "j11.register@example.com");
        type(form, R.id.password, "secret16");
        type(form, R.id.confirmPassword, "secret16");
        type(form, R.id.companyname, "J Eleven Works");
        type(form, R.id.tenderInterested_sign_up, "roads");
        // Picks the first state suggestion.
        if (pickState)
            SearchJobsTest.pick(state, 0);
        // The reset before the click means later reads see only this sign-up's reply.
        ShadowAlertDialog.reset();
        form.findViewById(R.id.btnSignUp).performClick();
        return form;
    }

    @Test
    public void registerChecksTheFormThenSavesTheSessionAndOpensTheLoggedInHome() throws Exception {
        PrefsHelper.removePref(app, "fcmToken"); // no push token yet, and the fetch fails (no Play services here)
        RegistrationActivity form = registration(false);
        assertEquals(form.getString(R.string.re_select_state), alertText()); // India is preselected, so a state is needed
        // The text is read straight after the click with no wait, so the password mismatch is
        // caught before any reply is awaited.
        type(form, R.id.confirmPassword, "secret61");
        form.findViewById(R.id.btnSignUp).performClick();
        assertEquals(form.getString(R.string.re_cn_pass_valid), alertText());

        // A full form with a state goes to the server, which answers with the success message.
        form = registration(true);
        AppHost.await(() -> answered());
        assertEquals("You have successfully registered.", alertText());
        // Confirming the message opens the logged-in home with "isFilter" true and the new session
        // saved.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(form).getNextStartedActivity();
        assertEquals(HomeScreenWithLoginNew.class.getName(), name(home));
        assertTrue(home.getBooleanExtra("isFilter", false));
        assertNotNull(PrefsHelper.getPref(app, "token"));
        assertEquals("2", PrefsHelper.getPref(app, "userStatus"));
        assertEquals("j11.register@example.com", PrefsHelper.getPref(app, "emailId"));

        // Registering the same address again opens SubscriptionActivationStep2 with that address
        // as an extra, and the first password still logs in.
        Intent subscribe = AppHost.next(registration(true)); // 100: already registered
        assertEquals(SubscriptionActivationStep2.class.getName(), name(subscribe));
        assertEquals("j11.register@example.com", subscribe.getStringExtra("emailID"));
        assertEquals(SplashScreen.class.getName(), name(shadowOf(logIn("j11.register@example.com", "secret16")).getNextStartedActivity()));
    }

    @Test
    public void logInSavesTheSessionAndRestartsAtSplashIntoTheHome() throws Exception {
        PrefsHelper.removePref(app, "fcmToken"); // no push token yet, and the fetch fails (no Play services here)
        // A server-side user's login restarts at SplashScreen and saves userID "1003", userStatus
        // "2", the email and a token.
        Intent next = shadowOf(logIn("ravi@example.com", "secret3")).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), name(next));
        assertEquals("1003", PrefsHelper.getPref(app, "userID"));
        assertEquals("2", PrefsHelper.getPref(app, "userStatus"));
        assertEquals("ravi@example.com", PrefsHelper.getPref(app, "emailId"));
        assertNotNull(PrefsHelper.getPref(app, "token"));
        // Opening that splash forwards to the logged-in home because a session is now saved.
        assertEquals(HomeScreenWithLoginNew.class.getName(), name(AppHost.next(AppHost.open(next))));
    }

    @Test
    public void logInRefusesAnEmptyPasswordAWrongOneAndAnOutdatedApp() throws Exception {
        // With no password, the field shows an error and no dialog is needed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username, "ravi@example.com");
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.pass_blank), String.valueOf(((EditText) login.findViewById(R.id.password)).getError()));

        // A wrong password is answered with a message, and no token is saved.
        logIn("ravi@example.com", "wrong-pass");
        assertEquals("Invalid Email ID or Password", alertText());
        assertNull(PrefsHelper.getPref(app, "token"));

        // With the package's version name set to "0.9", the correct password gets the update
        // message. Confirming it opens the store page of the app's package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        LoginActivity old = logIn("ravi@example.com", "secret3");
        assertEquals("A new version of the app is available. Please update to continue.", alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.elbelia.mobileapp", shadowOf(old).getNextStartedActivity().getDataString());
    }

    @Test
    public void forgotPasswordMailsSubscribersAndTurnsOthersAway() throws Exception {
        // A paid user is needed for the subscriber path of forgot password.
        newUser("j11.paid@example.com", "paidpass", true);

        // A subscriber gets the mail message, and the screen finishes after OK.
        ForgotPasswdActivity known = forgot("j11.paid@example.com");
        assertEquals("Password has been sent to j11.paid@example.com", alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(known.isFinishing());

        // An unknown address is told it is not registered.
        forgot("nobody.j11@example.com");
        assertEquals("This Email ID is not registered", alertText());

        // A free user is refused, and OK moves on to MobileNumberActivity.
        ForgotPasswdActivity free = forgot("ravi@example.com");
        assertEquals("Only subscribers are allowed", alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MobileNumberActivity.class.getName(), name(shadowOf(free).getNextStartedActivity())); // no mobile saved yet
    }

    private ForgotPasswdActivity forgot(String email) throws Exception {
        ShadowAlertDialog.reset();
        ForgotPasswdActivity screen = Robolectric.buildActivity(ForgotPasswdActivity.class).setup().get();
        type(screen, R.id.forgot_passwdemail, email);
        screen.findViewById(R.id.btnForgot_Password).performClick();
        AppHost.await(() -> answered());
        return screen;
    }

    @Test
    public void changePasswordChecksTheOldOneAndTheNewOneLogsIn() throws Exception {
        // The user is made and logged in first, so the change screen has a session to act on.
        newUser("j11.change@example.com", "first11", false);
        logIn("j11.change@example.com", "first11");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // A wrong old password is refused even when the new fields match.
        type(change, R.id.old_password, "wrong11");
        type(change, R.id.new_password, "second22");
        type(change, R.id.confirm_Password, "second22");
        change.findViewById(R.id.btnSubmit).performClick();
        AppHost.await(() -> answered());
        assertEquals("Invalid Old Password.", alertText());

        // Only the old password is retyped; the new fields keep "second22".
        ShadowAlertDialog.reset();
        type(change, R.id.old_password, "first11");
        change.findViewById(R.id.btnSubmit).performClick();
        AppHost.await(() -> answered());
        assertEquals("Password changed successfully", alertText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(change.isFinishing());

        // The new password now logs in.
        assertEquals(SplashScreen.class.getName(), name(shadowOf(logIn("j11.change@example.com", "second22")).getNextStartedActivity()));
    }

    @Test
    public void logOutEndsTheSessionAndRestartsAsAGuest() throws Exception {
        PrefsHelper.savePref(app, "mobileNoBeforeLogin", "9876543210");
        Activity splash = AppHost.open(shadowOf(logIn("ravi@example.com", "secret3")).getNextStartedActivity());
        HomeScreenWithLoginNew home = AppHost.open(AppHost.next(splash));
        // Both tokens are kept, so after logout the old session can be tried again and the push
        // token compared.
        String token = PrefsHelper.getPref(app, "token"), device = PrefsHelper.getPref(app, "fcmToken");
        shadowOf(home).clearNextStartedActivities(); // the notification permission request
        ListView drawer = home.findViewById(R.id.navigationDrawer);
        // Logout is the last drawer entry, tapped with the view its adapter builds.
        int logout = drawer.getCount() - 1;
        drawer.performItemClick(drawer.getAdapter().getView(logout, null, drawer), logout, logout);
        Intent next = AppHost.next(home);
        assertEquals(SplashScreen.class.getName(), name(next));
        // Logout removes the session prefs, but fcmToken keeps its value.
        assertNull(PrefsHelper.getPref(app, "token"));
        assertNull(PrefsHelper.getPref(app, "userID"));
        assertEquals(device, PrefsHelper.getPref(app, "fcmToken"));
        // The restarted splash now opens the guest home.
        assertEquals(HomeScreenWithoutLoginNew.class.getName(), name(AppHost.next(AppHost.open(next))));
        // Sending the old token to UserLogout again gets status_code "112" from the server.
        assertEquals("112", new JSONObject(new ApiClient().post("UserLogout",
                new JSONObject().put("ACCESSTOKEN", token).toString())).getString("status_code"));
    }
}
