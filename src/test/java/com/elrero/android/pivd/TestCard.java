package com.elrero.android.pivd;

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
 * An activated credential made the way the activation server makes one: an encode session that logs in with
 * the default management key, generates the 9A key pair, PUTs its certificate and sets the activation PIN.
 */
public final class TestCard {
    public static final byte[] MANAGEMENT_KEY = ByteArrayCodec.fromHex("010203040506070801020304050607080102030405060708");
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private TestCard() {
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

    /** The unblock response to a challenge: the challenge encrypted (ECB) with the management key, as hex. */
    public static String unblockResponse(String challenge) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MANAGEMENT_KEY, "DESede"));
        return ByteArrayCodec.toHex(cipher.doFinal(ByteArrayCodec.fromHex(challenge)));
    }

    /**
     * Activates a new SDK credential with the given activation PIN and gives the app its credential, as the
     * activation result does.
     */
    public static EntrustCredential enrol(Context context, String name, String pin) throws Exception {
        SmartCredential credential = SmartCredentialStore.getInstance(context).createSmartCredential(context, name);
        JavaScriptCardChannel card = onCard(() -> credential.getJavaScriptSmartCredential(context));
        apdu(card, "00A4040005A000000308");
        byte[] witness = apdu(card, "0087039B047C028000");
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MANAGEMENT_KEY, "DESede"));
        apdu(card, "0087039B0C7C0A8008" + ByteArrayCodec.toHex(cipher.doFinal(Arrays.copyOfRange(witness, 4, 12))));
        byte[] key = apdu(card, "0047009A05AC03800107");
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Arrays.copyOfRange(key, 9, 265)), new BigInteger(1, Arrays.copyOfRange(key, 267, 270))));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        byte[] certificate = new JcaX509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 365 * 86400000L), new X500Name("CN=" + name), publicKey)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(generator.generateKeyPair().getPrivate()))
                .getEncoded();
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        object.write(ByteArrayCodec.fromHex("5C035FC105"));
        object.write(tlv(0x53, ByteArrayCodec.fromHex(ByteArrayCodec.toHex(tlv(0x70, certificate)) + "710100FE00")));
        byte[] data = object.toByteArray();
        StringBuilder chained = new StringBuilder("COMMAND_APDU_AGGREGATED:");
        for (int i = 0; i < data.length; i += 255) {
            byte[] part = Arrays.copyOfRange(data, i, Math.min(data.length, i + 255));
            String header = (i + 255 < data.length ? "10" : "00") + "DB3FFF" + String.format("%02X", part.length);
            chained.append(Base64.getEncoder().encodeToString(ByteArrayCodec.fromHex(header + ByteArrayCodec.toHex(part)))).append(':');
        }
        onCard(() -> card.handleEncodeCommand(chained.toString()));
        onCard(() -> card.changePin("123456", pin));
        EntrustCredential entrustCredential = new EntrustCredential(context, credential, new KeyBundle(pin.toCharArray()), null);
        AppInjector.get().credentialsProvider().addCredential(entrustCredential);
        return entrustCredential;
    }

    /** One APDU as an encode command; a long response is collected with GET RESPONSE. */
    private static byte[] apdu(JavaScriptCardChannel card, String command) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] response;
        do {
            String message = "COMMAND_APDU:" + Base64.getEncoder().encodeToString(ByteArrayCodec.fromHex(command)) + ":";
            response = Base64.getDecoder().decode(onCard(() -> card.handleEncodeCommand(message)).split(":")[1]);
            data.write(response, 0, response.length - 2);
            command = "00C00000" + String.format("%02X", response[response.length - 1]);
        } while (response[response.length - 2] == 0x61);
        return data.toByteArray();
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
