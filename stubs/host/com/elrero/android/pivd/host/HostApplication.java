// Stand-in host for the device under Robolectric: installs the key store provider and the native-library directory, then starts the app's real Application.
package com.elrero.android.pivd.host;

import com.elrero.android.pivd.DCEApplication;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;

import java.io.File;
import java.security.Security;

public class HostApplication extends DCEApplication {
    @Override
    public void onCreate() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new HostKeyStoreProvider());
        }
        getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        // A new process reads the SDK's store from its file: the store loaded by an earlier app in this JVM goes.
        try {
            java.lang.reflect.Field store = SmartCredentialStore.class.getDeclaredField("instance");
            store.setAccessible(true);
            store.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
