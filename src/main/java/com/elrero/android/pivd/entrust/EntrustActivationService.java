/*
 * Activates one not-yet-activated credential from the extras on the Intent it is started with.
 * onHandleIntent checks for all four extras, looks up the credential by name and requires it to be
 * not activated. It then prepares the activator and fills ActivateParms, and asks Firebase for the
 * instance ID. When that succeeds, the listener runs on the injected executor and calls
 * activateCredential with the token. activateCredential performs the activation and reports either
 * the PIN or an error code to the ResultReceiver carried in the "callback" extra.
 */
package com.elrero.android.pivd.entrust;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.solrator.identityGuard.mobilesc.sdk.ActivateParms;
import com.solrator.identityGuard.mobilesc.sdk.ActivateResult;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.core.ArgumentChecks;
import shared.AppInjector;
import app.core.Credential;
import core.CredentialActivator;
import core.CredentialRepository;
import core.DeviceIdentifiers;
import core.EntrustCredential;
import core.ResultSender;

import java.util.concurrent.ExecutorService;

public class EntrustActivationService extends IntentService {
    public static final String TAG = "EntrustActivationService";

    public CredentialRepository credentialRepository;
    public ExecutorService executor;
    public CredentialActivator activator;

    public EntrustActivationService() {
        super(TAG);
        AppInjector.get().inject(this);
    }

    /**
     * The Firebase token becomes the device ID, overwriting any earlier value. On success the
     * credential name and the PIN from the activation result go to the receiver. An
     * IdentityGuardSCException is mapped to an error code by ResultSender; other exceptions
     * propagate.
     */
    public final void activateCredential(
            final ActivateParms activateParms,
            final String token,
            final CredentialActivator activator,
            final Intent intent,
            String credentialName) {
        Log.d(TAG, "Activating a credential with the Firebase token");
        activateParms.setDeviceId(token);

        try {
            ActivateResult result = activator.activate(activateParms, getApplicationContext());
            ResultSender.sendSuccess(
                    intent.getParcelableExtra("callback"), credentialName, result.getPin());
        } catch (IdentityGuardSCException e) {
            ResultSender.sendError(
                    intent.getParcelableExtra("callback"),
                    ResultSender.toErrorCode(e),
                    e.getMessage());
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Every extra that later steps read must be present; a missing one fails here, before
        // anything touches the SDK.
        ArgumentChecks.checkTrue(intent.hasExtra("credential_name"));
        ArgumentChecks.checkTrue(intent.hasExtra("registration_pass"));
        ArgumentChecks.checkTrue(intent.hasExtra("callback"));
        ArgumentChecks.checkTrue(intent.hasExtra("credential_id"));
        final String credentialName = intent.getStringExtra("credential_name");
        final EntrustCredential credential = credentialRepository.findCredential(credentialName);

        // Only a credential still in STATUS_NOT_ACTIVATED may proceed.
        ArgumentChecks.checkEquals(credential.getStatus(), Credential.CredentialStatus.STATUS_NOT_ACTIVATED);

        final String registrationPassword = intent.getStringExtra("registration_pass");

        activator.prepare(credential, this.getApplicationContext());
        final ActivateParms parms = new ActivateParms();
        parms.setNotificationsEnabled(true);
        parms.setRegistrationPassword(registrationPassword);
        parms.setSmartCredentialId(intent.getStringExtra("credential_id"));
        parms.setAppId(getApplicationContext().getPackageName());
        parms.setHardwareId(DeviceIdentifiers.getHardwareId(getApplicationContext()));

        // Activation continues only in the success listener, on the injected executor rather than
        // this service's own worker thread.
        FirebaseInstanceId.getInstance()
                .getInstanceId()
                .addOnSuccessListener(executor, result -> onFirebaseToken(parms, intent, credentialName, result));
    }

    private void onFirebaseToken(
            final ActivateParms activateParms,
            final Intent intent,
            String credentialName,
            InstanceIdResult result) {
        // Passes the injected activator field, the same one prepared in onHandleIntent.
        activateCredential(activateParms, result.getToken(), activator, intent, credentialName);
    }

    /**
     * Each bind gets a new plain Binder with no service-specific methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
