/*
 * Lazily created singleton that records whether the SDK's crypto setup has run. The flag is
 * static, so all callers share it; SmartCredentialStore reads it and sets it.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class SdkState {
    private static SdkState instance;
    private static boolean initialized;

    private SdkState() {
    }

    public static synchronized SdkState getInstance() {
        if (instance == null) {
            instance = new SdkState();
        }

        return instance;
    }

    public void setInitialized(boolean initialized) {
        SdkState.initialized = initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
