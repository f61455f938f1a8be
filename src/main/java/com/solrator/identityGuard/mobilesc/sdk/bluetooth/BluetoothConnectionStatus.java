package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

/**
 * The state a Bluetooth service event reports.
 */
public enum BluetoothConnectionStatus {
    CONNECTED,
    DISCONNECTED,
    AUTO_CONNECT_ERROR
}
