/*
 * A value filled through its nested Builder: each with-method sets one field on a single instance
 * and returns the builder for chaining, and build hands back that instance. Fields never set stay
 * null, and gattStatus stays 0.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

/**
 * The outcome of a BLE connection event: status, detail, device and the GATT status code.
 */
public class BleStatusDetail {
    private BluetoothConnectionStatus status;
    private BluetoothConnectionDetail detail;
    private NamedBluetoothDevice device;
    private int gattStatus;

    public BluetoothConnectionStatus getStatus() {
        return status;
    }

    public BluetoothConnectionDetail getDetail() {
        return detail;
    }

    public NamedBluetoothDevice getDevice() {
        return device;
    }

    public int getGattStatus() {
        return gattStatus;
    }

    /**
     * build returns the same object every time, so with-calls made after build still change a
     * result already handed out.
     */
    public static class Builder {
        private final BleStatusDetail result = new BleStatusDetail();

        public Builder withStatus(BluetoothConnectionStatus status) {
            result.status = status;
            return this;
        }

        public Builder withDetail(BluetoothConnectionDetail detail) {
            result.detail = detail;
            return this;
        }

        public Builder withDevice(NamedBluetoothDevice device) {
            result.device = device;
            return this;
        }

        public Builder withStatusCode(int gattStatus) {
            result.gattStatus = gattStatus;
            return this;
        }

        public BleStatusDetail build() {
            return result;
        }
    }
}
