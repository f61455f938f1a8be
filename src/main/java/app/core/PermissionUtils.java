package app.core;

import android.content.Context;

/**
 * Permission checks for screens that only need to check.
 */
public final class PermissionUtils {
    private PermissionUtils() {
    }

    public static int checkPermission(Context context, String permission) {
        return PermissionChecker.checkPermission(context, permission);
    }
}
