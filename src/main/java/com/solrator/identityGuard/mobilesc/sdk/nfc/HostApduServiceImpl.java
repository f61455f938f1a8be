package com.solrator.identityGuard.mobilesc.sdk.nfc;

import android.annotation.TargetApi;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;

import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class HostApduServiceImpl extends HostApduService {

    private static String TAG = "HostApduServiceImpl";
    private static HostApduServiceImpl instance = null;
    
    static HostApduServiceImpl getInstance() {
        return instance;
    }

    public static void setInstance(HostApduServiceImpl hostApduService) {
    	SdkLog.logDebug(TAG, "setInstance ...");
    	instance = hostApduService;
    }
    
    @Override
    public void onDeactivated(int reason) {
		SdkLog.logInfo(TAG, "onDeactivate reason code: " + reason);
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {

		setInstance(this);

    	// create or start NFC service
        Intent intent = new Intent(this, NfcService.class);
        // The service is created only after this call returns, so the APDU that starts it travels
        // in the start intent.
        if (NfcService.getInstance() == null) {
            intent.putExtra(NfcService.EXTRA_APDU, commandApdu);
        }
        // startService returns null when the service cannot be found or started, in which case the
        // APDU is left unanswered.
        if (startService(intent) == null) {
        	SdkLog.logError(TAG, "Unable to start nfc service");
        	return null;
        }
        // The instance is set in NfcService.onCreate; until then onStartCommand delivers the APDU.
        if (NfcService.getInstance() == null) {
        	SdkLog.logInfo(TAG, "NFC service starting with the APDU");
        	return null;
        }
        // the response is sent asynchronously by the APDU worker thread
        NfcService.getInstance().receiveApdu(commandApdu, this);
        return null;
    }
}
