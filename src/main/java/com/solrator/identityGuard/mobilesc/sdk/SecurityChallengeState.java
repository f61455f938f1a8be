package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

/**
 * The enum for possible Security Challenge states. 
 */
public class SecurityChallengeState implements Serializable {

	private static final long serialVersionUID = 387017368533457388L;
	private final String label;
	private SecurityChallengeState (String label) { this.label = label; }
	public String toString() { return label; }

	/**
	 * Specifies the SecurityChallenge State as being Polled
	 */
	public static final SecurityChallengeState POLLED = new SecurityChallengeState ("POLLED");
    /**
	 * Specifies the value of SecurityChallenge State as being Fetched
	 */
	public static final SecurityChallengeState FETCHED = new SecurityChallengeState ("FETCHED");
	/**
	 * Specifies the value of SecurityChallenge State as being Completed
	 */
	public static final SecurityChallengeState COMPLETED = new SecurityChallengeState ("COMPLETED");
	
	 /**
     * Returns the first <code>SecurityChallengeState</code> constant matching the specified string.
     *
     * @param s the string for which to find a matching enum
     * @return the constant
     * @exception NullPointerException if <code>s</code> is <code>null</code>
     * @exception IllegalArgumentException if no match found
     */
	public static SecurityChallengeState valueOf(String s) {
		if (s==null) throw new NullPointerException();
		for (int i=0; i<values.length; i++) {
			if (values[i].toString().equals (s))
				return values[i];
		}
        throw new IllegalArgumentException ("No constant found for " + s);
	}
	/**
	 * Equality compares labels so that deserialized copies equal the constants; == is unreliable
	 * after serialization.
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
	  SecurityChallengeState object = (SecurityChallengeState)obj;
	  return ((label == null) ? (object.label == null) : (label.equals(object.label)));    	
	}

    /**
     * The hash code is derived only from the label, matching equals; a null label hashes to 0.
     */
    @Override
    public int hashCode() {
      int result = 0;
      result += ((label != null) ? label.hashCode() : 0);
      return result;
    }
    
	/**
	 * The array must follow the constant declarations, or static initialization would store nulls
	 * and valueOf would fail.
	 */
	private static final SecurityChallengeState[] values = new SecurityChallengeState[] {
		POLLED,
		FETCHED,
		COMPLETED
	};
}
