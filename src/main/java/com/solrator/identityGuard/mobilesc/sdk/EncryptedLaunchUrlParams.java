package com.solrator.identityGuard.mobilesc.sdk;

import android.net.Uri;

import com.solrator.identityGuard.mobilesc.sdk.crypto.common.Base64Codec;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.HMacSha256;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.Kdf2BytesGenerator;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Launch URL parameters protected by a password. The encrypted data is
 * Base64 (either alphabet) of salt (16 bytes) || IV (12 bytes) || AES-256/GCM ciphertext with its
 * 16-byte tag, under the key Kdf2BytesGenerator with HMAC-SHA256 derives from the password's
 * UTF-8 bytes, the salt as context, 1000 iterations and 32 bytes. The plaintext is a URL query
 * string, "url=...&id=...&name=...&password=...", with URL-encoded values.
 */
public class EncryptedLaunchUrlParams extends LaunchUrlParams {
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int ITERATIONS = 1000;

    private String encryptedData;
    private String registrationUrl;
    private String smartCredentialId;
    private String name;
    private String registrationPassword;

    public void setEncryptedData(String encryptedData) {
        this.encryptedData = encryptedData;
    }

    /**
     * Decrypts the data with the password; on success the fields are filled and true returned. A
     * wrong password fails the GCM tag check and leaves the fields as they were.
     */
    public boolean matchesPassword(String password) {
        if (encryptedData == null || password == null) {
            return false;
        }
        try {
            byte[] data = Base64Codec.decode(encryptedData);
            byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH);
            Kdf2BytesGenerator kdf = new Kdf2BytesGenerator();
            kdf.setMac(new HMacSha256());
            byte[] key = kdf.generateBytes(password.getBytes(StandardCharsets.UTF_8), salt, ITERATIONS, 32);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, data, SALT_LENGTH, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
            Uri fields = Uri.parse("?" + new String(plain, StandardCharsets.UTF_8));
            registrationUrl = fields.getQueryParameter("url");
            smartCredentialId = fields.getQueryParameter("id");
            name = fields.getQueryParameter("name");
            registrationPassword = fields.getQueryParameter("password");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getRegistrationUrl() {
        return registrationUrl;
    }

    public String getSmartCredentialId() {
        return smartCredentialId;
    }

    public String getName() {
        return name;
    }

    public String getRegistrationPassword() {
        return registrationPassword;
    }
}
