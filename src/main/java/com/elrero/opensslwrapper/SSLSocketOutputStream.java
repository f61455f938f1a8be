/*
 * Passes every write straight to the socket's native methods with no buffering of its own, so
 * flush and close keep OutputStream's do-nothing defaults.
 */
package com.elrero.opensslwrapper;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;

public class SSLSocketOutputStream extends OutputStream {
    SSLSocket socket;

    public SSLSocketOutputStream(SSLSocket socket) {
        this.socket = socket;
    }

    @Override
    public void write(int value) throws IOException {
        socket.nativeWrite(value);
    }

    @Override
    public void write(byte[] buf, int offset, int count) throws IOException {
        // buf is joined into the message as an object, so the log shows the array's identity
        // string, not its bytes.
        if (socket.debug)
            Log.d("SSLSocket", "SSLSocketOutputStream, write called: " + buf
                    + "; off = " + offset + "; len = " + count);
        // The native write sends all count bytes or throws an IOException.
        socket.nativeWriteArray(buf, offset, count);
    }
}
