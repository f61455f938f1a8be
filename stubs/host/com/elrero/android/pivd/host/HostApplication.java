// Stand-in host for the device under Robolectric: installs the key store provider and the native-library directory, then starts the app's real Application.
package com.elrero.android.pivd.host;

import com.elrero.android.pivd.DCEApplication;

import java.io.File;
import java.security.Security;

public class HostApplication extends DCEApplication {
    @Override
    public void onCreate() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new HostKeyStoreProvider());
        }
        getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        // As on a device, unbinding a service does not report it disconnected.
        org.robolectric.Shadows.shadowOf(this).setUnbindServiceCallsOnServiceDisconnected(false);
        super.onCreate();
    }
}
