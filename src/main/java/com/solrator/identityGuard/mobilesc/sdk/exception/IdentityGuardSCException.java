/*
 * Base exception whose message can be set or replaced after construction; getMessage falls back to
 * the class name when no message is held, and toString returns that same text.
 */
package com.solrator.identityGuard.mobilesc.sdk.exception;

public class IdentityGuardSCException extends Exception
{
	private String message;	

	public IdentityGuardSCException()
	{
	}

	public IdentityGuardSCException(final String message)
	{
		this.message = message;
	}

	@Override
	public String getMessage()
	{
		String m = message;

		if (m == null)
		{
			m = getClass().getName();
		}

		return m;
	}

	public void setMessage(final String message)
	{
		this.message = message;
	}

	@Override
	public String toString()
	{
		return getMessage();
	}
}
