/*
 * Type-safe enum of three PIN rule values, NOT_ALLOWED, ALLOWED and REQUIRED, each returning its
 * label from toString.
 */
package com.solrator.identityGuard.mobilesc.sdk;

/**
 * The enum for PIN rule values.
 */
public class PinRulesValue
{
	private final String label;
	private PinRulesValue(String label) { this.label = label; }
 	@Override
	public String toString() { return label; }

	public final static PinRulesValue NOT_ALLOWED = new PinRulesValue("NOT_ALLOWED");
	public final static PinRulesValue ALLOWED = new PinRulesValue("ALLOWED");
	public final static PinRulesValue REQUIRED = new PinRulesValue("REQUIRED");

	
	/**
	 * Compares s with each label in array order; null throws NullPointerException and no match
	 * throws IllegalArgumentException.
	 */
	public static PinRulesValue valueOf(String s) {
		if (s==null) throw new NullPointerException();
		for (int i=0; i<values.length; i++) {
			if (values[i].toString().equals (s)) {
				return values[i];
			}
		}
		throw new IllegalArgumentException ("No constant found for " + s);
	}
	
	
	/**
	 * Declared after the constants so that static initialization fills it with the instances
	 * already created.
	 */
	private static final PinRulesValue[] values = new PinRulesValue[] {
		NOT_ALLOWED, ALLOWED, REQUIRED
	};
}
