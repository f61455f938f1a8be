/*
 * Builds the service-layer objects for the injection graph. Every method returns a new instance,
 * so whether an object is shared depends on how the graph caches it.
 */
package shared;

import android.content.Context;

import com.elrero.android.pivd.entrust.EntrustCredentialsProvider;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;

import app.core.BluetoothSyncManager;
import app.core.CredentialFactory;
import app.core.CredentialsProvider;
import core.CredentialActivator;
import core.CredentialRepository;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides the services that credentials, activation and Bluetooth run on.
 */
public class ServiceModule {
    public CredentialsProvider provideCredentialRepository() {
        return new EntrustCredentialsProvider();
    }

    public BluetoothSyncManager provideSyncManager() {
        return new BluetoothSyncManager();
    }

    public CredentialFactory provideCredentialFinder() {
        return new CredentialFactory();
    }

    /**
     * Creates the SDK's server client, bound to the given context; CredentialRepository reaches
     * the SDK store through that context.
     */
    public SmartCredentialProvider provideSmartCredentialProvider(Context context) {
        return new SmartCredentialProvider(context);
    }

    public ExecutorService provideExecutor() {
        // Creates one worker thread, so tasks submitted to the same executor run one after another
        // in submission order.
        return Executors.newSingleThreadExecutor();
    }

    public CredentialRepository provideTokenStore(SmartCredentialProvider provider) {
        // The repository looks credentials up in the SDK store opened on this provider's context.
        return new CredentialRepository(provider);
    }

    public CredentialActivator provideActivationHelper(Context context) {
        // Each call returns a new activator, which still needs prepare before activate.
        return new CredentialActivator(context);
    }
}
