// Stand-in host for the device under Robolectric: installs the key store provider and the native-library directory,
// resets the SDK's singletons as a new process would, plays the system's part for services (creates, starts and binds
// them), then starts the app's real Application.
package com.elrero.android.pivd.host;

import com.elrero.android.pivd.DCEApplication;

import java.io.File;
import java.security.Security;

public class HostApplication extends DCEApplication {
    /** The SDK's process-wide singletons, which a new process starts without. */
    private static final String[][] SINGLETONS = {
            {"com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore", "instance"},
            {"com.solrator.identityGuard.mobilesc.sdk.SdkState", "instance"},
            {"com.solrator.identityGuard.mobilesc.sdk.DataStore", "context", "optionsStore", "btOptionsStore"},
            {"com.solrator.identityGuard.mobilesc.sdk.crypto.android.KeyManager", "instance"},
            {"com.solrator.identityGuard.mobilesc.sdk.credential.CredentialMigration", "instance"},
            {"com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCardChannel", "instance"},
            {"com.solrator.identityGuard.mobilesc.sdk.nfc.NfcService", "instance"},
            {"com.solrator.identityGuard.mobilesc.sdk.nfc.HostApduServiceImpl", "instance"},
            {"com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.BluetoothLEService", "instance"},
    };

    /**
     * Robolectric runs each test in the same class loader, so what a process would lose at its end
     * is dropped here: the SDK's singletons and the device's keys.
     */
    public static void resetProcessState() {
        try {
            for (String[] entry : SINGLETONS) {
                Class<?> cls = Class.forName(entry[0]);
                for (int i = 1; i < entry.length; i++) {
                    java.lang.reflect.Field field = cls.getDeclaredField(entry[i]);
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        HostKeyStoreProvider.KEYS.clear();
    }

    private final java.util.Map<android.content.ComponentName, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();

    /**
     * The system's part of starting a service: the first start (or the first after it stopped
     * itself) creates it, each start runs its onStartCommand, and binding to it hands out its binder.
     */
    @Override
    public android.content.ComponentName startService(android.content.Intent intent) {
        android.content.ComponentName name = intent.getComponent();
        if (name != null && services.containsKey(name)
                && org.robolectric.Shadows.shadowOf(services.get(name).get()).isStoppedBySelf()) {
            // A service that stopped itself is gone; the next start creates it anew.
            services.remove(name).destroy();
        }
        if (name != null && !services.containsKey(name)) {
            try {
                org.robolectric.android.controller.ServiceController<?> service = org.robolectric.Robolectric.buildService(
                        Class.forName(name.getClassName()).asSubclass(android.app.Service.class), intent).create();
                services.put(name, service);
                org.robolectric.Shadows.shadowOf(this).setComponentNameAndServiceForBindService(name, service.get().onBind(intent));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        if (name != null) {
            services.get(name).startCommand(0, services.size());
        }
        return super.startService(intent);
    }

    @Override
    public void onCreate() {
        resetProcessState();
        // As on a device, unbinding does not report the service as disconnected.
        org.robolectric.Shadows.shadowOf(this).setUnbindServiceCallsOnServiceDisconnected(false);
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new HostKeyStoreProvider());
        }
        getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        super.onCreate();
    }
}
