/*
 * Each get() returns a new main-looper Handler from AppModule.
 */
package shared;

import android.os.Handler;

import javax.inject.Provider;

public final class HandlerFactory {
    private HandlerFactory() {
    }

    public static Provider<Handler> create(AppModule module) {
        return () -> module.provideMainHandler();
    }
}
