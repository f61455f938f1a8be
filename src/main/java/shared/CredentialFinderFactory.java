/*
 * Calls ServiceModule immediately rather than through a Provider, and each call returns a new
 * CredentialFactory.
 */
package shared;

import app.core.CredentialFactory;

public final class CredentialFinderFactory {
    private CredentialFinderFactory() {
    }

    public static CredentialFactory provide(ServiceModule module) {
        return module.provideCredentialFinder();
    }
}
