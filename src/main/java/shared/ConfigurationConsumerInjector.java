/*
 * Stores the graph's Handler in ConfigurationConsumer's public handler field, overwriting any
 * earlier value.
 */
package shared;

import android.os.Handler;

public final class ConfigurationConsumerInjector {
    private ConfigurationConsumerInjector() {
    }

    public static void injectHandler(ConfigurationConsumer instance, Handler value) {
        instance.handler = value;
    }
}
