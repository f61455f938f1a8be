/*
 * Checks PriorityTask ordering and failure handling against a TaskRuntime whose name, Tasks, is
 * also the tag that failures are logged under.
 */
package app.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PriorityTaskTest {
    private final TaskRuntime runtime = new TaskRuntime("Tasks");

    @Test
    public void ordersHighPriorityFirstThenByCreation() {
        PriorityTask<Object> first = new PriorityTask<>(runtime, () -> 1, false, "first");
        PriorityTask<Object> runnable = new PriorityTask<>(runtime, () -> { }, true, "runnable");
        PriorityTask<Object> urgent = new PriorityTask<>(runtime, () -> 2, true, "urgent");
        List<PriorityTask<Object>> tasks = new ArrayList<>(List.of(runnable, first, urgent));
        Collections.sort(tasks);
        // Expected order: urgent (a Callable, flag true) before first (a Callable, flag false),
        // and runnable, built from a Runnable, last, though its flag is true and it was made
        // before urgent.
        assertEquals(List.of(urgent, first, runnable), tasks);
    }

    @Test
    public void logsAFailureUnderTheTaskNameBeforeReportingIt() throws Exception {
        PriorityTask<Object> task = new PriorityTask<>(runtime, () -> {
            throw new IllegalStateException("broken");
        }, false, "upload");
        // run() does not throw; the exception is kept for get() to rethrow wrapped in an
        // ExecutionException.
        task.run();
        try {
            task.get();
            fail();
        } catch (ExecutionException expected) {
        }
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Tasks").get(0);
        // The log line is the task name, a colon, then the exception's toString.
        assertEquals("upload: java.lang.IllegalStateException: broken", item.msg);
    }
}
