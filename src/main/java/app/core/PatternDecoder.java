package app.core;

import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.pdf417.PDF417Common;

import static com.google.zxing.pdf417.PDF417Common.BARS_IN_MODULE;
import static com.google.zxing.pdf417.PDF417Common.MODULES_IN_CODEWORD;

/**
 * Classifies 8-element run-length patterns against the symbol codes of {@link PDF417Common},
 * either by an exact match or by the nearest normalized pattern.
 */
public final class PatternDecoder {
    /** Each symbol code as its 8 run lengths, each divided by 17. */
    public static final float[][] patternTable = buildPatternTable();

    /** Precomputes the normalized pattern table from the symbol codes. */
    private static float[][] buildPatternTable() {
        float[][] table = new float[PDF417Common.SYMBOL_TABLE.length][BARS_IN_MODULE];
        for (int row = 0; row < PDF417Common.SYMBOL_TABLE.length; row++) {
            int code = PDF417Common.SYMBOL_TABLE[row];
            int length = 0;
            // Runs are read from the lowest bit upwards and stored from the last column back.
            for (int bit = 0; bit < BARS_IN_MODULE; bit++) {
                int first = code & 1;
                // Counts one run of equal bits; each shift brings the next bit into position 0.
                while ((code & 1) == first) {
                    length++;
                    code >>= 1;
                }
                // A run of 2 bits is stored as 2/17, about 0.118.
                table[row][BARS_IN_MODULE - bit - 1] = (float) length / MODULES_IN_CODEWORD;
                length = 0;
            }
        }
        return table;
    }

    /**
     * Finds the symbol code whose normalized pattern is nearest (lowest squared
     * Euclidean distance in 8-D) to the counts in {@code buffer} divided by their sum.
     * Stops summing a row as soon as it reaches the current best.
     */
    public static int nearestPattern(int[] buffer) {
        int sum = MathUtils.sum(buffer);
        float[] pattern = new float[BARS_IN_MODULE];
        // With a sum of 0 or 1 the pattern stays all zeros.
        if (sum > 1) {
            for (int i = 0; i < pattern.length; i++) {
                pattern[i] = buffer[i] / (float) sum;
            }
        }

        int bestMatch = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int row = 0; row < patternTable.length; row++) {
            float[] candidate = patternTable[row];
            float distance = 0;
            for (int col = 0; col < BARS_IN_MODULE; col++) {
                float diff = candidate[col] - pattern[col];
                distance += diff * diff;
                // The distance only grows, so once it reaches the best, this row cannot win.
                if (distance >= bestDistance) {
                    break;
                }
            }

            // Strict comparison keeps the earlier row when two distances tie.
            if (distance < bestDistance) {
                bestDistance = distance;
                bestMatch = PDF417Common.SYMBOL_TABLE[row];
            }
        }
        return bestMatch;
    }

    /**
     * Exact-match lookup: packs the pattern into an integer and returns it only if
     * {@link PDF417Common#getCodeword(int)} finds it, {@code -1} otherwise.
     */
    public static int packValid(int[] buffer) {
        int packed = packBits(buffer);
        int code = PDF417Common.getCodeword(packed);
        // Returns the packed bits, not the value found by the lookup.
        return code == -1 ? -1 : packed;
    }

    /**
     * Packs the run-length pattern into bits, first run in the highest bits:
     * runs at even positions are written as 1 bits, runs at odd positions as 0 bits.
     */
    public static int packBits(int[] buffer) {
        long data = 0;
        for (int i = 0; i < buffer.length; i++) {
            int bar = i % 2 == 0 ? 1 : 0;
            for (int j = 0; j < buffer[i]; j++) {
                // Runs [2, 1] give the bits 110, which is 6. Only the low 32 bits survive the
                // cast.
                data <<= 1;
                data |= bar;
            }
        }
        return (int) data;
    }

    /**
     * Full classification: first tries the exact lookup on the quantized pattern,
     * otherwise falls back to the nearest-pattern scan on the raw counts.
     */
    public static int decode(int[] data) {
        int result = packValid(quantize(data));

        return result == -1 ? nearestPattern(data) : result;
    }

    /**
     * Resamples the counts into 8 runs that add up to 17 modules, by sampling the
     * middle of each of 17 equal slices of the total width.
     */
    public static int[] quantize(int[] buffer) {
        float total = MathUtils.sum(buffer);
        int[] counts = new int[BARS_IN_MODULE];
        // The loop samples exactly 17 points, so the counts in the result always add up to 17.
        int runStart = 0;
        int pos = 0;
        for (int i = 0; i < MODULES_IN_CODEWORD; i++) {
            // Slice i is sampled at its middle, total/34 + i*total/17; with a total of 34 the
            // samples fall at 1, 3, 5 and so on. At most one run boundary is passed per sample.
            if (runStart + buffer[pos] <= total / (2 * MODULES_IN_CODEWORD) + i * total / MODULES_IN_CODEWORD) {
                runStart += buffer[pos];
                pos++;
            }
            counts[pos]++;
        }
        return counts;
    }
}
