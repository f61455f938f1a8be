package shared;

import android.os.Handler;

public final class ConfigurationConsumerInjector {
    private ConfigurationConsumerInjector() {
    }

    public static void injectConfiguration(ConfigurationConsumer instance, Handler value) {
        instance.handler = value;
    }
}
