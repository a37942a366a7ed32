/*
 * Exercises the subscription and plan screens against the replacement server. Forms are filled
 * through their views, spinner selections and drop-down completions, and the e-mail check runs
 * when focus moves from the e-mail field to the password field. Some tests first create users with
 * direct ApiClient posts, mark orders paid on the server and copy login fields into preferences,
 * so a screen starts as a new, registered, paid or pending user. Results are read from alert
 * dialogs, toasts, started intents and list rows after AppHost.await polls for the asynchronous
 * replies.
 */
package com.elbelia.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import api.ApiClient;
import app.tender247.util.AppConstants;
import app.tender247.util.PrefsHelper;

import com.elbelia.bean.SubscriptionBean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobsTest {

    @Test
    public void newUserBuysAPlanAndSeesTheUnpaidOrderPage() throws Exception {
        AppHost.start();
        SubscriptionActivationStep2 screen = Robolectric.buildActivity(SubscriptionActivationStep2.class).setup().get();
        enterEmail(screen, "buyer14@example.com");
        // the check (a new e-mail: the full form) is answered before the states of preselected India
        AutoCompleteTextView state = screen.findViewById(R.id.autoTextState);
        AppHost.await(() -> state.getAdapter() != null);
        assertEquals("India", ((TextView) screen.findViewById(R.id.textChip)).getText().toString());
        assertEquals("Gujarat", state.getAdapter().getItem(0).toString());
        // The drop-down is shown and its first entry completed as a tap would, which adds the
        // state as a chip in the state layout.
        state.showDropDown();
        AppHost.await(state::isPopupShowing);
        state.setListSelection(0);
        state.performCompletion();
        assertEquals("Gujarat", ((TextView) screen.findViewById(R.id.stateLayout).findViewById(R.id.textChip)).getText().toString());

        type(screen, R.id.password, "secret9");
        type(screen, R.id.confirmPassword, "secret9");
        type(screen, R.id.companyname, "Buyer Works");
        type(screen, R.id.mobileNo, "9000033333");
        // Service 1 with plan 2 selects the plan whose name, India, is shown on the form.
        pick(screen, R.id.spr_select_service_subscription_page2, 1);
        pick(screen, R.id.spr_select_plan_subscription_page2, 2);
        assertEquals("India", ((TextView) screen.findViewById(R.id.tv_plan_name_subscription_page2)).getText().toString());
        // Submit subscribes the user. A toast confirms, and the next screen is a WebViewActivity
        // loading the order page.
        screen.findViewById(R.id.btnSubmit).performClick();

        WebViewActivity page = AppHost.open(AppHost.next(screen));
        assertEquals("Subscribe successfully", ShadowToast.getTextOfLatestToast());
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        // The page is fetched straight from the loaded URL; the "\\A" delimiter reads the whole
        // body as one token, which must show the plan, the amount 25000 and the unpaid status.
        assertTrue(new Scanner(new URL(url).openStream()).useDelimiter("\\A").next().contains("India plan, INR 25000</p><p>Status: unpaid"));
    }

    @Test
    public void planPickedAfterThePlanListFailedToLoadPicksNone() throws Exception {
        AppHost.start();
        // Loopback port 1 makes the loads this screen starts fail, which brings up the network
        // error dialog.
        AppConstants.serviceUrl = "http://127.0.0.1:1/service/"; // the service can't be reached
        SubscriptionActivationStep2 screen = Robolectric.buildActivity(SubscriptionActivationStep2.class).setup().get();
        awaitMessage(screen.getString(R.string.NETWORK_ERROR));
        // Restored so that the picks below and later calls reach the replacement server again.
        AppConstants.serviceUrl = AppHost.server.url();
        pick(screen, R.id.spr_select_service_subscription_page2, 1);
        pick(screen, R.id.spr_select_plan_subscription_page2, 2);
        // With no plans loaded the picks choose nothing, and the plan detail layout stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.rl_plan_layout_subscription_page2).getVisibility());
    }

    @Test
    public void emailCheckBranches() throws Exception {
        AppHost.start();
        // 111: payment pending -> dialog -> the pending order's page
        SubscriptionActivationStep2 screen = step2("neha@example.com");
        awaitMessage("The payment of order ORD3 is pending");
        // The positive button opens the pending order's payment URL, which ends in the order
        // number.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.next(screen).getStringExtra("PaymentUrl").endsWith("/pay/ORD3"));

        // 110: already a subscriber
        String orderNo = post("WebSubscribeUser", "{EmailId:'paid14@example.com',Password:'secret9',PLANID:'2'}").getString("OrderNo");
        AppHost.server.markPaid(orderNo);
        step2("paid14@example.com");
        awaitMessage("You are already a subscriber. Please login with this Email ID.");

        // 100: registered without a plan; India keeps the service choice, elsewhere only Corporate, then buys
        post("NewRegisterUser", "{EmailID:'free14@example.com',Password:'secret9'}");
        SubscriptionActivationStep2 india = Robolectric.buildActivity(SubscriptionActivationStep2.class).setup().get();
        enterEmail(india, "free14@example.com");
        // For a registered e-mail the password field is hidden, and for an Indian user the service
        // row stays visible.
        AppHost.await(() -> india.findViewById(R.id.password).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, india.findViewById(R.id.rl_service_subscription_page2).getVisibility());
        // CountryID 230 registers a user outside India. The service row is then hidden and the
        // plan spinner holds 2 entries.
        post("NewRegisterUser", "{EmailID:'uk14@example.com',Password:'secret9',CountryID:'230'}");
        SubscriptionActivationStep2 uk = step2("uk14@example.com");
        AppHost.await(() -> uk.findViewById(R.id.rl_service_subscription_page2).getVisibility() == View.GONE);
        assertEquals(2, ((Spinner) uk.findViewById(R.id.spr_select_plan_subscription_page2)).getCount());
        pick(uk, R.id.spr_select_plan_subscription_page2, 1);
        uk.findViewById(R.id.btnSubmit).performClick();
        // Submitting for this registered user goes straight to a payment URL for a new order.
        assertTrue(AppHost.next(uk).getStringExtra("PaymentUrl").contains("/pay/ORD"));
    }

    @Test
    public void paidUserSeesMySubscriptions() throws Exception {
        Context app = AppHost.start();
        paidUser(app, "mine14@example.com");
        SubscriptionDetailActivity screen = Robolectric.buildActivity(SubscriptionDetailActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        AppHost.await(() -> list.getVisibility() == View.VISIBLE);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Indian Tender Information", ((TextView) row.findViewById(R.id.txvServiceName)).getText().toString());
        assertEquals("25000", ((TextView) row.findViewById(R.id.txvFinalAmount)).getText().toString());
    }

    @Test
    public void oldSubscriptionDetailsListThePaidOrdersOfTheStoredService() throws Exception {
        paidUser(AppHost.start(), "det14@example.com");
        SubscriptionDetActivity screen = Robolectric.buildActivity(SubscriptionDetActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.subscriptionDet_listView);
        AppHost.await(() -> list.getAdapter() != null);
        assertEquals("Plan Name : India", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.planName)).getText().toString());
    }

    @Test
    public void pendingOrderScreenShowsTheStoredUsersOrder() throws Exception {
        // Only userID is stored. The screen loads that user's pending order and shows its number,
        // plan name and amount.
        PrefsHelper.savePref(AppHost.start(), "userID", "1005");
        SubscriptionActicationScreen2 screen = Robolectric.buildActivity(SubscriptionActicationScreen2.class).setup().get();
        TextView orderNo = screen.findViewById(R.id.orderNo);
        AppHost.await(() -> orderNo.getText().toString().equals("Order No. : ORD3"));
        assertEquals("Plan Name : 1 State", ((TextView) screen.findViewById(R.id.planName)).getText().toString());
        assertEquals("6000", ((EditText) screen.findViewById(R.id.amount)).getText().toString());
    }

    @Test
    public void planListContinuesAGuestAndSubmitsForALoggedInUser() throws Exception {
        Context app = AppHost.start();
        SubscriptionActivationWithoutLogin guest = Robolectric.buildActivity(SubscriptionActivationWithoutLogin.class).setup().get();
        addPlan(guest, 3);
        guest.findViewById(R.id.btnNext).performClick();
        Intent next = AppHost.next(guest);
        assertEquals(SubscriptionActivationStep2.class.getName(), next.getComponent().getClassName());
        assertEquals("1 State", ((SubscriptionBean) next.getSerializableExtra("subscripntionBean")).getPlanName());

        JSONObject login = post("NewRegisterUser", "{EmailID:'plan14@example.com',Password:'secret9'}");
        store(app, login, "plan14@example.com");
        SubscriptionActivationWithoutLogin user = Robolectric.buildActivity(SubscriptionActivationWithoutLogin.class).setup().get();
        addPlan(user, 3);
        user.findViewById(R.id.btnNext).performClick();
        assertEquals(login.getString("UserId"), AppHost.next(user).getStringExtra("userId"));
        // The check now answers 111, the pending-payment code, which shows that the logged-in Next
        // created an order for that user.
        assertEquals("111", post("WebCheckEmailDuplicate", "{EmailID:'plan14@example.com'}").getString("status_code"));
    }

    @Test
    public void oneScreenFormLoadsPlansCountriesStatesAndMarksATakenEmail() throws Exception {
        AppHost.start();
        SubscriptionActivation screen = Robolectric.buildActivity(SubscriptionActivation.class).setup().get();
        Spinner states = screen.findViewById(R.id.state_spinner);
        AppHost.await(() -> states.getAdapter() != null);
        assertEquals(5, ((ExpandableListView) screen.findViewById(R.id.expandable_listView)).getExpandableListAdapter().getGroupCount());
        assertEquals("India", ((Spinner) screen.findViewById(R.id.country_spinner)).getSelectedItem().toString());
        EditText email = enterEmail(screen, "neha@example.com");
        AppHost.await(() -> email.getError() != null);
        assertEquals("Email ID not available", email.getError().toString());
    }

    /**
     * Passes the e-mail as the emailID extra; the check then runs on start without any typing.
     */
    private static SubscriptionActivationStep2 step2(String email) {
        return Robolectric.buildActivity(SubscriptionActivationStep2.class,
                new Intent().putExtra("emailID", email)).setup().get();
    }

    /**
     * Polls until the latest alert dialog shows exactly this message, then asserts, so a timeout
     * fails showing the actual message. String.valueOf turns a null message into "null" instead of
     * throwing.
     */
    private static void awaitMessage(String message) throws Exception {
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(message, String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** Types the e-mail and moves on to the password, which runs the check. */
    private static EditText enterEmail(Activity screen, String address) {
        EditText email = screen.findViewById(R.id.username);
        email.requestFocus();
        email.setText(address);
        screen.findViewById(R.id.password).requestFocus();
        return email;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * The await's condition is already true; it is called only for what AppHost.await does on a
     * pass, after the selection is set.
     */
    private static void pick(Activity screen, int id, int position) throws Exception {
        ((Spinner) screen.findViewById(id)).setSelection(position);
        AppHost.await(() -> true);
    }

    /**
     * Builds the child view at row 0 of the given group with no convertView and clicks its addPlan
     * button, which chooses that plan.
     */
    private static void addPlan(SubscriptionActivationWithoutLogin screen, int plan) throws Exception {
        ExpandableListView list = screen.findViewById(R.id.expandable_listView);
        AppHost.await(() -> list.getExpandableListAdapter() != null);
        list.getExpandableListAdapter().getChildView(plan, 0, true, null, list).findViewById(R.id.addPlan).performClick();
    }

    /**
     * Sends a method name and body through ApiClient without any screen. org.json first rewrites
     * the single-quoted, unquoted-key literals as standard JSON.
     */
    private static JSONObject post(String method, String json) throws Exception {
        return new JSONObject(new ApiClient().post(method, new JSONObject(json).toString()));
    }

    /** A logged-in user whose India plan is paid, stored as Login stores it. */
    private static void paidUser(Context app, String email) throws Exception {
        // Subscribes to plan 2 and marks the returned order paid, then logs in and stores the
        // reply.
        AppHost.server.markPaid(post("WebSubscribeUser", "{EmailId:'" + email + "',Password:'secret9',PLANID:'2'}").getString("OrderNo"));
        store(app, post("UserLogin", "{EmailID:'" + email + "',Password:'secret9'}"), email);
    }

    /**
     * Copies the login reply's user id, login id, token and company service ids, plus the given
     * e-mail, into the preference keys the screens read as the logged-in state.
     */
    private static void store(Context app, JSONObject login, String email) throws Exception {
        PrefsHelper.savePref(app, "userID", login.getString("UserId"));
        PrefsHelper.savePref(app, "loginid", login.getString("LoginId"));
        PrefsHelper.savePref(app, "token", login.getString("token"));
        PrefsHelper.savePref(app, "companyServiceIds", login.getString("CompanyServiceids"));
        PrefsHelper.savePref(app, "emailId", email);
    }
}
