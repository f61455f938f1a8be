/*
 * Provider whose every get() calls the module's provideSyncManager again.
 */
package shared;

import app.core.BluetoothSyncManager;

import javax.inject.Provider;

public final class SyncManagerFactory {
    private SyncManagerFactory() {
    }

    public static Provider<BluetoothSyncManager> create(ServiceModule module) {
        return () -> module.provideSyncManager();
    }
}
