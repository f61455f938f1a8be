package app.core;

import android.view.Window;
import android.view.WindowManager;

/**
 * Keeps the screen on while a long step runs, and lets it sleep again after.
 */
public final class WindowFlagsHelper {
    private WindowFlagsHelper() {
    }

    public static void keepAwake(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void allowSleep(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
