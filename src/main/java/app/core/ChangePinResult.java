package app.core;

/**
 * Outcome of changing the PIN of the active credential.
 */
public enum ChangePinResult {
    OK,
    OLD_PIN_INCORRECT,
    GENERAL_ERROR,
    NO_ACTIVE_CREDENTIAL
}
