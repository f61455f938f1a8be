package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

/**
 * Key derivation function based on iterated HMAC.
 */

public class Kdf2BytesGenerator {

    private HMac mac;

    // One output block: HMAC(context || count), XORed with each further HMAC iteration
    private byte[] generateBlock(byte[] secret, byte[] context, int iter, int count) {

        // Relies on setKey having primed the inner pad; each doFinal re-primes it for the next
        // call.
        mac.update(context, 0, context.length);

        // Appends count as four big-endian bytes, e.g. count 1 gives 00 00 00 01.
        for (int i = 3; i >= 0; i--) {
            this.mac.updateByte((byte) ((count >> (i << 3)) & 0xff));
        }
        byte[] curBytes = mac.doFinal();
        byte[] result = curBytes;

        // Iterations feed each HMAC output into the next and XOR all of them into the block; iter
        // of 1 or less yields the first output alone.
        for ( int i = 2; i <= iter; i++) {
            mac.update(curBytes, 0, curBytes.length);
            curBytes = mac.doFinal();

            for ( int k = 0; k < result.length; k++) {
                result[k] ^= curBytes[k];
            }
        }
        return result;
    }

    public void setMac(HMac mac) {
        this.mac = mac;
    }

    /**
     * Derives key bytes from a shared secret using iterated HMAC blocks.
     *
     * @param secret the shared secret used as the HMAC key
     * @param context shared other info needed to provide the extra context bits for key generation
     * @param iter number of iterations 
     * @param keylen length of the derived key
     * @return  an array of bytes derived from the shared secret
     */
    public byte[] generateBytes(byte[] secret, byte[] context, int iter, int keylen) {

        // Caps the output size; a keylen of zero or less is not rejected here.
        if (keylen > 100000) {
            throw new RuntimeException("Too much data requested from KDF");
        }
        if (mac == null) {
            // Defaults to HMAC-SHA1 when no MAC was set.
            this.mac = new HMacSha1();
        }
        int digestLength = this.mac.getDigestSize();
        // Rounds up, e.g. keylen 50 with a 20-byte digest gives 3 blocks and 10 bytes from the
        // last.
        int numBlocksHash = ((keylen - 1) / digestLength) + 1;
        int numBytesLastBlock = keylen - (numBlocksHash - 1) * digestLength;
        byte[] hashResult = new byte[keylen];
        byte[] hashBlock = null;
        mac.setKey(secret);
        for (int pos = 0, count = 1; count <= numBlocksHash; count++) {
            hashBlock = generateBlock(secret, context, iter, count);
            if (count == numBlocksHash) {
                System.arraycopy(hashBlock, 0, hashResult, pos, numBytesLastBlock);
            } else {
                System.arraycopy(hashBlock, 0, hashResult, pos, hashBlock.length);
            }
            pos = pos + digestLength;
        }
        return hashResult;
    }
}
