/*
 * Checks CryptoProvider's native calls against the JDK and Bouncy Castle: AES-CBC with and without
 * padding, AES-GCM, SHA-1 and SHA-256, HMAC-SHA256, random bytes, PBKDF2, PKCS#7 envelopes and RSA
 * key plus CSR generation. Each output is compared with what the JDK computes from the same
 * inputs, so a match shows the same algorithm, key and parameters were used. The native library is
 * loaded before each test, and Conscrypt is switched off so that the JDK providers compute the
 * reference values.
 */
package com.elrero.opensslwrapper;

import static org.junit.Assert.*;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.security.*;
import java.security.interfaces.*;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.*;
import javax.crypto.spec.*;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

/** CryptoProvider's calls on the native stand-in, checked against the JDK's own algorithms. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CryptoProviderTest {
    /**
     * Thirty-two bytes, so every AES call here uses AES-256; a 16-byte prefix of it acts as a
     * different key.
     */
    static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes();
    /**
     * Sixteen bytes, one AES block: CBC uses all of it, GCM uses the first 12.
     */
    static final byte[] IV = "fedcba9876543210".getBytes();
    /**
     * Twenty bytes, not a multiple of 16: PKCS#5 padding makes the ciphertext 32 bytes, and the
     * no-padding form must refuse it.
     */
    static final byte[] DATA = "twenty bytes of data".getBytes();

    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void load() {
        LocalTlsServer.loadLibrary();
    }

    @Test
    public void cbcEncryptsWithPaddingAndDecrypts() throws Exception {
        byte[] encrypted = CryptoProvider.encryptCBC(KEY, IV, DATA);
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        assertArrayEquals(jdk.doFinal(DATA), encrypted);
        assertArrayEquals(DATA, CryptoProvider.decryptCBC(KEY, IV, encrypted));
        // the buffer form takes the padded size; the wrong key fails the padding check
        byte[] padded = new byte[encrypted.length];
        assertTrue(CryptoProvider.encryptCBC(KEY, IV, DATA, padded));
        assertArrayEquals(encrypted, padded);
        // The 16-byte key is AES-128 and decrypts to bytes whose padding does not check out, so
        // null comes back.
        assertNull(CryptoProvider.decryptCBC(Arrays.copyOf(KEY, 16), IV, encrypted));

        // DATA padded with zeros to 32 bytes gives two full blocks, which the no-padding form
        // accepts.
        byte[] block = Arrays.copyOf(DATA, 32), out = new byte[32], back = new byte[32];
        assertTrue(CryptoProvider.encryptCBCNoPadding(KEY, IV, block, out));
        // The first 16 plaintext bytes match DATA's under the same key and IV, so the first
        // ciphertext block equals the padded encryption's.
        assertArrayEquals(Arrays.copyOf(encrypted, 16), Arrays.copyOf(out, 16));
        assertTrue(CryptoProvider.decryptCBCNoPadding(KEY, IV, out, back));
        assertArrayEquals(block, back);
        assertFalse(CryptoProvider.encryptCBCNoPadding(KEY, IV, DATA, new byte[DATA.length]));
    }

    @Test
    public void gcmEncryptsWithTagAndRejectsBadTag() throws Exception {
        byte[] out = new byte[DATA.length], tag = new byte[16], back = new byte[DATA.length];
        assertTrue(CryptoProvider.encryptGCM(KEY, Arrays.copyOf(IV, 12), DATA, tag, out));
        Cipher jdk = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag with the first 12 bytes of IV, the same IV passed to encryptGCM.
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, IV, 0, 12));
        byte[] expected = jdk.doFinal(DATA);
        // The JDK appends the tag to the ciphertext, so out followed by tag has to equal its
        // output.
        assertArrayEquals(expected, concat(out, tag));
        // DEFAULT_IV_LENGTH uses the first 12 bytes of a longer IV
        assertTrue(CryptoProvider.decryptGCM(CryptoProvider.IV_LENGTH_VERSION.DEFAULT_IV_LENGTH, KEY, IV, out, tag, back));
        assertArrayEquals(DATA, back);
        // The overload without an IV length version does not decrypt with the 16-byte IV that the
        // DEFAULT_IV_LENGTH call accepted.
        assertFalse(CryptoProvider.decryptGCM(KEY, IV, out, tag, back));
        // Flipping one bit of the tag has to make decryption fail even with the correct 12-byte
        // IV.
        tag[0] ^= 1;
        assertFalse(CryptoProvider.decryptGCM(KEY, Arrays.copyOf(IV, 12), out, tag, back));
        // the native side reports through JNILogger
        assertTrue(ShadowLog.getLogsForTag("opensslwrapper").stream().anyMatch(l -> l.msg.endsWith("GCM tag mismatch")));
    }

    @Test
    public void digestsHmacRandomAndPasswordKey() throws Exception {
        // Debian's OpenSSL has no FIPS provider: FIPS mode is refused and the default provider serves
        assertEquals(0, CryptoProvider.initCipher(1));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(DATA), CryptoProvider.doSHA1(DATA));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), CryptoProvider.sha256(DATA));

        byte[] hmac = new byte[32];
        // Offset 7 and length 5 authenticate bytes 7 to 11 of DATA, which the JDK Mac reproduces
        // through update with the same range.
        assertTrue(CryptoProvider.hmacRaw(KEY, DATA, 7, 5, hmac));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        mac.update(DATA, 7, 5);
        assertArrayEquals(mac.doFinal(), hmac);
        // 16 + 5 = 21 runs past the 20 bytes of DATA and throws.
        assertThrows(RuntimeException.class, () -> CryptoProvider.hmacRaw(KEY, DATA, 16, 5, hmac));

        byte[] r1 = new byte[32], r2 = new byte[32];
        assertTrue(CryptoProvider.generateRandomNumber(r1) && CryptoProvider.generateRandomNumber(r2));
        // Two independent 32-byte draws would collide only with probability 2^-256.
        assertFalse(Arrays.equals(r1, r2));
        assertThrows(RuntimeException.class, () -> CryptoProvider.generateRandomNumber(new byte[0]));

        byte[] key = new byte[32];
        // The non-ASCII password checks how characters become bytes; the JDK's PBKDF2 encodes them
        // as UTF-8. The length is given in bytes here and in bits (256) for the JDK.
        assertEquals(1, CryptoProvider.generateKey("pässword".toCharArray(), IV, 1000, 32, key));
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec("pässword".toCharArray(), IV, 1000, 256)).getEncoded();
        assertArrayEquals(expected, key);
    }

    @Test
    public void pkcs7EnvelopesBytesAndFilesForTheCertificateOwner() throws Exception {
        KeyStore.PrivateKeyEntry owner = LocalTlsServer.selfSigned("owner");
        java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) owner.getCertificate();
        // A byte array sealed to the certificate has to open with the matching private key.
        assertArrayEquals(DATA, open(CryptoProvider.encryptPKCS7(cert, DATA), owner));

        File in = dir.newFile("in"), out = new File(dir.getRoot(), "out.p7");
        // A 200000-byte file exercises the file form on a sizeable input, not just a few bytes.
        byte[] big = new byte[200000];
        Arrays.fill(big, (byte) 'x');
        Files.write(in.toPath(), big);
        assertTrue(CryptoProvider.encryptPKCS7(cert, in, out));
        assertArrayEquals(big, open(Files.readAllBytes(out.toPath()), owner));
        // an output that cannot be created fails the update, and finish still closes the stream
        assertFalse(CryptoProvider.encryptPKCS7(cert, in, new File(dir.getRoot(), "no/out.p7")));
        // encryptPkcs7StreamFinish returns 0 here after the failed file call.
        assertEquals(0, CryptoProvider.encryptPkcs7StreamFinish());
    }

    @Test
    public void csrComesWithItsPrivateKey() throws Exception {
        String[] result = CryptoProvider.generatePrivateKeyAndCsr(2048, "RSA", "Alice", "Org", "Unit", 672);
        assertEquals("RSA", result[CryptoProvider.PRIVATE_KEY_TYPE_IDX]);
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                Base64.decode(result[CryptoProvider.CSR_IDX], Base64.DEFAULT));
        // The subject lists CN, O and OU in that order.
        assertEquals("CN=Alice,O=Org,OU=Unit", csr.getSubject().toString());
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey())));
        assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption, csr.getSignatureAlgorithm().getAlgorithm());
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.decode(result[CryptoProvider.PRIVATE_KEY_IDX], Base64.DEFAULT)));
        assertEquals(((RSAPublicKey) csr.getPublicKey()).getModulus(), key.getModulus());
        // Only RSA is accepted; DSA gives null instead of a result array.
        assertNull(CryptoProvider.generatePrivateKeyAndCsr(2048, "DSA", "Alice", "Org", "Unit", 672));
    }

    /**
     * Takes the first recipient only, which suits envelopes sealed to a single certificate.
     */
    static byte[] open(byte[] envelope, KeyStore.PrivateKeyEntry owner) throws Exception {
        RecipientInformation recipient = new CMSEnvelopedData(envelope).getRecipientInfos().getRecipients().iterator().next();
        return recipient.getContent(new JceKeyTransEnvelopedRecipient(owner.getPrivateKey()));
    }

    static byte[] concat(byte[] a, byte[] b) {
        // copyOf keeps a and leaves zeroed room at the end that the arraycopy then fills with b.
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
