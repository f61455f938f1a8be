package com.solrator.identityGuard.mobilesc.sdk;

/**
 * This class represents the PIN rules for a given smart credential.
 */
public class SmartCredentialPinRules {
	private PinRulesValue digitPolicy;

	private PinRulesValue lowercasePolicy;

	private int minimumLength;

	private boolean pinUpdateAllowed;

	private PinRulesValue specialCharactersPolicy;

	private PinRulesValue uppercasePolicy;

	/**
	 * Digit means the ASCII range '0'..'9'. Blank or whitespace-only input counts as having none.
	 */
	private boolean containsDigit(String str) {
		if (str == null || str.trim().equals(""))
			return false;

		for (int i = 0; i < str.length(); i++) {
			// Characters between '/' and ':' exclusive, which are exactly '0' through '9'.
			if (str.charAt(i) > '/' && str.charAt(i) < ':')
				return true;
		}

		return false;
	}

	private boolean containsUppercase(String str) {
		if (str == null || str.trim().equals(""))
			return false;

		for (int i = 0; i < str.length(); i++) {
			// Characters between '@' and '[' exclusive, which are exactly 'A' through 'Z'.
			if (str.charAt(i) > '@' && str.charAt(i) < '[')
				return true;
		}

		return false;
	}

	private boolean containsLowercase(String str) {
		if (str == null || str.trim().equals(""))
			return false;

		for (int i = 0; i < str.length(); i++) {
			// Characters between '`' and '{' exclusive, which are exactly 'a' through 'z'.
			if (str.charAt(i) > '`' && str.charAt(i) < '{')
				return true;
		}

		return false;
	}

	/**
	 * Special means printable ASCII (32..126) that is neither a letter nor a digit; space (32)
	 * counts as special. Non-ASCII characters match none of the four classes.
	 */
	private boolean containsSpecialCharacter(String str) {
		if (str == null || str.trim().equals(""))
			return false;

		for (int i = 0; i < str.length(); i++) {
			// These ranges are 32-47, 58-64, 91-96 and 123-126, the gaps around the digits and
			// letters.
			if (str.charAt(i) > 31 && str.charAt(i) < 48)
				return true;
			else if (str.charAt(i) > 57 && str.charAt(i) < 65)
				return true;
			else if (str.charAt(i) > 90 && str.charAt(i) < 97)
				return true;
			else if (str.charAt(i) > 122 && str.charAt(i) < 127)
				return true;
		}

		return false;
	}

	/**
	 * Get a boolean indicator of whether a given PIN can be entered using a numeric keyboard.
	 * 
	 * @return A boolean value indicating whether the PIN can be entered using a numeric keyboard.
	 */
	public boolean canUseNumericKeyboard() {
		// True only when digits are not forbidden and every other character class is NOT_ALLOWED.
		// Any unset policy makes equals() throw NullPointerException.
		return !getDigitPolicy().equals(PinRulesValue.NOT_ALLOWED) && getLowercasePolicy().equals(PinRulesValue.NOT_ALLOWED) && getUppercasePolicy().equals(PinRulesValue.NOT_ALLOWED)
				&& getSpecialCharactersPolicy().equals(PinRulesValue.NOT_ALLOWED);
	}

	/**
	 * Get a boolean indicator of whether a given PIN matches all of the PIN rules.
	 * 
	 * @param pin The PIN to be checked.
	 * @return A boolean value indicating whether or not the PIN matches all of the PIN rules.
	 */
	public boolean doesPinMatchAllPolicies(String pin) {
		// Every rule must hold; the null and empty checks are repeated so each sub-check also
		// stands alone.
		return pin != null && !pin.equals("") && doesPinMatchDigitPolicy(pin) && doesPinMatchLengthPolicy(pin) && doesPinMatchLowercasePolicy(pin) && doesPinMatchSpecialCharactersPolicy(pin)
				&& doesPinMatchUppercasePolicy(pin);
	}

	/**
	 * Get a boolean indicator of whether the digit policy of the PIN is met.
	 * 
	 * @param pin The PIN to be checked.
	 * @return A boolean value indicating whether the digit policy of the PIN is met.
	 */
	public boolean doesPinMatchDigitPolicy(String pin) {
		// REQUIRED needs at least one digit and NOT_ALLOWED needs none; any other value accepts
		// either.
		return pin != null && !pin.equals("") && (!getDigitPolicy().equals(PinRulesValue.REQUIRED) || containsDigit(pin)) && (!getDigitPolicy().equals(PinRulesValue.NOT_ALLOWED) || !containsDigit(pin));
	}

	/**
	 * Get a boolean indicator of whether the length policy of the PIN is met.
	 * 
	 * @param pin The PIN to be checked.
	 * @return A boolean value indicating whether the length policy of the PIN is met.
	 */
	public boolean doesPinMatchLengthPolicy(String pin) {
		// Besides the minimum, there is a fixed maximum of 8 characters: a 9-character PIN always
		// fails whatever minimumLength is.
		return pin != null && !pin.equals("") && pin.length() >= getMinimumLength() && pin.length() < 9;
	}

