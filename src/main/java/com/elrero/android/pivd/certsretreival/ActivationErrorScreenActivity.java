/*
 * Error screen shown after a failed activation, keeping the display awake while it is in front.
 * Both the try-again button and the back key lead to retryOrScan. It sends the user back to
 * password entry for the stored profile's URL, or to QR scanning when no profile is stored, and
 * then finishes this screen.
 */
package com.elrero.android.pivd.certsretreival;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.elrero.android.pivd.DCEApplication;
import com.elrero.android.pivd.R;
import com.elrero.android.pivd.qr.ScanQrActivity;

import shared.Profile;
import app.core.WindowFlagsHelper;

public class ActivationErrorScreenActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation_error_screen);

        Button tryAgainButton = findViewById(R.id.try_again_button);
        tryAgainButton.setOnClickListener(this::onTryAgainClicked);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the keep-awake flag set in onResume so the device can sleep once the screen is
        // not in front.
        WindowFlagsHelper.allowSleep(getWindow());
    }

    @Override
    public void onResume() {
        super.onResume();
        WindowFlagsHelper.keepAwake(getWindow());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever the window regains focus, in addition to onResume.
        if (hasFocus) {
            WindowFlagsHelper.keepAwake(getWindow());
        }
    }

    public static void start(Context context) {
        context.startActivity(createIntent(context));
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, ActivationErrorScreenActivity.class);
        // NEW_TASK with CLEAR_TASK makes this screen the only one in a fresh task, so back cannot
        // return to the activation screen, and start works from a non-activity Context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    private void onTryAgainClicked(View tryAgainButton) {
        retryOrScan();
    }

    public void retryOrScan() {
        // With a stored profile the password step is retried with its URL; without one the flow
        // starts over at scanning.
        final Profile profile = DCEApplication.getProfile(this);
        if (profile != null) {
            EnterPasswordActivity.start(this, profile.url);
        } else {
            ScanQrActivity.start(this, false);
        }

        // Finished after starting the next screen so the error screen is not left in the task.
        finish();
    }

    @Override
    public void onBackPressed() {
        retryOrScan();
    }
}
