/*
 * Orders SmartCredential objects by name using case-sensitive String.compareTo, for Arrays.sort in
 * SmartCredentialStore; the store passed in is only kept in a field.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import java.util.Comparator;

class CredentialNameComparator implements Comparator {
    final SmartCredentialStore store;

    public CredentialNameComparator(SmartCredentialStore store) {
        this.store = store;
    }

    public int compareCredentials(SmartCredential first, SmartCredential second) {
        return first.getName().compareTo(second.getName());
    }

    /**
     * Raw Comparator entry point: arguments are cast, so anything that is not a SmartCredential
     * throws ClassCastException.
     */
    public int compare(Object first, Object second) {
        return this.compareCredentials((SmartCredential)first, (SmartCredential)second);
    }
}
