/*
 * Each get() resolves the context and then asks AppModule for a ResultNotifier, which AppModule
 * builds anew on every call.
 */
package shared;

import android.content.Context;
import app.core.ResultNotifier;

import javax.inject.Provider;

public final class CredentialResolverFactory {
    private CredentialResolverFactory() {
    }

    public static Provider<ResultNotifier> create(AppModule module, Provider<Context> context) {
        return () -> module.provideCredentialResolver(context.get());
    }
}
