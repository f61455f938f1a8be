package app.core;

/**
 * Where flags read their values.
 */
public interface FlagContext {

    /** Returns the raw value stored for the flag {@code name}, or null when there is none. */
    Object getValue(String name);
}
