package app.core;

/**
 * Outcome of setting a new PIN with the unblock response to the card's challenge.
 */
public enum ResetPinResult {
    OK,
    UNBLOCK_RESPONSE_INCORRECT,
    NO_ACTIVE_CREDENTIAL
}
