package shared;

import android.content.Context;
import android.os.Build;

/**
 * Provides the names this device goes by.
 */
public class StorageModule {
    public String provideDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String provideClientId(String deviceName) {
        return deviceName;
    }
}
