/*
 * Provider whose get() first gets a SmartCredentialProvider from the given provider and passes it
 * to the module's provideTokenStore, repeating both on every call.
 */
package shared;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;
import core.CredentialRepository;

import javax.inject.Provider;

public final class TokenStoreFactory {
    private TokenStoreFactory() {
    }

    public static Provider<CredentialRepository> create(ServiceModule module, Provider<SmartCredentialProvider> provider) {
        return () -> module.provideTokenStore(provider.get());
    }
}
