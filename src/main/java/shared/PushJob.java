package shared;

import android.app.Application;

import java.util.concurrent.ExecutorService;

/**
 * A push registration job, filled by the injection graph.
 */
public class PushJob {
    public Application application;
    public PushClient pushClient;
    public ExecutorService executor;
}
