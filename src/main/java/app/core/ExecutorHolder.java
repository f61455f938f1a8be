package app.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Holds work for an executor until {@link #flush()}: runnables given before it wait, in order,
 * and flush hands them over; afterwards they go to the executor at once.
 */
public final class ExecutorHolder implements Executor, Lifecycle, CrashReporter {
    private final Executor executor;
    private List<Runnable> pending = new ArrayList<>();

    public ExecutorHolder(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable task) {
        synchronized (this) {
            if (pending != null) {
                pending.add(task);
                return;
            }
        }
        executor.execute(task);
    }

    public void flush() {
        List<Runnable> tasks;
        synchronized (this) {
            tasks = pending;
            pending = null;
        }
        if (tasks != null) {
            for (Runnable task : tasks) {
                executor.execute(task);
            }
        }
    }
}
