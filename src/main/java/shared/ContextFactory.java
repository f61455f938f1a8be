/*
 * Each get() supplies AppModule's context, which is the Application itself.
 */
package shared;

import android.content.Context;

import javax.inject.Provider;

public final class ContextFactory {
    private ContextFactory() {
    }

    public static Provider<Context> create(AppModule module) {
        return () -> module.provideContext();
    }
}
