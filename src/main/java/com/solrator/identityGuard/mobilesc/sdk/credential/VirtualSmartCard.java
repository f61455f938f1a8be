// Placeholder until the card branch lands
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.PIVKeyAndCertType;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialPinRules;

import java.security.Key;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualSmartCard {
    private final String fileName;
    private final byte[] serialNumber = new byte[16];
    private String state;

    public VirtualSmartCard(Context context, String fileName) {
        this.fileName = fileName;
        new SecureRandom().nextBytes(serialNumber);
    }

    public VirtualSmartCard(JSONObject json) throws JSONException {
        this.fileName = json.optString("vcfn");
        this.state = json.optString("state", null);
    }

    public byte[] getSerialNumberData() { return serialNumber; }

    public String toJSONString() {
        JSONObject json = new JSONObject();
        try {
            json.put("vcfn", fileName);
            json.put("state", state);
        } catch (JSONException e) {
            return "{}";
        }
        return json.toString();
    }

    public String getState() { return state; }

    public void saveState(String state) { this.state = state; }

    public SmartCredentialActivationStatus getActivationStatus() { return SmartCredentialActivationStatus.NOT_ACTIVATED; }

    public Map<String, Date> getAllCertificateExpiryDates() { return new HashMap<>(); }

    public byte[] getCardHolderFacialImage() { return null; }

    public byte[] getCertificate() { return null; }

    public byte[] getCertificate(PIVKeyAndCertType id) { return null; }

    public Date getExpiryDate() { return null; }

    public Date getMostRecentCertificateExpiryDate() { return null; }

    public Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> getPIVKeyAndCertPairsWithTypes(List<PIVKeyAndCertType> keyIdsOfInterest) { return new HashMap<>(); }

    public int getPinAttemptsRemaining() { return 0; }

    public SmartCredentialPinRules getPinRules() { return new SmartCredentialPinRules(); }

    public HashMap<String, String> getPivContainerTags(PIVKeyAndCertType keyId) { return new HashMap<>(); }

    public PrivateKey getPrivateKey(int requestId) { return null; }

    public boolean isFipsModeRequired() { return false; }

    public boolean isPinUnblockSupported() { return false; }

    public byte[] readCertificate(int requestId) { return null; }

    public byte[] cmac(String handle, String algorithm, byte[] key, byte[] data) { return null; }

    public byte[] decrypt(String handle, String keyHandle, byte[] data) { return null; }

    public byte[] decryptIv(String handle, String algorithm, byte[] iv, byte[] data) { return null; }

    public byte[] encrypt(String handle, String keyHandle, byte[] data) { return null; }

    public byte[] encryptIv(String handle, String algorithm, byte[] iv, byte[] data) { return null; }

    public String generateKeyPair(String algorithm, int size, byte[] keyParams) { return null; }

    public Key getPublicKey(String handle) { return null; }

    public byte[] getData(String handle) { return null; }

    public byte[] hmac(String handle, String algorithm, byte[] key, byte[] data) { return null; }

    public String importKeyPair(String algorithm, int size, JSONArray keyParams) { return null; }

    public byte[] macRetail(String handle, byte[] key, byte[] data) { return null; }

    public byte[] macTdes(String handle, byte[] data) { return null; }

    public String putData(byte[] data) { return null; }

    public String putSymmetricKey(byte[] key) { return null; }

    public void randomBytes(byte[] buffer, int offset, int length) {
        byte[] random = new byte[length];
        new SecureRandom().nextBytes(random);
        System.arraycopy(random, 0, buffer, offset, length);
    }

    public void removeData(String handle) { }

    public void removeKeyPair(String handle) { }

    public void removeSymmetricKey(String handle) { }
}
