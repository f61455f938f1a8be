/*
 * Supplies application-level objects to the injection graph from the Application passed at
 * construction, which also serves as the Context.
 */
package shared;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.core.CertRetrievalManager;
import app.core.ResultNotifier;

/**
 * Provides what comes from the application itself.
 */
public class AppModule {
    public final Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    public Application provideApplication() {
        return application;
    }

    /** The main thread's handler, on which the configuration's consumers post. */
    public Handler provideMainHandler() {
        // Bound to the main looper, so posted work runs on the UI thread; each call creates a new
        // Handler.
        return new Handler(Looper.getMainLooper());
    }

    public Context provideContext() {
        return application;
    }

    public SharedPreferences providePreferences(Context context) {
        // Opens private preferences under a fixed file name, the same file DisplayNameStore writes
        // the display name to.
        return context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE);
    }

    public CertRetrievalManager provideCredentialStore(Context context) {
        // Each call builds a new CertRetrievalManager on the given context.
        return new CertRetrievalManager(context);
    }

    public ResultNotifier provideCredentialResolver(Context context) {
        // Each call returns a new ResultNotifier.
        return new ResultNotifier();
    }
}
