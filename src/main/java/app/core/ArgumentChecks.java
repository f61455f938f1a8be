/*
 * Static guards that throw unchecked exceptions at once; checkNotNull returns its argument so it
 * can wrap an expression, and only checkEquals and fail put a message in the exception.
 */
package app.core;

/**
 * Checks of arguments and state that fail fast with an exception.
 */
public final class ArgumentChecks {
    private ArgumentChecks() {
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static void checkTrue(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkState(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }

    public static void checkEquals(Object actual, Object expected) {
        // Same reference passes, so two nulls pass; a null actual against a non-null expected
        // fails without calling equals.
        if (actual != expected && (actual == null || !actual.equals(expected))) {
            throw new IllegalStateException("Expected " + expected + " but was " + actual);
        }
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
