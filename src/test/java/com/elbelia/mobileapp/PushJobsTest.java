/*
 * Drives FCMService directly, as Firebase would. A new token is saved to preferences. Each push is
 * a Bundle whose "message" string holds JSON with the text, a redirection flag and a URL. The push
 * helper delivers one message, reads the notification it posts, fires its content intent and
 * returns the activity intent that started, so a test can check which screen each flag opens. The
 * report test then opens that screen and polls the replacement server's event log for the report.
 */
package com.elbelia.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import app.tender247.util.AppConstants;
import app.tender247.util.PrefsHelper;

import com.elbelia.fcm.FCMService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push messages and the opened-push report (issue 16; the tender-tap report is in SearchJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private Application app;
    private FCMService fcm;

    @Before
    public void startHost() throws Exception {
        app = AppHost.start();
        fcm = Robolectric.buildService(FCMService.class).create().get();
    }

    /** Sends a push with that flag and taps its notification; returns the intent the tap starts. */
    private Intent push(String flag) throws Exception {
        Bundle data = new Bundle();
        data.putString("message", "{\"Message\":\"Offer " + flag + "\",\"RedirectionFlag\":\"" + flag
                + "\",\"RedirectionURL\":\"https://www.bidportal.example/offer\"}");
        fcm.onMessageReceived(new RemoteMessage(data));
        // Flag 9 is posted under notification id 2 and the other flags tested under id 1, so the
        // id must be chosen by flag or the lookup reads the wrong notification.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(flag.equals("9") ? 2 : 1);
        assertEquals("Offer " + flag, shadowOf(shown).getContentText().toString().trim());
        // Sending the content PendingIntent is what a tap does; Robolectric records the activity
        // it starts for getNextStartedActivity.
        shown.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Waits for the replacement server to record a report that contains all the given parts. */
    private void awaitEvent(String... parts) throws Exception {
        // The same check is passed to AppHost.await and then asserted, so the test fails here if
        // no matching report arrived.
        Callable<Boolean> reported = () -> AppHost.server.events().stream().anyMatch(e -> Arrays.stream(parts).allMatch(e::contains));
        AppHost.await(reported);
        assertTrue(reported.call());
    }

    @Test
    public void newTokenIsSavedAndEachFlagOpensItsScreen() throws Exception {
        // The manifest must route the MESSAGING_EVENT action to FCMService, or pushes never reach
        // it.
        assertEquals(FCMService.class.getName(), app.getPackageManager().queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(app.getPackageName()), 0).get(0).serviceInfo.name);
        fcm.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", PrefsHelper.getPref(app, "fcmToken"));
        // Each row is the flag, the expected activity short name and the expected notification
        // type extra. Flag 8 opens the login screen with type 4, the same as flag 4.
        String[][] opens = {{"1", ".RegistrationActivity", "1"}, {"2", ".SubscriptionActivationStep2", "2"},
                {"3", ".SplashScreen", "3"}, {"4", ".LoginActivity", "4"}, {"8", ".LoginActivity", "4"},
                {"9", ".TenderWebViewActivity", "9"}};
        for (String[] open : opens) {
            Intent tap = push(open[0]);
            assertEquals(open[1], tap.getComponent().getShortClassName());
            assertEquals(open[2], String.valueOf(tap.getIntExtra(AppConstants.notificationTypeKey, 0)));
        }
        // Flag 9 also passes the push's redirection URL on as the "url" extra.
        assertEquals("https://www.bidportal.example/offer", push("9").getStringExtra("url"));
    }

    @Test
    public void openedPushIsReported() throws Exception {
        // The report carries the mobile number saved before login, so it is stored before the
        // push.
        PrefsHelper.savePref(app, "mobileNoBeforeLogin", "9000000016");
        AppHost.open(push("9"));
        // The report must hold the event name, the saved mobile number, the flag as notification
        // type and the FCM token held in preferences.
        awaitEvent("PusNotificationActivity", "mobileno=9000000016", "notificationtype=9", "gcmid=" + PrefsHelper.getPref(app, "fcmToken"));
    }
}
