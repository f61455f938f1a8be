/*
 * Runs activation end to end against a RegistrationServer on a local port, from a parsed code
 * through the activation screen to three certificate installs and the Set PIN screen. setUp enrols
 * a user under a per-test credential name, and tearDown stops the server and deletes that
 * credential from the SDK store. activate puts the parsed code into the injected provider before
 * it builds the screen. Results arrive asynchronously, so await spins the main looper until a
 * supplier returns a value. Each install request is answered with receiveResult before the test
 * waits for the next request.
 */
package com.elrero.android.pivd.certsretreival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.security.KeyChain;

import com.elrero.android.pivd.credentialinfo.ActivatedCredentials;
import com.elrero.android.pivd.ui.SetPinActivity;
import com.solrator.identityGuard.mobilesc.sdk.PIVKeyAndCertType;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCardChannel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.function.Supplier;

import app.core.CredentialFactory;
import app.core.SetPinViewModel;
import app.core.CredentialsProvider;
import server.RegistrationServer;
import shared.AppInjector;

/**
 * Activation from a scanned code against the registration server stand-in on 127.0.0.1, through
 * the activation service, the SDK's server client and the card, to the certificate installs.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationScreenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RegistrationServer server;
    private RegistrationServer.Enrolment alice;
    /** The SDK's store outlives a test, so each test activates a credential of its own name. */
    private final String name = "Alice " + System.nanoTime() % 100000;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port.
        server = new RegistrationServer(0);
        // Enrols user alice under this test's credential name with the registration secret that
        // the generated codes carry. The failure test swaps that secret in the code to force a
        // refusal.
        alice = server.enrol("alice", name, "reg-secret");
    }

    @After
    public void tearDown() {
        server.stop();
        SmartCredentialStore store = SmartCredentialStore.getInstance(app);
        // Deletes by the per-test name because the store outlives the test; the second-activation
        // test removes its extra credential itself.
        store.deleteSmartCredential(store.getSmartCredentialWithName(name));
    }

    /** Scanned code to activation screen; the host runs the service the provider starts. */
    private ActivityController<ActivationScreenActivity> activate(String code) {
        CredentialsProvider provider = AppInjector.get().credentialsProvider();
        provider.setCredentialInfo(new CredentialFactory().parse(code));
        return Robolectric.buildActivity(ActivationScreenActivity.class).setup();
    }

    /** Runs the main looper (the card's page runs there) until the app gives an answer. */
    private static <T> T await(Supplier<T> answer) throws InterruptedException {
        // Gives up after 300 seconds of wall time, at which point assertNotNull fails on the null
        // value.
        long deadline = System.currentTimeMillis() + 300000;
        T value;
        while ((value = answer.get()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        assertNotNull(value);
        return value;
    }

    /**
     * Waits for the next activity started for result and checks that it carries the expected
     * request code.
     */
    private static ShadowActivity.IntentForResult install(Activity activity, int requestCode) throws Exception {
        ShadowActivity.IntentForResult request = await(() -> shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(requestCode, request.requestCode);
        return request;
    }

    /**
     * Waits for the next plain activity start, consumes it and returns its class name.
     */
    private static String nextScreen(Activity activity) throws InterruptedException {
        return await(() -> shadowOf(activity).getNextStartedActivity()).getComponent().getClassName();
    }

    @Test
    public void scannedCodeActivatesInstallsTheThreeCertificatesAndOpensSetPin() throws Exception {
        String code = server.plainCode(alice);
        ActivationScreenActivity screen = activate(code).get();
        X509Certificate ca = server.ca.certificate;
        String[] names = {name + " AUTH_CERT", name + " DIGITAL_SIGN_CERT", name + " ENCRYPT_CERT"};
        // Installs are expected in the order authentication, signing, encryption, with request
        // codes 3, 1 and 2 respectively.
        int[] requestCodes = {3, 1, 2};
        for (int i = 0; i < 3; i++) {
            Intent intent = install(screen, requestCodes[i]).intent;
            assertEquals(names[i], intent.getStringExtra(KeyChain.EXTRA_NAME));
            KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
            // Each PKCS#12 opens with an empty password and must hold a certificate signed by the
            // server's CA, plus a private key, under the entry name.
            pkcs12.load(new ByteArrayInputStream(intent.getByteArrayExtra(KeyChain.EXTRA_PKCS12)), new char[0]);
            X509Certificate certificate = (X509Certificate) pkcs12.getCertificate(names[i]);
            certificate.verify(ca.getPublicKey());
            assertNotNull(pkcs12.getKey(names[i], new char[0]));
            // Answering RESULT_OK is what lets the screen move on to the next install, or to Set
            // PIN after the third.
            shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, null);
        }
        assertEquals(SetPinActivity.class.getName(), nextScreen(screen));

        // The card kept in the SDK store must hold the same three certificate types, each signed
        // by the CA and with subject CN equal to the credential name.
        SmartCredential card = SmartCredentialStore.getInstance(app).getSmartCredentialWithName(name);
        for (PIVKeyAndCertType type : new PIVKeyAndCertType[] {PIVKeyAndCertType.PIV_AUTHENTICATION,
                PIVKeyAndCertType.DIGITAL_SIGNATURE, PIVKeyAndCertType.KEY_MANAGEMENT}) {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(card.getCertificate(type)));
            certificate.verify(ca.getPublicKey());
            assertEquals("CN=" + name, certificate.getSubjectX500Principal().getName());
        }
        assertEquals(name, AppInjector.get().credentialsProvider().getCredentials().first().getName());
        // The provider's first credential carries an eight-digit activation PIN, and the code is
        // recorded among the activation urls.
        assertTrue(new String(AppInjector.get().credentialsProvider().getCredentials().first().getActivationPin().getChars()).matches("\\d{8}"));
        assertTrue(AppInjector.get().credentialsProvider().getActivationUrls().contains(code));
        assertNotNull(alice.managementKey);
        // The server ended its card session: signing needs the PIN again.
        JavaScriptCardChannel channel = ActivatedCredentials.onCard(() -> card.getJavaScriptSmartCredential(app));
        assertEquals("6982", new JSONObject(ActivatedCredentials.onCard(() -> channel.signData(new byte[] {1}, "SHA-256"))).getString("status"));
    }

    @Test
    public void secondActivationRunsTheServiceAgainAndSetPinIsForItsCredential() throws Exception {
        // A second user gets the credential name prefixed with Zed. Alice is activated first and
        // zed second, so Set PIN must work on the later credential.
        RegistrationServer.Enrolment zed = server.enrol("zed", "Zed " + name, "zed-secret");
        for (String code : new String[] {server.plainCode(alice), server.plainCode(zed)}) {
            ActivationScreenActivity screen = activate(code).get();
            for (int requestCode : new int[] {3, 1, 2}) {
                shadowOf(screen).receiveResult(install(screen, requestCode).intent, Activity.RESULT_OK, null);
            }
            assertEquals(SetPinActivity.class.getName(), nextScreen(screen));
            while (shadowOf(screen).getNextStartedActivityForResult() != null) {
                // the Set PIN start is also listed there
            }
        }
        // Built after both activations; after init, its credential is expected to be the one
        // activated last.
        SetPinViewModel setPin = new SetPinViewModel(app);
        setPin.init();
        assertEquals("Zed " + name, setPin.credential.getName());
        // Deletes zed's credential here, since tearDown removes only the per-test name.
        SmartCredentialStore.getInstance(app).deleteSmartCredential(
                SmartCredentialStore.getInstance(app).getSmartCredentialWithName("Zed " + name));
    }

    @Test
    public void refusedRegistrationOrUnreachableServerEndsOnTheErrorScreen() throws Exception {
        String plain = server.plainCode(alice);
        // Three failing cases: a wrong registration secret, an unknown user id, and, marked by
        // null, the right code sent after the server has been stopped.
        String[] codes = {plain.replace("reg-secret", "wrong"), plain.replace("id=alice", "id=nobody"), null};
        for (String code : codes) {
            if (code == null) {
                server.stop();
                code = plain;
            }
            ActivationScreenActivity screen = activate(code).get();
            assertEquals(ActivationErrorScreenActivity.class.getName(), nextScreen(screen));
        }
        // After all three failures, no screen may remain registered as a listener on the
        // credential store.
        assertTrue(AppInjector.get().credentialStore().listeners.isEmpty());
    }

    @Test
    public void resultWhilePausedBecomesANotificationOpeningTheNextScreen() throws Exception {
        // The wrong secret makes activation fail while the screen is only created and started, not
        // resumed.
        AppInjector.get().credentialsProvider().setCredentialInfo(
                new CredentialFactory().parse(server.plainCode(alice).replace("reg-secret", "wrong")));
        ActivityController<ActivationScreenActivity> screen = Robolectric.buildActivity(ActivationScreenActivity.class).create().start();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The failure is expected as a notification titled Activation failed, whose content intent
        // targets the error screen.
        Notification notification = await(() -> shadowOf(notifications).getAllNotifications().isEmpty()
                ? null : shadowOf(notifications).getAllNotifications().get(0));
        assertEquals("Activation failed", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(ActivationErrorScreenActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Resuming must open the error screen directly and remove the notification.
        screen.resume();
        assertEquals(ActivationErrorScreenActivity.class.getName(), nextScreen(screen.get()));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void screenRecreatedWhileActivatingGoesOnInTheNewScreenAlone() throws Exception {
        // recreate replaces the activity while activation runs. The old instance must have left
        // the store listeners, and the new one must receive the installs and open Set PIN.
        ActivityController<ActivationScreenActivity> controller = activate(server.plainCode(alice));
        ActivationScreenActivity first = controller.get();
        ActivationScreenActivity screen = controller.recreate().get();
        assertFalse(AppInjector.get().credentialStore().listeners.contains(first));
        for (int requestCode : new int[] {3, 1, 2}) {
            shadowOf(screen).receiveResult(install(screen, requestCode).intent, Activity.RESULT_OK, null);
        }
        assertEquals(SetPinActivity.class.getName(), nextScreen(screen));
    }

    @Test
    public void refusedCertificateInstallEndsOnTheErrorScreen() throws Exception {
        ActivationScreenActivity screen = activate(server.plainCode(alice)).get();
        // Cancelling the first install, the one with request code 3, must end on the error screen.
        shadowOf(screen).receiveResult(install(screen, 3).intent, Activity.RESULT_CANCELED, null);
        assertEquals(ActivationErrorScreenActivity.class.getName(), nextScreen(screen));
    }
}
