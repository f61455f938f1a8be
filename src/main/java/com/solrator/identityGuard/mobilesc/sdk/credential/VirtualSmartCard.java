package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.PIVKeyAndCertType;
import com.solrator.identityGuard.mobilesc.sdk.PinRulesValue;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialPinRules;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.KeyManager;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.SecureFileStore;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The card behind the page: the page's own state (a JSON text the page saves), and the key pairs,
 * symmetric keys and data objects it keeps here by handle. All of it is saved in the card file
 * with SecureFileStore. SmartCredential's questions are answered from the page's state (keys,
 * objs, pinTries, rules, fips, mk) and the PIV data objects.
 */
public class VirtualSmartCard {
    private static final String TAG = "VirtualSmartCard";

    private Context context;
    private String fileName;
    private byte[] serialNumber;
    /** The page's state; "{}" until the page has set the card up. */
    private String state = "{}";
    private final Map<String, KeyPair> keyPairs = new HashMap<>();
    private final Map<String, byte[]> symmetricKeys = new HashMap<>();
    private final DataManager dataManager = new DataManager();
    private final SecureRandom random = new SecureRandom();

    /**
     * Opens the card kept in the given file, or makes a new card there when the file does not
     * exist.
     */
    public VirtualSmartCard(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
        SecretKey key = getFileKey();
        try {
            if (key != null) {
                load(SecureFileStore.readJsonObject(context, fileName, key));
                return;
            }
        } catch (FileNotFoundException e) {
            SdkLog.logInfo(TAG, "New virtual smart card: " + fileName);
        } catch (Exception e) {
            SdkLog.logError(TAG, "Could not read virtual smart card " + fileName, e);
        }
        serialNumber = new byte[8];
        random.nextBytes(serialNumber);
        save();
    }

    /** A card restored from toJSONString(); it is not tied to a file. */
    public VirtualSmartCard(JSONObject json) {
        load(json);
    }

    private SecretKey getFileKey() {
        try {
            KeyManager.initialize(context);
            return KeyManager.getInstance().getSecretKey();
        } catch (Exception e) {
            SdkLog.logError(TAG, "Virtual smart card key management failure: ", e);
            return null;
        }
    }

