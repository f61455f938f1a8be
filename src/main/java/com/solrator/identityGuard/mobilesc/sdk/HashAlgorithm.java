/*
 * Holds a fixed set of six serializable hash-algorithm constants, each named by its standard
 * algorithm string such as "SHA-256". fromName scans the constants for an exact name match, and
 * toString returns that name.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import java.io.Serializable;

public class HashAlgorithm implements Serializable {
    public static final HashAlgorithm SHA1;
    public static final HashAlgorithm SHA224;
    public static final HashAlgorithm SHA256;
    public static final HashAlgorithm SHA384;
    public static final HashAlgorithm SHA512;
    public static final HashAlgorithm MD5;
    private static final HashAlgorithm[] ALGORITHMS;
    private static final long serialVersionUID = -2117860063325752791L;
    private final String name;

    static {
        SHA1 = new HashAlgorithm("SHA-1");
        SHA224 = new HashAlgorithm("SHA-224");
        SHA256 = new HashAlgorithm("SHA-256");
        SHA384 = new HashAlgorithm("SHA-384");
        SHA512 = new HashAlgorithm("SHA-512");
        MD5 = new HashAlgorithm("MD5");
        ALGORITHMS = new HashAlgorithm[]{SHA1, SHA224, SHA256, SHA384, SHA512, MD5};
    }

    private HashAlgorithm(String name) {
        this.name = name;
    }

    public static HashAlgorithm fromName(String name) {
        // Calling getClass on a null name throws NullPointerException before the search starts.
        name.getClass();
        for(int i = 0; i < ALGORITHMS.length; ++i) {
            // Matching is exact and case-sensitive: "SHA-256" finds SHA256, but "sha-256" or
            // "SHA256" falls through to the IllegalArgumentException.
            if (ALGORITHMS[i].toString().equals(name)) {
                return ALGORITHMS[i];
            }
        }

        throw new IllegalArgumentException("No constant found for " + name);
    }

    public String toString() {
        return this.name;
    }
}
