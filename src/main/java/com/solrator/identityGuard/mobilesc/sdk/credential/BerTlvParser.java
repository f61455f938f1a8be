/*
 * Splits the first BER-TLV element off a byte array in one pass, using a state machine: state 0
 * reads the tag, 1 a second tag byte, 2 the length, 3 further long-form length bytes, and 4 copies
 * value bytes and then leftover bytes. The value and remainder arrays are sized as soon as the
 * length is known, and their sizes add up to the bytes still unread, so state 4 fills both
 * exactly. A malformed tag or length throws from the constructor.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

public class BerTlvParser {

    private int tag;
    private int length;
    private byte[] value;
    private byte[] remainder;

    private int lengthBytesRemaining;

    /**
     * For 5F 20 02 41 42 FF the tag is 0x5F20, the value {0x41, 0x42} and the remainder {0xFF};
     * input that ends before the length leaves value and remainder null.
     */
    public BerTlvParser(byte[] tlvData) throws Exception {
        int state = 0;
        int valueIndex = 0;
        int remainderIndex = 0;

        for (int i = 0; i < tlvData.length; i++) {
            switch (state) {
                case 0:
                    tag = tlvData[i] & 0xFF;
                    // all five low bits set: the tag continues in the next byte
                    if ((tag & 0x1F) == 0x1F) {
                        state = 1;
                    } else {
                        state = 2;
                    }
                    break;
                case 1:
                    tag = (tag << 8) | (tlvData[i] & 0xFF);
                    // A second tag byte must end the tag (high bit clear) and be at least 0x1F, so
                    // tags longer than two bytes are rejected.
                    if ((tag & 0x80) != 0 || (tag & 0xFF) < 0x1F) {
                        throw new Exception("Invalid 2 byte BER-TLV tag found.");
                    }
                    state = 2;
                    break;
                case 2:
                    // The byte is signed, but any value with the high bit set takes the long-form
                    // branch, so short-form lengths run from 0 to 127.
                    length = tlvData[i];
                    if ((length & 0x80) == 0x80) {
                        length = 0x0;
                        lengthBytesRemaining = (tlvData[i] & 0x7F);
                        if (lengthBytesRemaining == 0x0) {
                            throw new Exception("Invalid Data: Length of length is 0.");
                        }
                        state = 3;
                        break;
                    }
                    checkLength(length, tlvData.length - i - 1);
                    value = new byte[length];
                    remainder = new byte[tlvData.length - i - 1 - length];
                    state = 4;
                    break;
                case 3:
                    // Long-form length bytes are big-endian, so 82 01 00 gives 256.
                    length = (length << 8) + (tlvData[i] & 0xFF);
                    if (lengthBytesRemaining != 0x1) {
                        lengthBytesRemaining--;
                    } else {
                        checkLength(length, tlvData.length - i - 1);
                        value = new byte[length];
                        remainder = new byte[tlvData.length - i - 1 - length];
                        state = 4;
                    }
                    break;
                case 4:
                    if (valueIndex < length) {
                        value[valueIndex] = tlvData[i];
                        valueIndex++;
                    } else {
                        remainder[remainderIndex] = tlvData[i];
                        remainderIndex++;
                    }
                    break;
                default:
                    throw new Exception("Invalid BER-TLV parser state.");
            }
        }
    }

    /**
     * A negative length comes from four or more length bytes overflowing int, as with 84 80 00 00
     * 00.
     */
    private static void checkLength(int length, int available) throws Exception {
        if (length < 0 || length > available) {
            throw new Exception("Invalid Data: Length exceeds available data.");
        }
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    public byte[] getRemainder() {
        return remainder;
    }
}
