package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * An exception that indicates that the PIN
 * supplied to a smart credential failed authentication.
 * <p>The attempts remaining on the PIN are indicated by {@link #getAttemptsRemaining()}.
 */
public class PinInvalidException extends IdentityGuardSCException
{
	private int attemptsRemaining;

	/**
	 * Create an instance.
	 * @param attemptsRemaining The number of attempts remaining before the PIN is blocked.
	 */
	public PinInvalidException(final int attemptsRemaining)
	{
		// Zero attempts remaining yields the blocked wording instead of a count, matching
		// isBlocked.
		super("The smart credential PIN provided is invalid. "
			+ (attemptsRemaining == 0 ? "The smart credential PIN is blocked."
				: "There are " + attemptsRemaining + " attempts remaining."));

		this.attemptsRemaining = attemptsRemaining;
	}

	/**
	 * Get the number of failed PIN attempts remaining.
	 * @return The number of failed PIN attempts remaining.
	 * @see #isBlocked()
	 */
	public int getAttemptsRemaining()
	{
		return attemptsRemaining;
	}

	/**
	 * Indicate the PIN is blocked.
	 * @return True if the PIN is blocked.
	 * @see #getAttemptsRemaining()
	 */
	public boolean isBlocked()
	{ 
		// Only exactly zero counts as blocked; a negative count is reported as not blocked.
		return attemptsRemaining == 0;
	}
}
