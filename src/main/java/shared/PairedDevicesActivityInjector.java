/*
 * Fills the deviceManager field of PairedDevicesActivity with a BluetoothSyncManager, and fills
 * its credentialsProvider field.
 */
package shared;

import app.core.BluetoothSyncManager;
import app.core.CredentialsProvider;
import com.elrero.android.pivd.bluetooth.PairedDevicesActivity;

public final class PairedDevicesActivityInjector {
    private PairedDevicesActivityInjector() {
    }

    /**
     * injectSyncManager writes the field named deviceManager.
     */
    public static void injectSyncManager(PairedDevicesActivity instance, BluetoothSyncManager value) {
        instance.deviceManager = value;
    }

    public static void injectCredentialRepository(PairedDevicesActivity instance, CredentialsProvider value) {
        instance.credentialsProvider = value;
    }
}
