/*
 * HMAC over SHA-256, using its 64-byte input block and 32-byte output.
 */
package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

public final class HMacSha256 extends HMac {

    public HMacSha256() {
        super(new Sha256Digest(), 64);
    }
}
