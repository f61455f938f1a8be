/*
 * Wraps the module's provideSmartCredentialProvider in a Provider that reads the Context provider
 * and calls the module again on every get().
 */
package shared;

import android.content.Context;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;

import javax.inject.Provider;

public final class SmartCredentialProviderFactory {
    private SmartCredentialProviderFactory() {
    }

    public static Provider<SmartCredentialProvider> create(ServiceModule module, Provider<Context> context) {
        return () -> module.provideSmartCredentialProvider(context.get());
    }
}
