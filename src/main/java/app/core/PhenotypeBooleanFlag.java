package app.core;

import android.util.Log;

public final class PhenotypeBooleanFlag extends PhenotypeFlagBase<Boolean> {
    public PhenotypeBooleanFlag(FlagContext context, String name, Boolean defaultValue) {
        super(context, name, defaultValue, null);
    }

    /**
     * Accepts a Boolean, or a String that matches one of the patterns. Anything else, including
     * null, is logged and gives null.
     */
    @Override
    public final Boolean coerceValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String valueString = (String) value;
            if (BooleanPatterns.TRUE_PATTERN.matcher(valueString).matches()) {
                return Boolean.TRUE;
            }
            if (BooleanPatterns.FALSE_PATTERN.matcher(valueString).matches()) {
                return Boolean.FALSE;
            }
        }
        String name = super.getName();
        String obj = String.valueOf(value);
        // 28 is the length of the two fixed parts. For example, name "x" and value "maybe" give a
        // capacity of 1 + 28 + 5 = 34.
        StringBuilder sb = new StringBuilder(String.valueOf(name).length() + 28 + String.valueOf(obj).length());
        sb.append("Invalid boolean value for ");
        sb.append(name);
        sb.append(": ");
        sb.append(obj);
        Log.e("PhenotypeFlag", sb.toString());
        return null;
    }
}
