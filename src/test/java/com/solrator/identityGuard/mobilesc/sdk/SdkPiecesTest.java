/*
 * Checks four SDK parts with the Robolectric application context: the XML a security challenge
 * builds for its answer, the order and persistence of stored credentials, the root check run at
 * SDK start, and the version read from the bundled properties. Two tests change static state: one
 * clears the store's singleton by reflection so getInstance reads its file again, and one swaps
 * the su check's command and reinitializes the SDK, putting both back in a finally block.
 * Credentials are made on the shared store, which all tests here reach through getInstance.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.SecureFileStore;
import com.solrator.identityGuard.mobilesc.sdk.version.VersionInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's challenge response, credential order, root check and version, as the SDK uses them. */
@RunWith(RobolectricTestRunner.class)
public class SdkPiecesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a challenge whose user ID, text and detail value hold <, >, & and quotes, so the
     * expected XML shows each one escaped; the date is the epoch, so it prints as
     * 1970-01-01T00:00:00Z.
     */
    private String respond(ChallengeResponse response) throws Exception {
        SmartCredential credential = new SmartCredential(context, "Challenged");
        credential.setSmartCredentialId("42");
        SecurityChallenge challenge = new SecurityChallenge();
        challenge.setSmartCredential(credential);
        challenge.setUserId("u<1>");
        challenge.setChallengeId("t1");
        challenge.setChallenge("Pay & go");
        challenge.setDate(new Date(0));
        challenge.setDigestSignature("c2ln");
        Vector<NameValue> details = new Vector<>();
        details.add(new NameValue("amount", "10 \"EUR\""));
        challenge.setTransactionDetails(details);
        challenge.setChallengeResponse(response);
        return new String(challenge.toXmlBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void challengeResponseXmlCarriesSignatureAndDetailsOnlyWhenConfirmed() throws Exception {
        // Both answers share this head: the credential ID 42 goes in id and the challenge ID t1 in
        // transactionId.
        String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response><userid>u&lt;1&gt;</userid><id>42</id>"
                + "<transactionId>t1</transactionId><challenge>Pay &amp; go</challenge>";
        // Only CONFIRM carries digestSignature and the transaction details; the REJECT answer ends
        // after the date.
        assertEquals(head + "<status>CONFIRM</status><date>1970-01-01T00:00:00Z</date><digestSignature>c2ln</digestSignature>"
                + "<transactionDetails><transactionDetail><name>amount</name><value>10 &quot;EUR&quot;</value>"
                + "</transactionDetail></transactionDetails></response>", respond(ChallengeResponse.CONFIRM));
        assertEquals(head + "<status>REJECT</status><date>1970-01-01T00:00:00Z</date></response>",
                respond(ChallengeResponse.REJECT));
    }

    @Test
    public void storeListsCredentialsByName() throws Exception {
        SmartCredentialStore store = SmartCredentialStore.getInstance(context);
        SmartCredential zeta = store.createSmartCredential(context, "Zeta");
        SmartCredential alpha = store.createSmartCredential(context, "Alpha");
        List<String> names = new ArrayList<>();
        for (SmartCredential credential : store.getSmartCredentials()) {
            names.add(credential.getName());
        }
        // The credentials are deleted before the assertions, so a failing assertion still leaves
        // the shared store without them.
        store.deleteSmartCredential(zeta);
        store.deleteSmartCredential(alpha);
        // Zeta is made before Alpha, so a list in creation order would fail this comparison with
        // its sorted copy.
        List<String> sorted = new ArrayList<>(names);
        Collections.sort(sorted);
        assertEquals(sorted, names);
        assertTrue(names.contains("Alpha") && names.contains("Zeta"));
    }

    @Test
    public void credentialComesBackFromItsBytes() throws Exception {
        SmartCredential credential = new SmartCredential(context, "Saved");
        // Rebuilding from getBytes, with false as the second argument, must keep the name and the
        // serial number.
        SmartCredential restored = new SmartCredential(credential.getBytes(), false);
        assertEquals("Saved", restored.getName());
        assertEquals(credential.getSerialNumber(), restored.getSerialNumber());
    }

    @Test
    public void storeStartLeavesAListItCannotReadInPlace() throws Exception {
        SmartCredentialStore.getInstance(context).createSmartCredential(context, "Kept");
        File file = context.getFileStreamPath(SmartCredentialStore.getSmartCredentialStorageFileName());
        byte[] unreadable = "not a credential list".getBytes(StandardCharsets.UTF_8);
        // Overwrites the stored list file with bytes that are not a credential list.
        Files.write(file.toPath(), unreadable);
        // The next start of the process reads the list again.
        Field instance = SmartCredentialStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a new store, which
        // reads the file as a process start would.
        instance.set(null, null);
        SmartCredentialStore.getInstance(context);
        // The store must neither rewrite nor delete a list it cannot parse: the file still holds
        // exactly those bytes.
        assertArrayEquals(unreadable, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void secureFileStoreReadsBackATextObject() throws Exception {
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        // Writing and reading under the same name and the same 16-byte AES key must give back the
        // same string.
        SecureFileStore.writeEncryptedObject(context, "text", "saved text", key);
        assertEquals("saved text", SecureFileStore.readEncryptedObject(context, "text", key, null, 0));
    }

    @Test
    public void sdkStartBlocksUnsecuredUseOnlyWhenTheShellFindsSu() {
        // The host has no /system/xbin/which: the app's start found no su.
        assertTrue(SmartCredentialSDK.isActivationOrUsageAllowed(false));
        // The command array is static and shared, so it is saved here and put back in finally.
        String[] which = RootCheckCommand.check_su_binary.command;
        // With echo, the check prints a path to su, as a which that finds su would.
        RootCheckCommand.check_su_binary.command = new String[]{"echo", "/system/xbin/su"};
        try {
            // initialize reruns the root check, so the swapped command only takes effect after
            // this call.
            SmartCredentialSDK.initialize(context);
            assertFalse(SmartCredentialSDK.isActivationOrUsageAllowed(false));
            // Passing true still allows use; only the false case is blocked once su is found.
            assertTrue(SmartCredentialSDK.isActivationOrUsageAllowed(true));
        } finally {
            RootCheckCommand.check_su_binary.command = which;
            // Reinitializing with the restored command makes the SDK state match the host again
            // for the other tests.
            SmartCredentialSDK.initialize(context);
        }
        assertTrue(SmartCredentialSDK.isActivationOrUsageAllowed(false));
    }

    @Test
    public void versionInfoReadsTheBundledProperties() throws Exception {
        Properties file = new Properties();
        // Reads the bundled properties directly so the expected strings come from the file, e.g.
        // major 2, minor 1, increment 3 and build 45 give 2.1.3 and 2.1.3(45).
        file.load(VersionInfo.class.getResourceAsStream("/assets/www/version.properties"));
        VersionInfo info = new VersionInfo();
        assertEquals(file.getProperty("BL_BUILD_MAJOR") + "." + file.getProperty("BL_BUILD_MINOR") + "."
                + file.getProperty("BL_BUILD_INCREMENT"), info.getVersion());
        assertEquals(info.getVersion() + "(" + file.getProperty("BL_BUILD_NUMBER") + ")", info.getFullVersion());
    }
}
