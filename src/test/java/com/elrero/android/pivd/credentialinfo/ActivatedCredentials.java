package com.elrero.android.pivd.credentialinfo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.credential.ByteArrayCodec;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCardChannel;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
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

import app.core.KeyBundle;
import core.EntrustCredential;
import shared.AppInjector;

/**
 * Test-side setup, the one enrolment helper: an SDK credential made activated by the encode session an activation
 * server runs (management key login, key pairs 9A/9C/9D generated on the card, their certificates from a test CA put
 * on the card, the card session ended), and the card calls the tests make.
 */
public final class ActivatedCredentials {
    public static final byte[] MANAGEMENT_KEY = ByteArrayCodec.fromHex("010203040506070801020304050607080102030405060708");
    private static final String[][] SLOTS = {{"9A", "5FC105"}, {"9C", "5FC10A"}, {"9D", "5FC10B"}};
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static KeyPair ca;

    private ActivatedCredentials() {
    }

    /** Stores a credential NAME whose certificates expire in the given number of days (negative: expired). */
    public static SmartCredential enrol(Context context, String name, int days) throws Exception {
        SmartCredential credential = SmartCredentialStore.getInstance(context).createSmartCredential(context, name);
        personalize(context, credential, name, days);
        return credential;
    }

    /** Runs the encode session on the credential's card; its certificates are for CN=NAME,O=Test. */
    public static void personalize(Context context, SmartCredential credential, String name, int days) throws Exception {
        JavaScriptCardChannel card = onCard(() -> credential.getJavaScriptSmartCredential(context));
        expect(card, "00A4040005A000000308");
        byte[] witness = expect(card, "0087039B047C028000");
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MANAGEMENT_KEY, "DESede"));
        expect(card, "0087039B0C7C0A8008" + hex(des.doFinal(Arrays.copyOfRange(witness, 4, 12))));
        if (ca == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            ca = generator.generateKeyPair();
        }
        long now = System.currentTimeMillis();
        for (String[] slot : SLOTS) {
            byte[] key = expect(card, "004700" + slot[0] + "05AC03800107");
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, Arrays.copyOfRange(key, 9, 265)), new BigInteger(1, Arrays.copyOfRange(key, 267, 270))));
            byte[] certificate = new JcaX509v3CertificateBuilder(new X500Name("CN=Test Root,OU=Test Issuing CA,O=Test"),
                    BigInteger.valueOf(now), new Date(now - 86400000L * (Math.abs(days) + 1)),
                    new Date(now + 86400000L * days), new X500Name("CN=" + name + ",O=Test"), publicKey)
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();
            byte[] data = ByteArrayCodec.fromHex("5C03" + slot[1] + hex(tlv(0x53,
                    ByteArrayCodec.fromHex(hex(tlv(0x70, certificate)) + "710100FE00"))));
            StringBuilder chained = new StringBuilder("COMMAND_APDU_AGGREGATED:");
            for (int i = 0; i < data.length; i += 255) {
                byte[] part = Arrays.copyOfRange(data, i, Math.min(data.length, i + 255));
                String header = (i + 255 < data.length ? "10" : "00") + "DB3FFF" + String.format("%02X", part.length);
                chained.append(Base64.getEncoder().encodeToString(ByteArrayCodec.fromHex(header + hex(part)))).append(':');
            }
            onCard(() -> card.handleEncodeCommand(chained.toString()));
        }
        onCard(() -> card.handleEncodeCommand("DISCONNECT_AND_RESET:"));
    }

    /**
     * Activates a new SDK credential with the given activation PIN and gives the app its credential, as the
     * activation result does.
     */
    public static EntrustCredential enrol(Context context, String name, String pin) throws Exception {
        SmartCredential credential = enrol(context, name, 365);
        JavaScriptCardChannel card = onCard(() -> credential.getJavaScriptSmartCredential(context));
        onCard(() -> card.changePin("123456", pin));
        EntrustCredential entrustCredential = new EntrustCredential(context, credential, new KeyBundle(pin.toCharArray()), null);
        AppInjector.get().credentialsProvider().addCredential(entrustCredential);
        return entrustCredential;
    }

    /** The unblock response to a challenge: the challenge encrypted (ECB) with the management key, as hex. */
    public static String unblockResponse(String challenge) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MANAGEMENT_KEY, "DESede"));
        return hex(cipher.doFinal(ByteArrayCodec.fromHex(challenge)));
    }

    /** Runs a blocking card call off the main thread while the main looper runs the page. */
    public static <T> T onCard(Callable<T> call) throws Exception {
        Future<T> result = WORKER.submit(call);
        long deadline = System.currentTimeMillis() + 60000;
        while (!result.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(1);
        }
        return result.get(0, TimeUnit.MILLISECONDS);
    }

    /** One APDU as an encode command; a long response is collected with GET RESPONSE. Returns data and status. */
    public static byte[] apdu(JavaScriptCardChannel card, String command) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] response;
        do {
            String message = "COMMAND_APDU:" + Base64.getEncoder().encodeToString(ByteArrayCodec.fromHex(command)) + ":";
            response = Base64.getDecoder().decode(onCard(() -> card.handleEncodeCommand(message)).split(":")[1]);
            data.write(response, 0, response.length - 2);
            command = "00C00000" + String.format("%02X", response[response.length - 1]);
        } while (response[response.length - 2] == 0x61);
        data.write(response, response.length - 2, 2);
        return data.toByteArray();
    }

    /** The status word of a response, as hex. */
    public static String status(byte[] response) {
        return hex(Arrays.copyOfRange(response, response.length - 2, response.length));
    }

    private static byte[] expect(JavaScriptCardChannel card, String command) throws Exception {
        byte[] response = apdu(card, command);
        if (!status(response).equals("9000")) {
            throw new IllegalStateException("card refused " + command + ": " + hex(response));
        }
        return Arrays.copyOf(response, response.length - 2);
    }

    public static String hex(byte[] bytes) {
        return ByteArrayCodec.toHex(bytes).toUpperCase();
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
}
