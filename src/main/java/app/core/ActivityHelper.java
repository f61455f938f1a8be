package app.core;

import android.app.Activity;

/**
 * Activity helpers shared by the screens.
 */
public final class ActivityHelper {
    private ActivityHelper() {
    }

    /**
     * Starts the activity over, so it runs its whole setup again.
     */
    public static void refresh(Activity activity) {
        activity.recreate();
    }
}
