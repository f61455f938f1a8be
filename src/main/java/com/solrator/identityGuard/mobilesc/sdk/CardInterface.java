/*
 * Defines the only two card-interface values, CONTACT and CONTACTLESS. The private constructor
 * stops any others being made, and toString returns each one's label.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class CardInterface {
    public static final CardInterface CONTACT = new CardInterface("CONTACT");
    public static final CardInterface CONTACTLESS = new CardInterface("CONTACTLESS");
    private static final CardInterface[] VALUES;
    private final String value;

    static {
        VALUES = new CardInterface[]{CONTACT, CONTACTLESS};
    }

    private CardInterface(String value) {
        this.value = value;
    }

    public String toString() {
        return this.value;
    }
}
