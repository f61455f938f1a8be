package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

/**
 * The SDK's client of the registration server.
 * (Skeleton written by the lead so that the app compiles: keep the constructor
 * SmartCredentialProvider(Context), getContext() and the activate signature; fill in activate.)
 */
public class SmartCredentialProvider {
    private final Context context;

    public SmartCredentialProvider(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Registers the credential with the server its provider URL names and runs the server's
     * encode session on its card.
     */
    public ActivateResult activate(SmartCredential smartCredential, ActivateParms parms)
            throws IdentityGuardSCException {
        throw new IdentityGuardSCException("Activation is not available");
    }
}
