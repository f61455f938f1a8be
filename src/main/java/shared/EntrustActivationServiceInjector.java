/*
 * Fills the executor, credentialRepository and activator fields of EntrustActivationService, which
 * pair the lookup of a credential by name with its activation through CredentialActivator.
 */
package shared;

import com.elrero.android.pivd.entrust.EntrustActivationService;
import core.CredentialActivator;
import core.CredentialRepository;
import java.util.concurrent.ExecutorService;

public final class EntrustActivationServiceInjector {
    private EntrustActivationServiceInjector() {
    }

    public static void injectExecutor(EntrustActivationService instance, ExecutorService value) {
        instance.executor = value;
    }

    /**
     * injectTokenStore writes the field named credentialRepository.
     */
    public static void injectTokenStore(EntrustActivationService instance, CredentialRepository value) {
        instance.credentialRepository = value;
    }

    public static void injectActivationHelper(EntrustActivationService instance, CredentialActivator value) {
        instance.activator = value;
    }
}
