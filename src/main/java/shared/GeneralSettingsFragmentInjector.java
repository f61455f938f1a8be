/*
 * Stores the graph's BluetoothSyncManager in the bluetoothSyncManager field of
 * GeneralSettingsFragment, replacing any value it held.
 */
package shared;

import app.core.BluetoothSyncManager;
import com.elrero.android.pivd.ui.settings.GeneralSettingsFragment;

public final class GeneralSettingsFragmentInjector {
    private GeneralSettingsFragmentInjector() {
    }

    public static void injectSyncManager(GeneralSettingsFragment instance, BluetoothSyncManager value) {
        instance.bluetoothSyncManager = value;
    }
}
