/*
 * Keeps one shared instance that holds the package name, icon id, title and description used for
 * notifications. Callers get it with getInstance and set the fields before anything reads them.
 * Until they are set, the strings are null and the icon is zero; setters store values as given,
 * without checks.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class NotificationConfig {
    /**
     * Created at class load, so getInstance never returns null and every caller sees the same
     * settings.
     */
    private static final NotificationConfig INSTANCE = new NotificationConfig();
    private String packageName;
    private String notificationDescription;
    private int notificationIcon;
    private String notificationTitle;

    private NotificationConfig() {
    }

    public static NotificationConfig getInstance() {
        return INSTANCE;
    }

    public int getNotificationIcon() {
        return this.notificationIcon;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getNotificationDescription() {
        return this.notificationDescription;
    }

    public String getNotificationTitle() {
        return this.notificationTitle;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setNotificationDescription(String notificationDescription) {
        this.notificationDescription = notificationDescription;
    }

    public void setNotificationIcon(int notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }
}
