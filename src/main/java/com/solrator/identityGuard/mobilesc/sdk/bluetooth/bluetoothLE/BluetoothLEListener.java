package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

/**
 * Receives the BLE service's events: connection outcomes and scanned peripherals.
 */
public interface BluetoothLEListener {
    void onConnectionStatusChanged(BleStatusDetail result);

    void onPeripheralEvent(BluetoothConnectionDetail detail, NamedBluetoothDevice device);
}
