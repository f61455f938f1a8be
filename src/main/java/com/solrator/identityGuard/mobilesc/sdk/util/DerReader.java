/*
 * Reads a DER-encoded SEQUENCE holding two INTEGERs, as in an RSA public key, and returns both as
 * non-negative BigIntegers. Every read advances one shared ByteBuffer position, so readIntegerPair
 * must take the sequence header first and then the two integers, in that order. Unexpected tags or
 * oversized lengths raise IdentityGuardSCException, and input that ends early raises the
 * ByteBuffer's BufferUnderflowException.
 */
package com.solrator.identityGuard.mobilesc.sdk.util;

import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class DerReader {
    private final ByteBuffer derBuf;

    public DerReader(byte[] derBytes) {
        derBuf = ByteBuffer.wrap(derBytes);
    }

    public BigInteger[] readIntegerPair() throws IdentityGuardSCException {
        if (readTag() != 0x30) {
            throw new IdentityGuardSCException("Invalid RSA Public Key Format received. SEQUENCE tag is missing");
        }
        // The sequence length is read only to move past it.
        readLength();
        return new BigInteger[] {
                readInteger(), readInteger()
        };
    }

    private BigInteger readInteger() throws IdentityGuardSCException {
        if (readTag() != 2) {
            throw new IdentityGuardSCException("Invalid RSA Public Key Format received. INTEGER tag is missing");
        }
        long length = readLength();
        // Checked before the cast to int, which would otherwise wrap a larger length to a wrong
        // array size.
        if (length > Integer.MAX_VALUE) {
            throw new IdentityGuardSCException("Invalid RSA Public Key Format received. Length is too long");
        }
        // Signum 1 reads the bytes as an unsigned magnitude, so a leading 0x00 pad does not change
        // the value. Example: 02 03 01 00 01 yields 65537.
        return new BigInteger(1, readBytes((int) length));
    }

    private int readTag() throws IdentityGuardSCException {
        int tag = readUnsignedByte();
        // Any identifier byte of 0x31 or more is rejected here; the callers then require exactly
        // 0x30 or 0x02.
        if (tag >= 0x31) {
            throw new IdentityGuardSCException("Invalid RSA Public Key Format received. Invalid identifier octets");
        }
        return tag;
    }

    private long readLength() throws IdentityGuardSCException {
        int lengthByte = readUnsignedByte();
        // Short form example: 0x40 is a length of 64. Long form example: 0x82 0x01 0x00 means two
        // length bytes follow, giving 256.
        if ((lengthByte & 0x80) == 0) {
            return lengthByte;
        }
        lengthByte &= 0x7F;
        byte[] lengthBytes = readBytes(lengthByte);
        BigInteger length = new BigInteger(1, lengthBytes);
        if (length.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
            throw new IdentityGuardSCException("Invalid RSA Public Key Format received. Length is too long");
        }
        return length.longValue();
    }

    private int readUnsignedByte() {
        return readByte() & 0xFF;
    }

    public byte readByte() {
        return derBuf.get();
    }

    private byte[] readBytes(int numBytes) {
        byte[] bytes = new byte[numBytes];
        derBuf.get(bytes);
        return bytes;
    }

}
