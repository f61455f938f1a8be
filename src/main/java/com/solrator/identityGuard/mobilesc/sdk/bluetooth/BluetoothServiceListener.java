/*
 * Callbacks for Bluetooth service events: one for each scanned BLE peripheral, one for each
 * connection status change with its device, and one for each signal-strength reading as an int.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

/**
 * Receives the Bluetooth service's events.
 */
public interface BluetoothServiceListener {
    void scannedBLEPeripheral(BluetoothConnectionDetail detail, NamedBluetoothDevice device);

    void serviceEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, NamedBluetoothDevice device);

    void signalStrengthEvent(BluetoothConnectionStatus status, BluetoothConnectionDetail detail, int signalStrength);
}
