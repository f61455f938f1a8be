package com.solrator.identityGuard.mobilesc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.version.VersionInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's challenge response, credential order, root check and version, as the SDK uses them. */
@RunWith(RobolectricTestRunner.class)
public class SdkPiecesTest {
    private final Context context = RuntimeEnvironment.getApplication();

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
        String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response><userid>u&lt;1&gt;</userid><id>42</id>"
                + "<transactionId>t1</transactionId><challenge>Pay &amp; go</challenge>";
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
        store.deleteSmartCredential(zeta);
        store.deleteSmartCredential(alpha);
        List<String> sorted = new ArrayList<>(names);
        Collections.sort(sorted);
        assertEquals(sorted, names);
        assertTrue(names.contains("Alpha") && names.contains("Zeta"));
    }

    @Test
    public void sdkStartBlocksUnsecuredUseOnlyWhenTheShellFindsSu() {
        // The host has no /system/xbin/which: the app's start found no su.
        assertTrue(SmartCredentialSDK.isActivationOrUsageAllowed(false));
        String[] which = RootCheckCommand.check_su_binary.command;
        RootCheckCommand.check_su_binary.command = new String[]{"echo", "/system/xbin/su"};
        try {
            SmartCredentialSDK.initialize(context);
            assertFalse(SmartCredentialSDK.isActivationOrUsageAllowed(false));
            assertTrue(SmartCredentialSDK.isActivationOrUsageAllowed(true));
        } finally {
            RootCheckCommand.check_su_binary.command = which;
            SmartCredentialSDK.initialize(context);
        }
        assertTrue(SmartCredentialSDK.isActivationOrUsageAllowed(false));
    }

    @Test
    public void versionInfoReadsTheBundledProperties() throws Exception {
        Properties file = new Properties();
        file.load(VersionInfo.class.getResourceAsStream("/assets/www/version.properties"));
        VersionInfo info = new VersionInfo();
        assertEquals(file.getProperty("BL_BUILD_MAJOR") + "." + file.getProperty("BL_BUILD_MINOR") + "."
                + file.getProperty("BL_BUILD_INCREMENT"), info.getVersion());
        assertEquals(info.getVersion() + "(" + file.getProperty("BL_BUILD_NUMBER") + ")", info.getFullVersion());
    }
}
