package com.solrator.identityGuard.mobilesc.sdk.model;

/**
 * Counts consecutive samples below the baseline. Three misses lock, a fourth check disconnects,
 * and any sample at or above the baseline clears the count.
 */
public class RssiFilter
{

	/**
	 * Allow this many misses of <tt>baseline</tt> before determining we are too far away.
	 */
	private static final int ALLOWED_MISSES_TO_LOCKED = 3;

	/**
	 * Allow this many misses of <tt>baseline</tt> before determining we are too far away.
	 * 
	 * This looks at whether to disconnect rather than the state of a proximity lock.
	 */
	private static final int ALLOWED_MISSES_TO_DISCONNECT = ALLOWED_MISSES_TO_LOCKED + 1;

	private static final int MIN_POSSIBLE_RSSI = -100;
	private static final int MAX_POSSIBLE_RSSI = 0;

	/**
	 * Marks that no sample has been recorded yet.
	 */
	private static final int NO_SAMPLE = Integer.MAX_VALUE;

	/**
	 * The baseline we want to compare all samples against.
	 */
	private int baseline;

	/**
	 * The latest sample.
	 */
	private int sample;

	/**
	 * The number of consecutive misses.
	 */
	private int misses;

	/**
	 * -100 is the lowest accepted baseline, so clamped samples are never below it and never count
	 * as misses.
	 */
	public RssiFilter()
	{
		// normally the baseline will be given, but just in case, set the default to very low:
		setBaseline(MIN_POSSIBLE_RSSI);
	}

	/**
	 * Set the RSSI value below which the device will be considered disconnected.
	 * 
	 * @param aBaseline
	 *        A value between {@link #MIN_POSSIBLE_RSSI} and
	 * {@link #MAX_POSSIBLE_RSSI}, inclusive.
	 */
	public RssiFilter(final int aBaseline)
	{
		setBaseline(aBaseline);
	}

	/**
	 * Check to see if a disconnect should occur.
	 * 
	 * @return <tt>true</tt> if a disconnect should occur.
	 */
	public synchronized boolean checkDisconnect()
	{
		// The miss count is only incremented while the sample is below the baseline.
		if (sample < baseline && ++misses >= ALLOWED_MISSES_TO_DISCONNECT)
		{
			// Reset the value. This will prevent future checks from yielding disconnection
			// until the device reconnects.
			sample = MAX_POSSIBLE_RSSI;
			misses = 0;
			// Setting sample to 0 makes it no lower than any valid baseline, so later checks do
			// not count misses until a sample below the baseline arrives.
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Get the {@link #baseline} that was set.
	 * @return The {@link #baseline} value.
	 */
	public synchronized int getBaseline()
	{
		return baseline;
	}

	/**
	 * Get the latest {@link #sample} that was processed.
	 * @return The latest sample value.
	 */
	public synchronized int getLatestSample()
	{
		if (sample == NO_SAMPLE)
		{
			throw new IllegalStateException("No value yet");
		}
		return sample;
	}

	/**
	 * Set the RSSI value below which the device will be considered disconnected. Clears
	 * the latest sample and the miss count. Values out of range are ignored.
	 * 
	 * @param newBaseline
	 *        A value between {@link #MIN_POSSIBLE_RSSI} and
	 * {@link #MAX_POSSIBLE_RSSI}, inclusive.
	 */
	public synchronized void setBaseline(final int newBaseline)
	{
		// do bounds checking for sanity's sake:
		if (newBaseline < MIN_POSSIBLE_RSSI || newBaseline > MAX_POSSIBLE_RSSI)
		{
			// Out-of-range values leave the baseline, sample and count unchanged.
			return;
		}
		baseline = newBaseline;
		sample = NO_SAMPLE;
		misses = 0;
	}

	/**
	 * Values are clamped to -100..0; for example -120 is recorded as -100. Returns true once at
	 * least three consecutive misses have been seen.
	 */
	public synchronized boolean recordSample(short newValue)
	{
		// Apply some bounds checking to keep stuff sane.
		if (newValue < MIN_POSSIBLE_RSSI)
		{
			newValue = MIN_POSSIBLE_RSSI;
		}
		else if (newValue > MAX_POSSIBLE_RSSI)
		{
			newValue = MAX_POSSIBLE_RSSI;
		}
		sample = newValue;

		if (sample < baseline)
		{
			misses++;
		}
		else
		{
			// reset misses
			misses = 0;
		}

		return misses >= ALLOWED_MISSES_TO_LOCKED;
	}
}
