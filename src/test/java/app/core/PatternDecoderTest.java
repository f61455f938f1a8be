/*
 * Builds bar and space widths from a PDF417 symbol value and checks that PatternDecoder maps them
 * back, whether they are exact, scaled or slightly noisy.
 */
package app.core;

import com.google.zxing.pdf417.PDF417Common;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PatternDecoderTest {
    /** The 8 run lengths of a 17-module symbol, first run from its highest bit. */
    private static int[] runs(int symbol) {
        // Walks bits 16 down to 0, growing the current run and moving on where a bit differs from
        // the one below it; a value starting 11100 opens with runs of 3 and 2.
        int[] runs = new int[8];
        int run = 0;
        for (int bit = 16; bit >= 0; bit--) {
            runs[run]++;
            if (bit > 0 && ((symbol >> bit) & 1) != ((symbol >> (bit - 1)) & 1)) {
                run++;
            }
        }
        return runs;
    }

    @Test
    public void decodesExactScaledAndNoisyPatterns() {
        int symbol = PDF417Common.SYMBOL_TABLE[100];
        int[] exact = runs(symbol);
        assertEquals(symbol, PatternDecoder.decode(exact));
        int[] scaled = exact.clone();
        for (int i = 0; i < scaled.length; i++) {
            scaled[i] *= 3;
        }
        assertEquals(symbol, PatternDecoder.decode(scaled));
        // Moving one module from the last run to the first keeps the total width at 51 modules,
        // and nearestPattern must still find the symbol.
        scaled[0] += 1;
        scaled[7] -= 1;
        assertEquals(symbol, PatternDecoder.nearestPattern(scaled));
        // A run of 10 among seven runs of 1 is expected to be rejected with -1.
        assertEquals(-1, PatternDecoder.packValid(new int[] {10, 1, 1, 1, 1, 1, 1, 1}));
    }
}
