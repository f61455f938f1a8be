package app.core;

/**
 * Told when the Bluetooth service binds (the device list can be read) or dies (the screen must
 * start over to bind again).
 */
public interface DeviceListener {
    void onDevicesChanged();

    void onNeedsRefresh();
}
