package app.core;

import android.content.Context;
import android.os.Process;

/**
 * Checks a runtime permission of this app.
 */
public final class PermissionChecker {
    private PermissionChecker() {
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
