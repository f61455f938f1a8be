/*
 * Holds the SDK credential taken from an app credential and activates it with caller-supplied
 * parameters through a new SDK server client. prepare must run before activate, because activate
 * reads the smartCredential field that prepare sets; until then the field is null.
 */
package core;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.ActivateParms;
import com.solrator.identityGuard.mobilesc.sdk.ActivateResult;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

/**
 * Activates the prepared credential through the SDK's server client.
 */
public class CredentialActivator {
    public final Context context;
    public SmartCredential smartCredential;

    public CredentialActivator(Context context) {
        this.context = context;
    }

    public void prepare(EntrustCredential credential, Context context) {
        this.smartCredential = credential.smartCredential;
    }

    public ActivateResult activate(ActivateParms parms, Context context) throws IdentityGuardSCException {
        // Each call builds a new SmartCredentialProvider on the given context, and SDK failures
        // reach the caller as IdentityGuardSCException.
        return new SmartCredentialProvider(context).activate(smartCredential, parms);
    }
}
