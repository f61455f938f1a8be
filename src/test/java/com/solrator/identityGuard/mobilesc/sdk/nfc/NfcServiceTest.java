/*
 * Sends APDUs from an NfcReader to the NfcService and checks which identity answers, whether the
 * service answers at all, and what a listener hears. Tests either set preferences so that the
 * first APDU starts the service, or bind through the reader and use NfcServiceApi to enable it and
 * choose the identity. Identities are enrolled with ActivatedCredentials and deleted in tearDown,
 * which also closes the reader and clears NfcService's static instance so the next test starts a
 * new service.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.elrero.android.pivd.credentialinfo.ActivatedCredentials;
import com.elrero.android.pivd.host.NfcReader;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.credential.ByteArrayCodec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A reader talking to the phone's card over NFC: HostApduServiceImpl hands each APDU to NfcService. */
@RunWith(RobolectricTestRunner.class)
public class NfcServiceTest {
    private static final byte[] SELECT = ByteArrayCodec.fromHex("00A4040005A000000308");
    private final Context context = RuntimeEnvironment.getApplication();
    private final NfcReader reader = new NfcReader();
    private SmartCredential identity;

    @After
    public void tearDown() throws Exception {
        reader.close();
        SmartCredentialStore.getInstance(context).deleteSmartCredential(identity);
        // The service's static instance outlives it, as a process would not between these tests.
        Field instance = NfcService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static String status(byte[] response) {
        // The status word is the last two bytes of the response, e.g. an answer ending 90 00 gives
        // 9000.
        return ByteArrayCodec.toHex(Arrays.copyOfRange(response, response.length - 2, response.length)).toUpperCase();
    }

    private NfcServiceApi bind() throws Exception {
        return (NfcServiceApi) reader.bind(new Intent(context, NfcService.class));
    }

    @Test
    public void readerSelectsPivVerifiesThePinAndHas9ASign() throws Exception {
        identity = ActivatedCredentials.enrol(context, "Nfc " + System.nanoTime() % 100000, 365);
        // Chosen in an earlier run: the first APDU starts the service, which loads the identity by name.
        NfcServicePreferences.setServiceEnabled(context, true);
        NfcServicePreferences.setAutoConnectSmartCredentialName(context, identity.getName());
        assertEquals("9000", status(reader.transceive(SELECT, 30000)));
        byte[] message = "to be signed".getBytes("UTF-8");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(message);
        // A PKCS#1 v1.5 block for SHA-256 that fills a 2048-bit key: 2 bytes 0001, 202 bytes FF,
        // 20 bytes of separator and DigestInfo header and 32 digest bytes, 256 in all.
        String block = "0001" + "FF".repeat(202) + "003031300D060960864801650304020105000420" + ByteArrayCodec.toHex(digest);
        byte[] sign = ByteArrayCodec.fromHex("0087079A00010A7C820106820081820100" + block + "0000");
        // Before the PIN is verified, both signing and key generation for 9E are refused with
        // 6982.
        assertEquals("6982", status(reader.transceive(sign, 30000)));
        assertEquals("6982", status(reader.transceive(ByteArrayCodec.fromHex("0047009E05AC03800107"), 30000)));
        // Verifies PIN 123456, padded with FF to eight bytes.
        assertEquals("9000", status(reader.transceive(ByteArrayCodec.fromHex("0020008008313233343536FFFF"), 30000)));
        byte[] response = reader.transceive(sign, 30000);
        assertEquals("9000", status(response));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(identity.getCertificate())));
        signature.update(message);
        // Bytes 8 to 263 of the response hold the 256-byte signature.
        assertTrue(signature.verify(Arrays.copyOfRange(response, 8, 264)));
    }

    @Test
    public void theReaderReachesTheIdentityChosenLast() throws Exception {
        NfcServiceApi api = bind();
        api.setEnabled(true);
        SmartCredential alpha = ActivatedCredentials.enrol(context, "Alpha " + System.nanoTime() % 100000, 365);
        identity = ActivatedCredentials.enrol(context, "Beta " + System.nanoTime() % 100000, 365);
        for (SmartCredential chosen : new SmartCredential[] {alpha, identity}) {
            api.setCurrentIdentity(chosen);
            assertEquals("9000", status(reader.transceive(SELECT, 30000)));
            String object = ByteArrayCodec.toHex(reader.transceive(ByteArrayCodec.fromHex("00CB3FFF055C035FC10500"), 30000));
            // The certificate object read back holds the chosen identity's first 64 certificate
            // bytes, so the answer comes from that identity and not from the one chosen before.
            assertTrue(object.contains(ByteArrayCodec.toHex(Arrays.copyOf(chosen.getCertificate(), 64))));
            // A wrong PIN counts down the chosen card's retries, each from its own three.
            assertEquals("63C2", status(reader.transceive(ByteArrayCodec.fromHex("0020008008303030303030FFFF"), 30000)));
        }
        // alpha is deleted here because tearDown deletes only identity.
        SmartCredentialStore.getInstance(context).deleteSmartCredential(alpha);
    }

    @Test
    public void aDisabledServiceLeavesTheReaderUnansweredUntilEnabled() throws Exception {
        NfcServiceApi api = bind();
        identity = ActivatedCredentials.enrol(context, "Nfc " + System.nanoTime() % 100000, 365);
        api.setCurrentIdentity(identity);
        // A null answer within the shorter 1000 wait means the service did not reply while
        // disabled.
        assertNull(reader.transceive(SELECT, 1000));
        api.setEnabled(true);
        assertEquals("9000", status(reader.transceive(SELECT, 30000)));
        // Disabling again stops the replies, so enabling is not a one-time switch.
        api.setEnabled(false);
        assertNull(reader.transceive(SELECT, 1000));
    }

    @Test
    public void withoutAnIdentityTheListenerHearsItCannotBeLoaded() throws Exception {
        NfcServiceApi api = bind();
        List<NfcStatus> heard = new CopyOnWriteArrayList<>();
        api.addListener((status, msg) -> heard.add(status));
        api.setEnabled(true);
        // Choosing null leaves the service enabled with nothing to load, so the select gets no
        // answer.
        api.setCurrentIdentity(null);
        assertNull(reader.transceive(SELECT, 1000));
        assertNull(api.getCurrentIdentity());
        // Exactly one status is heard: the failure to load a smart credential.
        assertArrayEquals(new NfcStatus[] {NfcStatus.ERROR_UNABLE_TO_LOAD_SMART_CREDENTIAL}, heard.toArray());
    }
}
