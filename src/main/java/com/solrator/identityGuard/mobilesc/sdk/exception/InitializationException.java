package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * Thrown when an SDK store is used before the SDK has been initialized with a context.
 */
public class InitializationException extends IdentityGuardSCException
{
	public InitializationException(final String message)
	{
		super(message);
	}
}
