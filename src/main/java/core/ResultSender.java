package core;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

/**
 * Sends the activation service's outcome to its caller's receiver: code 0 with the credential's
 * name and PIN, or code 1 with an error code and message.
 */
public final class ResultSender {
    private ResultSender() {
    }

    public static void sendSuccess(ResultReceiver receiver, String credentialName, String pin) {
        Bundle data = new Bundle();
        data.putString("credential_name", credentialName);
        data.putString("card_pin", pin);
        receiver.send(0, data);
    }

    public static void sendError(ResultReceiver receiver, int errorCode, String errorMessage) {
        Bundle data = new Bundle();
        data.putInt("error_code", errorCode);
        data.putString("error_message", errorMessage);
        receiver.send(1, data);
    }

    /**
     * An exception from the SDK ends the activation as a failure to activate (code 0), the code
     * the credentials provider also gives when the SDK cannot create the credential.
     */
    public static int toErrorCode(IdentityGuardSCException e) {
        return 0;
    }
}
