/*
 * Holds a SmartCredentialProvider together with a name and hash algorithm, kept in package-visible
 * fields that start null. The marker argument only selects the public constructor.
 */
package com.solrator.identityGuard.mobilesc.sdk;

class SmartCredentialProviderBuilder {
    final SmartCredentialProvider provider;
    String name;
    HashAlgorithm hashAlgorithm;

    private SmartCredentialProviderBuilder(SmartCredentialProvider provider) {
        this.provider = provider;
    }

    public SmartCredentialProviderBuilder(SmartCredentialProvider provider, ProviderBuilderMarker marker) {
        this(provider);
    }
}
