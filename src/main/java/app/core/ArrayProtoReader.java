/*
 * Decodes protobuf wire format straight from a window of a byte array, with pos moving forward and
 * never past limit. Nested messages narrow limit through limitTo and widen it back with popLimit,
 * while depth counts nesting against recursionLimit. readTag records lastTag, which readMessage
 * and group skipping check. Reads declared without a checked exception turn a parse failure into
 * an IllegalStateException.
 */
package app.core;

import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * A {@link ProtoReader} over a region of a byte array.
 */
public final class ArrayProtoReader extends ProtoReader {
    private final byte[] buffer;
    private int pos;
    /** Index where reading stops: the region's end, or the limit pushed last. */
    private int limit;
    /** Messages being read by {@link #readMessage} at the moment. */
    private int depth;

    /**
     * limit starts at off + len, so a reader built with off 4 and len 10 reads indexes 4 through
     * 13.
     */
    public ArrayProtoReader(byte[] buf, int off, int len) {
        this.buffer = buf;
        this.pos = off;
        this.limit = off + len;
    }

    private static InvalidProtocolBufferException truncated() {
        return new InvalidProtocolBufferException(
                "While parsing a protocol message, the input ended unexpectedly.");
    }

    private void checkAvailable(int length) throws InvalidProtocolBufferException {
        if (length < 0) {
            throw new InvalidProtocolBufferException("Negative length: " + length);
        }
        // Comparing with limit - pos rather than pos + length keeps a huge length from overflowing
        // past the check.
        if (length > limit - pos) {
            throw truncated();
        }
    }

    /** Moves past {@code length} bytes and returns the index of the first. */
    private int take(int length) throws InvalidProtocolBufferException {
        checkAvailable(length);
        int start = pos;
        pos += length;
        return start;
    }

    /** Stops reading {@code length} bytes on; returns the limit to hand back to popLimit. */
    private int limitTo(int length) throws InvalidProtocolBufferException {
        checkAvailable(length);
        int oldLimit = limit;
        // The check above keeps the new limit inside the old one, so a nested message cannot read
        // beyond its parent.
        limit = pos + length;
        return oldLimit;
    }

