/*
 * SHA-256 hashing in 64-byte blocks, buffered like Sha1Digest: updateInternal fills buffer and
 * compresses each complete block while tracking byteCount, and digest pads with a marker byte,
 * zeros and the bit length, writes the eight state words as 32 bytes and resets. Here compress is
 * an instance method working on this object's own state and schedule, and every round also adds a
 * constant from the shared roundConstants table.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

public final class Sha256Digest extends Digest {

    private static final int[] roundConstants;

    static {
        /*
         * First 32 bits of the fractional parts of the cube roots of the first 64 primes.
         */
        roundConstants = new int[]{
            0x428a2f98, 0x71374491, -0x4a3f0431, -0x164a245b, 0x3956c25b,
            0x59f111f1, -0x6dc07d5c, -0x54e3a12b, -0x27f85568, 0x12835b01,
            0x243185be, 0x550c7dc3, 0x72be5d74, -0x7f214e02, -0x6423f959,
            -0x3e640e8c, -0x1b64963f, -0x1041b87a, 0xfc19dc6, 0x240ca1cc,
            0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da, -0x67c1aeae,
            -0x57ce3993, -0x4ffcd838, -0x40a68039, -0x391ff40d, -0x2a586eb9,
            0x6ca6351, 0x14292967, 0x27b70a85, 0x2e1b2138, 0x4d2c6dfc,
            0x53380d13, 0x650a7354, 0x766a0abb, -0x7e3d36d2, -0x6d8dd37b,
            -0x5d40175f, -0x57e599b5, -0x3db47490, -0x3893ae5d, -0x2e6d17e7,
            -0x2966f9dc, -0xbf1ca7b, 0x106aa070, 0x19a4c116, 0x1e376c08,
            0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f,
            0x682e6ff3, 0x748f82ee, 0x78a5636f, -0x7b3787ec, -0x7338fdf8,
            -0x6f410006, -0x5baf9315, -0x41065c09, -0x398e870e
        };
    }

    private byte[] buffer;
    private long byteCount;
    private int[] state;
    private int[] schedule;

    public Sha256Digest() {
        this.buffer = new byte[64];
        this.state = new int[8];
        this.schedule = new int[16];
        reset();
    }

    /**
     * Rotates x right, e.g. rotateRight(8, 0x000000ff) gives 0xff000000.
     */
    public static int rotateRight(int rightShiftNum, int x) {
        return (x << (32 - rightShiftNum)) | (x >>> rightShiftNum);
    }

    /**
     * Loads the block's 16 words into schedule, runs 64 rounds on copies of the state, then adds
     * them back so each block chains onto the ones before.
     */
    private final void compress(byte[] input, int offset) {
        Base64Codec.bytesToInts(input, offset, schedule, 0, schedule.length);

        int A = this.state[0];
        int B = this.state[1];
        int C = this.state[2];
        int D = this.state[3];
        int E = this.state[4];
        int F = this.state[5];
        int G = this.state[6];
        int H = this.state[7];

        for (int index = 0; index < 64; index++) {
            int step = 0xf & index;
            // From round 16, slot t & 15 becomes sigma1 of word t-2 (step+14) plus word t-7
            // (step+9) plus sigma0 of word t-15 (step+1) plus the old word t-16, so 16 ints cover
            // all 64 words.
            if (index >= 16) {
                int s0 = this.schedule[(0xf & (step + 14))];
                int s1 = this.schedule[(0xf & (step + 1))];
                s0 = ((s0 >>> 10) ^ rotateRight(17, s0)) ^ rotateRight(19, s0);
                s0 += this.schedule[(0xf & (step + 9))];
                s1 = ((rotateRight(7, s1)) ^ rotateRight(18, s1)) ^ (s1 >>> 3);
                this.schedule[step] = (s0 + s1 + this.schedule[step]);
            }
            // tmp adds H, a rotation mix of E, the choose function of E, F and G, the round
            // constant and the schedule word; tmp2 is a rotation mix of A plus the majority of A,
            // B and C.
            int tmp = H + ((rotateRight(11, E) ^ rotateRight(6, E) ^ rotateRight(25, E))) + (((E & F) ^ (~E & G)) + roundConstants[index] + this.schedule[step]);
            int tmp2 = ((rotateRight(13, A) ^ rotateRight(2, A) ^ rotateRight(22, A))) + ((A & B) ^ (A & C) ^ (B & C));

            // Registers shift down by one; only E and A take new values.
            H = G;
            G = F;
            F = E;
            E = D + tmp;
            D = C;
            C = B;
            B = A;
            A = tmp + tmp2;
        }
        this.state[0] += A;
        this.state[1] += B;
        this.state[2] += C;
        this.state[3] += D;
        this.state[4] += E;
        this.state[5] += F;
        this.state[6] += G;
        this.state[7] += H;
    }

    /**
     * Same layout as Sha1Digest.pad: e.g. 60 buffered bytes put the marker at slot 60, leaving no
     * room for the length, so an extra block carries it.
     */
    private void pad() {
        int index = (int) this.byteCount & 0x3f;
        this.buffer[(index++)] = -128;
        if (index > 56) {
            Base64Codec.clear(this.buffer, index, 64 - index);
            compress(this.buffer, 0);
            index = 0;
        }
        Base64Codec.clear(this.buffer, index, 56 - index);
        // The bit count, not the byte count, fills slots 56-63, most significant byte first.
        this.byteCount <<= 3;
        this.buffer[56] = ((byte) (this.byteCount >>> 56));
        this.buffer[57] = ((byte) (this.byteCount >>> 48));
        this.buffer[58] = ((byte) (this.byteCount >>> 40));
        this.buffer[59] = ((byte) (this.byteCount >>> 32));
        this.buffer[60] = ((byte) (this.byteCount >>> 24));
        this.buffer[61] = ((byte) (this.byteCount >>> 16));
        this.buffer[62] = ((byte) (this.byteCount >>> 8));
        this.buffer[63] = ((byte) (this.byteCount >>> 0));
        compress(this.buffer, 0);
    }

    @Override
    public void reset() {
        Base64Codec.clear(this.buffer, 0, -1);
        this.byteCount = 0L;

        this.state[0] = 0x6a09e667;
        this.state[1] = 0xbb67ae85;
        this.state[2] = 0x3c6ef372;
        this.state[3] = 0xa54ff53a;
        this.state[4] = 0x510e527f;
        this.state[5] = 0x9b05688c;
        this.state[6] = 0x1f83d9ab;
        this.state[7] = 0x5be0cd19;

        Base64Codec.clear(this.schedule, 0, this.schedule.length);
    }

    @Override
    public final void updateInternal(byte[] input, int offset, int len) {
        // Example: 10 bytes buffered and len 100 give zeros 54; the block is completed, 46 bytes
        // remain, none form a whole block, and all 46 are buffered.
        int index = (int) this.byteCount & 0x3f;
        this.byteCount += len;
        int zeros;
        if (index != 0) {
            zeros = 64 - index;
            // Too few bytes to finish the block: they are only buffered, and byteCount already
            // includes them.
            if (zeros > len) {
                System.arraycopy(input, offset, this.buffer, index, len);
                return;
            }
            System.arraycopy(input, offset, this.buffer, index, zeros);
            compress(this.buffer, 0);
            offset += zeros;
            len -= zeros;
        }
        int numBlocks = len >>> 6;
        while (--numBlocks >= 0) {
            compress(input, offset);
            offset += 64;
        }
        System.arraycopy(input, offset, this.buffer, 0, len & 0x3f);
    }

    @Override
    public final byte[] digest() {
        // The running hash is consumed and reset, so the object can hash the next message straight
        // away.
        pad();
        byte[] digest = new byte[32];
        Base64Codec.intsToBytes(this.state, digest, 0);
        reset();
        return digest;
    }

    @Override
    public final int getDigestLength() {
        return 32;
    }
}
