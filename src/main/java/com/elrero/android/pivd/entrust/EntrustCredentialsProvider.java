/*
 * Keeps an in-memory sorted set of credentials and runs at most one activation at a time, using a
 * non-null callback as the "activation in progress" marker. activate rejects a concurrent call,
 * fails if a credential with the same name is already activated, and gets or creates the SDK
 * SmartCredential. For a not-activated credential it starts EntrustActivationService with an
 * ActivationResultReceiver running on a fresh worker HandlerThread. The receiver turns the
 * service's reply into an EntrustCredential and calls finishActivation, or it posts a failure;
 * both paths clear the callback. Activation URLs are stored as a string set under "activation_url"
 * in the "launch_url" SharedPreferences.
 */
package com.elrero.android.pivd.entrust;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialActivationStatus;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

import app.core.ArgumentChecks;
import shared.AppInjector;
import app.core.Credential;
import app.core.CredentialIdentity;
import app.core.CredentialInfo;
import app.core.CredentialsProvider;
import core.EntrustCredential;
import app.core.KeyBundle;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class EntrustCredentialsProvider implements CredentialsProvider {
    public Context context;
    public Handler mainHandler;

    /**
     * Ordered by Credential's natural ordering; findCredential and getActiveCredential return the
     * first match in that order.
     */
    public TreeSet<Credential> credentials = new TreeSet<>();
    /**
     * Written by activate on the caller's thread and cleared on the main or worker thread, hence
     * volatile. While non-null, activate refuses to start another activation.
     */
    public volatile CredentialCallback callback;

    /**
     * Set through setCredentialInfo; the synchronous branch of finishActivation reads its
     * activation URL, so it must be set before an activation completes.
     */
    public CredentialInfo credentialInfo;

    public HandlerThread workerThread;
    public Handler workerHandler;

    public EntrustCredentialsProvider() {
        AppInjector.get().inject(this);
    }

    public class ActivationResultReceiver extends ResultReceiver {
        public ActivationResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Runs on the worker thread passed to the constructor. Result code 0 carries
         * credential_name and card_pin; code 1 carries error_code and error_message.
         */
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // One result per activation: its thread ends after this message.
            workerThread.quitSafely();
            if (resultCode == 0) {
                SmartCredential smartCredential =
                        SmartCredentialStore.getInstance(context)
                                .getSmartCredentialWithName(
                                        resultData.getString("credential_name"));
                ArgumentChecks.checkNotNull(smartCredential);

                // The SDK must itself report the credential as ACTIVATED; otherwise this throws on
                // the worker thread and the callback stays set.
                if (smartCredential.getActivationStatus(context)
                        != SmartCredentialActivationStatus.ACTIVATED) {
                    throw new IllegalStateException("credential must be activated");
                }

                // The returned PIN becomes the credential's KeyBundle.
                final EntrustCredential credential =
                        new EntrustCredential(
                                context, smartCredential, new KeyBundle(resultData.getString("card_pin").toCharArray()), null);

                // Passing false saves the credential and the activation URL on this worker thread,
                // then clears the callback without calling onActivationSucceeded.
                finishActivation(credential, false);
            } else if (resultCode == 1) {
                postFailure(
                        resultData.getInt("error_code"),
                        resultData.getString("error_message"));
            } else {
                ArgumentChecks.fail("Invalid result code " + resultCode);
            }
        }
    }

    @Override
    public Credential findCredential(String credentialId) {
        // Null or empty ids never match; otherwise a linear scan returns the first credential with
        // an equal id.
        if (TextUtils.isEmpty(credentialId)) {
            return null;
        }
        for (Credential credential : credentials) {
            if (credentialId.equals(credential.getCredentialId())) {
                return credential;
            }
        }
        return null;
    }

    @Override
    public void removeCredential(String credentialId) {
        for (Credential credential : credentials) {
            // Returning right after the removal means iteration never continues over the modified
            // set, which would throw ConcurrentModificationException.
            if (credentialId.equals(credential.getCredentialId())) {
                credentials.remove(credential);
                return;
            }
        }
    }

    @Override
    public Set<String> getActivationUrls() {
        final SharedPreferences pref = context.getSharedPreferences("launch_url", Context.MODE_PRIVATE);

        // The set returned by getStringSet must not be modified, so callers get a copy.
        final Set<String> urlsSet = pref.getStringSet("activation_url", new HashSet<>());
        return new HashSet<>(urlsSet);
    }

    @Override
    public void activate(final CredentialInfo credentialInfo, final CredentialCallback callback) {
        // Checked before the callback is assigned, so a rejected call leaves the running
        // activation untouched.
        if (this.callback != null) {
            throw new IllegalStateException("Credential provider is in activation state");
        }

        this.callback = callback;

        ArgumentChecks.checkNotNull(callback);

        String credentialName = credentialInfo.getName();

        // Only an already activated credential with the same name blocks activation; it fails with
        // code 8.
        for (final Credential cred : getCredentials()) {
            if (credentialName.equals(cred.getName())
                    && cred.getStatus() == Credential.CredentialStatus.STATUS_ACTIVATED) {
                postFailure(
                        8,
                        "Attempt to activate same credential twice");
                return;
            }
        }

        final SmartCredentialStore smartCredentialStore = SmartCredentialStore.getInstance(context);
        SmartCredential smartCredential =
                smartCredentialStore.getSmartCredentialWithName(credentialInfo.getName());
        // A missing SDK credential is created; if creation fails, the SDK message is reported with
        // code 0.
        if (smartCredential == null) {
            try {
                smartCredential = smartCredentialStore.createSmartCredential(context, credentialInfo.getName());
            } catch (IdentityGuardSCException e) {
                postFailure(0, e.getMessage());
                return;
            }
        }

        final SmartCredentialActivationStatus status = smartCredential.getActivationStatus(context);
        // Already activated in the SDK: finishes at once without a KeyBundle or a service call.
        if (status == SmartCredentialActivationStatus.ACTIVATED) {
            finishActivation(
                    new EntrustCredential(context, smartCredential, null, null), false);
            return;
        }

        // Any status other than ACTIVATED or NOT_ACTIVATED fails with code 1 and the status text.
        if (status != SmartCredentialActivationStatus.NOT_ACTIVATED) {
            postFailure(
                    1, "Credential has status: " + status.toString());
            return;
        }

        smartCredential.setProviderUrl(credentialInfo.getProviderUrl());

        final Intent intent = new Intent(context, EntrustActivationService.class);

        // Each activation gets its own thread, which the receiver quits after its single result.
        startWorkerThread();
        final ResultReceiver receiver = new ActivationResultReceiver(workerHandler);

        // These extras are exactly the four that EntrustActivationService.onHandleIntent checks
        // for.
        intent.putExtra("credential_name", smartCredential.getName())
                .putExtra("credential_id", credentialInfo.getCredentialId())
                .putExtra("registration_pass", credentialInfo.getRegistrationPassword())
                .putExtra("callback", receiver);

        context.startService(intent);
    }

    public final void startWorkerThread() {
        workerThread = new HandlerThread("ActivationResultReceiver");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public final void postFailure(final int errorCode, final String errorMessage) {
        // A no-op when no activation is pending. Otherwise the callback is notified on the main
        // thread and cleared only after notification.
        if (callback == null) {
            return;
        }

        mainHandler.post(
                () -> {
                    callback.onActivationFailed(errorCode, errorMessage);
                    callback = null;
                });
    }

    public final void finishActivation(Credential credential, boolean asyncMainThread) {
        if (callback == null) {
            return;
        }

        // true notifies the callback on the main thread. false saves the credential and the URL on
        // the calling thread and clears the callback silently; every call shown here passes false.
        if (asyncMainThread) {
            mainHandler.post(
                    () -> {
                        callback.onActivationSucceeded(credential);
                        callback = null;
                    });
        } else {
            AppInjector.get().credentialStore().save(credential);
            saveActivationUrl(credentialInfo.getActivationUrl());
            callback = null;
        }
    }

    @Override
    public CredentialIdentity getIdentity() {
        final Credential credential = getActiveCredential();
        if (credential == null) {
            return null;
        }

        final SmartCredentialStore sdk = SmartCredentialStore.getInstance(context);
        // The SDK credential is matched by the active credential's serial number; the result is
        // null if there is no active credential or no SDK match.
        final SmartCredential smartCredential =
                sdk.getSmartCredentialWithSerialNumber(credential.getSerialNumber());
        return smartCredential != null ? new CredentialIdentity(smartCredential) : null;
    }

    @Override
    public Credential getActiveCredential() {
        // Returns the first activated credential whose expiry is after now. For example, an
        // activated one expiring yesterday is skipped in favour of a later one expiring next year.
        final Date now = new Date();
        for (Credential cred : credentials) {
            if (cred.getStatus() == Credential.CredentialStatus.STATUS_ACTIVATED && cred.getExpiryDate().after(now)) {
                return cred;
            }
        }
        return null;
    }

    @Override
    public void saveActivationUrl(String activationUrl) {
        // An empty URL fails the state check. A URL already stored causes no write; otherwise a
        // copy gets the new URL and replaces the stored set.
        ArgumentChecks.checkState(!activationUrl.isEmpty());
        SharedPreferences pref = context.getSharedPreferences("launch_url", Context.MODE_PRIVATE);

        Set<String> urlsSet = pref.getStringSet("activation_url", new HashSet<>());
        if (urlsSet.contains(activationUrl)) {
            return;
        }
        HashSet<String> newUrls = new HashSet<>(urlsSet);
        newUrls.add(activationUrl);
        pref.edit().remove("activation_url").putStringSet("activation_url", newUrls).apply();
    }

    @Override
    public void removeByUrl(String activationUrl) {
        SharedPreferences pref = context.getSharedPreferences("launch_url", Context.MODE_PRIVATE);
        // Copied because the stored set must not be changed in place; removing an absent URL still
        // rewrites the same set.
        HashSet<String> newUrls = new HashSet<>(pref.getStringSet("activation_url", new HashSet<>()));
        newUrls.remove(activationUrl);
        pref.edit().putStringSet("activation_url", newUrls).apply();
    }

    @Override
    public CredentialInfo getCredentialInfo() {
        return credentialInfo;
    }

    @Override
    public void setCredentialInfo(CredentialInfo credentialInfo) {
        this.credentialInfo = credentialInfo;
    }

    @Override
    public void addCredential(Credential credential) {
        credentials.add(credential);
    }

    @Override
    public TreeSet<Credential> getCredentials() {
        // Returns the live set, not a copy, so callers' changes affect this provider.
        return credentials;
    }

    @Override
    public void setCredentials(TreeSet<Credential> credentials) {
        // Copies the argument so later changes to the caller's set do not affect this provider.
        this.credentials = new TreeSet<>(credentials);
    }
}
