/*
 * Fills the credentialsProvider and credentialManager fields of CredentialInfoActivity. The two
 * setters are independent, so they may run in either order.
 */
package shared;

import app.core.CertRetrievalManager;
import app.core.CredentialsProvider;
import com.elrero.android.pivd.credentialinfo.CredentialInfoActivity;

public final class CredentialInfoActivityInjector {
    private CredentialInfoActivityInjector() {
    }

    public static void injectCredentialRepository(CredentialInfoActivity instance, CredentialsProvider value) {
        instance.credentialsProvider = value;
    }

    /**
     * The CertRetrievalManager goes into the field named credentialManager.
     */
    public static void injectCredentialStore(CredentialInfoActivity instance, CertRetrievalManager value) {
        instance.credentialManager = value;
    }
}
