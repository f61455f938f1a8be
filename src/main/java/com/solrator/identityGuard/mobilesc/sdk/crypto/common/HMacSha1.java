/*
 * HMAC over SHA-1, using its 64-byte input block and 20-byte output.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

public final class HMacSha1 extends HMac {

    public HMacSha1() {
        super(new Sha1Digest(), 64);
    }
}
