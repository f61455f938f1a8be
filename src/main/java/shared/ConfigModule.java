package shared;

import android.os.Handler;

/**
 * Provides the loader of the managed app configuration.
 */
public class ConfigModule {
    public ConfigLoader provideConfigLoader(Handler handler) {
        return new ConfigLoader(handler);
    }
}
