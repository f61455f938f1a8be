package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

/**
 * The enum for possible Security Challenge Modes. 
 */
public class SecurityChallengeMode implements Serializable {

	private static final long serialVersionUID = -5378873685487472444L;
	private final String label;
	private SecurityChallengeMode (String label) { this.label = label; }
	public String toString() { return label; }

	/**
	 * Specifies the mode as being Authentication
	 */
	public static final SecurityChallengeMode AUTHENTICATION = new SecurityChallengeMode ("AUTHENTICATION");
    /**
	 * Specifies the mode as being Transaction
	 */
	public static final SecurityChallengeMode TRANSACTION = new SecurityChallengeMode ("TRANSACTION");
	/**
	 * Specifies the mode as being Signing
	 */
	public static final SecurityChallengeMode SIGNING = new SecurityChallengeMode ("SIGNING");
	/**
	 * Specifies the mode as Anonymous
	 */
	public static final SecurityChallengeMode ANONOYMOUS = new SecurityChallengeMode ("ANONOYMOUS");
	
	 /**
     * Returns the first <code>SecurityChallengeMode</code> constant matching the specified string.
     *
     * @param s the string for which to find a matching enum
     * @return the constant
     * @exception NullPointerException if <code>s</code> is <code>null</code>
     * @exception IllegalArgumentException if no match found
     */
	public static SecurityChallengeMode valueOf(String s) {
		if (s==null) throw new NullPointerException();
		for (int i=0; i<values.length; i++) {
			if (values[i].toString().equals (s))
				return values[i];
		}
        throw new IllegalArgumentException ("No constant found for " + s);
	}
	/**
	 * Equality is by label, not identity, so an instance recreated by deserialization still equals
	 * the constant even though == fails.
	 */
	@Override
	public boolean equals(Object obj) {
	  if (this == obj)
	  {
	  	return true;
	  }
	  if ( (obj == null) || (getClass() != obj.getClass()) )
	  {
		return false;
	  }
	  SecurityChallengeMode object = (SecurityChallengeMode)obj;
	  return ((label == null) ? (object.label == null) : (label.equals(object.label)));    	
	}

    /**
     * This is consistent with equals: equal labels give equal hash codes.
     */
    @Override
    public int hashCode() {
      int result = 0;
      result += ((label != null) ? label.hashCode() : 0);
      return result;
    }
    
	/**
	 * The order of lookup follows this array; it must stay below the constants, whose values it
	 * copies during static initialization.
	 */
	private static final SecurityChallengeMode[] values = new SecurityChallengeMode[] {
		AUTHENTICATION,
		TRANSACTION,
		SIGNING,
		ANONOYMOUS
	};
}
