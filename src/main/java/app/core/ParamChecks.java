package app.core;

/**
 * Null checks of parameters, naming the parameter in the failure.
 */
public final class ParamChecks {

    public static void checkNotNull(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter " + paramName + " must not be null");
        }
    }
}
