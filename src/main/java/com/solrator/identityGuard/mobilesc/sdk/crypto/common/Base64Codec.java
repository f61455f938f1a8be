package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 text coding and the byte/word helpers the digests and the file store share.
 */
public final class Base64Codec {

    private Base64Codec() {
    }

    /**
     * Encodes data as Base64, URL-safe when asked, broken into lines of lineLength characters
     * (0 for a single line).
     */
    public static String encode(byte[] data, boolean urlSafe, int lineLength) {
        String text = (urlSafe ? Base64.getUrlEncoder() : Base64.getEncoder()).encodeToString(data);
        if (lineLength <= 0 || text.length() <= lineLength) {
            return text;
        }
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < text.length(); i += lineLength) {
            if (i > 0) {
                lines.append('\n');
            }
            lines.append(text, i, Math.min(text.length(), i + lineLength));
        }
        return lines.toString();
    }

    /**
     * Decodes Base64 in either alphabet; line breaks are skipped.
     */
    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text.replace('-', '+').replace('_', '/'));
    }

    /**
     * Reads count big-endian words from in at inOffset into out at outOffset.
     */
    public static void bytesToInts(byte[] in, int inOffset, int[] out, int outOffset, int count) {
        for (int i = 0; i < count; i++) {
            int p = inOffset + (i << 2);
            out[outOffset + i] = (in[p] << 24) | ((in[p + 1] & 0xff) << 16) | ((in[p + 2] & 0xff) << 8) | (in[p + 3] & 0xff);
        }
    }

    /**
     * Writes every word of in, big-endian, into out from outOffset.
     */
    public static void intsToBytes(int[] in, byte[] out, int outOffset) {
        for (int i = 0; i < in.length; i++) {
            int p = outOffset + (i << 2);
            out[p] = (byte) (in[i] >>> 24);
            out[p + 1] = (byte) (in[i] >>> 16);
            out[p + 2] = (byte) (in[i] >>> 8);
            out[p + 3] = (byte) in[i];
        }
    }

    /**
     * Zeroes length bytes from offset; a negative length clears to the end.
     */
    public static void clear(byte[] buffer, int offset, int length) {
        Arrays.fill(buffer, offset, length < 0 ? buffer.length : offset + length, (byte) 0);
    }

    public static void clear(int[] buffer, int offset, int length) {
        Arrays.fill(buffer, offset, length < 0 ? buffer.length : offset + length, 0);
    }

    /**
     * Replaces the 8-byte big-endian serialVersionUID oldUid with newUid in the first length bytes
     * of a serialized stream: every occurrence when all is set, else the first. Returns the patched
     * copy, or null when oldUid does not occur.
     */
    public static byte[] replaceSerialVersionUID(long oldUid, long newUid, byte[] data, int length, boolean all) {
        byte[] result = null;
        for (int p = 0; p + 8 <= length; p++) {
            boolean match = true;
            for (int i = 0; i < 8 && match; i++) {
                match = data[p + i] == (byte) (oldUid >>> (56 - 8 * i));
            }
            if (match) {
                if (result == null) {
                    result = Arrays.copyOf(data, length);
                }
                for (int i = 0; i < 8; i++) {
                    result[p + i] = (byte) (newUid >>> (56 - 8 * i));
                }
                if (!all) {
                    break;
                }
                p += 7;
            }
        }
        return result;
    }
}
