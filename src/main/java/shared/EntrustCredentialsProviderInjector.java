/*
 * Gives EntrustCredentialsProvider the Application as its context field and a Handler as its
 * mainHandler field.
 */
package shared;

import android.app.Application;
import android.os.Handler;
import com.elrero.android.pivd.entrust.EntrustCredentialsProvider;

public final class EntrustCredentialsProviderInjector {
    private EntrustCredentialsProviderInjector() {
    }

    public static void injectApplication(EntrustCredentialsProvider instance, Application value) {
        instance.context = value;
    }

    /**
     * Each setter overwrites its field, and neither setter depends on the other.
     */
    public static void injectHandler(EntrustCredentialsProvider instance, Handler value) {
        instance.mainHandler = value;
    }
}
