/*
 * Keyed hash on top of a Digest: setKey fills a double-width pad buffer with an inner and an outer
 * keyed block and primes the digest with the inner one, update streams message bytes into it, and
 * doFinal hashes the inner result under the outer block. Since doFinal and reset prime the inner
 * block again, one key serves many messages in turn; setKey has to run before the first update for
 * the output to be keyed.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

public abstract class HMac {

    private int blockSize;
    private byte[] keyPad;
    private Digest digest;
    private byte[] singleByte;

    public HMac(final Digest digest, final int blockSize) {
        this.blockSize = blockSize;
        // The first blockSize bytes hold key XOR 0x36 and the next blockSize hold key XOR 0x5c.
        this.keyPad = new byte[(blockSize << 1)];
        this.digest = digest;
    }

    public final void updateByte(final byte input) {
        if (this.singleByte == null) {
            this.singleByte = new byte[1];
        }
        this.singleByte[0] = input;
        this.digest.update(this.singleByte, 0, this.singleByte.length);
    }

    public final void setKey(final byte[] key) {
        if (key == null) {
            throw new IllegalArgumentException("The key cannot be null");
        }
        int keyLen = key.length;
        byte[] digestOutput;
        // A key longer than a block is replaced by its hash, e.g. a 100-byte key becomes 20 bytes
        // with SHA-1.
        if (keyLen > blockSize) {
            digest.reset();
            digest.update(key, 0, key.length);

            digestOutput = digest.digest();
            keyLen = digestOutput.length;

        } else {
            digestOutput = key;
        }
        int i;
        for (i = 0; i < keyLen; i++) {
            keyPad[i] = (byte) (0x36 ^ digestOutput[i]);
            keyPad[i + blockSize] = (byte) (0x5c ^ digestOutput[i]);
        }

        // Shorter keys count as zero-padded, so the remaining pad bytes are the bare constants.
        for (i = keyLen; i < blockSize; i++) {
            keyPad[i] = (byte) 0x36;
            keyPad[i + blockSize] = (byte) 0x5c;
        }

        this.digest.reset();
        this.digest.update(keyPad, 0, blockSize);
    }

    public final void update(final byte[] input, final int offset, final int len) {
        digest.update(input, offset, len);
    }

    public final byte[] doFinal() {
        // The digests shown reset themselves inside digest(), so the outer pass starts from a
        // clean state.
        byte[] b = digest.digest();
        this.digest.update(keyPad, blockSize, blockSize);
        this.digest.update(b, 0, b.length);
        b = this.digest.digest();
        reset();
        return b;
    }

    public final void reset() {
        this.digest.reset();
        this.digest.update(keyPad, 0, blockSize);
    }

    public final int getDigestSize() {
        return this.digest.getDigestLength();
    }
}
