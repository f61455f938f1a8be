package app.core;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;

/**
 * The SDK credential that answers for the phone when a paired computer talks to it.
 */
public class CredentialIdentity {
    private final SmartCredential smartCredential;

    public CredentialIdentity(SmartCredential smartCredential) {
        this.smartCredential = smartCredential;
    }

    public String getName() {
        return smartCredential.getName();
    }

    public SmartCredential getSmartCredential() {
        return smartCredential;
    }
}
