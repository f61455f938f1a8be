/*
 * Runs credential activation and the follow-up certificate installs behind a spinner, then moves
 * on to the next screen or to the error screen. onCreate registers with the CertRetrievalManager
 * and, on a fresh start, calls activate with the saved CredentialInfo. A pending-install status
 * starts a chain of three certificate install activities (authentication, then signing, then
 * encryption), each started only when the previous one returned RESULT_OK. Every outcome goes
 * through updateScreen, which navigates when the screen is resumed and otherwise posts a
 * notification leading to the same place. Back is ignored, so the flow cannot be left midway.
 */
package com.elrero.android.pivd.certsretreival;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.elrero.android.pivd.R;
import com.elrero.android.pivd.credentialinfo.CredentialListActivity;
import com.elrero.android.pivd.ui.CircularProgressView;
import com.elrero.android.pivd.ui.SetPinActivity;

import shared.AppInjector;
import app.core.CertInstallIntents;
import app.core.CertRetrievalManager;
import app.core.CertRetrievalManager.CertRetrievalListener;
import app.core.Credential;
import app.core.Credential.CertType;
import app.core.Credential.CredentialState;
import app.core.CredentialInfo;
import app.core.CredentialsProvider;
import app.core.CredentialsProvider.CredentialCallback;
import app.core.ResultNotifier;
import app.core.WindowFlagsHelper;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.TreeSet;

public class ActivationScreenActivity extends AppCompatActivity implements CertRetrievalListener {
    public static final String TAG = ActivationScreenActivity.class.getSimpleName();

    public CredentialsProvider credentialsProvider;

    public CertRetrievalManager credentialManager;

    public ResultNotifier notifier;

    public CircularProgressView progressView;

    /**
     * Set by onCredentialChanged or onActivationSucceeded; read when building install intents and
     * the next-screen intent.
     */
    public Credential credential;
    /**
     * Starts as ACTIVATION; updateScreen and notifyResult act only on ACTIVATED and
     * ACTIVATION_ERROR, so any other state does nothing there.
     */
    public CredentialState state;
    /**
     * True between onResume and onPause; decides whether updateScreen navigates or posts a
     * notification.
     */
    public boolean resumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInjector.get().inject(this);
        setContentView(R.layout.activating_credential_screen);
        progressView = findViewById(R.id.activation_progress_spinner);

        state = CredentialState.ACTIVATION;
        // Removed again on the first onCredentialChanged call, when activation fails, or at
        // onDestroy.
        credentialManager.getOperations(this);
        // A screen recreated (e.g. rotated) while activating waits for the activation already
        // started; starting another would be refused.
        if (savedInstanceState == null) {
            startActivation();
        }

