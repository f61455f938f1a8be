package com.solrator.identityGuard.mobilesc.sdk.util;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

/**
 * An interface used internally by the SDK to create instances of Credential objects.
 */
public interface CredentialFactory {

	/**
	 * Returns a new credential bound to the given context.
	 */
	SmartCredential createCredential(Context context) throws IdentityGuardSCException;
}