	/**
	 * Get a boolean indicator of whether the lowercase policy of the PIN is met.
	 * 
	 * @param pin The PIN to be checked.
	 * @return A boolean value indicating whether the lowercase policy of the PIN is met.
	 */
	public boolean doesPinMatchLowercasePolicy(String pin) {
		return pin != null && !pin.equals("") && (!getLowercasePolicy().equals(PinRulesValue.REQUIRED) || containsLowercase(pin)) && (!getLowercasePolicy().equals(PinRulesValue.NOT_ALLOWED) || !containsLowercase(pin));
	}

	/**
	 * Get a boolean indicator of whether the special characters policy of the PIN is met.
	 * 
	 * @param pin The PIN to be checked.
	 * @return A boolean value indicating whether the special characters policy of the PIN is met.
	 */
	public boolean doesPinMatchSpecialCharactersPolicy(String pin) {
		return pin != null && !pin.equals("") && (!getSpecialCharactersPolicy().equals(PinRulesValue.REQUIRED) || containsSpecialCharacter(pin))
				&& (!getSpecialCharactersPolicy().equals(PinRulesValue.NOT_ALLOWED) || !containsSpecialCharacter(pin));
	}

	/**
	 * Get a boolean indicator of whether the uppercases policy of the PIN is met.
	 * 
	 * @param pin The PIN to be checked.
	 * @return A boolean value indicating whether the uppercases policy of the PIN is met.
	 */
	public boolean doesPinMatchUppercasePolicy(String pin) {
		return pin != null && !pin.equals("") && (!getUppercasePolicy().equals(PinRulesValue.REQUIRED) || containsUppercase(pin)) && (!getUppercasePolicy().equals(PinRulesValue.NOT_ALLOWED) || !containsUppercase(pin));
	}

	/**
	 * Get whether the PIN is allowed to contain numeric (0 - 9) characters.
	 * 
	 * @return A PinRulesValue enum representing whether the PIN is allowed to contain numeric characters.
	 */
	public PinRulesValue getDigitPolicy() {
		return digitPolicy;
	}

	/**
	 * Get whether the PIN is allowed to contain lowercase (a - z) characters.
	 * 
	 * @return A PinRulesValue enum representing whether the PIN is allowed to contain lowercase characters.
	 */
	public PinRulesValue getLowercasePolicy() {
		return this.lowercasePolicy;
	}

	/**
	 * Get the minimum length of the PIN.
	 * 
	 * @return Integer value indicating the minimum length of the PIN.
	 */
	public int getMinimumLength() {
		return this.minimumLength;
	}

	/**
	 * Get whether the PIN is allowed to contain special characters (! @ # + = etc.).
	 * 
	 * @return A PinRulesValue enum representing whether the PIN is allowed to contain special characters.
	 */
	public PinRulesValue getSpecialCharactersPolicy() {
		return specialCharactersPolicy;
	}

	/**
	 * Get whether the PIN is allowed to contain uppercase (A - Z) characters.
	 * 
	 * @return A PinRulesValue enum representing whether the PIN is allowed to contain uppercase characters.
	 */
	public PinRulesValue getUppercasePolicy() {
		return uppercasePolicy;
	}

	/**
	 * Get a boolean indicator of whether or not PIN update is allowed for this smart credential.
	 * 
	 * @return A boolean value indicating whether or not PIN update is allowed for this smart credential.
	 */
	public boolean isPinUpdateAllowed() {
		return pinUpdateAllowed;
	}

	/**
	 * Set whether the PIN is allowed to contain numeric (0 - 9) characters.
	 * 
	 * @param digitPolicy A PinRulesValue enum representing whether the PIN is allowed to contain numeric characters.
	 */
	public void setDigitPolicy(PinRulesValue digitPolicy) {
		this.digitPolicy = digitPolicy;
	}

	/**
	 * Set a boolean indicator of whether or not PIN update is allowed for this smart credential.
	 * 
	 * @param pinUpdateAllowed A boolean value indicating whether or not PIN update is allowed for this smart credential.
	 */
	public void setIsPinUpdateAllowed(boolean pinUpdateAllowed) {
		this.pinUpdateAllowed = pinUpdateAllowed;
	}

	/**
	 * Set whether the PIN is allowed to contain lowercase (a - z) characters.
	 * 
	 * @param lowercasePolicy A PinRulesValue enum representing whether the PIN is allowed to contain lowercase characters.
	 */
	public void setLowercasePolicy(PinRulesValue lowercasePolicy) {
		this.lowercasePolicy = lowercasePolicy;
	}

	/**
	 * Set the minimum length of the PIN.
	 * 
	 * @param minimumLength Integer value indicating the minimum length of the PIN.
	 */
	public void setMinimumLength(int minimumLength) {
		this.minimumLength = minimumLength;
	}

	/**
	 * Set whether the PIN is allowed to contain special characters (! @ # + = etc.).
	 * 
	 * @param specialCharactersPolicy A PinRulesValue enum representing whether the PIN is allowed to contain special characters.
	 */
	public void setSpecialCharactersPolicy(PinRulesValue specialCharactersPolicy) {
		this.specialCharactersPolicy = specialCharactersPolicy;
	}

	/**
	 * Set whether the PIN is allowed to contain uppercase (A - Z) characters.
	 * 
	 * @param uppercasePolicy A PinRulesValue enum representing whether the PIN is allowed to contain uppercase characters.
	 */
	public void setUppercasePolicy(PinRulesValue uppercasePolicy) {
		this.uppercasePolicy = uppercasePolicy;
	}
}
