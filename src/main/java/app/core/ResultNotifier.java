/*
 * Posts and removes one notification under a fixed id, so a new activation outcome replaces any
 * earlier one instead of adding to it.
 */
package app.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the outcome of an activation that ended while its screen was paused, as a notification
 * that opens the next screen.
 */
public class ResultNotifier {
    public static final String CHANNEL_ID = "activation";
    public static final int NOTIFICATION_ID = 1;

    public void show(Context context, String text, Intent intent) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists is allowed on every call, and the outcome text
        // also becomes the channel's name.
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, text, NotificationManager.IMPORTANCE_DEFAULT));
        // FLAG_UPDATE_CURRENT replaces the extras of any earlier pending intent with request code
        // 0 with this intent's extras, and FLAG_IMMUTABLE stops other apps from changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Auto-cancel removes the notification after a tap, and dismiss removes it in other cases.
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }

    public void dismiss(Context context) {
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }
}
