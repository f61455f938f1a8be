package app.core;

import android.app.Activity;
import android.app.ProgressDialog;

import com.elrero.android.pivd.R;

/**
 * The progress shown while a connection to a paired device is being made. One instance can be
 * started again after it was dismissed.
 */
public class PairingProgress {
    private final Activity activity;
    private ProgressDialog dialog;

    public PairingProgress(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage(activity.getString(R.string.connecting));
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
