/*
 * Sets the three dependencies of ActivationScreenActivity directly on its fields. The method names
 * differ from the field names: injectCredentialStore fills credentialManager,
 * injectCredentialRepository fills credentialsProvider, and injectCredentialResolver fills
 * notifier.
 */
package shared;

import app.core.CertRetrievalManager;
import app.core.CredentialsProvider;
import app.core.ResultNotifier;
import com.elrero.android.pivd.certsretreival.ActivationScreenActivity;

public final class ActivationScreenActivityInjector {
    private ActivationScreenActivityInjector() {
    }

    /**
     * Each setter overwrites whatever value the field held.
     */
    public static void injectCredentialStore(ActivationScreenActivity instance, CertRetrievalManager value) {
        instance.credentialManager = value;
    }

    public static void injectCredentialRepository(ActivationScreenActivity instance, CredentialsProvider value) {
        instance.credentialsProvider = value;
    }

    public static void injectCredentialResolver(ActivationScreenActivity instance, ResultNotifier value) {
        instance.notifier = value;
    }
}
