package com.elrero.android.pivd.pushnotification;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import shared.AppInjector;
import shared.NotificationHelper;

/**
 * Receives push messages; its notification helper is filled by the injection graph.
 */
public class PushNotificationService extends Service {
    public NotificationHelper notificationHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        AppInjector.get().inject(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
