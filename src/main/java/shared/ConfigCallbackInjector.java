/*
 * Assigns the graph's ConfigLoader to ConfigCallback's configLoader field, replacing any earlier
 * value.
 */
package shared;

import com.elrero.android.pivd.config.ConfigCallback;

public final class ConfigCallbackInjector {
    private ConfigCallbackInjector() {
    }

    public static void injectConfigLoader(ConfigCallback instance, ConfigLoader value) {
        instance.configLoader = value;
    }
}
