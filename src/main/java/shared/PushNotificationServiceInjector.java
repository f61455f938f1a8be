/*
 * Gives PushNotificationService its NotificationHelper, which holds a PushClient.
 */
package shared;

import com.elrero.android.pivd.pushnotification.PushNotificationService;

public final class PushNotificationServiceInjector {
    private PushNotificationServiceInjector() {
    }

    public static void injectNotificationHelper(PushNotificationService instance, NotificationHelper value) {
        instance.notificationHelper = value;
    }
}
