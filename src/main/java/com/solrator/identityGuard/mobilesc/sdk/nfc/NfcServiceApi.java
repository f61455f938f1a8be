package com.solrator.identityGuard.mobilesc.sdk.nfc;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;

/**
 * What a client bound to the NFC service can do: switch it on or off, pick the identity whose card
 * answers the reader, and listen to its status.
 */
public interface NfcServiceApi {
    void setEnabled(boolean enable);

    void setDebugNotification(boolean enable);

    void addListener(NfcServiceListener listener);

    void removeListener(NfcServiceListener listener);

    SmartCredential getCurrentIdentity();

    void setCurrentIdentity(SmartCredential smartCredential);
}
