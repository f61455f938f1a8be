/*
 * Static setters that assign a BluetoothSyncManager's handler, context, preferences and
 * credentialsProvider fields directly, each overwriting what was there. injectApplication stores
 * the Application in the field named context.
 */
package shared;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import app.core.BluetoothSyncManager;
import app.core.CredentialsProvider;

public final class SyncManagerInjector {
    private SyncManagerInjector() {
    }

    public static void injectHandler(BluetoothSyncManager instance, Handler value) {
        instance.handler = value;
    }

    public static void injectApplication(BluetoothSyncManager instance, Application value) {
        instance.context = value;
    }

    public static void injectPreferences(BluetoothSyncManager instance, SharedPreferences value) {
        instance.preferences = value;
    }

    public static void injectCredentialRepository(BluetoothSyncManager instance, CredentialsProvider value) {
        instance.credentialsProvider = value;
    }
}
