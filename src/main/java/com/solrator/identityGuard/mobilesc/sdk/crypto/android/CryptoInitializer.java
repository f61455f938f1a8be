package com.solrator.identityGuard.mobilesc.sdk.crypto.android;

import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * Once-per-process crypto setup: checks that the platform offers the algorithms the SDK's stores
 * and card use, and logs any that are missing.
 */
public class CryptoInitializer {
    private static final String TAG = "CryptoInitializer";
    private static final String[] CIPHERS = {"AES/GCM/NoPadding", "AES/CBC/PKCS5Padding"};

    public static synchronized void initialize() {
        for (String transformation : CIPHERS) {
            try {
                Cipher.getInstance(transformation);
            } catch (Exception e) {
                SdkLog.logError(TAG, "Cipher not available: " + transformation, e);
            }
        }
        try {
            SecureRandom.getInstance("SHA1PRNG").nextBytes(new byte[16]);
        } catch (Exception e) {
            SdkLog.logError(TAG, "SHA1PRNG not available", e);
        }
    }
}
