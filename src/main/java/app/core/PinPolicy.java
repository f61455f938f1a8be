package app.core;

/**
 * The length rule a new PIN has to meet before it goes to the card; both bounds are inclusive.
 */
public interface PinPolicy {
    /** The shortest PIV PIN, used until the card's own rules are read. */
    int DEFAULT_MIN_LENGTH = 6;

    /** The card keeps at most 8 PIN characters (SmartCredentialPinRules' length rule). */
    int MAX_LENGTH = 8;

    int getMinLength();

    int getMaxLength();
}
