/*
 * Checks CredentialFactory.parse against activation codes: a plain code yields its URL-decoded
 * fields, malformed codes yield null, and a protected code keeps its fields hidden until
 * matchesPassword gets the password it was built under. protectedCode builds the encrypted form on
 * the spot, and a fixed Random seed makes its output repeatable.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrator.identityGuard.mobilesc.sdk.crypto.common.HMacSha256;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.Kdf2BytesGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The activation code's format: its plain and password-protected forms. */
@RunWith(RobolectricTestRunner.class)
public class CredentialFactoryTest {
    public static final String PLAIN =
            "pivd://activate?url=https%3A%2F%2Freg.test%2Fr&id=c1&name=Card%20One&password=rp";

    /** A protected code of the query text under the password (the SDK's EncryptedLaunchUrlParams data). */
    public static String protectedCode(String password, String query) throws Exception {
        // Buffer layout: 16 bytes of key-derivation salt, a 12-byte GCM nonce at offset 16, the
        // ciphertext from offset 28, then the 16-byte tag; a 60-character query gives 28 + 60 + 16
        // = 104 bytes.
        byte[] data = new byte[28 + query.length() + 16];
        // A seeded Random fills the salt and nonce, so the same password and query always give the
        // same code.
        new java.util.Random(1).nextBytes(data);
        Kdf2BytesGenerator kdf = new Kdf2BytesGenerator();
        kdf.setMac(new HMacSha256());
        // The AES key comes from the password's UTF-8 bytes with the first 16 bytes of the buffer
        // as salt.
        byte[] key = kdf.generateBytes(password.getBytes(StandardCharsets.UTF_8), java.util.Arrays.copyOf(data, 16), 1000, 32);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 16, 12));
        // Encrypts in place from offset 28; doFinal writes the ciphertext followed by the 128-bit
        // tag, which fills exactly the bytes left in the buffer.
        cipher.doFinal(query.getBytes(StandardCharsets.UTF_8), 0, query.length(), data, 28);
        // URL-safe Base64 keeps + and / out of the query string.
        return "pivd://activate?data=" + Base64.getUrlEncoder().encodeToString(data);
    }

    private final CredentialFactory factory = new CredentialFactory();

    @Test
    public void plainCodeGivesItsFields() {
        CredentialInfo info = factory.parse(PLAIN);
        assertFalse(info.isPasswordProtected());
        assertEquals(PLAIN, info.getActivationUrl());
        assertEquals("https://reg.test/r", info.getProviderUrl());
        assertEquals("c1", info.getCredentialId());
        assertEquals("Card One", info.getName());
        assertEquals("rp", info.getRegistrationPassword());
        // Scheme and host match regardless of case, and an http provider URL is accepted as well
        // as https.
        assertNotNull(factory.parse(PLAIN.replace("pivd://activate", "PIVD://Activate").replace("https", "http")));
    }

    @Test
    public void anythingElseIsNoCode() {
        // Each entry must give null: no code, a wrong scheme or host, a provider URL that is not
        // http(s) or has no host, a missing or empty id, a missing name or password, and data
        // values that are empty or do not hold a protected code.
        String[] bad = {null, "", "hello", "mailto:a@b", "https://activate?url=http%3A%2F%2Fh&id=c&name=n&password=p",
                "pivd://enrol?url=http%3A%2F%2Fh&id=c&name=n&password=p",
                PLAIN.replace("https%3A%2F%2F", "ftp%3A%2F%2F"), PLAIN.replace("https%3A%2F%2Freg.test", "https%3A"),
                PLAIN.replace("&id=c1", ""), PLAIN.replace("id=c1", "id="), PLAIN.replace("&name=Card%20One", ""),
                PLAIN.replace("&password=rp", ""), "pivd://activate?data=", "pivd://activate?data=c2hvcnQ"};
        for (String code : bad) {
            // The code is passed as the assertion message, so a failure names the input.
            assertNull(code, factory.parse(code));
        }
    }

    @Test
    public void protectedCodeOpensOnlyWithItsPassword() throws Exception {
        String code = protectedCode("pw", "url=http%3A%2F%2F127.0.0.1%3A8080%2Fr&id=c2&name=Two&password=rp2");
        // The appended id must not show up in the result: the fields come only from the encrypted
        // query.
        CredentialInfo info = factory.parse(code + "&id=ignored");
        assertTrue(info.isPasswordProtected());
        assertTrue(info.isValid());
        // The fields stay null until a password has been matched.
        assertNull(info.getCredentialId());
        assertFalse(info.matchesPassword("wrong"));
        // A wrong password leaves the fields unset.
        assertNull(info.getProviderUrl());
        assertTrue(info.matchesPassword("pw"));
        assertEquals("http://127.0.0.1:8080/r", info.getProviderUrl());
        assertEquals("c2", info.getCredentialId());
        assertEquals("Two", info.getName());
        assertEquals("rp2", info.getRegistrationPassword());
        // The decrypted fields follow the plain form's rules.
        assertFalse(factory.parse(protectedCode("pw", "url=ftp%3A%2F%2Fh&id=c&name=n&password=p")).matchesPassword("pw"));
        // A plain code has nothing to unlock, so any password matches it.
        assertTrue(factory.parse(PLAIN).matchesPassword("any"));
    }
}
