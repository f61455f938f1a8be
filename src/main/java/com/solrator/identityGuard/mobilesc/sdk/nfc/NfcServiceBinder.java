/*
 * Exposes the service's controls to clients bound through onBind. Each call is forwarded to the
 * NfcService found through its static instance rather than through a held reference. The calls
 * expect the service to exist, because getRunningInstance returns null before onCreate and after
 * onDestroy. getCurrentIdentity can trigger the lazy load of the saved auto-connect credential.
 */
package com.solrator.identityGuard.mobilesc.sdk.nfc;

import android.os.Binder;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;

public class NfcServiceBinder extends Binder implements NfcServiceApi {

    @Override
    public void setEnabled(boolean enable) {
        NfcService nfcService = NfcService.getRunningInstance();
        nfcService.setServiceEnabled(enable);
    }
    
    @Override
    public void setDebugNotification(boolean enable) {
        NfcService nfcService = NfcService.getRunningInstance();
        nfcService.setDebugNotifications(enable);
    }

    @Override
    public void addListener(NfcServiceListener listener) {
        NfcService nfcService = NfcService.getRunningInstance();
        nfcService.addListener(listener);
    }

    @Override
    public void removeListener(NfcServiceListener listener) {
        NfcService nfcService = NfcService.getRunningInstance();
        nfcService.removeListener(listener);
    }

    @Override
    public SmartCredential getCurrentIdentity() {
        NfcService nfcService = NfcService.getRunningInstance();
        return NfcService.credentialOf(nfcService);
    }

    @Override
    public void setCurrentIdentity(SmartCredential smartCredential) {
        NfcService nfcService = NfcService.getRunningInstance();
        nfcService.setCurrentCredential(smartCredential);
    }

}
