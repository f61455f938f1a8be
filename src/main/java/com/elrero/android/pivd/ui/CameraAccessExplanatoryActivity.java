package com.elrero.android.pivd.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.elrero.android.pivd.R;
import com.elrero.android.pivd.ui.settings.SettingsActivity;

import app.core.PermissionUtils;

/**
 * This activity is responsible for explaining why the app needs permission to access the
 * device's camera and provide user options.
 */
public class CameraAccessExplanatoryActivity extends BaseActionBarActivity implements View.OnClickListener {

    private static final int REQ_CODE_CHECK_CAMERA_PERMISSION = 1;

    private static final String TAG = "CameraAccessActivity";

    /**
     * Runs on return from the system app settings screen. resultCode is ignored and the camera
     * permission is checked again directly. If it is granted, this screen closes. Otherwise it
     * stays open so the user can retry.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_CODE_CHECK_CAMERA_PERMISSION) {
            if (PermissionUtils.checkPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                finish();
            }
            // Not sure what to do if permission is not granted
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.navigate_settings_button:
                // Opens this app's own details page in system settings, where camera access can be
                // granted by hand.
                final Intent appSettingsIntent =
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", this.getPackageName(), null));
                startActivityForResult(appSettingsIntent, REQ_CODE_CHECK_CAMERA_PERMISSION);
                break;

            default:
                Log.w(TAG, "Unimplemented item was clicked: " + v.getId());
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_access_explanatory);
        setupActionBar(R.string.app_name, false);

        setupSettingsButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activation_flow_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings:
                SettingsActivity.start(this);
                return true;
            default:
                Log.w(TAG, "Unimplemented item was clicked: " + item.getTitle());
        }

        // Items not handled above fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Constructs an intent to start this activity and returns it to the caller which decides
     * how to use it.
     *
     * @param context the context to know which one to call the intent with
     * @return fully constructed intent ready to be startActivity'd or getActivity'd
     */
    public static Intent createIntent(final Context context) {
        return new Intent(context, CameraAccessExplanatoryActivity.class);
    }
    public final void setupSettingsButton() {
        final View settingsButton = findViewById(R.id.navigate_settings_button);
        settingsButton.setOnClickListener(this);
    }
}
