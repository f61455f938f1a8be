/*
 * Drives the card of a freshly created credential through raw APDUs and through
 * JavaScriptCardChannel, checking status words, PIN retry counting, PIN change and unblock,
 * signing with the 9A certificate key, and state kept across a reload from JSON. Each test gets
 * its own credential, created in setUp and deleted in tearDown, and fetches the card channel from
 * it through onCard. personalize puts keys and certificates on the card through
 * ActivatedCredentials and returns the certificate parsed from the credential, which the signing
 * tests use to verify SHA256withRSA signatures. The PIN starts as 123456 with three tries.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.elrero.android.pivd.credentialinfo.ActivatedCredentials.onCard;
import static com.elrero.android.pivd.credentialinfo.ActivatedCredentials.status;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.elrero.android.pivd.credentialinfo.ActivatedCredentials;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The card of a credential made by the SDK's store, driven as the app drives it: encode commands
 * (as the activation server sends them) and the toolkit calls of JavaScriptCardChannel.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualSmartCardTest {
    private Context context;
    private SmartCredential credential;
    private JavaScriptCardChannel card;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The nanoTime suffix keeps names apart from credentials left on the shared store by
        // earlier tests.
        credential = SmartCredentialStore.getInstance(context).createSmartCredential(context, "Card " + System.nanoTime() % 100000);
        card = onCard(() -> credential.getJavaScriptSmartCredential(context));
    }

    @After
    public void tearDown() {
        SmartCredentialStore.getInstance(context).deleteSmartCredential(credential);
    }

    private byte[] apdu(String command) throws Exception {
        return ActivatedCredentials.apdu(card, command);
    }

    private static JSONObject result(String json) throws Exception {
        return new JSONObject(json);
    }

    /** What the activation server does: key pairs and their certificates, as PIV commands; returns the 9A one. */
    private X509Certificate personalize() throws Exception {
        ActivatedCredentials.personalize(context, credential, "Card", 1);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(credential.getCertificate()));
    }

    private JSONObject verifyPin(String pin) throws Exception {
        return result(onCard(() -> card.verifyPin(pin)));
    }

    @Test
    public void freshCardAnswersPivSelect() throws Exception {
        // A PIV select on a fresh card succeeds, and its answer begins with tag byte 0x61.
        byte[] response = apdu("00A4040009A00000030800001000");
        assertEquals("9000", status(response));
        assertEquals(0x61, response[0] & 0xff);
        // Key pair generation for slot 9A is refused with 6982 while no management key is
        // authenticated, and the credential stays not activated.
        assertEquals("6982", status(apdu("0047009A05AC03800107")));
        assertEquals(SmartCredentialActivationStatus.NOT_ACTIVATED, credential.getActivationStatus(context));
        // A select of another application ID fails with 6A82, and the GET DATA that follows is
        // answered with 6D00 instead of data.
        assertEquals("6A82", status(apdu("00A4040005A000000309")));
        assertEquals("6D00", status(apdu("00CB3FFF055C035FC10500")));
    }

    @Test
    public void personalizedCardSignsWithItsCertificateKey() throws Exception {
        X509Certificate certificate = personalize();
        assertEquals(SmartCredentialActivationStatus.ACTIVATED, credential.getActivationStatus(context));
        assertEquals("O=Test,CN=Card", certificate.getSubjectX500Principal().getName());
        // The encode session ended the card session: no management key login or PIN is left verified.
        assertEquals("9000", status(apdu("00A4040005A000000308")));
        assertEquals("6982", status(apdu("0047009E05AC03800107")));
        byte[] data = "to be signed".getBytes("UTF-8");
        // Signing before the PIN is verified returns 6982 in the JSON status field.
        assertEquals("6982", result(onCard(() -> card.signData(data, "SHA-256"))).getString("status"));
        assertTrue(verifyPin("123456").getBoolean("success"));
        JSONObject signed = result(onCard(() -> card.signData(data, "SHA-256")));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(certificate.getPublicKey());
        signature.update(data);
        // The JSON carries the signature as hex; it must verify against the certificate's public
        // key over the same data.
        assertTrue(signature.verify(ByteArrayCodec.fromHex(signed.getString("signature"))));
    }

    @Test
    public void verifyPinCountsTriesDownAndBlocks() throws Exception {
        // With three tries at the start, one wrong PIN leaves 2, and a second gives 63C1, one
        // left.
        assertEquals(2, verifyPin("000000").getInt("triesRemaining"));
        assertEquals("63C1", verifyPin("000000").getString("status"));
        // A nine-digit PIN is refused as bad data with 6A80; the correct PIN then brings the count
        // back to 3.
        assertEquals("6A80", verifyPin("123456789").getString("status"));
        assertTrue(verifyPin("123456").getBoolean("success"));
        assertEquals(3, credential.getPinAttemptsRemaining(context));
        // Three wrong PINs use up all three tries, after which even the correct PIN gets 6983.
        for (int i = 0; i < 3; i++)
            verifyPin("000000");
        assertTrue(credential.isPinBlocked(context));
        assertEquals("6983", verifyPin("123456").getString("status"));
    }

    @Test
    public void changePinKeepsTheCardsPinRules() throws Exception {
        // A new PIN with a letter or only five digits is refused with 6A80 without costing a try:
        // the wrong old PIN that follows is the first counted, leaving 2 (63C2).
        assertEquals("6A80", result(onCard(() -> card.changePin("123456", "12a456"))).getString("status"));
        assertEquals("6A80", result(onCard(() -> card.changePin("123456", "12345"))).getString("status"));
        assertEquals("63C2", result(onCard(() -> card.changePin("111111", "654321"))).getString("status"));
        assertTrue(result(onCard(() -> card.changePin("123456", "654321"))).getBoolean("success"));
        assertFalse(verifyPin("123456").getBoolean("success"));
        assertTrue(verifyPin("654321").getBoolean("success"));
    }

    @Test
    public void unblockResponseFromTheManagementKeySetsANewPin() throws Exception {
        // Blocks the PIN by using up all three tries.
        for (int i = 0; i < 3; i++)
            verifyPin("000000");
        assertTrue(credential.isPinUnblockSupported(context));
        String challenge = result(onCard(() -> card.unblockPinChallenge())).getString("challenge");
        // Asking twice gives the same challenge, so a response computed from the first one is
        // still valid.
        assertEquals(challenge, result(onCard(() -> card.unblockPinChallenge())).getString("challenge"));
        // A wrong unblock response is answered with 63C2.
        assertEquals("63C2", result(onCard(() -> card.unblockPin("00112233AABBCCDD", "246810"))).getString("status"));
        String response = ActivatedCredentials.unblockResponse(challenge);
        // The hex response is accepted in lower case; success makes 246810 the PIN and resets the
        // tries to 3.
        assertTrue(result(onCard(() -> card.unblockPin(response.toLowerCase(), "246810"))).getBoolean("success"));
        assertTrue(verifyPin("246810").getBoolean("success"));
        assertEquals(3, credential.getPinAttemptsRemaining(context));
    }

    @Test
    public void fingerprintOfShortDataReadsMissingFieldsAsZero() {
        byte[] data = ByteArrayCodec.fromHex("0102030405060708090a0b0c");
        // 12 bytes padded with zeros to 18 give the same fingerprint, so fields past the end of
        // short data read as zero.
        assertEquals(ByteArrayCodec.computeFingerprint(Arrays.copyOf(data, 18)), ByteArrayCodec.computeFingerprint(data));
    }

    @Test
    public void cardStateSurvivesReloadingFromItsFile() throws Exception {
        X509Certificate certificate = personalize();
        // Changes the PIN and spends one try so the reload has non-default state to keep.
        assertTrue(result(onCard(() -> card.changePin("123456", "135790"))).getBoolean("success"));
        verifyPin("000000");
        // Rebuilds the credential from its JSON string, and the card channel is then fetched from
        // the rebuilt one.
        SmartCredential restored = new SmartCredential(credential.toJSONString(), context);
        card = onCard(() -> restored.getJavaScriptSmartCredential(context));
        assertEquals(2, restored.getPinAttemptsRemaining(context));
        assertEquals(SmartCredentialActivationStatus.ACTIVATED, restored.getActivationStatus(context));
        assertTrue(verifyPin("135790").getBoolean("success"));
        byte[] data = {1, 2, 3};
        JSONObject signed = result(onCard(() -> card.signData(data, "SHA-256")));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(certificate.getPublicKey());
        signature.update(data);
        assertTrue(signature.verify(ByteArrayCodec.fromHex(signed.getString("signature"))));
    }
}
