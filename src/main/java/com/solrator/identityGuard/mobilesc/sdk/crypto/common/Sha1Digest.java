/*
 * SHA-1 hashing in 64-byte blocks. updateInternal collects input in buffer and compresses every
 * complete block, keeping a running byteCount. digest pads the tail with a marker byte, zeros and
 * the bit length, compresses the last one or two blocks, turns the five state words into 20 bytes
 * and resets. compress is static and mixes one block into the caller's state through 80 rounds.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

public final class Sha1Digest extends Digest {

    private byte[] buffer = new byte[64];
    /**
     * Total bytes fed since reset; its low six bits give how full buffer is, and pad turns it into
     * the bit length.
     */
    private long byteCount;
    private int[] state = new int[5];
    private int[] schedule = new int[16];

    public Sha1Digest() {
        reset();
    }

    public static int rotateLeft(int leftShiftNum, int x) {
        return (x << leftShiftNum) | (x >>> (32 - leftShiftNum));
    }

    /**
     * Mixes the 64-byte block at offset into state; with a null input the words already in
     * schedule serve as the block.
     */
    public static final void compress(int[] state, int[] schedule, byte[] input, int offset) {

        int A = state[0];
        int B = state[1];
        int C = state[2];
        int D = state[3];
        int E = state[4];
        if (input != null) {
            Base64Codec.bytesToInts(input, offset, schedule, 0, schedule.length);
        }

        // Only 16 schedule words are kept: word t lives at slot t & 15, and from round 16 on it is
        // overwritten with a one-bit rotation of words t-3, t-8, t-14 and t-16 (slots step+13, +8,
        // +2 and step).
        int index = 0;
        // The four groups of 20 rounds differ only in the boolean function and the added constant.
        for ( ; index < 20; index++) {
            int step = 0xf & index;
            if (index >= 16) {
                schedule[step] = rotateLeft(1, schedule[0xf & (step + 13)] ^ schedule[0xf & (step + 8)] ^ schedule[0xf & (step + 2)] ^ schedule[step]);
            }
            int tmp = rotateLeft(5, A) + ((B & C) ^ (~B & D)) + E + 0x5a827999 + schedule[step];
            E = D;
            D = C;
            C = rotateLeft(30, B);
            B = A;
            A = tmp;
        }
        for ( ; index < 40; index++) {
            int step = 0xf & index;
            schedule[step] = rotateLeft(1, schedule[0xf & (step + 13)] ^ schedule[0xf & (step + 8)] ^ schedule[0xf & (step + 2)] ^ schedule[step]);
            int tmp = rotateLeft(5, A) + (B ^ C ^ D) + E + 0x6ed9eba1 + schedule[step];
            E = D;
            D = C;
            C = rotateLeft(30, B);
            B = A;
            A = tmp;
        }
        for ( ; index < 60; index++) {
            int step = 0xf & index;
            schedule[step] = rotateLeft(1, schedule[0xf & (step + 13)] ^ schedule[0xf & (step + 8)] ^ schedule[0xf & (step + 2)] ^ schedule[step]);
            int tmp = rotateLeft(5, A) + ((B & C) ^ (B & D) ^ (C & D)) + E + 0x8f1bbcdc + schedule[step];
            E = D;
            D = C;
            C = rotateLeft(30, B);
            B = A;
            A = tmp;
        }
        for ( ; index < 80; index++) {
            int step = 0xf & index;
            schedule[step] = rotateLeft(1, schedule[0xf & (step + 13)] ^ schedule[0xf & (step + 8)] ^ schedule[0xf & (step + 2)] ^ schedule[step]);
            int tmp = rotateLeft(5, A) + (B ^ C ^ D) + E + 0xca62c1d6 + schedule[step];
            E = D;
            D = C;
            C = rotateLeft(30, B);
            B = A;
            A = tmp;
        }
        state[0] += A;
        state[1] += B;
        state[2] += C;
        state[3] += D;
        state[4] += E;
    }

    /**
     * Example: after 55 bytes the 0x80 marker goes to slot 55 and the length fits in slots 56-63
     * of the same block; after 56 bytes the marker takes slot 56, so that block is zero-filled and
     * compressed and the length goes in a fresh one.
     */
    private void pad() {
        int index = (int) this.byteCount & 0x3f;
        this.buffer[index++] = (byte) -128;
        if (index > 56) {
            Base64Codec.clear(this.buffer, index, 64 - index);
            compress(this.state, this.schedule, this.buffer, 0);
            index = 0;
        }
        Base64Codec.clear(this.buffer, index, 56 - index);
        // Turns the byte count into bits in place; the field stays wrong until digest resets.
        this.byteCount <<= 3;
        this.buffer[56] = (byte) (this.byteCount >>> 56);
        this.buffer[57] = (byte) (this.byteCount >>> 48);
        this.buffer[58] = (byte) (this.byteCount >>> 40);
        this.buffer[59] = (byte) (this.byteCount >>> 32);
        this.buffer[60] = (byte) (this.byteCount >>> 24);
        this.buffer[61] = (byte) (this.byteCount >>> 16);
        this.buffer[62] = (byte) (this.byteCount >>> 8);
        this.buffer[63] = (byte) this.byteCount;
        compress(this.state, this.schedule, this.buffer, 0);
    }

    @Override
    public final void reset() {
        Base64Codec.clear(this.buffer, 0, -1);
        this.byteCount = 0L;

        this.state[0] = 0x67452301;
        this.state[1] = -0x10325477;
        this.state[2] = -0x67452302;
        this.state[3] = 0x10325476;
        this.state[4] = -0x3c2d1e10;

        Base64Codec.clear(this.schedule, 0, this.schedule.length);
    }

    @Override
    public final void updateInternal(byte[] input, int offset, int len) {
        int index = (int) this.byteCount & 0x3f;
        this.byteCount += len;
        if (index != 0) {
            int zeros = 64 - index;
            // Example: with 60 bytes buffered and len 10, zeros is 4, the block is completed and
            // compressed, and the other 6 bytes start a new buffer.
            if (zeros > len) {
                System.arraycopy(input, offset, this.buffer, index, len);
                return;
            }
            System.arraycopy(input, offset, this.buffer, index, zeros);
            compress(this.state, this.schedule, this.buffer, 0);
            offset += zeros;
            len -= zeros;
        }
        // Whole blocks are compressed straight from input without copying; the leftover len & 63
        // bytes are buffered.
        int numBlocks = len >>> 6;
        while (--numBlocks >= 0) {
            compress(this.state, this.schedule, input, offset);
            offset += 64;
        }
        System.arraycopy(input, offset, this.buffer, 0, len & 0x3f);
    }

    @Override
    public final byte[] digest() {
        // Output consumes the state: because of the reset, a second call hashes an empty message.
        pad();
        byte[] digest = new byte[20];
        Base64Codec.intsToBytes(this.state, digest, 0);
        reset();
        return digest;
    }

    @Override
    public final int getDigestLength() {
        return 20;
    }
}
