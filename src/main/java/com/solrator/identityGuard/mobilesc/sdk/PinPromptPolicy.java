/*
 * Type-safe enum of two PIN prompt policies, TRANSACTION and SESSION, each identified by its label
 * string; valueOf maps a label back to the shared constant.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

/**
 * Policy for when the PIN is prompted: per transaction or per session.
 */
public class PinPromptPolicy implements Serializable
{
	private static final long serialVersionUID = -4221435620977648585L;
	private final String label;
	private PinPromptPolicy (String label) { this.label = label; }
 	public String toString() { return label; }
	public static final PinPromptPolicy
	  TRANSACTION = new PinPromptPolicy ("TRANSACTION"),
	  SESSION = new PinPromptPolicy ("SESSION");

	/**
	 * Exact, case-sensitive label match; null throws NullPointerException and an unknown label
	 * such as "session" throws IllegalArgumentException.
	 */
	public static PinPromptPolicy valueOf(String s) {
		if (s==null) throw new NullPointerException();
		for (int i=0; i<values.length; i++) {
			if (values[i].toString().equals (s)) {
				return values[i];
			}
		}
		throw new IllegalArgumentException ("No constant found for " + s);
	}
	private static final PinPromptPolicy[] values = new PinPromptPolicy[] {
		TRANSACTION, SESSION
	};
}
