/*
 * One shared instance first creates the notification channel in init and then turns each push data
 * map into a notification in handleNotification. The map supplies id, title and message, and the
 * id also sets the notification id and the tap intent's request code. Tapping opens the launch
 * activity with the marker and the push id as extras.
 */
package com.user.sdk.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Shows the SDK's push notifications; a tap opens the app's launch activity with the extras that
 * UserCom.handleRouteFromNotification reads.
 */
public final class UcNotificationManager {
    private static final String CHANNEL_ID = "user_com";
    private static final UcNotificationManager INSTANCE = new UcNotificationManager();

    private UcNotificationManager() {
    }

    public static UcNotificationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before handleNotification, because the system does not show notifications posted to
     * a channel that does not exist.
     */
    public void init(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "User.com", NotificationManager.IMPORTANCE_DEFAULT));
    }

    public void handleNotification(Context context, Map<String, String> data) {
        String pushId = data.get("id");
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra("user_com_notification", "true")
                .putExtra("id", pushId);
        // The id comes from the push id's hash, so a second push with the same id replaces the one
        // already shown, and every push without an id shares 0.
        int notificationId = pushId == null ? 0 : pushId.hashCode();
        // FLAG_UPDATE_CURRENT makes a reused request code carry this push's extras instead of an
        // earlier push's; FLAG_IMMUTABLE sets the mutability that API 31 and later require.
        PendingIntent tap = PendingIntent.getActivity(context, notificationId, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("message"))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build();
        context.getSystemService(NotificationManager.class).notify(notificationId, notification);
    }
}
