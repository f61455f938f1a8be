package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialStore;

import core.EntrustCredential;

import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Loads the credentials from the SDK's store and tells its listeners, on the main thread, what was
 * loaded, removed or changed.
 */
public class CertRetrievalManager {
    public interface CertRetrievalListener {
        void onCredentialsLoaded(TreeSet<Credential> credentials);

        void onCredentialRemoved(Credential credential, boolean removeLocalCopy, boolean removeFromDevice);

        void onCredentialChanged(Credential credential, Credential.CredentialState newState);
    }

    /** What a registered listener may ask for. */
    public class Operations {
        public void fetch() {
            final TreeSet<Credential> credentials = new TreeSet<>();
            for (SmartCredential smartCredential : SmartCredentialStore.getInstance(context).getSmartCredentials()) {
                credentials.add(new EntrustCredential(context, smartCredential, null, null));
            }
            handler.post(() -> {
                for (CertRetrievalListener listener : listeners) {
                    listener.onCredentialsLoaded(credentials);
                }
            });
        }

        public void delete(String credentialId) {
            SmartCredentialStore store = SmartCredentialStore.getInstance(context);
            for (SmartCredential smartCredential : store.getSmartCredentials()) {
                final Credential credential = new EntrustCredential(context, smartCredential, null, null);
                if (credential.getId().equals(credentialId)) {
                    store.deleteSmartCredential(smartCredential);
                    handler.post(() -> {
                        for (CertRetrievalListener listener : listeners) {
                            listener.onCredentialRemoved(credential, true, true);
                        }
                    });
                    return;
                }
            }
        }
    }

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArraySet<CertRetrievalListener> listeners = new CopyOnWriteArraySet<>();

    public CertRetrievalManager(Context context) {
        this.context = context;
    }

    public Operations getOperations(CertRetrievalListener listener) {
        listeners.add(listener);
        return new Operations();
    }

    public void unregister(CertRetrievalListener listener) {
        listeners.remove(listener);
    }

    /**
     * Keeps a newly activated credential: its certificates are to be installed next.
     */
    public void save(final Credential credential) {
        handler.post(() -> {
            for (CertRetrievalListener listener : listeners) {
                listener.onCredentialChanged(credential, Credential.CredentialState.ACTIVATION_CERT_INSTALL_PENDING);
            }
        });
    }
}
