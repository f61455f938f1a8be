package shared;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialProvider;

import java.util.concurrent.ExecutorService;

/**
 * The client that push work goes through: the context, the SDK's server client and the executor.
 */
public class PushClient {
    public final Context context;
    public final SmartCredentialProvider smartCredentialProvider;
    public final ExecutorService executor;

    public PushClient(Context context, SmartCredentialProvider smartCredentialProvider,
                      ExecutorService executor) {
        this.context = context;
        this.smartCredentialProvider = smartCredentialProvider;
        this.executor = executor;
    }
}
