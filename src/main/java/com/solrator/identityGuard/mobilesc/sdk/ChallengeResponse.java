package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

/**
 * The user's answer to a security challenge, written as the status of the response XML.
 */
public class ChallengeResponse implements Serializable {

	private static final long serialVersionUID = 5112938472316084651L;
	private final String label;
	private ChallengeResponse (String label) { this.label = label; }
	public String toString() { return label; }

	/**
	 * The user confirmed the challenge.
	 */
	public static final ChallengeResponse CONFIRM = new ChallengeResponse ("CONFIRM");
	/**
	 * The user rejected the challenge.
	 */
	public static final ChallengeResponse REJECT = new ChallengeResponse ("REJECT");

	/**
	 * Equality compares labels so that deserialized copies equal the constants.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if ((obj == null) || (getClass() != obj.getClass()))
			return false;
		return label.equals(((ChallengeResponse) obj).label);
	}

	@Override
	public int hashCode() {
		return label.hashCode();
	}
}
