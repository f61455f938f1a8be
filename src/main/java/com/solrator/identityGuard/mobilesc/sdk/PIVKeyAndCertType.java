package com.solrator.identityGuard.mobilesc.sdk;

/**
 * The PIV key slots that hold a key pair and its certificate: the key reference and the tag of the
 * data object holding the certificate.
 */
public enum PIVKeyAndCertType {
    PIV_AUTHENTICATION(0x9a, "5FC105"),
    DIGITAL_SIGNATURE(0x9c, "5FC10A"),
    KEY_MANAGEMENT(0x9d, "5FC10B"),
    CARD_AUTHENTICATION(0x9e, "5FC101");

    private final int keyReference;
    private final String containerTag;

    PIVKeyAndCertType(int keyReference, String containerTag) {
        this.keyReference = keyReference;
        this.containerTag = containerTag;
    }

    public int getKeyReference() {
        return keyReference;
    }

    public String getContainerTag() {
        return containerTag;
    }
}
