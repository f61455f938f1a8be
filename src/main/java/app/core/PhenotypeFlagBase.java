package app.core;

/**
 * A named flag read from a {@link FlagContext}: the first {@link #get()} reads and coerces the
 * stored value and keeps it; a missing or unusable value gives the default.
 */
public abstract class PhenotypeFlagBase<T> {
    private final FlagContext context;
    private final String name;
    private final T defaultValue;
    private T cachedValue;

    /**
     * @param cachedValue the value to answer with, or null to read it from the context.
     */
    public PhenotypeFlagBase(FlagContext context, String name, T defaultValue, T cachedValue) {
        this.context = context;
        this.name = name;
        this.defaultValue = defaultValue;
        this.cachedValue = cachedValue;
    }

    public String getName() {
        return name;
    }

    /** Returns the value as T, or null when it cannot be one. */
    public abstract T coerceValue(Object value);

    public final synchronized T get() {
        if (cachedValue == null) {
            Object value = context.getValue(name);
            T coerced = value == null ? null : coerceValue(value);
            cachedValue = coerced == null ? defaultValue : coerced;
        }
        return cachedValue;
    }
}
