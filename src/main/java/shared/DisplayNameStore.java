package shared;

import android.content.Context;

/**
 * Keeps the display name that the managed configuration gives.
 */
public final class DisplayNameStore {
    private DisplayNameStore() {
    }

    public static void save(Context context, String displayName) {
        context.getSharedPreferences("shared_preferences", Context.MODE_PRIVATE).edit()
                .putString("display_name", displayName).apply();
    }
}
