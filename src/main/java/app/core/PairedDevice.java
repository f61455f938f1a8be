package app.core;

import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

/**
 * A bonded Bluetooth device as the paired devices screen shows it: the device and its last known
 * connection state.
 */
public class PairedDevice {
    public enum DeviceState {
        STATE_UNDEFINED,
        STATE_PAIRED_DEVICE,
        STATE_CONNECTED_DEVICE,
        STATE_CONNECTION_FAILED
    }

    private final NamedBluetoothDevice device;
    private final DeviceState state;

    public PairedDevice(NamedBluetoothDevice device, DeviceState state) {
        this.device = device;
        this.state = state;
    }

    public NamedBluetoothDevice getDevice() {
        return device;
    }

    public DeviceState getState() {
        return state;
    }

    public boolean isConnected() {
        return state == DeviceState.STATE_CONNECTED_DEVICE;
    }

    @Override
    public String toString() {
        return (device == null ? "null" : device.getName()) + ":" + state;
    }
}
