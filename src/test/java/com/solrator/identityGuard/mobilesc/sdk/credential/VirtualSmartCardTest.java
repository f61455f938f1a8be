package com.solrator.identityGuard.mobilesc.sdk.credential;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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
    private static final byte[] MANAGEMENT_KEY = ByteArrayCodec.fromHex("010203040506070801020304050607080102030405060708");
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Context context;
    private SmartCredential credential;
    private JavaScriptCardChannel card;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        credential = SmartCredentialStore.getInstance(context).createSmartCredential(context, "Card " + System.nanoTime() % 100000);
        card = onCard(() -> credential.getJavaScriptSmartCredential(context));
    }

    @After
    public void tearDown() {
        worker.shutdownNow();
        // The store outlives the test: an activated card left in it would open the list for later tests.
        SmartCredentialStore.getInstance(context).deleteSmartCredential(credential);
    }

    /** Runs a blocking card call off the main thread while the main looper runs the page. */
    private <T> T onCard(Callable<T> call) throws Exception {
        Future<T> result = worker.submit(call);
        long deadline = System.currentTimeMillis() + 60000;
        while (!result.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        return result.get(0, TimeUnit.MILLISECONDS);
    }

    private static String hex(byte[] bytes) {
        return ByteArrayCodec.toHex(bytes).toUpperCase();
    }

    /** One APDU as an encode command; a long response is collected with GET RESPONSE. */
    private byte[] apdu(String command) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] response;
        do {
            String message = "COMMAND_APDU:" + Base64.getEncoder().encodeToString(ByteArrayCodec.fromHex(command)) + ":";
            String reply = onCard(() -> card.handleEncodeCommand(message));
            response = Base64.getDecoder().decode(reply.split(":")[1]);
            data.write(response, 0, response.length - 2);
            command = "00C00000" + String.format("%02X", response[response.length - 1]);
        } while (response[response.length - 2] == 0x61);
        data.write(response, response.length - 2, 2);
        return data.toByteArray();
    }

    private static String status(byte[] response) {
        return hex(Arrays.copyOfRange(response, response.length - 2, response.length));
    }

    private static byte[] des3(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(MANAGEMENT_KEY, "DESede"));
        return cipher.doFinal(data);
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        out.write(0x82);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static JSONObject result(String json) throws Exception {
        return new JSONObject(json);
    }

    /** What the activation server does: a 9A key pair and its certificate, as PIV commands. */
    private X509Certificate personalize() throws Exception {
        assertEquals("9000", status(apdu("00A4040005A000000308")));
        assertEquals("6982", status(apdu("0047009A05AC03800107")));
        byte[] witness = apdu("0087039B047C028000");
        byte[] decrypted = des3(Cipher.DECRYPT_MODE, Arrays.copyOfRange(witness, 4, 12));
        assertEquals("9000", status(apdu("0087039B0C7C0A8008" + hex(decrypted))));
        byte[] key = apdu("0047009A05AC03800107");
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Arrays.copyOfRange(key, 9, 265)), new BigInteger(1, Arrays.copyOfRange(key, 267, 270))));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair ca = generator.generateKeyPair();
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=CA"), BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                new X500Name("CN=Card"), publicKey).build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        object.write(ByteArrayCodec.fromHex("5C035FC105"));
        object.write(tlv(0x53, ByteArrayCodec.fromHex(hex(tlv(0x70, certificate.getEncoded())) + "710100FE00")));
        byte[] data = object.toByteArray();
        StringBuilder chained = new StringBuilder("COMMAND_APDU_AGGREGATED:");
        for (int i = 0; i < data.length; i += 255) {
            byte[] part = Arrays.copyOfRange(data, i, Math.min(data.length, i + 255));
            String header = (i + 255 < data.length ? "10" : "00") + "DB3FFF" + String.format("%02X", part.length);
            chained.append(Base64.getEncoder().encodeToString(ByteArrayCodec.fromHex(header + hex(part)))).append(':');
        }
        String reply = onCard(() -> card.handleEncodeCommand(chained.toString()));
        assertTrue(reply.endsWith(Base64.getEncoder().encodeToString(ByteArrayCodec.fromHex("9000")) + ":"));
        return certificate;
    }

    private JSONObject verifyPin(String pin) throws Exception {
        return result(onCard(() -> card.verifyPin(pin)));
    }

    @Test
    public void freshCardAnswersPivSelect() throws Exception {
        byte[] response = apdu("00A4040009A00000030800001000");
        assertEquals("9000", status(response));
        assertEquals(0x61, response[0] & 0xff);
        assertEquals(SmartCredentialActivationStatus.NOT_ACTIVATED, credential.getActivationStatus(context));
        assertEquals("6A82", status(apdu("00A4040005A000000309")));
        assertEquals("6D00", status(apdu("00CB3FFF055C035FC10500")));
    }

    @Test
    public void personalizedCardSignsWithItsCertificateKey() throws Exception {
        X509Certificate certificate = personalize();
        assertEquals(SmartCredentialActivationStatus.ACTIVATED, credential.getActivationStatus(context));
        assertArrayEquals(certificate.getEncoded(), credential.getCertificate());
        byte[] data = "to be signed".getBytes("UTF-8");
        assertEquals("6982", result(onCard(() -> card.signData(data, "SHA-256"))).getString("status"));
        assertTrue(verifyPin("123456").getBoolean("success"));
        JSONObject signed = result(onCard(() -> card.signData(data, "SHA-256")));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(certificate.getPublicKey());
        signature.update(data);
        assertTrue(signature.verify(ByteArrayCodec.fromHex(signed.getString("signature"))));
    }

    @Test
    public void verifyPinCountsTriesDownAndBlocks() throws Exception {
        assertEquals(2, verifyPin("000000").getInt("triesRemaining"));
        assertEquals("63C1", verifyPin("000000").getString("status"));
        assertEquals("6A80", verifyPin("123456789").getString("status"));
        assertTrue(verifyPin("123456").getBoolean("success"));
        assertEquals(3, credential.getPinAttemptsRemaining(context));
        for (int i = 0; i < 3; i++)
            verifyPin("000000");
        assertTrue(credential.isPinBlocked(context));
        assertEquals("6983", verifyPin("123456").getString("status"));
    }

    @Test
    public void changePinKeepsTheCardsPinRules() throws Exception {
        assertEquals("6A80", result(onCard(() -> card.changePin("123456", "12a456"))).getString("status"));
        assertEquals("6A80", result(onCard(() -> card.changePin("123456", "12345"))).getString("status"));
        assertEquals("63C2", result(onCard(() -> card.changePin("111111", "654321"))).getString("status"));
        assertTrue(result(onCard(() -> card.changePin("123456", "654321"))).getBoolean("success"));
        assertFalse(verifyPin("123456").getBoolean("success"));
        assertTrue(verifyPin("654321").getBoolean("success"));
    }

    @Test
    public void unblockResponseFromTheManagementKeySetsANewPin() throws Exception {
        for (int i = 0; i < 3; i++)
            verifyPin("000000");
        assertTrue(credential.isPinUnblockSupported(context));
        String challenge = result(onCard(() -> card.unblockPinChallenge())).getString("challenge");
        assertEquals(challenge, result(onCard(() -> card.unblockPinChallenge())).getString("challenge"));
        assertEquals("63C2", result(onCard(() -> card.unblockPin("00112233AABBCCDD", "246810"))).getString("status"));
        String response = hex(des3(Cipher.ENCRYPT_MODE, ByteArrayCodec.fromHex(challenge)));
        assertTrue(result(onCard(() -> card.unblockPin(response.toLowerCase(), "246810"))).getBoolean("success"));
        assertTrue(verifyPin("246810").getBoolean("success"));
        assertEquals(3, credential.getPinAttemptsRemaining(context));
    }

    @Test
    public void cardStateSurvivesReloadingFromItsFile() throws Exception {
        X509Certificate certificate = personalize();
        assertTrue(result(onCard(() -> card.changePin("123456", "135790"))).getBoolean("success"));
        verifyPin("000000");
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
