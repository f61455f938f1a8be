package app.core;

/**
 * The bytes of a bytes field.
 */
public final class ProtoByteString {
    private final byte[] bytes;

    public ProtoByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }
}
