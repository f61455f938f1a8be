/*
 * Boolean flag that converts raw stored values to Boolean. It takes Boolean objects as they are
 * and strings that match the shared true or false patterns; any other value is logged and yields
 * null.
 */
package app.core;

import android.util.Log;

public final class PhenotypeBooleanFlag extends PhenotypeFlagBase<Boolean> {
    public PhenotypeBooleanFlag(FlagContext context, String name, Boolean defaultValue) {
        super(context, name, defaultValue, null);
    }

    @Override
    public final Boolean coerceValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String valueString = (String) value;
            // TRUE_PATTERN is tested first, so a string that matched both patterns would yield
            // true. A string that matches neither, or any other type including null, falls through
            // to the log line.
            if (BooleanPatterns.TRUE_PATTERN.matcher(valueString).matches()) {
                return Boolean.TRUE;
            }
            if (BooleanPatterns.FALSE_PATTERN.matcher(valueString).matches()) {
                return Boolean.FALSE;
            }
        }
        Log.e("PhenotypeFlag", "Invalid boolean value for " + getName() + ": " + value);
        return null;
    }
}
