package app.core;

import android.app.Activity;
import android.view.View;
import android.view.WindowInsets;

/**
 * Tells whether the soft keyboard is showing over a view.
 */
public final class KeyboardUtils {
    private KeyboardUtils() {
    }

    public static boolean wasVisible(Activity activity, View rootView) {
        WindowInsets insets = rootView.getRootWindowInsets();
        return insets != null && insets.isVisible(WindowInsets.Type.ime());
    }
}
