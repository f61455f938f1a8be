/*
 * Subclasses get readings through onSignalStrength. startDiscovery registers the receiver and
 * starts a round, and the receiver starts each next round itself, so rounds continue until
 * stopDiscovery clears the name and unregisters. The receiver and both public methods lock the
 * same object, so a stop cannot run in the middle of a broadcast's handling.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

/**
 * Measures the signal strength of a named computer: runs Bluetooth discovery round after round
 * until stopped and reports the RSSI each time the device is found, or 127 when a round ends
 * without it.
 */
public abstract class BluetoothWorker {
    private static final String TAG = BluetoothWorker.class.getSimpleName();

    private final Context context;
    private final BluetoothAdapter adapter;
    private String deviceName;
    /**
     * Whether the target was seen in the current round; cleared at each round's end and on each
     * start.
     */
    private boolean found;
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (BluetoothWorker.this) {
                // Broadcasts that arrive after stopDiscovery has cleared the name are dropped.
                if (deviceName == null) {
                    return;
                }
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null && deviceName.equalsIgnoreCase(device.getName())) {
                        found = true;
                        // A device found more than once in a round is reported each time; a
                        // missing RSSI extra reads as Short.MIN_VALUE, -32768.
                        onSignalStrength(BluetoothConnectionStatus.CONNECTED, BluetoothConnectionDetail.RSSI_DETECTED,
                                intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                    if (!found) {
                        // 127 stands for a round that ended without the device.
                        onSignalStrength(BluetoothConnectionStatus.DISCONNECTED, BluetoothConnectionDetail.RSSI_DISCONNECTED, 127);
                    }
                    found = false;
                    adapter.startDiscovery();
                }
            }
        }
    };

    public BluetoothWorker(Context context) {
        this.context = context;
        // The adapter is null on hardware without Bluetooth; startDiscovery then only logs and
        // returns.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public abstract void onSignalStrength(BluetoothConnectionStatus deviceConnectionStatus,
            BluetoothConnectionDetail deviceConnectionDetail, int signalStrength);

    public synchronized void startDiscovery(String deviceName) {
        if (adapter == null) {
            SdkLog.logError(TAG, "No Bluetooth adapter.");
            return;
        }
        this.deviceName = deviceName;
        found = false;
        // The flag keeps a repeated start from registering the same receiver twice.
        if (!registered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(receiver, filter);
            registered = true;
        }
        adapter.cancelDiscovery();
        adapter.startDiscovery();
    }

    public synchronized void stopDiscovery() {
        deviceName = null;
        // unregisterReceiver throws for a receiver that is not registered, so a stop without a
        // start must skip it.
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }
}
