package core;

import android.content.Context;
import android.provider.Settings;

/**
 * The identifiers of this device that activation reports.
 */
public final class DeviceIdentifiers {
    private DeviceIdentifiers() {
    }

    public static String getHardwareId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
