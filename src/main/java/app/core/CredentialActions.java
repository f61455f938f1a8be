package app.core;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;

/**
 * Actions on a credential that more than one screen takes.
 */
public final class CredentialActions {
    private CredentialActions() {
    }

    /**
     * Removes a deleted credential from the app's list (removeLocalCopy) and from the SDK's store
     * on this device (removeFromDevice), where it may still be held.
     */
    public static void removeCredential(Credential credential, boolean removeLocalCopy, boolean removeFromDevice,
                                        Context context, CredentialsProvider credentialsProvider) {
        if (removeLocalCopy) {
            credentialsProvider.removeCredential(credential.getCredentialId());
        }
        if (removeFromDevice) {
            SmartCredentialStore store = SmartCredentialStore.getInstance(context);
            SmartCredential smartCredential = store.getSmartCredentialWithName(credential.getName());
            if (smartCredential != null) {
                store.deleteSmartCredential(smartCredential);
            }
        }
    }
}
