/*
 * Status events sent to NfcService listeners; the flag marks debug events, which are delivered
 * only when debug notifications are on.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

public enum NfcStatus {
    ERROR_UNABLE_TO_LOAD_SMART_CREDENTIAL(false),
    DEBUG_APDU_RECEIVED(true),
    DEBUG_APDU_SENT(true);

    private NfcStatus(boolean isDebugStatus) {
        this.debug = isDebugStatus;
    }

    private boolean debug;

    public boolean isDebugStatus() {
        return this.debug;
    }
}
