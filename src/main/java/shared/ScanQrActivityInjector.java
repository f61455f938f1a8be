/*
 * Fills the credentialsProvider and credentialFactory fields of ScanQrActivity. Each setter
 * overwrites its field independently.
 */
package shared;

import app.core.CredentialFactory;
import app.core.CredentialsProvider;
import com.elrero.android.pivd.qr.ScanQrActivity;

public final class ScanQrActivityInjector {
    private ScanQrActivityInjector() {
    }

    public static void injectCredentialRepository(ScanQrActivity instance, CredentialsProvider value) {
        instance.credentialsProvider = value;
    }

    /**
     * injectCredentialFinder stores a CredentialFactory in the field named credentialFactory.
     */
    public static void injectCredentialFinder(ScanQrActivity instance, CredentialFactory value) {
        instance.credentialFactory = value;
    }
}
