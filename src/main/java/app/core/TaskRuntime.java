package app.core;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Owner of {@link PriorityTask PriorityTasks}: numbers them in creation order and logs their
 * problems under its tag.
 */
public final class TaskRuntime {
    /** Shared by all runtimes, so indices order tasks across them. */
    private static final AtomicLong TASK_INDEX = new AtomicLong();

    private final Logger logger;

    public TaskRuntime(String tag) {
        this.logger = new Logger(tag, Log.INFO);
    }

    public static AtomicLong taskIndexCounter() {
        return TASK_INDEX;
    }

    public Logger logger() {
        return logger;
    }

    /** Writes to the Android log under one tag at one priority; error() and warning() pick it. */
    public static final class Logger {
        private final String tag;
        private final int priority;

        Logger(String tag, int priority) {
            this.tag = tag;
            this.priority = priority;
        }

        public Logger error() {
            return new Logger(tag, Log.ERROR);
        }

        public Logger warning() {
            return new Logger(tag, Log.WARN);
        }

        public void log(String message) {
            Log.println(priority, tag, message);
        }

        public void logValue(String label, Object value) {
            log(label + ": " + value);
        }
    }
}
