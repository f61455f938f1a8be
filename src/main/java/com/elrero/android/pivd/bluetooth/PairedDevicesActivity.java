/*
 * Screen listing paired Bluetooth devices, letting the user connect to one that is not connected
 * or unpair one that is. onCreate injects dependencies, builds the list and registers as
 * connection listener. Each onResume makes sure the scan and connect permissions are held before
 * starting the Bluetooth service, then reloads the list and listens for adapter state changes
 * until onPause. A connection result that arrives while the screen is paused is kept in
 * pendingAction and run on the next resume. DeviceActions turns a tapped row into a connect or
 * unpair dialog.
 */
package com.elrero.android.pivd.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.elrero.android.pivd.R;
import com.elrero.android.pivd.ui.BaseActionBarActivity;
import com.elrero.android.pivd.ui.settings.SettingsActivity;

import app.core.ActivityHelper;
import shared.AppInjector;
import app.core.BluetoothSyncManager;
import app.core.CredentialsProvider;
import app.core.DeviceListener;
import app.core.DialogHelper;
import app.core.PairedDevice;
import app.core.PairingCallbacks;
import app.core.PairingProgress;
import app.core.PermissionChecker;
import app.core.PermissionRequester;

import java.util.List;
import java.util.stream.IntStream;

public class PairedDevicesActivity extends BaseActionBarActivity implements PairingCallbacks, DeviceListener {
    /**
     * Injected in onCreate; its service is started by startDeviceDiscovery and stopped in
     * onDestroy.
     */
    public BluetoothSyncManager deviceManager;
    /**
     * Created on the first connect attempt and reused afterwards; finishConnectionResult dismisses
     * it when a result is shown.
     */
    public PairingProgress pairingProgress;

    public CredentialsProvider credentialsProvider;

    public RecyclerView recyclerView;
    public View noDevicesView;
    public DeviceListAdapter adapter;

    /**
     * Holds at most one deferred result; a second result while paused replaces the first, so only
     * the latest message is shown. onResume runs it once and clears it.
     */
    public Runnable pendingAction;
    /**
     * True between onResume and onPause; onConnectionResult uses it to choose between showing the
     * result now and deferring it.
     */
    public boolean resumed;
    /**
     * Set when an answer to the permission request granted neither permission. onResume then
     * asks no more, since each refused answer resumes the screen and would ask again without end.
     */
    public boolean permissionsRefused;

    /**
     * Registered at the end of onResume and unregistered in onPause, so it only fires while the
     * screen is in the foreground.
     */
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reload the list whenever the Bluetooth adapter state changes.
            refreshDeviceList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must run before the lines below read credentialsProvider or deviceManager.
        AppInjector.get().inject(this);

        setContentView(R.layout.activity_bluetooth_devices);
        setupActionBar(R.string.paired_devices_title, true);

        TextView currentIdentityReadonly = findViewById(R.id.current_identity);
        // When the provider has no identity the text view keeps whatever the layout sets.
        if (credentialsProvider.getIdentity() != null) {
            currentIdentityReadonly.setText(credentialsProvider.getIdentity().getName());
        }
        noDevicesView = findViewById(R.id.no_devices_message);

