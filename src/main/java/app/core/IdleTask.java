package app.core;

/**
 * A {@link Runnable} that does nothing.
 */
public final class IdleTask implements Runnable {
	/**
	 * Has no state; every instance behaves the same.
	 */
	public final void run() {};
}
