/*
 * Each get() asks ServiceModule for a new single-thread ExecutorService, so separate calls never
 * share a thread.
 */
package shared;

import java.util.concurrent.ExecutorService;

import javax.inject.Provider;

public final class ExecutorFactory {
    private ExecutorFactory() {
    }

    public static Provider<ExecutorService> create(ServiceModule module) {
        return () -> module.provideExecutor();
    }
}
