/*
 * Builds a new PushClient on every get().
 */
package shared;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class PushClientFactory {
    private PushClientFactory() {
    }

    public static Provider<PushClient> create(Provider<Context> context,
            Provider<SmartCredentialProvider> provider, Provider<ExecutorService> executor) {
        // Resolves the context, SDK server client and executor providers in that order, at the
        // moment get() is called.
        return () -> new PushClient(context.get(), provider.get(), executor.get());
    }
}
