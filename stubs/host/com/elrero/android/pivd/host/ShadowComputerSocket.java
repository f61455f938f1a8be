// Stand-in for the device's RFCOMM socket close: as on a device, closing the socket ends a read blocked on it.
package com.elrero.android.pivd.host;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class ShadowComputerSocket extends ShadowBluetoothSocket {
    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        getInputStreamFeeder().close();
    }
}
