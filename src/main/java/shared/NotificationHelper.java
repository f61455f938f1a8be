package shared;

/**
 * Shows push notifications through the shared push client.
 */
public class NotificationHelper {
    public final PushClient pushClient;

    public NotificationHelper(PushClient pushClient) {
        this.pushClient = pushClient;
    }
}
