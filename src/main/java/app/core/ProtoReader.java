/*
 * Base for protobuf wire-format readers. Subclasses supply the tag, field, scalar, string and
 * message reads along with the limit push and pop. The base keeps the recursion and size limits,
 * the last tag and the skip flag. The static factory builds an array-backed reader whose read
 * window is limited to the given length.
 */
package app.core;

import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

public abstract class ProtoReader {
    public int lastTag;
    /**
     * Defaults to 100 and can be changed through setRecursionLimit.
     */
    public int recursionLimit = 100;
    public ReaderState state;
    /**
     * Integer.MAX_VALUE by default, so no size cap applies unless one is set.
     */
    public int sizeLimit = Integer.MAX_VALUE;
    public boolean skipUnknown = false;

    public abstract void checkLastTagWas(int value) throws InvalidProtocolBufferException;

    public abstract void skipRawBytes(int length) throws InvalidProtocolBufferException;

    public abstract boolean isAtEnd();

    public abstract void popLimit(int limit);

    public abstract int pushLimit(int limit) throws InvalidProtocolBufferException;

    public abstract <T extends MessageLite> T readMessage(ProtoParser<T> parser,
            ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException;

    public abstract String readStringRequireUtf8() throws InvalidProtocolBufferException;

    public abstract ByteString readByteString() throws InvalidProtocolBufferException;

    public abstract boolean readBool();

    public abstract double readDouble() throws InvalidProtocolBufferException;

    public abstract int readEnum();

    public abstract int readFixed32();

    public abstract long readFixed64();

    public abstract float readFloat() throws InvalidProtocolBufferException;

    public abstract int readInt32();

    public abstract long readInt64();

    public abstract int readRawVarint32() throws InvalidProtocolBufferException;

    public abstract long readRawVarint64() throws InvalidProtocolBufferException;

    public abstract int readSFixed32();

    public abstract long readSFixed64();

    public abstract int readSInt32();

    public abstract long readSInt64() throws InvalidProtocolBufferException;

    public abstract String readString() throws InvalidProtocolBufferException;

    public abstract int readTag() throws InvalidProtocolBufferException;

    public abstract int readUInt32() throws InvalidProtocolBufferException;

    public abstract long readUInt64();

    public abstract boolean skipField(int tag) throws InvalidProtocolBufferException;

    public ProtoReader() {
    }

    /**
     * Returns the previous limit so a caller can restore it later. Zero is accepted, and a
     * negative value throws without changing the field.
     */
    public int setRecursionLimit(int limit) {
        if (limit >= 0) {
            int oldLimit = this.recursionLimit;
            this.recursionLimit = limit;
            return oldLimit;
        }
        throw new IllegalArgumentException("Recursion limit cannot be negative: " + limit);
    }

    public static ProtoReader newInstance(byte[] buf, int off, int len) {
        // Builds a reader with isExternalBuf set to false.
        return newInstanceChecked(buf, off, len, false);
    }

    public static ProtoReader newInstanceChecked(byte[] buf, int off, int len, boolean isExternalBuf) {
        ArrayProtoReader reader = new ArrayProtoReader(buf, off, len);
        try {
            // Pushing len as the limit restricts reads to len bytes from off. The checked protobuf
            // exception is rethrown as IllegalArgumentException, so neither factory declares it.
            reader.pushLimit(len);
            return reader;
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
