package com.solrator.identityGuard.mobilesc.sdk.crypto.android;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.solrator.identityGuard.mobilesc.sdk.exception.InitializationException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Holds the AES key that protects the SDK's stores. The key lives in the Android keystore under a
 * fixed alias and is generated on first use.
 */
public class KeyManager {
    private static final String KEY_ALIAS = "SmartCredentialStoreKey";
    private static KeyManager instance;

    private SecretKey secretKey;

    /**
     * Only the first call creates the manager; the key store is the device's, so the context
     * only marks that the SDK has one.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null && context != null) {
            instance = new KeyManager();
        }
    }

    public static synchronized KeyManager getInstance() throws InitializationException {
        if (instance == null) {
            throw new InitializationException("KeyManager has not been initialized.");
        }
        return instance;
    }

    /**
     * The key is usable for AES/CBC with PKCS#7 padding and AES/GCM, with IVs chosen by the caller.
     */
    public synchronized SecretKey getSecretKey() throws GeneralSecurityException, IOException {
        if (secretKey == null) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            secretKey = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
            if (secretKey == null) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC, KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7, KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(false)
                        .build());
                secretKey = keyGenerator.generateKey();
            }
        }
        return secretKey;
    }
}
