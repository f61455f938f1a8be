/*
 * Fills the three public fields of CredentialJob (the credentials provider, the application and
 * the executor), each through an independent setter.
 */
package shared;

import android.app.Application;
import app.core.CredentialsProvider;
import java.util.concurrent.ExecutorService;

public final class CredentialJobInjector {
    private CredentialJobInjector() {
    }

    /**
     * The CredentialsProvider goes into the field named credentialRepository.
     */
    public static void injectCredentialRepository(CredentialJob instance, CredentialsProvider value) {
        instance.credentialRepository = value;
    }

    public static void injectApplication(CredentialJob instance, Application value) {
        instance.application = value;
    }

    public static void injectExecutor(CredentialJob instance, ExecutorService value) {
        instance.executor = value;
    }
}
