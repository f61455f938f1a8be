package com.solrator.identityGuard.mobilesc.sdk;

/**
 * Enumerates the status of a smart credential.
 */
public class SmartCredentialActivationStatus {
	/**
	 * The smart credential is activated.
	 */
	public static final SmartCredentialActivationStatus ACTIVATED = new SmartCredentialActivationStatus("Activated");

	/**
	 * The smart credential is partially activated.
	 */
	public static final SmartCredentialActivationStatus PARTIALLY_ACTIVATED = new SmartCredentialActivationStatus("Partially Activated");

	/**
	 * The smart credential is not activated.
	 */
	public static final SmartCredentialActivationStatus NOT_ACTIVATED = new SmartCredentialActivationStatus("Not Activated");

	/**
	 * The activation status of the smart credential is unknown.
	 */
	public static final SmartCredentialActivationStatus UNKNOWN = new SmartCredentialActivationStatus("Unknown");

	/**
	 * valueOf searches this array, so any new constant must be added here as well.
	 */
	private static final SmartCredentialActivationStatus allStatuses[] = { ACTIVATED, NOT_ACTIVATED, PARTIALLY_ACTIVATED, UNKNOWN };
	private final String label;

	private SmartCredentialActivationStatus(String label) {
		this.label = label;
	}

	/**
	 * Return the SmartCredentialActivationStatus object represented by the given string.
	 * 
	 * @param statusString A String object containing the smart credential activation status.
	 * @return A SmartCredentialActivationStatus object containing the status string.
	 */
	public static SmartCredentialActivationStatus valueOf(String statusString) {
		// Matching uses the display label, for example "Partially Activated", not the field name,
		// and it is case-sensitive.
		if (statusString == null)
			throw new NullPointerException();
		for (int i = 0; i < allStatuses.length; i++)
			if (allStatuses[i].toString().equals(statusString))
				return allStatuses[i];
		throw new IllegalArgumentException("No constant found for " + statusString);
	}

	/**
	 * Return the SmartCredentialActivationStatus object in string format.
	 * 
	 * @return The string.
	 */
	@Override
	public String toString() {
		return label;
	}
}
