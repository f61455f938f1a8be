package app.core;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A comparable, labeled {@link FutureTask}: high-priority tasks order before the others,
 * and tasks of equal priority order by the index taken from
 * {@link TaskRuntime#taskIndexCounter()}, i.e. by creation order.
 */
public final class PriorityTask<V> extends FutureTask<V> implements Comparable<PriorityTask<V>> {
    /** The {@link TaskRuntime} whose logger reports this task's problems. */
    public final TaskRuntime owner;

    /** Creation index taken from the runtime's shared counter. */
    public final long index;

    /** Label used when logging this task's failure. */
    public final String name;

    /** Ordering key: {@code true} sorts before {@code false}. */
    public final boolean highPriority;

    /**
     * @param highPriority Whether this task sorts before normal tasks.
     * @param name Label; checked by {@link Checks#checkNotEmpty}.
     */
    public PriorityTask(TaskRuntime owner, Callable<V> callable, boolean highPriority, String name) {
        super(callable);
        this.owner = owner;
        Checks.checkNotEmpty(name);

        // Each task takes a distinct index, which orders equal-priority tasks by creation.
        this.index = TaskRuntime.taskIndexCounter().getAndIncrement();
        this.name = name;
        this.highPriority = highPriority;
        // Reported because no larger index can follow this one.
        if (index == Long.MAX_VALUE) {
            owner.logger().error().log("Tasks index overflow");
        }
    }

    /**
     * @param highPriority Ignored; a task built from a {@link Runnable} is never high priority.
     * @param name Label; checked by {@link Checks#checkNotEmpty}.
     */
    public PriorityTask(TaskRuntime owner, Runnable completion, boolean highPriority, String name) {
        super(completion, null);
        this.owner = owner;
        Checks.checkNotEmpty(name);

        this.index = TaskRuntime.taskIndexCounter().getAndIncrement();
        this.name = name;
        // The flag is ignored, so Runnable tasks never sort ahead of others.
        this.highPriority = false;
        if (index == Long.MAX_VALUE) {
            owner.logger().error().log("Tasks index overflow");
        }
    }

    @Override
    public final int compareTo(PriorityTask<V> priorityTask) {
        // First sort by priority.
        if (highPriority != priorityTask.highPriority) {
            return highPriority ? -1 : 1;
        }

        // Then by creation index.
        if (index < priorityTask.index) {
            return -1;
        } else if (index > priorityTask.index) {
            return 1;
        }
        // Reached only when both indices are equal, including a task compared with itself.
        owner.logger().warning().logValue("Two tasks share the same index. index", index);
        return 0;
    }

    /**
     * Logs the failure under this task's name before recording it.
     */
    @Override
    public final void setException(Throwable t) {
        owner.logger().error().logValue(name, t);
        // Logging comes first, so the entry is written before waiting callers see the failure.
        super.setException(t);
    }
}