        recyclerView = findViewById(R.id.device_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DeviceListAdapter(new DeviceActions());
        recyclerView.setAdapter(adapter);

        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Connection outcomes arrive through onConnectionResult from here on.
        deviceManager.setConnectionListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bluetooth_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Stops the service started by startDeviceDiscovery, so leaving the screen ends the
        // Bluetooth session.
        deviceManager.stopBluetoothService();
        recyclerView.setAdapter(null);
        adapter = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            SettingsActivity.start(this);
            return true;
        } else {
            Log.w("PairedDevicesActivity", "Unimplemented item was clicked: " + item.getTitle());
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        // Pairs with the registerReceiver call in onResume; each resume registers once and each
        // pause removes it.
        unregisterReceiver(stateReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 0 is the one used by requestBluetoothPermissions. For discovery both permissions
            // are checked again instead of reading grantResults, so it starts only when both are held.
            case 0:
                boolean granted = hasBluetoothPermissions();
                // The flag is set only when neither permission came back granted. For example
                // grantResults of {GRANTED, DENIED} leaves it false, so the next resume asks
                // again; an empty grantResults array, as from an interrupted request, makes
                // noneMatch true and sets it.
                permissionsRefused = !granted
                        && IntStream.of(grantResults).noneMatch(result -> result == PackageManager.PERMISSION_GRANTED);

                if (granted) {
                    startDeviceDiscovery();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Discovery starts on every resume when both permissions are held. Otherwise they are
        // requested, unless both were refused, and onRequestPermissionsResult starts discovery if
        // they are granted.
        if (hasBluetoothPermissions()) {
            startDeviceDiscovery();
        } else if (!permissionsRefused) {
            requestBluetoothPermissions();
        }
        resumed = true;
        // A pending result replaces the plain refresh because finishConnectionResult already
        // reloads the list before showing its message.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        } else {
            refreshDeviceList();
        }
        // Registered after the list reload, so state changes from now until onPause reload it
        // again.
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onConnectionResult(final boolean success) {
        final String message = success ? getString(R.string.connection_successful) : getString(R.string.connection_failed);

        // While paused the message is saved as pendingAction, and onResume shows it.
        if (resumed) {
            createResultAction(message).run();
        } else {
            pendingAction = createResultAction(message);
        }
    }

    /**
     * Both the scan and the connect permission must be granted; either one missing returns false.
     */
    public boolean hasBluetoothPermissions() {

        int bluetoothScanResult = PermissionChecker.checkPermission(this, Manifest.permission.BLUETOOTH_SCAN);
        int bluetoothConnectResult = PermissionChecker.checkPermission(this, Manifest.permission.BLUETOOTH_CONNECT);

        boolean bluetoothScanPermissionGranted = bluetoothScanResult == PackageManager.PERMISSION_GRANTED;
        boolean bluetoothConnectPermissionGranted = bluetoothConnectResult == PackageManager.PERMISSION_GRANTED;

        return bluetoothScanPermissionGranted && bluetoothConnectPermissionGranted;
    }

    /**
     * The positive button opens the system Bluetooth settings; cancelling the dialog calls
     * onBackPressed, which leaves this screen.
     */
    public void showBluetoothSettingsDialog() {
        DialogInterface.OnClickListener openSettings = (dialog, which) -> openBluetoothSettings(dialog, which);
        DialogInterface.OnCancelListener finishOnCancel = dialog -> finishOnCancel(dialog);
        DialogHelper.createBluetoothSettingsDialog(this, openSettings, finishOnCancel).show();
    }

    private void openBluetoothSettings(DialogInterface dialog, int which) {
        Intent toggleBluetoothIntent = new Intent();
        toggleBluetoothIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(toggleBluetoothIntent);
    }

    public void requestBluetoothPermissions() {
        String[] permissions = new String[] {
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT };
        PermissionRequester.requestPermissions(this, permissions,/* requestCode */ 0);
    }

    public Runnable createResultAction(String message) {
        return () -> finishConnectionResult(message);
    }

    /**
     * Runs on every resume while the permissions are held and after a granting permission answer.
     * When Bluetooth is off the settings dialog is shown, yet the service is still started and the
     * listener still set.
     */
    public void startDeviceDiscovery() {
        if (!deviceManager.isBluetoothEnabled()) {
            showBluetoothSettingsDialog();
        }
        deviceManager.startBluetoothService();
        // Registers this activity as status listener as well as connection listener.
        deviceManager.setStatusListener(PairedDevicesActivity.this);
    }

    /**
     * Runs either at once or from pendingAction; dismisses the progress shown by a connect
     * attempt, reloads the list and shows the outcome.
     */
    private void finishConnectionResult(String message) {
        if (pairingProgress != null) {
            pairingProgress.dismiss();
        }
        refreshDeviceList();
        showSnackbar(message);
    }

    public void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(
                findViewById(R.id.root_view),
                message,
                Snackbar.LENGTH_LONG);
        // The OK action only dismisses the snackbar; otherwise it hides after the long duration.
        snackbar.setAction(android.R.string.ok, view -> dismissSnackbar(snackbar, view))
                .show();
    }

    public static void dismissSnackbar(Snackbar snackbar, View view) {
        snackbar.dismiss();
    }

    private void finishOnCancel(DialogInterface dialog) {
        onBackPressed();
    }

    @Override
    public void onNeedsRefresh() {
        ActivityHelper.refresh(this);
    }

    @Override
    public void onDevicesChanged() {
        refreshDeviceList();
    }

    /**
     * Shows the empty-list message when the manager reports no paired devices and hides it
     * otherwise; the adapter then takes its own copy of the list.
     */
    public void refreshDeviceList() {
        final List<PairedDevice> devices = deviceManager.getPairedDevices();
        noDevicesView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);

        adapter.updateDevices(devices);
    }

    /**
     * Inner class so its dialogs and callbacks can use the activity's fields; onCreate hands one
     * instance to the adapter.
     */
    public class DeviceActions {
        public void showConnectDialog(final PairedDevice device) {
            DialogInterface.OnClickListener connectToDevice = (dialog, which) -> connectDevice(device, dialog, which);
            DialogHelper.createConnectDialog(PairedDevicesActivity.this,
                    device.getDevice().getName(), connectToDevice).show();
        }

        private void connectDevice(PairedDevice device, DialogInterface dialog, int which) {
            // Progress dialog is created once per activity and restarted for each connect.
            if (pairingProgress == null) {
                pairingProgress = new PairingProgress(PairedDevicesActivity.this);
            }
            pairingProgress.start();

            // The result comes back later through onConnectionResult, which dismisses the progress
            // again.
            deviceManager.connectToDevice(device);
        }

        public void showUnpairDialog(String deviceName) {
            DialogInterface.OnClickListener unpairDevice = (dialog, which) -> unpairDevice(dialog, which);
            DialogHelper.createUnpairDialog(PairedDevicesActivity.this, deviceName, unpairDevice).show();
        }

        private void unpairDevice(DialogInterface dialog, int which) {
            // forgetDevice takes no device argument. The list is refreshed right away rather than left
            // to onDevicesChanged.
            deviceManager.forgetDevice();
            // Reloading here updates the rows without waiting for a device-change callback.
            refreshDeviceList();
        }

        public void onDeviceSelected(final PairedDevice device) {
            // Unconnected devices get a connect dialog; connected ones get an unpair dialog titled
            // with the device name.
            if (!device.isConnected()) {
                showConnectDialog(device);
            } else {
                showUnpairDialog(device.getDevice().getName());
            }
        }
    }
}
