/*
 * Static helpers that move data between byte arrays, hex strings, JSON arrays of numbers and gzip
 * streams, plus string, date and smart-card helpers. The JSON readers share one rule: strings are
 * parsed as decimal, Integer and Long values keep only their low byte, and elements of other types
 * stay zero. computeFingerprint reads five fixed-offset fields through separate readers that each
 * skip an optional 9F7F header, formats them with toHex16 and toHex32, and appends a CRC-32 check
 * byte.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * utility class to convert data to and from byte array
 */
public class ByteArrayCodec {

    /**
     * Its third and fourth bytes, 9F 7F, are the same pair that the fingerprint readers treat as
     * an optional leading header.
     */
    public static final byte[] PREFIX_BYTES = {(byte) 0x80, (byte) 0xca, (byte) 0x9f, 0x7f, 0};
    public static final byte[] SELECT_COMMAND = {0, (byte) 0xa4, 0x04, 0, 7,
            (byte) 0xa0, 0, 0, 0, 3, 0, 0, 0};

    /**
     * Lowercase digits, used only by toHex; toHexByte, toHex16 and toHex32 produce uppercase
     * instead.
     */
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Formats the low byte of i as exactly two uppercase hex digits and keeps a leading zero, so
     * 0x0A gives "0A" and 0x1FF gives "FF".
     */
    private static String toHexByte(int i) {
        return (Integer.toHexString((i & 0xF0) >> 4) + Integer.toHexString(i & 0x0F)).toUpperCase();
    }

    /**
     * A quotingStyle of ' escapes only single quotes, " escapes only double quotes, and
     * backslashes are always doubled; with ' the input it's a\b becomes it\'s a\\b. Null input
     * returns null.
     */
    public static String escapeQuotes(String phrase, char quotingStyle) {
        if (phrase == null)
            return null;

        // Both flags start true, so a quotingStyle other than the two quote characters escapes
        // both kinds.
        boolean escapingBackSingleTick = true;
        boolean escapingBackDoubleTick = true;
        if (quotingStyle == '\'') {
            escapingBackSingleTick = true;
            escapingBackDoubleTick = false;
        } else if (quotingStyle == '\"') {
            escapingBackSingleTick = false;
            escapingBackDoubleTick = true;
        }

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < phrase.length(); i++) {
            switch (phrase.charAt(i)) {
                case '\"':
                    if (escapingBackDoubleTick) {
                        result.append('\\');
                    }
                    result.append('\"');
                    break;
                case '\'':
                    if (escapingBackSingleTick) {
                        result.append('\\');
                    }
                    result.append('\'');
                    break;
                case '\\':
                    result.append('\\');
                    result.append('\\');
                    break;
                default:
                    result.append(phrase.charAt(i));
                    break;
            }
        }

