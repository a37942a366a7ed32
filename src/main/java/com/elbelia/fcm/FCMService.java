/*
 * Turns Firebase data messages into system notifications and stores the device's messaging token.
 * onMessageReceived parses a JSON string from the "message" data entry and maps its
 * RedirectionFlag to a screen. Flag "9" goes to showWebViewNotification and every other flag goes
 * to showNotification. On Android 8.0 and later, both builders call ensureNotificationChannel
 * before building. Each builder posts with its own fixed id, so a newer notification of that kind
 * replaces the one still shown. onNewToken writes the token to preferences under "fcmToken", where
 * the workers in the jobs package read it back.
 */
package com.elbelia.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elbelia.mobileapp.LoginActivity;
import com.elbelia.mobileapp.R;
import com.elbelia.mobileapp.RegistrationActivity;
import com.elbelia.mobileapp.SplashScreen;
import com.elbelia.mobileapp.SubscriptionActivationStep2;
import com.elbelia.mobileapp.TenderWebViewActivity;

import java.util.Map;

import app.tender247.util.AppConstants;
import app.tender247.util.PrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {


    /**
     * Creates the single channel that both builders post to and returns its id. Creating a channel
     * with an id that already exists does not add a second channel, so this can run before every
     * notification.
     */
    private String ensureNotificationChannel() {
        String channelId = "Tender-Notification";
        String channelName = "Tender-Notification";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setDescription("BidPortal notifications.");
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(notificationChannel);
        return channelId;
    }

    /**
     * Builds the notification for types 1 to 4 and picks the activity from the type. Any other
     * type, such as the 0 passed for flags 5 to 7 and for unknown flags, opens SplashScreen.
     */
    private void showNotification(Context context, String messageTitle, int notificationType) {
        String app_name = context.getString(R.string.app_name);
        // This default is kept when the type is outside 1 to 4, and in that case the launched
        // screen gets no notification extras.
        Intent intent = new Intent(context, SplashScreen.class);
        // Each known type sets both extras, so the opened screen can tell it came from a
        // notification and of which type. For example, type 2 opens SubscriptionActivationStep2
        // with notificationTypeKey 2.
        if (notificationType == 1) {
            intent = new Intent(context, RegistrationActivity.class);
            intent.putExtra(AppConstants.isNotificationKey, true);
            intent.putExtra(AppConstants.notificationTypeKey, notificationType);
        } else if (notificationType == 2) {
            intent = new Intent(context, SubscriptionActivationStep2.class);
            intent.putExtra(AppConstants.isNotificationKey, true);
            intent.putExtra(AppConstants.notificationTypeKey, notificationType);
        } else if (notificationType == 3) {
            intent = new Intent(context, SplashScreen.class);
            intent.putExtra(AppConstants.isNotificationKey, true);
            intent.putExtra(AppConstants.notificationTypeKey, notificationType);
        } else if (notificationType == 4) {
            intent = new Intent(context, LoginActivity.class);
            intent.putExtra(AppConstants.isNotificationKey, true);
            intent.putExtra(AppConstants.notificationTypeKey, notificationType);
        }

        // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK empties the
        // existing task, so the chosen screen becomes its root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 1 with FLAG_UPDATE_CURRENT means each new intent overwrites the extras of
        // the pending intent held by an earlier notification. Android 12 and later require a
        // mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = ensureNotificationChannel();
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        // The title is always the app name. The server text goes into both the body and the
        // expanded big-text style, with a trailing space appended.
        builder.setSmallIcon(R.drawable.notification_icon)
               .setContentTitle(app_name)
                .setSound(alarmSound)
                .setAutoCancel(true)
                .setColor(Color.parseColor("#FF9600"))
                .setContentText(messageTitle + " ")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageTitle + " "));
        builder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Every type from 0 to 4 shares id 1, so a new message replaces the one already in the
        // tray instead of stacking.
        mNotificationManager.notify(1, builder.build());
    }

    /**
     * Builds the notification for flag "9", which opens TenderWebViewActivity on the given url. It
     * uses id 2 and request code 0, so it sits beside the notification from showNotification
     * rather than replacing it.
     */
    private void showWebViewNotification(Context context, String message, String url) {
        Intent intent = new Intent(context, TenderWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra(AppConstants.isNotificationKey, true);
        intent.putExtra(AppConstants.notificationTypeKey, 9); // 9 = Web View Type
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = ensureNotificationChannel();
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        // Sets no sound, color or big-text style of its own, so a long message shows only on the
        // collapsed line.
        Notification notification = builder
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(2, notification);
    }

    /**
     * Shows nothing when the "message" entry is empty, when Message or RedirectionFlag is missing,
     * or when flag "9" has no RedirectionURL.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        if (data != null) {
            String notification_msg = data.get("message");
            if (!TextUtils.isEmpty(notification_msg)) {

                try {
                    // The entry is itself JSON text. For example, {"Message":"New
                    // tender","RedirectionFlag":"2"} posts "New tender" and opens
                    // SubscriptionActivationStep2.
                    JSONObject notificationData = new JSONObject(notification_msg);
                    String messageTitle = notificationData.optString("Message");
                    String redirectionFlag = notificationData.optString("RedirectionFlag");
                    // optString returns "" for a missing key, so an absent key fails these checks
                    // the same way an empty value does.
                    if (!TextUtils.isEmpty(messageTitle) && !TextUtils.isEmpty(redirectionFlag)) {
                        if (redirectionFlag.equals("1")) {
                            showNotification(getApplicationContext(), messageTitle, 1);
                        } else if (redirectionFlag.equals("2")) {
                            showNotification(getApplicationContext(), messageTitle, 2);
                        } else if (redirectionFlag.equals("3")) {
                            showNotification(getApplicationContext(), messageTitle, 3);
                        } else if (redirectionFlag.equals("4")) {
                            showNotification(getApplicationContext(), messageTitle, 4);
                        } else if (redirectionFlag.equals("5")) {
                            // Flags 5, 6 and 7 and any unlisted flag pass type 0 and open
                            // SplashScreen. Flag 8 reuses type 4 and opens LoginActivity.
                            showNotification(getApplicationContext(), messageTitle, 0);
                        } else if (redirectionFlag.equals("6")) {
                            showNotification(getApplicationContext(), messageTitle, 0);
                        } else if (redirectionFlag.equals("7")) {
                            showNotification(getApplicationContext(), messageTitle, 0);
                        } else if (redirectionFlag.equals("8")) {
                            showNotification(getApplicationContext(), messageTitle, 4);
                        } else if (redirectionFlag.equals("9")) {
                            String redirectionUrl = notificationData.optString("RedirectionURL");
                            if (!TextUtils.isEmpty(redirectionUrl)) {
                                showWebViewNotification(getApplicationContext(), messageTitle, redirectionUrl);
                            }
                        } else {
                            showNotification(getApplicationContext(), messageTitle, 0);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged, and the message is dropped without a
                    // notification.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Both workers in the jobs package read this key and send nothing while it is empty.
        PrefsHelper.savePref(getApplicationContext(), "fcmToken", token);
    }

}
