/*
 * Guards that return the argument they accept, so they can sit inside an assignment.
 */
package app.core;

/**
 * Argument checks that fail at once.
 */
public final class Checks {

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }

    public static String checkNotEmpty(String value) {
        // Null and the empty string fail; a string of spaces passes.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return value;
    }
}
