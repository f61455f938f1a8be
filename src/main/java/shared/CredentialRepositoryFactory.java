/*
 * Each get() returns a new EntrustCredentialsProvider from ServiceModule, typed as
 * CredentialsProvider.
 */
package shared;

import app.core.CredentialsProvider;

import javax.inject.Provider;

public final class CredentialRepositoryFactory {
    private CredentialRepositoryFactory() {
    }

    public static Provider<CredentialsProvider> create(ServiceModule module) {
        return () -> module.provideCredentialRepository();
    }
}
