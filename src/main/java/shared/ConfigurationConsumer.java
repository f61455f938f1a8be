package shared;

import android.os.Handler;

/**
 * A consumer of the managed configuration, filled by the injection graph.
 */
public class ConfigurationConsumer {
    public Handler handler;
}
