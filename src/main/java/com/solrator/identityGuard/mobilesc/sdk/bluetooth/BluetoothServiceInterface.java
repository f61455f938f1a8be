/*
 * Declares what a client of the Bluetooth service can call: a store of named devices with
 * per-device RSSI thresholds, discovery and BLE scanning, binding and connecting to one device,
 * auto-connect flags, the current smart credential, and registration of BluetoothServiceListener
 * objects for its events.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredential;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

import java.util.List;

/**
 * What a client bound to the Bluetooth service can do.
 */
public interface BluetoothServiceInterface {
    /**
     * Returns a Runnable rather than running it, so the caller picks the thread it runs on.
     */
    Runnable getBluetoothServiceFinder();

    void addBTDevice(NamedBluetoothDevice namedBluetoothDevice);

    void addListener(BluetoothServiceListener bluetoothServiceListener);

    void bind(NamedBluetoothDevice namedBluetoothDevice, boolean isAutoConnect);

    void clearBTDeviceStore();

    void closeConnection(NamedBluetoothDevice connectedDevice);

    void connect();

    void disableMonitorRSSI();

    boolean enableMonitorRSSI();

    List<NamedBluetoothDevice> getBTDevices();

    List<NamedBluetoothDevice> getBondedDevices();

    NamedBluetoothDevice getBoundDevice();

    NamedBluetoothDevice getConnectedDevice();

    SmartCredential getCurrentIdentity();

    int getRssiConnectionThreshold(NamedBluetoothDevice namedBluetoothDevice);

    void initializeBLEComponents();

    boolean isAutoConnectDisabledForSession();

    boolean isAutoConnectEnabled();

    boolean isBLESupported();

    boolean isClassic(NamedBluetoothDevice currentBoundDevice);

    /**
     * Lookups and removals key devices by a name string, while additions and threshold reads take
     * the whole NamedBluetoothDevice.
     */
    boolean isDeviceInStore(String namedBluetoothDeviceName);

    void removeAllListeners();

    void removeBTDevice(String namedBluetoothDeviceName);

    void removeListener(BluetoothServiceListener bluetoothServiceListener);

    void removeRssiConnectionThreshold(String namedBluetoothDeviceName);

    void setAutoConnectDisabledForSession(boolean flag);

    void setAutoConnectEnabled(boolean flag);

    void setCurrentIdentity(SmartCredential currentIdentity);

    void setRssiConnectionThreshold(NamedBluetoothDevice namedBluetoothDevice, int threshold);

    void startDiscovery(String deviceName);

    void stopDiscovery();

    void startBLEScanning();

    void stopBLEScanning();

    void unBind();

    List<NamedBluetoothDevice> getBLEScannedPeripherals();
}
