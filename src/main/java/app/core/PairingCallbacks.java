package app.core;

/**
 * Told the outcome of a connection attempt started through BluetoothSyncManager.connectToDevice.
 */
public interface PairingCallbacks {
    void onConnectionResult(boolean success);
}
