/*
 * Fills the application, push client and executor fields of PushJob. The setters are independent,
 * and each overwrites its field.
 */
package shared;

import android.app.Application;
import java.util.concurrent.ExecutorService;

public final class PushJobInjector {
    private PushJobInjector() {
    }

    public static void injectApplication(PushJob instance, Application value) {
        instance.application = value;
    }

    public static void injectPushClient(PushJob instance, PushClient value) {
        instance.pushClient = value;
    }

    public static void injectExecutor(PushJob instance, ExecutorService value) {
        instance.executor = value;
    }
}
