/*
 * Holds a parsed X.509 certificate with its encoded bytes, a PKCS#8 RSA private key and a SHA-256
 * fingerprint, and turns the key and certificate into PKCS12 keystores. The static create method
 * parses the bytes, computes the fingerprint and hands all parts to the constructor. A keystore
 * password, when given, is kept only until the first getEncodedKeystore call. That call builds the
 * Base64 keystore through buildPkcs12, caches it, and then clears and drops the password. Equality
 * and hash code depend only on the encoded certificate bytes.
 */
package app.core;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

/** An X.509 certificate with its PKCS#8 RSA private key, exportable as a PKCS12 keystore. */
public class DcCertificate {

    /**
     * Certificate bytes as given to create; equals, hashCode and getEncodedCert all read them.
     */
    public final byte[] encoded;

    /**
     * PKCS#8-encoded RSA private key bytes, parsed again by each keystore build.
     */
    public final byte[] privateKey;

    public final X509Certificate certificate;

    /**
     * Uppercase hex of the SHA-256 digest of the certificate's encoding, 64 characters long.
     */
    public final String fingerprint;

    /**
     * Cached Base64 PKCS12 keystore, null until getEncodedKeystore builds it or the field is set
     * directly.
     */
    public String encodedKeystore;

    /**
     * Password for the cached keystore; null when none or an empty one was given, and again after
     * the keystore was built.
     */
    public KeyBundle keyBundle;

    public DcCertificate(byte[] encoded, byte[] privateKey, X509Certificate certificate,
                         KeyBundle password, String fingerprint) {
        this.encoded = encoded;
        this.privateKey = privateKey;
        this.certificate = certificate;
        this.fingerprint = fingerprint;
        // An empty password is treated like no password, so getEncodedKeystore never builds a
        // keystore for such an instance.
        if (password != null && password.getChars().length > 0) {
            this.keyBundle = password.clone();
        }
    }

    public static DcCertificate create(byte[] encoded, byte[] privateKey, KeyBundle password) throws NoSuchAlgorithmException, CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // The fingerprint is taken from the parsed certificate's own encoding rather than from the
        // encoded argument.
        X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded));
        String fingerprint = sha256Fingerprint(certificate);
        return new DcCertificate(encoded, privateKey, certificate, password, fingerprint);
    }

    public static String sha256Fingerprint(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] digest = md.digest(certificate.getEncoded());
        return toHex(digest);
    }

    public static String toHex(byte[] hash) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
                'E', 'F'};
        StringBuilder hex = new StringBuilder(2 * hash.length);
        for (byte h : hash) {
            // Masking before the shift keeps each index in 0..15 even for negative bytes: -1
            // (0xFF) gives 0xF0 >> 4 = 15 and 0x0F = 15, so "FF", while 0x3A gives "3A".
            hex.append(hexArray[(h & 0xF0) >> 4]).append(hexArray[h & 0x0F]);
        }
        return hex.toString();
    }

    public final String buildPkcs12(char[] password) {
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("PKCS12");
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PrivateKey key = factory.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
            X509Certificate[] chain = {certificate};
            // Loading with a null stream creates an empty keystore, which must happen before
            // setKeyEntry can add an entry.
            ks.load(null, password);
            // The entry is stored under a fixed alias and protected by the same password as the
            // keystore itself.
            ks.setKeyEntry("entrust", key, password, chain);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ks.store(baos, password);
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (KeyStoreException e) {
            Log.e("DCCertificate", "Cannot create default keystore", e);
        } catch (CertificateException e) {
            Log.e("DCCertificate", "Cannot create X509Certificate", e);
        } catch (NoSuchAlgorithmException e) {
            Log.e("DCCertificate", "Unknown algorithm RSA", e);
        } catch (IOException e) {
            Log.e("DCCertificate", "Impossible IO operation", e);
        } catch (InvalidKeySpecException e) {
            Log.e("DCCertificate", "Invalid keySpec", e);
        }
        // Reached only after one of the caught exceptions was logged, so callers get an empty
        // string instead of an exception.
        return "";
    }

    public String getEncodedKeystore() {
        // Builds at most once per password: the password is cleared and dropped afterwards, so if
        // buildPkcs12 returned the empty string, later calls keep returning it.
        if (TextUtils.isEmpty(encodedKeystore) && keyBundle != null) {
            encodedKeystore = buildPkcs12(keyBundle.getChars());
            keyBundle.clear();
            keyBundle = null;
        }
        return encodedKeystore;
    }

    @Override
    public boolean equals(Object object) {
        // Compares copies of both encodings, so instances built from equal certificate bytes are
        // equal whatever their keys or passwords; hashCode uses the same bytes to stay consistent.
        return (object instanceof DcCertificate) &&
                Arrays.equals(getEncodedCert(), ((DcCertificate)object).getEncodedCert());
    }

    public final String findIssuerOu() {
        String name = certificate.getIssuerX500Principal().getName();
        if (name != null) {
            // Splits the RFC 2253 name on commas and returns what follows the first '=' of the
            // first entry starting with OU, e.g. "CN=Host,OU=Ops,O=Org" gives "Ops"; null when no
            // entry matches.
            String[] entries = name.split(",");
            for (String s : entries) {
                if (s.startsWith("OU")) {
                    return s.substring(s.indexOf("=") + 1, s.length());
                }
            }
        }
        return null;
    }

    /**
     * Unlike buildPkcs12, this returns raw keystore bytes, takes the alias from the caller, uses
     * an empty password for both entry and store, and lets failures propagate instead of logging
     * them.
     */
    public byte[] buildKeystore(String alias) {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            KeyFactory factory = KeyFactory.getInstance("RSA");
            PrivateKey key = factory.generatePrivate(new PKCS8EncodedKeySpec(getPrivateKey()));
            X509Certificate[] chain = {certificate};
            char[] password = "".toCharArray();
            ks.load(null, password);
            ks.setKeyEntry(alias, key, password, chain);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ks.store(bos, password);
            return bos.toByteArray();
        } catch (Exception e) {
            // Checked exceptions pass through unchanged without being declared.
            throw rethrowUnchecked(e);
        }
    }

    public final String findSubjectCn() {
        String name = certificate.getSubjectX500Principal().getName();
        if (name != null) {
            // Same parsing as findIssuerOu, applied to the subject name and matching the first
            // entry that starts with CN.
            String[] entries = name.split(",");
            for (String s : entries) {
                if (s.startsWith("CN")) {
                    return s.substring(s.indexOf("=") + 1, s.length());
                }
            }
        }
        return null;
    }

    public byte[] getEncodedCert() {
        // Returns a fresh copy on each call, so callers cannot change the stored bytes through it.
        return Arrays.copyOf(encoded, encoded.length);
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getIssuerOu() {
        return findIssuerOu();
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getEncodedCert());
    }

    public String getSubjectCn() {
        return findSubjectCn();
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * End of the certificate's validity period; getStartDate gives its start.
     */
    public Date getExpiryDate() {
        return certificate.getNotAfter();
    }

    public Date getStartDate() {
        return certificate.getNotBefore();
    }

    /**
     * The cast to T is unchecked and erased, so a checked exception is thrown as it is, while T is
     * inferred as unchecked at the call site; the RuntimeException return type only lets callers
     * write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
