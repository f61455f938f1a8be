package app.core;

import java.util.List;

/**
 * Raw bytes with their label, byte chunks, kind, an optional index range and optional metadata.
 */
public final class DataBlock {
    /** bit length of the data; starts as {@code bytes.length * 8}, or 0 without bytes */
    public int bitLength;

    /**
     * Stays null until setWidth is called.
     */
    public Integer width;

    public Integer height;

    public final byte[] bytes;

    public final String label;

    public final List<byte[]> chunks;

    public final String kind;

    /** {@code -1} when no range was given */
    public final int startIndex;

    /** {@code -1} when no range was given */
    public final int endIndex;

    /** any object attached to this data */
    public Object tag;

    public DataBlock(byte[] bytes, String label, List<byte[]> chunks, String kind) {
        this(bytes, label, chunks, kind, -1, -1);
    }

    /**
     * endIndex comes before startIndex in the parameter list.
     */
    public DataBlock(byte[] bytes, String label, List<byte[]> chunks, String kind, int endIndex, int startIndex) {
        this.bytes = bytes;
        // Three bytes give a bit length of 24.
        this.bitLength = (bytes == null) ? 0 :bytes.length * 8;
        this.label = label;
        this.chunks = chunks;
        this.kind = kind;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public List<byte[]> getChunks() {
        return chunks;
    }

    public String getKind() {return kind;}

    public int getBitLength() {
        return bitLength;
    }

    /**
     * Value set with {@link #setTag}.
     */
    public Object getTag() {
        return tag;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public String getLabel() {
        return label;
    }

    /**
     * A range counts as given only when both ends are non-negative.
     */
    public boolean hasRange() {
        return startIndex >= 0 && endIndex >= 0;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public void setBitLength(int bitLength) {
        this.bitLength = bitLength;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