        progressView.startAnimation();
    }

    @Override
    public void onDestroy() {
        credentialManager.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        WindowFlagsHelper.allowSleep(getWindow());
    }

    @Override
    public void onResume() {
        super.onResume();
        WindowFlagsHelper.keepAwake(getWindow());
        // Set before updateScreen so a result reached while paused now navigates and dismisses its
        // notification.
        resumed = true;
        updateScreen();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            WindowFlagsHelper.keepAwake(getWindow());
        }
    }

    public static void start(Context context) {
        Intent nextScreenIntent = new Intent(context, ActivationScreenActivity.class);
        // Clearing the task drops the password screen, so activation cannot be navigated back
        // into.
        nextScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(nextScreenIntent);
    }

    public void startActivation() {
        final CredentialInfo info = credentialsProvider.getCredentialInfo();
        // EnterPasswordActivity saves this info with setCredentialInfo before starting this screen. Without
        // it the screen throws.
        if (info == null) {
            throw new IllegalArgumentException("LaunchUrl was not stored in credentials provider");
        }

        // The callback either ends in the error screen or stores the credential and moves on; a
        // status change may also arrive via onCredentialChanged.
        credentialsProvider.activate(info, new CredentialCallback() {
            @Override
            public void onActivationFailed(int errorCode, String errorMessage) {
                // No status call follows a failure, so the listener is removed here.
                credentialManager.unregister(ActivationScreenActivity.this);
                state = CredentialState.ACTIVATION_ERROR;
                updateScreen();

                Log.e(TAG, "error message "+errorMessage);
                progressView.stopAnimation();

                // Only for error codes 0, 7 or 8 is the stored entry for this activation URL
                // removed; any other code leaves it in place.
                if (errorCode == 0 || errorCode == 7 || errorCode == 8) {
                    credentialsProvider.removeByUrl(info.getActivationUrl());
                }
            }

            @Override
            public void onActivationSucceeded(Credential credential) {
                state = CredentialState.ACTIVATED;
                ActivationScreenActivity.this.credential = credential;
                updateScreen();
            }
        });
    }

    public void showNotification(int textId, Intent intent) {
        notifier.show(this, getResources().getString(textId), intent);
    }

    public void updateScreen() {
        // While paused a notification is posted instead; onResume calls updateScreen again, which
        // dismisses it and navigates.
        if (!resumed) {
            notifyResult();
            return;
        }
        notifier.dismiss(this);
        switch (state) {
            case ACTIVATED:
                launchNextScreen();
                break;
            case ACTIVATION_ERROR:
                openErrorScreen();
                break;
        }
    }

    public void launchNextScreen() {
        // Reaching ACTIVATED without a credential means the state and credential fields were set
        // out of order.
        if (credential == null) {
            throw new RuntimeException("Activated state without a credential");
        }
        startActivity(nextScreenIntent());
    }

    /**
     * Used both for direct navigation and as the notification's target, so both paths reach the
     * same screen.
     */
    public Intent nextScreenIntent() {
        // A credential without an activation PIN goes straight to the credential list; otherwise
        // the PIN is set first.
        return credential.getActivationPin() == null ?
                CredentialListActivity.createHomeIntent(this) :
                SetPinActivity.createIntent(this);
    }

    public void notifyResult() {
        // In ACTIVATION or any other state no notification is posted.
        switch (state) {
            case ACTIVATED:
                showNotification(R.string.activation_success_notification, nextScreenIntent());
                break;
            case ACTIVATION_ERROR:
                showNotification(R.string.activation_failed_notification, ActivationErrorScreenActivity.createIntent(this));
                break;
        }
    }

    public void openErrorScreen() {
        ActivationErrorScreenActivity.start(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Install chain: code 3 (authentication) with RESULT_OK starts the signing install as code
        // 1; code 1 with RESULT_OK starts the encryption install as code 2; code 2 with RESULT_OK
        // stores the credential and marks it ACTIVATED. Any other result code at a step sets
        // ACTIVATION_ERROR. When installCertificate returns null it has already shown the error,
        // so the method returns either way.
        Intent targetIntent;
        switch (requestCode) {
            case 3:
                if (resultCode == RESULT_OK) {
                    targetIntent = installCertificate(CertType.DIGITAL_SIGN_CERT);
                    if (targetIntent != null) {
                        startActivityForResult(targetIntent, 1);
                    }
                    return;
                } else {
                    state = CredentialState.ACTIVATION_ERROR;
                }
                break;
            case 1:
                if (resultCode == RESULT_OK) {
                    targetIntent = installCertificate(CertType.ENCRYPT_CERT);
                    if(targetIntent != null) {
                        startActivityForResult(targetIntent, 2);
                    }
                    return;
                } else {
                    state = CredentialState.ACTIVATION_ERROR;
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    credentialsProvider.addCredential(credential);
                    state = CredentialState.ACTIVATED;
                } else {
                    state = CredentialState.ACTIVATION_ERROR;
                }
                state = resultCode == RESULT_OK ? CredentialState.ACTIVATED : CredentialState.ACTIVATION_ERROR;
                break;
            default:
                // Only the three codes started by this activity are expected; any other throws.
                throw new UnsupportedOperationException("Unexpected ActivationScreenActivity onActivityResult code: " + requestCode);
        }

        updateScreen();
        progressView.stopAnimation();
    }

    @Override
    public void onBackPressed() {
        // Do nothing here
    }

    @Override
    public void onCredentialRemoved(Credential credential, boolean removeLocalCopy, boolean removeFromDevice) {

    }

    @Override
    public void onCredentialsLoaded(TreeSet<Credential> credentials) {

    }

    @Override
    public void onCredentialChanged(Credential credential, CredentialState status) {
        // Unregistered on the first status, so later changes for this credential are not delivered
        // here.
        credentialManager.unregister(this);

        this.credential = credential;

        switch (status) {
            // The install chain takes over; state and spinner stay unchanged until
            // onActivityResult ends it.
            case ACTIVATION_CERT_INSTALL_PENDING:
                requestAuthCert();
                return;
            case ACTIVATED:
                // Only ACTIVATED stores the credential here; other statuses are just copied into
                // state.
                credentialsProvider.addCredential(credential);
                break;
        }

        state = status;
        updateScreen();
        progressView.stopAnimation();
    }

    public void requestAuthCert() {
        // First link of the chain, using request code 3.
        Intent targetIntent = installCertificate(CertType.AUTH_CERT);
        if (targetIntent != null) {
            startActivityForResult(targetIntent, 3);
        }
    }

    /**
     * Returns null after any of the listed exceptions, having already set ACTIVATION_ERROR,
     * updated the screen and stopped the spinner; callers skip starting an activity on null.
     */
    public Intent installCertificate(CertType certType) {
        try {
            return CertInstallIntents.createIntent(certType, credential);
        } catch (KeyStoreException|NoSuchAlgorithmException|InvalidKeySpecException|CertificateException|IOException e) {
            Log.e(TAG, "Cannot install certificate: " + e.getMessage());

            state = CredentialState.ACTIVATION_ERROR;
            updateScreen();
            progressView.stopAnimation();
        }
        return null;
    }
}
