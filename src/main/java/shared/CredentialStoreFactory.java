/*
 * Each get() builds a new CertRetrievalManager through AppModule on the context supplied at that
 * moment.
 */
package shared;

import android.content.Context;
import app.core.CertRetrievalManager;

import javax.inject.Provider;

public final class CredentialStoreFactory {
    private CredentialStoreFactory() {
    }

    public static Provider<CertRetrievalManager> create(AppModule module, Provider<Context> context) {
        return () -> module.provideCredentialStore(context.get());
    }
}
