/*
 * Each get() asks ConfigModule for a new ConfigLoader that posts to the handler supplied at that
 * moment.
 */
package shared;

import android.os.Handler;

import javax.inject.Provider;

public final class ConfigLoaderFactory {
    private ConfigLoaderFactory() {
    }

    public static Provider<ConfigLoader> create(ConfigModule module, Provider<Handler> handler) {
        return () -> module.provideConfigLoader(handler.get());
    }
}
