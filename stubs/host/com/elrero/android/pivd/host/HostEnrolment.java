// Stand-in for an activation's encode session: gives the SDK's store an activated credential (9A key, its certificate, PIN 123456).
package com.elrero.android.pivd.host;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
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

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Personalizes a new credential's card through JavaScriptCardChannel.handleEncodeCommand, as the
 * activation server does: management key, 9A key pair, its certificate from a CA of its own.
 * Blocking: call it off the main thread while the main looper runs.
 */
public final class HostEnrolment {
    private HostEnrolment() {
    }

    public static SmartCredential enrol(Context context, String name) throws Exception {
        SmartCredential credential = SmartCredentialStore.getInstance(context).createSmartCredential(context, name);
        JavaScriptCardChannel card = credential.getJavaScriptSmartCredential(context);
        check(card, "00A4040005A000000308");
        byte[] witness = apdu(card, "0087039B047C028000");
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(PairedComputer.unhex("010203040506070801020304050607080102030405060708"), "DESede"));
        check(card, "0087039B0C7C0A8008" + PairedComputer.hex(des.doFinal(Arrays.copyOfRange(witness, 4, 12))));
        byte[] key = apdu(card, "0047009A05AC03800107");
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, Arrays.copyOfRange(key, 9, 265)), new BigInteger(1, Arrays.copyOfRange(key, 267, 270))));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        byte[] certificate = new JcaX509v3CertificateBuilder(new X500Name("CN=Host CA"), BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 365 * 86400000L), new X500Name("CN=" + name), publicKey)
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(generator.generateKeyPair().getPrivate())).getEncoded();
        byte[] data = PairedComputer.unhex("5C035FC105" + tlv(0x53, tlv(0x70, PairedComputer.hex(certificate)) + "710100FE00"));
        for (int i = 0; i < data.length; i += 255) {
            byte[] part = Arrays.copyOfRange(data, i, Math.min(data.length, i + 255));
            check(card, (i + 255 < data.length ? "10" : "00") + "DB3FFF" + String.format("%02X", part.length) + PairedComputer.hex(part));
        }
        return credential;
    }

    private static String tlv(int tag, String valueHex) {
        int length = valueHex.length() / 2;
        return String.format("%02X82%04X", tag, length) + valueHex;
    }

    private static void check(JavaScriptCardChannel card, String command) throws Exception {
        byte[] reply = apdu(card, command);
        if (reply[reply.length - 2] != (byte) 0x90) {
            throw new IllegalStateException(command.substring(0, 8) + " -> " + PairedComputer.hex(reply));
        }
    }

    private static byte[] apdu(JavaScriptCardChannel card, String command) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] response;
        do {
            String reply = card.handleEncodeCommand("COMMAND_APDU:" + Base64.getEncoder().encodeToString(PairedComputer.unhex(command)) + ":");
            response = Base64.getDecoder().decode(reply.split(":")[1]);
            data.write(response, 0, response.length - 2);
            command = "00C00000" + String.format("%02X", response[response.length - 1]);
        } while (response[response.length - 2] == 0x61);
        data.write(response, response.length - 2, 2);
        return data.toByteArray();
    }
}
