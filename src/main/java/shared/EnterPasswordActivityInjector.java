/*
 * Fills the credentialFactory and credentialsProvider fields of EnterPasswordActivity.
 */
package shared;

import app.core.CredentialFactory;
import app.core.CredentialsProvider;
import com.elrero.android.pivd.certsretreival.EnterPasswordActivity;

public final class EnterPasswordActivityInjector {
    private EnterPasswordActivityInjector() {
    }

    /**
     * The value is a CredentialFactory, and it is stored in the field named credentialFactory.
     */
    public static void injectCredentialFinder(EnterPasswordActivity instance, CredentialFactory value) {
        instance.credentialFactory = value;
    }

    public static void injectCredentialRepository(EnterPasswordActivity instance, CredentialsProvider value) {
        instance.credentialsProvider = value;
    }
}
