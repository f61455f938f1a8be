// Stand-in for the device's RFCOMM client sockets: a new socket for each createRfcommSocketToServiceRecord, as on a device, kept for the paired computer.
package com.elrero.android.pivd.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Robolectric's own shadow hands every caller one shared socket; here each call gets its own. */
@Implements(BluetoothDevice.class)
public class ShadowComputerLink extends ShadowBluetoothDevice {
    /** The sockets the phone made, oldest first. */
    public static final List<BluetoothSocket> SOCKETS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        SOCKETS.add(socket);
        return socket;
    }
}
