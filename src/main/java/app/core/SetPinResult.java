package app.core;

/**
 * Outcome of replacing the activation PIN with the user's own.
 */
public enum SetPinResult {
    OK,
    GENERAL_ERROR
}
