/*
 * Looks up an SDK credential by name in the SDK's credential store, which it reaches through the
 * provider's context, and wraps it as an app credential.
 */
package core;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;

/**
 * Finds the SDK's credentials for the activation service.
 */
public class CredentialRepository {
    public final SmartCredentialProvider provider;

    public CredentialRepository(SmartCredentialProvider provider) {
        this.provider = provider;
    }

    public EntrustCredential findCredential(String name) {
        SmartCredential smartCredential =
                SmartCredentialStore.getInstance(provider.getContext()).getSmartCredentialWithName(name);
        // A name with no match yields null. A match is wrapped with no PIN and a null certificate
        // map, so EntrustCredential reads the card's certificates itself.
        return smartCredential == null ? null
                : new EntrustCredential(provider.getContext(), smartCredential, null, null);
    }
}