    private long littleEndian(int size) throws InvalidProtocolBufferException {
        int start = take(size);
        long value = 0;
        // Bytes are folded from last to first so the first byte ends lowest: 01 02 00 00 gives
        // 0x0201, 513; the mask stops a negative byte from sign-extending.
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (buffer[start + i] & 0xFF);
        }
        return value;
    }

    // The reads declared without a checked exception fail unchecked on bad input.
    private long varint() {
        try {
            return readRawVarint64();
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    private long fixed(int size) {
        try {
            return littleEndian(size);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkLastTagWas(int value) throws InvalidProtocolBufferException {
        if (lastTag != value) {
            throw new InvalidProtocolBufferException("Protocol message end-group tag did not match expected tag.");
        }
    }

    @Override
    public void skipRawBytes(int length) throws InvalidProtocolBufferException {
        take(length);
    }

    @Override
    public boolean isAtEnd() {
        // True at the end of the innermost pushed limit, not only at the end of the array.
        return pos == limit;
    }

    @Override
    public void popLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public int pushLimit(int limit) throws InvalidProtocolBufferException {
        return limitTo(limit);
    }

    @Override
    public <T extends MessageLite> T readMessage(ProtoParser<T> parser,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        int length = readRawVarint32();
        if (depth >= recursionLimit) {
            throw new InvalidProtocolBufferException("Protocol message had too many levels of nesting.");
        }
        int oldLimit = limitTo(length);
        depth++;
        T message = parser.parsePartialFrom(this, extensionRegistry);
        // A nested message must end by running into its limit, where readTag yields 0; ending on
        // an end-group tag fails here, before depth and limit are restored.
        checkLastTagWas(0);
        depth--;
        popLimit(oldLimit);
        return message;
    }

    @Override
    public String readStringRequireUtf8() throws InvalidProtocolBufferException {
        int length = readRawVarint32();
        try {
            // A fresh decoder reports malformed input, so bad UTF-8 throws here, unlike
            // readString; take checks the bounds before the buffer is wrapped.
            return StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(buffer, take(length), length)).toString();
        } catch (CharacterCodingException e) {
            throw new InvalidProtocolBufferException("Protocol message had invalid UTF-8.");
        }
    }

    @Override
    public ByteString readByteString() throws InvalidProtocolBufferException {
        int length = readRawVarint32();
        int start = take(length);
        return ByteString.copyFrom(buffer, start, length);
    }

    @Override
    public boolean readBool() {
        return varint() != 0;
    }

    @Override
    public double readDouble() throws InvalidProtocolBufferException {
        return Double.longBitsToDouble(littleEndian(8));
    }

    @Override
    public int readEnum() {
        return (int) varint();
    }

    @Override
    public int readFixed32() {
        // fixed returns the four bytes as an unsigned long and the cast keeps the bits: FF FF FF
        // FF reads as -1.
        return (int) fixed(4);
    }

    @Override
    public long readFixed64() {
        return fixed(8);
    }

    @Override
    public float readFloat() throws InvalidProtocolBufferException {
        return Float.intBitsToFloat((int) littleEndian(4));
    }

    @Override
    public int readInt32() {
        return (int) varint();
    }

    @Override
    public long readInt64() {
        return varint();
    }

    @Override
    public int readRawVarint32() throws InvalidProtocolBufferException {
        // Keeps the low 32 bits, so a negative int32 written as ten bytes comes back negative.
        return (int) readRawVarint64();
    }

    @Override
    public long readRawVarint64() throws InvalidProtocolBufferException {
        long value = 0;
        // Seven bits per byte, lowest group first, at most ten bytes (shifts 0 to 63); a clear
        // high bit, seen as a non-negative signed byte, ends it: AC 02 gives 44 + 2 * 128 = 300.
        for (int shift = 0; shift < 64; shift += 7) {
            // Checked against limit, so a varint cannot run into the enclosing message's bytes.
            if (pos == limit) {
                throw truncated();
            }
            byte b = buffer[pos++];
            value |= (long) (b & 0x7F) << shift;
            if (b >= 0) {
                return value;
            }
        }
        throw new InvalidProtocolBufferException("Protocol message contained a malformed varint.");
    }

    @Override
    public int readSFixed32() {
        return (int) fixed(4);
    }

    @Override
    public long readSFixed64() {
        return fixed(8);
    }

    @Override
    public int readSInt32() {
        int n = (int) varint();
        // ZigZag decoding: 3 gives 1 ^ -1 = -2 and 4 gives 2 ^ 0 = 2.
        return (n >>> 1) ^ -(n & 1);
    }

    @Override
    public long readSInt64() throws InvalidProtocolBufferException {
        long n = readRawVarint64();
        return (n >>> 1) ^ -(n & 1);
    }

    @Override
    public String readString() throws InvalidProtocolBufferException {
        int length = readRawVarint32();
        return new String(buffer, take(length), length, StandardCharsets.UTF_8);
    }

    @Override
    public int readTag() throws InvalidProtocolBufferException {
        if (isAtEnd()) {
            // Setting lastTag to 0 at the end is what lets readMessage's checkLastTagWas(0) pass.
            lastTag = 0;
            return 0;
        }
        lastTag = readRawVarint32();
        // The field number is the tag above its three wire-type bits; 0x08 is field 1, wire type
        // 0, and field 0 is refused.
        if ((lastTag >>> 3) == 0) {
            throw new InvalidProtocolBufferException("Protocol message contained an invalid tag (zero).");
        }
        return lastTag;
    }

    @Override
    public int readUInt32() throws InvalidProtocolBufferException {
        return readRawVarint32();
    }

    @Override
    public long readUInt64() {
        return varint();
    }

    /** Skips the field whose tag was just read; returns false for an end-group tag. */
    @Override
    public boolean skipField(int tag) throws InvalidProtocolBufferException {
        switch (tag & 7) {
            case 0:
                readRawVarint64();
                return true;
            case 1:
                take(8);
                return true;
            case 2:
                take(readRawVarint32());
                return true;
            // A group ends at the first end-group tag or at the limit; either way the last tag
            // must be this field's end-group tag, so 0x0B expects 0x0C and running out of input
            // fails.
            case 3:
                int next;
                do {
                    next = readTag();
                } while (next != 0 && skipField(next));
                checkLastTagWas((tag & ~7) | 4);
                return true;
            case 4:
                // Tells the caller an end-group tag was read; lastTag still holds it.
                return false;
            case 5:
                take(4);
                return true;
            default:
                throw new InvalidProtocolBufferException("Protocol message tag had invalid wire type.");
        }
    }
}