    private synchronized void load(JSONObject json) {
        try {
            serialNumber = ByteArrayCodec.fromHex(json.getString("sn"));
            state = json.optString("js", "{}");
            JSONArray pairs = json.optJSONArray("kp");
            KeyFactory factory = KeyFactory.getInstance("RSA");
            for (int i = 0; pairs != null && i < pairs.length(); i++) {
                JSONObject pair = pairs.getJSONObject(i);
                keyPairs.put(pair.getString("h"), new KeyPair(
                        factory.generatePublic(new X509EncodedKeySpec(ByteArrayCodec.fromHex(pair.getString("pub")))),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(ByteArrayCodec.fromHex(pair.getString("prv"))))));
            }
            JSONObject keys = json.optJSONObject("sk");
            for (Iterator<String> it = keys == null ? Collections.<String>emptyIterator() : keys.keys(); it.hasNext(); ) {
                String handle = it.next();
                symmetricKeys.put(handle, ByteArrayCodec.fromHex(keys.getString(handle)));
            }
            if (json.has("dm"))
                dataManager.fromJson(json.getJSONObject("dm"));
        } catch (Exception e) {
            SdkLog.logError(TAG, "Invalid virtual smart card data", e);
        }
    }

    private synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("sn", ByteArrayCodec.toHex(serialNumber));
            json.put("js", state);
            JSONArray pairs = new JSONArray();
            for (Map.Entry<String, KeyPair> entry : keyPairs.entrySet()) {
                JSONObject pair = new JSONObject();
                pair.put("h", entry.getKey());
                pair.put("pub", ByteArrayCodec.toHex(entry.getValue().getPublic().getEncoded()));
                pair.put("prv", ByteArrayCodec.toHex(entry.getValue().getPrivate().getEncoded()));
                pairs.put(pair);
            }
            json.put("kp", pairs);
            JSONObject keys = new JSONObject();
            for (Map.Entry<String, byte[]> entry : symmetricKeys.entrySet())
                keys.put(entry.getKey(), ByteArrayCodec.toHex(entry.getValue()));
            json.put("sk", keys);
            json.put("dm", new JSONObject(dataManager.toJson()));
        } catch (JSONException e) {
            SdkLog.logError(TAG, "Could not serialize the virtual smart card", e);
        }
        return json;
    }

    public String toJSONString() {
        return toJson().toString();
    }

    /** Writes the card file; a card without a file, or without the file key, stays in memory. */
    private void save() {
        SecretKey key = context == null ? null : getFileKey();
        if (key == null)
            return;
        try {
            SecureFileStore.writeEncryptedJsonObject(context, fileName, key, toJson());
        } catch (Exception e) {
            SdkLog.logError(TAG, "Could not save virtual smart card " + fileName, e);
        }
    }

    private String newHandle() {
        byte[] handle = new byte[8];
        random.nextBytes(handle);
        return ByteArrayCodec.toHex(handle);
    }

    public byte[] getSerialNumberData() {
        return serialNumber.clone();
    }

    public synchronized String getState() {
        return state;
    }

    public synchronized void saveState(String jsState) {
        state = jsState;
        save();
    }

    // Keys and data kept for the page

    public synchronized String generateKeyPair(String algorithm, int size, byte[] keyData) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            // For RSA the key data, when given, is the public exponent.
            if (algorithm.equals("RSA") && keyData != null && keyData.length > 0)
                generator.initialize(new RSAKeyGenParameterSpec(size, new BigInteger(1, keyData)), random);
            else
                generator.initialize(size, random);
            String handle = newHandle();
            keyPairs.put(handle, generator.generateKeyPair());
            save();
            return handle;
        } catch (GeneralSecurityException e) {
            SdkLog.logError(TAG, "Key generation failed", e);
            return null;
        }
    }

    /**
     * RSA components as JSON arrays of bytes: modulus, public exponent, private exponent, then
     * optionally prime p, prime q, dp, dq and the CRT coefficient.
     */
    public synchronized String importKeyPair(String algorithm, int size, JSONArray params) throws JSONException {
        BigInteger[] values = new BigInteger[params.length()];
        for (int i = 0; i < values.length; i++)
            values[i] = ByteArrayCodec.toBigInteger(params.getJSONArray(i));
        try {
            KeyFactory factory = KeyFactory.getInstance(algorithm);
            PrivateKey privateKey = factory.generatePrivate(values.length >= 8
                    ? new RSAPrivateCrtKeySpec(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7])
                    : new RSAPrivateKeySpec(values[0], values[2]));
            String handle = newHandle();
            keyPairs.put(handle, new KeyPair(factory.generatePublic(new RSAPublicKeySpec(values[0], values[1])), privateKey));
            save();
            return handle;
        } catch (GeneralSecurityException e) {
            SdkLog.logError(TAG, "Key import failed", e);
            return null;
        }
    }

    public synchronized Key getPublicKey(String handle) {
        KeyPair pair = keyPairs.get(handle);
        return pair == null ? null : pair.getPublic();
    }

    public synchronized void removeKeyPair(String handle) {
        keyPairs.remove(handle);
        save();
    }

    public synchronized String putSymmetricKey(byte[] key) {
        String handle = newHandle();
        symmetricKeys.put(handle, key);
        save();
        return handle;
    }

    public synchronized void removeSymmetricKey(String handle) {
        symmetricKeys.remove(handle);
        save();
    }

    public synchronized String putData(byte[] data) {
        String handle = dataManager.store(data);
        save();
        return handle;
    }

    public synchronized byte[] getData(String handle) {
        return dataManager.getData(handle);
    }

    public synchronized void removeData(String handle) {
        dataManager.remove(handle);
        save();
    }

    public void randomBytes(byte[] buffer, int offset, int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, buffer, offset, length);
    }

    // Crypto with the kept keys: a key pair handle names an RSA key, any other a symmetric key

    /** The stored symmetric key of the handle, else the given key, for a cipher such as "AES". */
    private synchronized SecretKeySpec secretKey(String handle, byte[] key, String algorithm) {
        byte[] bytes = handle == null ? null : symmetricKeys.get(handle);
        return new SecretKeySpec(bytes != null ? bytes : key, algorithm.split("/")[0]);
    }

    private synchronized byte[] cipher(int mode, String handle, String algorithm, byte[] iv, byte[] data) {
        try {
            KeyPair pair = keyPairs.get(handle);
            Key key = pair == null ? secretKey(handle, null, algorithm)
                    : mode == Cipher.ENCRYPT_MODE ? pair.getPublic() : pair.getPrivate();
            Cipher cipher = Cipher.getInstance(algorithm);
            if (iv == null)
                cipher.init(mode, key);
            else
                cipher.init(mode, key, new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            SdkLog.logError(TAG, "Cipher " + algorithm + " failed", e);
            return null;
        }
    }

    /** With an RSA key pair this is the private key operation, which signs too. */
    public byte[] decrypt(String handle, String algorithm, byte[] data) {
        return cipher(Cipher.DECRYPT_MODE, handle, algorithm, null, data);
    }

    public byte[] encrypt(String handle, String algorithm, byte[] data) {
        return cipher(Cipher.ENCRYPT_MODE, handle, algorithm, null, data);
    }

    public byte[] decryptIv(String handle, String algorithm, byte[] iv, byte[] data) {
        return cipher(Cipher.DECRYPT_MODE, handle, algorithm, iv, data);
    }

    public byte[] encryptIv(String handle, String algorithm, byte[] iv, byte[] data) {
        return cipher(Cipher.ENCRYPT_MODE, handle, algorithm, iv, data);
    }

    /** CMAC over the block cipher algorithm ("AES" or "DESede"). */
    public byte[] cmac(String handle, String algorithm, byte[] key, byte[] data) {
        try {
            CmacMac mac = new CmacMac(algorithm);
            mac.engineInit(secretKey(handle, key, algorithm), null);
            mac.engineUpdate(data, 0, data.length);
            return mac.engineDoFinal();
        } catch (Exception e) {
            SdkLog.logError(TAG, "CMAC failed", e);
            return null;
        }
    }

    /** HMAC with a hash name such as "SHA-256". */
    public byte[] hmac(String handle, String algorithm, byte[] key, byte[] data) {
        try {
            String name = "Hmac" + algorithm.replace("-", "").toUpperCase();
            Mac mac = Mac.getInstance(name);
            mac.init(secretKey(handle, key, name));
            return mac.doFinal(data);
        } catch (Exception e) {
            SdkLog.logError(TAG, "HMAC failed", e);
            return null;
        }
    }

    /** ISO/IEC 9797-1 padding method 2: 80 then zeros to a whole number of 8-byte blocks. */
    private static byte[] pad(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] lastBlock(byte[] data) {
        return Arrays.copyOfRange(data, data.length - 8, data.length);
    }

    /** ISO/IEC 9797-1 MAC algorithm 3 (retail MAC) with a double-length DES key. */
    public byte[] macRetail(String handle, byte[] key, byte[] data) {
        try {
            byte[] k = secretKey(handle, key, "DES").getEncoded();
            SecretKeySpec k1 = new SecretKeySpec(k, 0, 8, "DES");
            SecretKeySpec k2 = new SecretKeySpec(k, 8, 8, "DES");
            Cipher cbc = Cipher.getInstance("DES/CBC/NoPadding");
            cbc.init(Cipher.ENCRYPT_MODE, k1, new IvParameterSpec(new byte[8]));
            byte[] mac = lastBlock(cbc.doFinal(pad(data)));
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.DECRYPT_MODE, k2);
            mac = des.doFinal(mac);
            des.init(Cipher.ENCRYPT_MODE, k1);
            return des.doFinal(mac);
        } catch (Exception e) {
            SdkLog.logError(TAG, "Retail MAC failed", e);
            return null;
        }
    }

    /** ISO/IEC 9797-1 MAC algorithm 1 (CBC-MAC) with the stored triple DES key. */
    public byte[] macTdes(String handle, byte[] data) {
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, handle, "DESede/CBC/NoPadding", new byte[8], pad(data));
        return encrypted == null ? null : lastBlock(encrypted);
    }

    // Answers for SmartCredential, from the page's state

    private synchronized JSONObject pageState() {
        try {
            return new JSONObject(state);
        } catch (JSONException e) {
            SdkLog.logError(TAG, "Invalid page state", e);
            return new JSONObject();
        }
    }

    private String keyHandle(PIVKeyAndCertType type) {
        JSONObject key = pageState().optJSONObject("keys");
        key = key == null ? null : key.optJSONObject(String.format("%02X", type.getKeyReference()));
        return key == null ? null : key.optString("h", null);
    }

    /** The PIV data object (53 template) of a tag such as "5FC105", or null. */
    private byte[] dataObject(String tag) {
        JSONObject objects = pageState().optJSONObject("objs");
        String handle = objects == null ? null : objects.optString(tag, null);
        return handle == null ? null : getData(handle);
    }

    /** The elements of a data object's template, by tag in hex. */
    private Map<String, byte[]> containerElements(String tag) {
        byte[] object = dataObject(tag);
        if (object == null)
            return null;
        Map<String, byte[]> elements = new HashMap<>();
        try {
            byte[] rest = new BerTlvParser(object).getValue();
            while (rest != null && rest.length > 0) {
                BerTlvParser element = new BerTlvParser(rest);
                elements.put(String.format("%02X", element.getTag()), element.getValue());
                rest = element.getRemainder();
            }
        } catch (Exception e) {
            SdkLog.logError(TAG, "Invalid PIV data object " + tag, e);
        }
        return elements;
    }

    public byte[] getCertificate(PIVKeyAndCertType type) {
        Map<String, byte[]> elements = containerElements(type.getContainerTag());
        byte[] certificate = elements == null ? null : elements.get("70");
        byte[] info = elements == null ? null : elements.get("71");
        try {
            // CertInfo bit 0 marks a gzip compressed certificate.
            return certificate != null && info != null && info.length > 0 && (info[0] & 1) != 0
                    ? ByteArrayCodec.gunzip(certificate) : certificate;
        } catch (Exception e) {
            SdkLog.logError(TAG, "Invalid compressed certificate", e);
            return null;
        }
    }

    /** The PIV authentication certificate. */
    public byte[] getCertificate() {
        return getCertificate(PIVKeyAndCertType.PIV_AUTHENTICATION);
    }

    private static PIVKeyAndCertType typeOf(int keyReference) {
        for (PIVKeyAndCertType type : PIVKeyAndCertType.values())
            if (type.getKeyReference() == keyReference)
                return type;
        return null;
    }

    /** The certificate of a key reference such as 0x9A. */
    public byte[] readCertificate(int keyReference) {
        PIVKeyAndCertType type = typeOf(keyReference);
        return type == null ? null : getCertificate(type);
    }

    /** The private key of a key reference such as 0x9A. */
    public synchronized PrivateKey getPrivateKey(int keyReference) {
        PIVKeyAndCertType type = typeOf(keyReference);
        KeyPair pair = type == null ? null : keyPairs.get(keyHandle(type));
        return pair == null ? null : pair.getPrivate();
    }

    private static X509Certificate parseCertificate(byte[] encoded) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        } catch (Exception e) {
            SdkLog.logError(TAG, "Invalid certificate", e);
            return null;
        }
    }

    public Date getExpiryDate() {
        byte[] certificate = getCertificate();
        X509Certificate parsed = certificate == null ? null : parseCertificate(certificate);
        return parsed == null ? null : parsed.getNotAfter();
    }

    /** Expiry dates keyed on the certificates' SHA-1 hashes in hex. */
    public Map<String, Date> getAllCertificateExpiryDates() {
        Map<String, Date> dates = new HashMap<>();
        for (PIVKeyAndCertType type : PIVKeyAndCertType.values()) {
            byte[] certificate = getCertificate(type);
            X509Certificate parsed = certificate == null ? null : parseCertificate(certificate);
            try {
                if (parsed != null)
                    dates.put(ByteArrayCodec.toHex(MessageDigest.getInstance("SHA-1").digest(certificate)), parsed.getNotAfter());
            } catch (GeneralSecurityException e) {
                SdkLog.logError(TAG, "SHA-1 unavailable", e);
            }
        }
        return dates;
    }

    /** The latest expiry of the card's certificates, or null when it holds none. */
    public Date getMostRecentCertificateExpiryDate() {
        Date latest = null;
        for (Date date : getAllCertificateExpiryDates().values())
            if (latest == null || date.after(latest))
                latest = date;
        return latest;
    }

    /** For each asked type holding a key and a certificate: [private key PKCS#8] to [certificate]. */
    public synchronized Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> getPIVKeyAndCertPairsWithTypes(List<PIVKeyAndCertType> keyIdsOfInterest) {
        Map<PIVKeyAndCertType, Map<List<byte[]>, List<byte[]>>> pairs = new HashMap<>();
        for (PIVKeyAndCertType type : keyIdsOfInterest) {
            KeyPair pair = keyPairs.get(keyHandle(type));
            byte[] certificate = getCertificate(type);
            if (pair != null && certificate != null)
                pairs.put(type, Collections.singletonMap(Collections.singletonList(pair.getPrivate().getEncoded()), Collections.singletonList(certificate)));
        }
        return pairs;
    }

    /** The elements of the type's certificate container, tag to value, both in hex. */
    public HashMap<String, String> getPivContainerTags(PIVKeyAndCertType keyId) {
        HashMap<String, String> tags = new HashMap<>();
        Map<String, byte[]> elements = containerElements(keyId.getContainerTag());
        if (elements != null)
            for (Map.Entry<String, byte[]> element : elements.entrySet())
                tags.put(element.getKey(), ByteArrayCodec.toHex(element.getValue()));
        return tags;
    }

    /** The image (tag BC) of the cardholder facial image object 5FC108. */
    public byte[] getCardHolderFacialImage() {
        Map<String, byte[]> elements = containerElements("5FC108");
        return elements == null ? null : elements.get("BC");
    }

    /**
     * Not activated while the card holds no key and no object; activated once the PIV
     * authentication key and every key on the card have their certificates; partly in between.
     */
    public SmartCredentialActivationStatus getActivationStatus() {
        JSONObject page = pageState();
        JSONObject keys = page.optJSONObject("keys");
        JSONObject objects = page.optJSONObject("objs");
        if ((keys == null || keys.length() == 0) && (objects == null || objects.length() == 0))
            return SmartCredentialActivationStatus.NOT_ACTIVATED;
        boolean complete = keys != null && keys.has("9A");
        for (PIVKeyAndCertType type : PIVKeyAndCertType.values())
            if (keys != null && keys.has(String.format("%02X", type.getKeyReference())))
                complete &= objects != null && objects.has(type.getContainerTag());
        return complete ? SmartCredentialActivationStatus.ACTIVATED : SmartCredentialActivationStatus.PARTIALLY_ACTIVATED;
    }

    /** A card the page has not yet set up still has all of its tries. */
    public int getPinAttemptsRemaining() {
        return pageState().optInt("pinTries", 3);
    }

    /** The page's PIN rules; PIV's numeric PIN of at least 6 digits until the page sets them. */
    public SmartCredentialPinRules getPinRules() {
        JSONObject stored = pageState().optJSONObject("rules");
        JSONObject rules = stored == null ? new JSONObject() : stored;
        SmartCredentialPinRules pinRules = new SmartCredentialPinRules();
        pinRules.setMinimumLength(rules.optInt("min", 6));
        pinRules.setDigitPolicy(PinRulesValue.valueOf(rules.optString("digits", "REQUIRED")));
        pinRules.setLowercasePolicy(PinRulesValue.valueOf(rules.optString("lower", "NOT_ALLOWED")));
        pinRules.setUppercasePolicy(PinRulesValue.valueOf(rules.optString("upper", "NOT_ALLOWED")));
        pinRules.setSpecialCharactersPolicy(PinRulesValue.valueOf(rules.optString("special", "NOT_ALLOWED")));
        pinRules.setIsPinUpdateAllowed(rules.optBoolean("update", true));
        return pinRules;
    }

    public boolean isFipsModeRequired() {
        return pageState().optBoolean("fips", false);
    }

    /** The page answers the unblock challenge with its management key while PUK tries remain. */
    public boolean isPinUnblockSupported() {
        JSONObject page = pageState();
        return page.has("mk") && page.optInt("pukTries", 1) > 0;
    }
}
