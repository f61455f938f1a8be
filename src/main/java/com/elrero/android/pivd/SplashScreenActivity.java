/*
 * Launch screen that waits for two loads, the stored credentials and the configuration profile. It
 * then routes to the credential list, to a password or activation screen for the profile's
 * credential, or to the QR scanner. pendingLoads counts the outstanding loads, and the callback
 * that brings it to zero schedules navigation. A five-second timeout posts the same navigation in
 * case a load never reports. Navigation happens only while the activity is resumed, being
 * otherwise deferred to onResume, and once scheduled it waits until at least one second has passed
 * since startup.
 */
package com.elrero.android.pivd;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.elrero.android.pivd.certsretreival.ActivationScreenActivity;
import com.elrero.android.pivd.certsretreival.EnterPasswordActivity;
import com.elrero.android.pivd.config.ConfigCallback;
import com.elrero.android.pivd.credentialinfo.CredentialListActivity;
import com.elrero.android.pivd.qr.ScanQrActivity;

import shared.AppInjector;
import shared.ConfigLoader;
import app.core.CertRetrievalManager;
import app.core.Credential;
import app.core.CredentialFactory;
import app.core.CredentialInfo;
import app.core.CredentialsProvider;
import shared.Profile;

import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public class SplashScreenActivity extends AppCompatActivity implements CertRetrievalManager.CertRetrievalListener, ConfigLoader.Listener {

    public CredentialsProvider credentialsProvider;
    public CertRetrievalManager credentialStore;
    public boolean hasCredentials;
    public ConfigLoader loader;
    /**
     * Starts at 2, one for the credentials load and one for the profile load. decrementAndGet lets
     * exactly one of the two callbacks observe zero.
     */
    public AtomicInteger pendingLoads = new AtomicInteger(2);
    public Profile profile;
    public long startTime;
    public CredentialFactory credentialFactory;
    public Handler handler;
    /**
     * Held in a field so that removeCallbacks can cancel the timeout using the same Runnable
     * instance.
     */
    public Runnable navigateRunnable = this::scheduleNavigation;
    public boolean resumed;
    public boolean navigationPending;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        AppInjector.get().inject(this);

        // pre-load credentials
        credentialStore.getOperations(this).fetch();

        initConfig();

        // navigate after a timeout even if loading has not finished
        handler = new Handler();
        // scheduleNavigation removes this pending runnable, so the 5000 ms fallback fires only if
        // it runs before that.
        handler.postDelayed(navigateRunnable, 5000);

        // resumed is false during onCreate, so a load that finishes here only sets
        // navigationPending. By the time onResume replays that request, startTime is set.
        startTime = System.currentTimeMillis();
    }

    public final void initConfig() {

        // interactor for loading config
        ConfigCallback.Loader.load(getApplicationContext());
        loader.addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Replays a navigation request that arrived while the activity was paused or before its
        // first resume.
        if (navigationPending) {
            navigationPending = false;
            scheduleNavigation();
        }
    }

    @Override
    public void onCredentialsLoaded(final TreeSet<Credential> credentials) {
        credentialsProvider.setCredentials(credentials);
        // An empty set sends navigation through routeFromSavedProfile instead of the credential
        // list.
        hasCredentials = !credentials.isEmpty();
        // Unregistered after the first load, so later credential changes are not delivered to this
        // screen.
        credentialStore.unregister(this);

        if (pendingLoads.decrementAndGet() == 0) {
            scheduleNavigation();
        }
    }

    @Override
    public void onCredentialRemoved(final Credential credential, final boolean removeLocalCopy, final boolean removeFromDevice) {
        // not interesting for this case
    }

    @Override
    public void onCredentialChanged(final Credential credential, final Credential.CredentialState newState) {
        // not interesting for this case
    }

    public final void scheduleNavigation() {
        // clear pending navigation request to avoid double navigation
        handler.removeCallbacks(navigateRunnable);

        if (resumed) {
            // schedule navigation
            long delay = 0L;
            final long timePassed = System.currentTimeMillis() - startTime;
            // Enforces a minimum one-second splash. Example: loads done after 300 ms give a 700 ms
            // delay, while anything past 1000 ms is posted with no delay.
            if (timePassed <= 1000L) {
                delay = 1000L - timePassed;
            }
            final Runnable runnable =
                    hasCredentials ? this::openCredentialList : this::routeFromSavedProfile;
            handler.postDelayed(runnable, delay);
        } else {
            navigationPending = true;
        }
    }

    public final void openCredentialList() {
        TreeSet<Credential> credentials = credentialsProvider.getCredentials();

        // With no credentials this returns without navigating or finishing.
        if (credentials == null || credentials.isEmpty()) {
            return;
        }

        for (Credential credential : credentials) {
            // The list opens on the first activated credential found. If no credential is
            // activated, nothing is started.
            if (credential.getStatus() == Credential.CredentialStatus.STATUS_ACTIVATED) {
                loader.removeListener(this);
                startActivity(CredentialListActivity.createHomeIntent(this));
                break;
            }
        }
    }

    public final void routeFromSavedProfile() {
        // From here on, an empty id stands for "no profile credential".
        String credentialId = profile != null ? profile.credentialId : "";

        // if the profile's credential is already known, clear the profile
        if (!credentialId.isEmpty() && credentialsProvider.getCredentialIds().contains(credentialId)) {
            DCEApplication.clearProfile(this);
            credentialId = "";
        }

        // now route to credential or pairing.
        routeToCredential(credentialId);
        releaseLoaderAndFinish();
    }

    public final void releaseLoaderAndFinish() {
        // Removing the listener before finishing stops the loader from calling back into a
        // finished activity.
        loader.removeListener(this);
        finish();
    }

    @Override
    public void onProfileLoaded(Profile profile) {
        this.profile = profile;
        if (pendingLoads.decrementAndGet() == 0) {
            scheduleNavigation();
        }
    }

    public void routeToCredential(String credentialId) {
        // profile.url is read only when credentialId is non-empty, and that holds only when
        // profile was non-null. An empty id passes null to parse.
        CredentialInfo credentialInfo = credentialFactory.parse(credentialId.isEmpty() ? null : profile.url);
        if (credentialInfo != null) {
            // Password-protected credentials go to the password screen with the raw URL. Others
            // are stored on the shared credentialsProvider before ActivationScreenActivity starts.
            if (credentialInfo.isPasswordProtected()) {
                EnterPasswordActivity.start(this, profile.url);
            } else {
                credentialsProvider.setCredentialInfo(credentialInfo);
                ActivationScreenActivity.start(this);
            }
        } else {
            // When parse yields no info, the user is sent to scan a QR code instead.
            openQrScanner(credentialId);
        }
    }

    public void openQrScanner(String credentialId) {
        ScanQrActivity.start(this, false);
        DCEApplication.clearProfile(this);
    }
}
