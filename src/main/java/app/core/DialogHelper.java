/*
 * Static builders for AlertDialogs that confirm deleting a credential, report that Bluetooth is
 * off, and confirm connecting to or unpairing a device. Each returns the created dialog without
 * showing it, so the caller decides when to show it and supplies the click listeners that run on
 * confirm.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.elrero.android.pivd.R;

/**
 * Builds the app's dialogs; callers show them.
 */
public final class DialogHelper {
    private DialogHelper() {
    }

    /**
     * Asks to confirm deleting a credential; onConfirm runs on OK.
     */
    public static AlertDialog confirm(Activity activity, DialogInterface.OnClickListener onConfirm) {
        // A null negative listener only closes the dialog, so nothing runs when the user taps
        // Cancel.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.delete)
                .setMessage(R.string.confirm_delete_credential)
                .setPositiveButton(R.string.delete, onConfirm)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Tells that Bluetooth is off and offers the system settings; cancelling runs onCancel.
     */
    public static AlertDialog createBluetoothSettingsDialog(Activity activity,
                                                            DialogInterface.OnClickListener openSettings,
                                                            DialogInterface.OnCancelListener onCancel) {
        // Cancel calls dialog.cancel() instead of passing a null listener, so onCancel also runs
        // when the user taps Cancel, not only on back or a touch outside.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.bluetooth)
                .setMessage(R.string.bluetooth_off_message)
                .setPositiveButton(R.string.open_settings, openSettings)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(onCancel)
                .create();
    }

    public static AlertDialog createConnectDialog(Activity activity, String deviceName,
                                                  DialogInterface.OnClickListener connect) {
        // The device name is both the title and the format argument of the message string.
        return new AlertDialog.Builder(activity)
                .setTitle(deviceName)
                .setMessage(activity.getString(R.string.connect_device_message, deviceName))
                .setPositiveButton(R.string.connect, connect)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public static AlertDialog createUnpairDialog(Activity activity, String deviceName,
                                                 DialogInterface.OnClickListener unpair) {
        // Built like the connect dialog, with only the message and positive button changed, and
        // unpair runs on confirm.
        return new AlertDialog.Builder(activity)
                .setTitle(deviceName)
                .setMessage(activity.getString(R.string.unpair_device_message, deviceName))
                .setPositiveButton(R.string.unpair, unpair)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
