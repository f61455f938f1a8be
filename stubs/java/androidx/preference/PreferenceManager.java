// Stand-in for androidx.preference's PreferenceManager: names the SharedPreferences file the preferences use.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    private final Context context;
    private String sharedPreferencesName;

    PreferenceManager(Context context) {
        this.context = context;
        sharedPreferencesName = context.getPackageName() + "_preferences";
    }

    public SharedPreferences getSharedPreferences() {
        // This stub always opens the file in MODE_PRIVATE and has no setSharedPreferencesMode,
        // unlike androidx.
        return context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
    }

    public void setSharedPreferencesName(String sharedPreferencesName) {
        this.sharedPreferencesName = sharedPreferencesName;
    }
}
