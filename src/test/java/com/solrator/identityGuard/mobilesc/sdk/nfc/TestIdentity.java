package com.solrator.identityGuard.mobilesc.sdk.nfc;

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

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test-side activation (until the activation server's encode session is in this branch): a credential
 * of the SDK's store whose card was sent, as encode commands, what the server sends: select PIV,
 * management key check, a 9A key pair and its certificate. Its PIN is the card's first, 123456.
 * Call from the main thread; the card runs on a worker while the main looper runs the page.
 */
public class TestIdentity {
    public static SmartCredential create(Context context, String name) throws Exception {
        SmartCredential credential = SmartCredentialStore.getInstance(context).createSmartCredential(context, name);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            Future<?> done = worker.submit(() -> {
                personalize(credential.getJavaScriptSmartCredential(context));
                return null;
            });
            for (long end = System.currentTimeMillis() + 60000; !done.isDone() && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(1);
            }
            done.get(0, TimeUnit.MILLISECONDS);
        } finally {
            worker.shutdownNow();
        }
        return credential;
    }

    private static byte[] send(JavaScriptCardChannel card, String apdu) {
        byte[] response = card.transceiveToolkit(ByteArrayCodec.fromHex(apdu));
        if (response[response.length - 2] != (byte) 0x90) {
            throw new IllegalStateException(apdu + " -> " + ByteArrayCodec.toHex(response));
        }
        return response;
    }

    private static void personalize(JavaScriptCardChannel card) throws Exception {
        send(card, "00A4040005A000000308");
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ByteArrayCodec.fromHex("010203040506070801020304050607080102030405060708"), "DESede"));
        byte[] witness = send(card, "0087039B047C028000");
        send(card, "0087039B0C7C0A8008" + ByteArrayCodec.toHex(des.doFinal(Arrays.copyOfRange(witness, 4, 12))));
        byte[] key = send(card, "0047009A000005AC038001070000");
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Arrays.copyOfRange(key, 9, 265)), new BigInteger(1, Arrays.copyOfRange(key, 267, 270))));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        byte[] certificate = new JcaX509v3CertificateBuilder(new X500Name("CN=CA"), BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=Card"), publicKey)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(generator.generateKeyPair().getPrivate())).getEncoded();
        String object = "7082" + String.format("%04X", certificate.length) + ByteArrayCodec.toHex(certificate) + "710100FE00";
        String data = "5C035FC1055382" + String.format("%04X", object.length() / 2) + object;
        send(card, "00DB3FFF00" + String.format("%04X", data.length() / 2) + data);
    }
}
