/*
 * Fills the credentialManager and credentialsProvider fields of CredentialListActivity. The
 * setters are independent, and each overwrites its field.
 */
package shared;

import app.core.CertRetrievalManager;
import app.core.CredentialsProvider;
import com.elrero.android.pivd.credentialinfo.CredentialListActivity;

public final class CredentialListActivityInjector {
    private CredentialListActivityInjector() {
    }

    /**
     * The CertRetrievalManager goes into the field named credentialManager.
     */
    public static void injectCredentialStore(CredentialListActivity instance, CertRetrievalManager value) {
        instance.credentialManager = value;
    }

    public static void injectCredentialRepository(CredentialListActivity instance, CredentialsProvider value) {
        instance.credentialsProvider = value;
    }
}
