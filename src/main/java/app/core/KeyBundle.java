package app.core;

import java.util.Arrays;

/**
 * A secret held as characters, such as a card PIN, that can be wiped once used.
 */
public class KeyBundle implements Cloneable {
    private final char[] chars;

    public KeyBundle(char[] chars) {
        this.chars = chars;
    }

    public char[] getChars() {
        return chars;
    }

    public void clear() {
        Arrays.fill(chars, '\0');
    }

    @Override
    public KeyBundle clone() {
        return new KeyBundle(chars.clone());
    }
}
