/*
 * Wraps ServiceModule.provideActivationHelper as a Provider, so each get() builds a new
 * CredentialActivator on the context supplied at that moment.
 */
package shared;

import android.content.Context;
import core.CredentialActivator;

import javax.inject.Provider;

public final class ActivationHelperFactory {
    private ActivationHelperFactory() {
    }

    public static Provider<CredentialActivator> create(ServiceModule module, Provider<Context> context) {
        return () -> module.provideActivationHelper(context.get());
    }
}
