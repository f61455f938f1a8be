/*
 * Static setters that write collaborators straight into a SplashScreenActivity's fields, one field
 * per method. Each call replaces the field's value, so these fields must be visible from this
 * package for the assignments to compile.
 */
package shared;

import app.core.CertRetrievalManager;
import app.core.CredentialFactory;
import app.core.CredentialsProvider;
import com.elrero.android.pivd.SplashScreenActivity;

public final class SplashScreenActivityInjector {
    private SplashScreenActivityInjector() {
    }

    /**
     * Sets credentialStore, the CertRetrievalManager field, whatever the method's name says.
     */
    public static void injectCredentialStore(SplashScreenActivity instance, CertRetrievalManager value) {
        instance.credentialStore = value;
    }

    public static void injectCredentialRepository(SplashScreenActivity instance, CredentialsProvider value) {
        instance.credentialsProvider = value;
    }

    public static void injectConfigLoader(SplashScreenActivity instance, ConfigLoader value) {
        instance.loader = value;
    }

    public static void injectCredentialFinder(SplashScreenActivity instance, CredentialFactory value) {
        instance.credentialFactory = value;
    }
}
