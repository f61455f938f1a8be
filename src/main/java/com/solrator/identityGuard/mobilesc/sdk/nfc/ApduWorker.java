/*
 * Runs NfcService's APDU loop on the worker thread that startApduWorker creates, and returns when
 * that loop ends.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

class ApduWorker implements Runnable {
    
    final NfcService service;

    public ApduWorker(NfcService service) {
        this.service = service;
    }

    @Override
    public void run() {
        NfcService.runApduLoop(this.service);
    }
}
