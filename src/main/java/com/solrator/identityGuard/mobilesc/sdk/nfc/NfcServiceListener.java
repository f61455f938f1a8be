package com.solrator.identityGuard.mobilesc.sdk.nfc;

/**
 * Receives the NFC service's status updates; msg carries the APDU in hex for debug statuses.
 */
public interface NfcServiceListener {
    void receiveUpdate(NfcStatus status, String msg);
}
