/*
 * Pairs a received command APDU with the HostApduServiceImpl that must send its response.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

class PendingApdu {
   
    final HostApduServiceImpl responder;
    final byte[] apdu;

    public PendingApdu(HostApduServiceImpl hostApduService, byte[] apdu) {
        this.responder = hostApduService;
        this.apdu = apdu;
    }
}