        return result.toString();
    }

    /**
     * Scans left to right and resumes after each inserted replacement, so the inserted text is
     * never searched again: "aaa" with "a" replaced by "aa" gives "aaaaaa". Null text returns the
     * empty string.
     */
    public static String replaceAll(String text, String find, String replace) {
        if (text == null)
            return "";

        int pointer = 0;
        StringBuffer result = new StringBuffer();
        while (true) {
            pointer = text.indexOf(find, pointer);
            if (pointer == -1)
                break;
            result.append(text.substring(0, pointer));
            result.append(replace);
            result.append(text.substring(pointer + find.length()));

            // The whole string is rebuilt for each match, so pointer stays a valid index into the
            // updated text.
            text = result.toString();

            result.delete(0, result.length());

            pointer = pointer + replace.length();
        }

        return text;
    }

    /**
     * The formatter's zone is set to UTC, so the literal Z matches the printed time whatever the
     * device's zone. A new SimpleDateFormat is made for each call, so no formatter state is shared
     * between callers.
     */
    public static String formatUtcDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    public static String toHex(byte[] data) {
        char[] chars = new char[data.length * 2];

        for (int i = 0; i < data.length; i++) {
            // Masking makes negative bytes unsigned before the shift; {0x0A, (byte) 0xFF} gives
            // "0aff".
            int v = data[i] & 0xFF;
            chars[i * 2] = HEX_CHARS[v >>> 4];
            chars[i * 2 + 1] = HEX_CHARS[v & 0x0F];
        }

        return new String(chars);
    }

    public static BigInteger toBigInteger(JSONArray array) {
        return toBigInteger(array, true);
    }

    /**
     * Builds a big-endian BigInteger. With setSignByte a zero byte is put in front, so the result
     * is never negative: [255] gives 255, while without it the same array gives -1.
     */
    public static BigInteger toBigInteger(JSONArray array, boolean setSignByte) {
        byte[] data = new byte[array.length() + (setSignByte ? 1 : 0)];
        data[0] = 0; // ensure positive number
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            if (value instanceof String) {
                // "300" and 300 both give 44, the low byte of 0x12C.
                data[i + (setSignByte ? 1 : 0)] = Integer.valueOf((String) value).byteValue();
            } else if (value instanceof Integer) {
                data[i + (setSignByte ? 1 : 0)] = ((Integer) value).byteValue();
            } else if (value instanceof Long) {
                data[i + (setSignByte ? 1 : 0)] = ((Long) value).byteValue();
            }
        }

        return new BigInteger(data);
    }

    /**
     * Decodes pairs of hex digits of either case. An odd length gets a leading zero first, so
     * "abc" decodes as "0abc" to {0x0A, (byte) 0xBC}.
     */
    public static byte[] fromHex(String hex) {
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Formats the low 16 bits of i as exactly four uppercase hex digits, so 0x1A gives "001A".
     */
    private static String toHex16(int i) {
        return (Integer.toHexString((i & 0xF000) >> 12) + Integer.toHexString((i & 0x0F00) >> 8) + Integer.toHexString((i & 0xF0) >> 4) + Integer.toHexString(i & 0x0F)).toUpperCase();
    }

    /**
     * If the text is not a JSON array it is tried as a single decimal number, keeping its low
     * byte, so "7" gives {7}; anything else gives an empty array.
     */
    public static byte[] parseByteArray(String jsonValue) {
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(jsonValue);
            int len = jsonArray.length();
            byte[] result = new byte[len];
            for (int i = 0; i < len; i++) {
                Object value = jsonArray.opt(i);
                if (value instanceof String) {
                    result[i] = Integer.valueOf((String) value).byteValue();
                } else if (value instanceof Integer) {
                    result[i] = ((Integer) value).byteValue();
                } else if (value instanceof Long) {
                    result[i] = ((Long) value).byteValue();
                }
            }

            return result;
        } catch (JSONException ex) {
            // jsonValue may simply have a byte serialized out;  try parsing that value directly
            try {
                return new byte[]{Integer.valueOf(jsonValue).byteValue()};
            } catch (NumberFormatException exNumberConvert) {
            }
            return new byte[0];
        }
    }

    /**
     * Same element conversion as parseByteArray but for an already parsed array; here a
     * non-numeric string throws NumberFormatException, because nothing catches it.
     */
    public static byte[] toByteArray(JSONArray jsonArray) {
        int len = jsonArray.length();
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            Object value = jsonArray.opt(i);
            if (value instanceof String) {
                result[i] = Integer.valueOf((String) value).byteValue();
            } else if (value instanceof Integer) {
                result[i] = ((Integer) value).byteValue();
            } else if (value instanceof Long) {
                result[i] = ((Long) value).byteValue();
            }
        }

        return result;
    }

    /**
     * Decompresses a complete gzip stream held in memory; null input returns null. The
     * GZIPInputStream constructor reads the header and throws IOException for non-gzip data before
     * the try, when nothing is open yet.
     */
    public static byte[] gunzip(byte[] value) throws IOException {

        if (null == value)
            return null;

        ByteArrayInputStream bin = new ByteArrayInputStream(value);
        InputStream streamIn = new GZIPInputStream(bin);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int numBytesRead;
        try {
            // Reads 1024-byte chunks until end of stream; the finally block closes the gzip
            // stream, and with it the byte source, even if inflating fails partway.
            while ((numBytesRead = streamIn.read(buffer)) != -1) {
                outStream.write(buffer, 0, numBytesRead);
            }
        } finally {
            streamIn.close();
        }

        return outStream.toByteArray();
    }

    /**
     * Formats i as exactly eight uppercase hex digits. The top nibble is masked with 0x0F after
     * the shift because >> is arithmetic: with the sign bit set it would otherwise give -1,
     * printed as ffffffff instead of one digit.
     */
    private static String toHex32(int i) {
        return (Integer.toHexString((i & 0xF0000000) >> 28 & 0x0F) + Integer.toHexString((i & 0x0F000000) >> 24) + Integer.toHexString((i & 0x00F00000) >> 20)
                + Integer.toHexString((i & 0x000F0000) >> 16) + Integer.toHexString((i & 0xF000) >> 12) + Integer.toHexString((i & 0x0F00) >> 8)
                + Integer.toHexString((i & 0xF0) >> 4) + Integer.toHexString(i & 0x0F)).toUpperCase();
    }

    /**
     * Unsigned decimal values in brackets: {-1, 2} gives "[255,2]", and null or empty gives "[]".
     */
    public static String toIntArrayString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                sb.append(data[i] & 0xFF);
                if (i < data.length - 1) {
                    sb.append(",");
                }
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * The same unsigned values as toIntArrayString, put into a JSONArray; null gives an empty
     * array, and toByteArray reverses it.
     */
    public static JSONArray toJsonArray(byte[] data) {
        JSONArray array = new JSONArray();
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                array.put(data[i] & 0xFF);
            }
        }
        return array;
    }

    /**
     * The result has 26 chars: 4+4+4+4+8 hex digits from offsets 0, 2, 16, 10 and 12, then 2 check
     * digits. Each field reads as zero when fewer than 10 bytes, or fewer than the field's own end,
     * follow the optional 9F7F header.
     */
    public static String computeFingerprint(byte[] value) {
        // Each reader checks its own bound. A 16-byte array without a header yields the first four
        // fields and the int at 12 but zero for the short at 16, which needs 18 bytes; with a
        // header, 3 more bytes are needed for each.
        String fields = toHex16(readFirstUint16(value))
                + toHex16(readSecondUint16(value))
                + toHex16(readShortAt16(value))
                + toHex16(readShortAt10(value))
                + toHex32(readIntAt12(value));
        // append the low byte of the CRC-32 of the hex string as a check value
        return (fields + toHexByte(crc32(fields.getBytes()) & 0xff)).toUpperCase();
    }

    /**
     * True only when the last two bytes are 90 00, the ISO 7816 success status word at the end of
     * a smart-card response; null or shorter arrays give false.
     */
    public static boolean hasSuccessStatus(byte[] result) {
        boolean success = false;
        if (result != null && result.length >= 2) {
            success = Arrays.equals(new byte[]{(byte) 0x90, (byte) 0}, Arrays.copyOfRange(result, result.length - 2, result.length));
        }
        return success;
    }

    /**
     * Reads the big-endian 16-bit value at offset 0 after the optional header. The first length
     * check also keeps the header test from indexing past a short array.
     */
    private static int readFirstUint16(byte[] value) {
        if (value.length < 10)
            return 0;

        // skip a leading 9F7F tag header if present
        int ofs = 0;
        // A header is recognised by its first two bytes only; the third byte, skipped with them,
        // is not examined.
        int magicMarker = ((value[0] & 0xff) << 8) | (value[1] & 0xff);
        if (magicMarker == 0x9f7f)
            ofs += 3;

        // After the header is skipped, 10 bytes must still remain, so an array with a header needs
        // at least 13.
        if ((value.length - ofs) < 10)
            return 0;

        return ((value[ofs + 0] & 0xff) << 8) + (value[ofs + 1] & 0xff);
    }

    private static int readSecondUint16(byte[] value) {
        if (value.length < 10)
            return 0;

        // skip a leading 9F7F tag header if present
        int ofs = 0;
        int magicMarker = ((value[0] & 0xff) << 8) | (value[1] & 0xff);
        if (magicMarker == 0x9f7f)
            ofs += 3;

        if ((value.length - ofs) < 10)
            return 0;

        // Offset 2, the second big-endian 16-bit field.
        return ((value[ofs + 2] & 0xff) << 8) + (value[ofs + 3] & 0xff);
    }

    private static int readShortAt16(byte[] value) {
        if (value.length < 10)
            return 0;

        // skip a leading 9F7F tag header if present
        int ofs = 0;
        int magicMarker = ((value[0] & 0xff) << 8) | (value[1] & 0xff);
        if (magicMarker == 0x9f7f)
            ofs += 3;

        // Needs 18 bytes after the header because the field ends at offset 17.
        if ((value.length - ofs) < 18)
            return 0;

        return ((value[ofs + 16] & 0xff) << 8) + (value[ofs + 16 + 1] & 0xff);
    }

    private static int readShortAt10(byte[] value) {
        if (value.length < 10)
            return 0;

        // skip a leading 9F7F tag header if present
        int ofs = 0;
        int magicMarker = ((value[0] & 0xff) << 8) | (value[1] & 0xff);
        if (magicMarker == 0x9f7f)
            ofs += 3;

        // Needs 12 bytes to cover offsets 10 and 11.
        if ((value.length - ofs) < 12)
            return 0;

        return ((value[ofs + 10] & 0xff) << 8) + (value[ofs + 10 + 1] & 0xff);
    }

    private static int readIntAt12(byte[] value) {
        if (value.length < 10)
            return 0;

        // skip a leading 9F7F tag header if present
        int ofs = 0;
        int magicMarker = ((value[0] & 0xff) << 8) | (value[1] & 0xff);
        if (magicMarker == 0x9f7f)
            ofs += 3;

        if ((value.length - ofs) < 16)
            return 0;

        // Combines four bytes big-endian; a first byte of 0x80 or more makes the int negative,
        // which toHex32 still prints as eight digits.
        return ((value[ofs + 12] & 0xff) << 24) + ((value[ofs + 12 + 1] & 0xff) << 16) + ((value[ofs + 12 + 2] & 0xff) << 8) + (value[ofs + 12 + 3] & 0xff);
    }

    /**
     * Standard reflected CRC-32: initial value all ones, polynomial 0xEDB88320 taken least
     * significant bit first, result complemented. "123456789" gives 0xCBF43926, for which
     * computeFingerprint would append "26".
     */
    private static int crc32(byte[] buffer) {
        final int polynomial = 0xEDB88320;

        int crc = 0xFFFFFFFF;

        for (int index = 0; index < buffer.length; ++index) {
            // Only the low 8 bits of the xor are used, so masking removes the sign extension of a
            // negative byte.
            int temp = (crc ^ buffer[index]) & 0xFF;
            for (int i = 0; i < 8; i++) {
                boolean flag = ((temp & 1) == 1);
                temp >>>= 1;
                if (flag) temp ^= polynomial;
            }
            // The unsigned shift keeps the register from sign-extending while the byte's
            // eight-step division result in temp is folded in.
            crc = (crc >>> 8) ^ temp;
        }

        return ~crc;
    }


}
