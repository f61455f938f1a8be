/*
 * Shows a camera barcode view and turns a scanned QR code into a credential activation. The
 * credential factory parses the QR text. A password-protected result opens the password screen
 * with the raw text; any other parsed result is stored on the credentials provider before the
 * activation screen opens. Unparseable text shows a rate-limited error and scanning restarts.
 * Decoding is single-shot, so every path that wants another result must call startScanning again.
 * Camera permission progress is held in cameraState, which moves from the system dialog to a
 * rationale snackbar or an explanatory screen, and onResume acts on that state each time the
 * activity returns.
 */
package com.elrero.android.pivd.qr;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.elrero.android.pivd.R;
import com.elrero.android.pivd.certsretreival.ActivationScreenActivity;
import com.elrero.android.pivd.certsretreival.EnterPasswordActivity;
import com.elrero.android.pivd.ui.BaseActionBarActivity;
import com.elrero.android.pivd.ui.CameraAccessExplanatoryActivity;
import com.elrero.android.pivd.ui.settings.SettingsActivity;

import shared.AppInjector;
import app.core.CredentialInfo;
import app.core.CredentialFactory;
import app.core.CredentialsProvider;
import app.core.PermissionChecker;
import app.core.PermissionRequester;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ScanQrActivity extends BaseActionBarActivity implements BarcodeCallback {

    private static final String TAG = "ScanQrActivity";

    public CredentialFactory credentialFactory;
    public CredentialsProvider credentialsProvider;

    /**
     * Decides what handleCameraNotPermitted does next when permission is missing.
     */
    public enum CameraPermissionState {
        PERMISSION_GRANTED,
        PERMISSION_DIALOG,
        SNACK_BAR,
        EXPLANATORY_SCREEN
    }

    public DecoratedBarcodeView barcodeView;
    public DevicePolicyManager devicePolicyManager;
    public View rootView; // view for showing snackbar
    public CameraPermissionState cameraState;

    /**
     * System.nanoTime of the last invalid-QR snackbar, used to rate-limit it.
     */
    public long lastInvalidUrlSnackbarTime;

    /**
     * NO_ANIMATION is always set; reorderToFront clears the existing task and starts this activity
     * in a new one.
     */
    public static void start(Context context, boolean reorderToFront) {
        final Intent intent = new Intent(context, ScanQrActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (reorderToFront) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);
        AppInjector.get().inject(this);
        // Without permission, the first onResume shows the system permission dialog.
        cameraState =
                hasCameraPermission()
                        ? CameraPermissionState.PERMISSION_GRANTED
                        : CameraPermissionState.PERMISSION_DIALOG;

        setupActionBar(R.string.scan_qr_code_title, false);
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        rootView = findViewById(R.id.root_view);
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        // Non-QR barcodes are ignored and decoding is re-armed.
        if (result.getBarcodeFormat() != BarcodeFormat.QR_CODE) {
            startScanning();
            return;
        }
        String data = result.getText();
        Log.d(TAG, "barcodeResult: " + data);
        handleScanResult(data);
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
        // Empty implementation
    }

    public final boolean canScan() {
        return isCameraAllowed();
    }

    /**
     * Handle QR scan result
     *
     * <p>Password-protected credential -> prompt user for password
     *
     * <p>Regular credential -> start activation process
     */
    public void handleScanResult(String data) {
        // A null result means the text is not a recognised credential.
        CredentialInfo credentialInfo = credentialFactory.parse(data);
        if (credentialInfo != null) {
            if (credentialInfo.isPasswordProtected()) {
                // Only the raw text is handed on here; the provider's credential info is not set
                // on this path.
                EnterPasswordActivity.start(this, data);
            } else {
                credentialsProvider.setCredentialInfo(credentialInfo);
                ActivationScreenActivity.start(this);
            }
        } else {
            handleInvalidUrl(data);
        }
    }

    public void handleInvalidUrl(String data) {
        Log.d(TAG, "handleInvalidUrl: " + data);
        long nowNano = System.nanoTime();
        // Allows at most one snackbar per five seconds. For example, invalid scans at 0 s, 3 s and
        // 6 s show snackbars at 0 s and 6 s only. Scanning restarts in every case.
        if (nowNano - lastInvalidUrlSnackbarTime > TimeUnit.SECONDS.toNanos(5)) {
            lastInvalidUrlSnackbarTime = nowNano;
            final Snackbar snackbar = Snackbar.make(rootView, R.string.scan_qr_error, Snackbar.LENGTH_LONG);
            snackbar.setDuration(Snackbar.LENGTH_LONG);
            snackbar.show();
        }
        startScanning();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the explanatory screen; coming back from it without permission closes
        // this activity.
        if (requestCode == 1 && !hasCameraPermission()) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 is the permission dialog. When the system will no longer show a
        // rationale, the explanatory screen is used instead of the snackbar. The onResume that
        // follows the dialog acts on the new state.
        if (requestCode == 0) {
            if (hasCameraPermission()) {
                cameraState = CameraPermissionState.PERMISSION_GRANTED;
            } else {
                cameraState =
                        PermissionRequester.shouldShowRationale(this, Manifest.permission.CAMERA)
                                ? CameraPermissionState.SNACK_BAR
                                : CameraPermissionState.EXPLANATORY_SCREEN;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When device policy disables the camera, neither the view nor permission handling is
        // started.
        if (canScan()) {
            barcodeView.resume();
            if (hasCameraPermission()) {
                startScanning();
            } else {
                handleCameraNotPermitted();
            }
        }
    }

    public final boolean isCameraAllowed() {
        // From Android R onwards this returns true without checking policy. Earlier versions
        // return false if any active admin has disabled the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        devicePolicyManager =
                (DevicePolicyManager)
                        getSystemService(
                                Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> adminActiveList = devicePolicyManager.getActiveAdmins();
        if (adminActiveList != null) {
            // Loop over these active admins to check if any admin has disabled Camera.
            for (ComponentName compName : adminActiveList) {
                if (devicePolicyManager.getCameraDisabled(compName)) {
                    return false;
                }
            }
        }

        return true;
    }

    public final boolean hasCameraPermission() {
        return PermissionChecker.checkPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public final void handleCameraNotPermitted() {
        Log.d(TAG, "handleCameraNonPermitted: " + cameraState);
        switch (cameraState) {
            case PERMISSION_DIALOG:
                PermissionRequester.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 0);
                break;
            case SNACK_BAR:
                showPermissionSnackBar();
                break;
            case EXPLANATORY_SCREEN:
                // Moved to SNACK_BAR before leaving, so the next onResume does not open the
                // explanatory screen again.
                cameraState = CameraPermissionState.SNACK_BAR;
                startActivityForResult(
                        CameraAccessExplanatoryActivity.createIntent(this),
                        1
                );
                break;
            default:
                Log.w(TAG, "Unimplemented status: " + cameraState);
                break;
        }
    }

    private void requestCameraPermission(View view) {
        // Uses the same request code 0 as the dialog case, so onRequestPermissionsResult handles
        // both.
        PermissionRequester.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 0);
    }

    public final void showPermissionSnackBar() {
        // Stays visible until the user taps OK, which asks for the permission again.
        Snackbar.make(rootView, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(android.R.string.ok, this::requestCameraPermission)
                .show();
    }

    public final void startScanning() {
        Log.d(TAG, "startScanning: ");
        // Posted to the view so decodeSingle runs on the UI thread after pending view work; it
        // delivers one result to barcodeResult.
        barcodeView.post(this::startDecoding);
    }

    private void startDecoding() {
        barcodeView.decodeSingle(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activation_flow_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; anything else is logged and passed to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.settings:
                SettingsActivity.start(this);
                return true;
            default:
                Log.w(TAG, "Unimplemented item was clicked: " + item.getTitle());
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Same as start with reorderToFront set, so the activity opens in a cleared new task.
     */
    public static void startAsNewTask(Context context) {
        ScanQrActivity.start(context, true);
    }
}
