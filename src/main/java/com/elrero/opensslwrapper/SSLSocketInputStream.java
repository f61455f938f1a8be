/*
 * Exposes an SSLSocket as an InputStream: every read goes to the socket's nativeReadArray, with
 * call details and stack traces logged only when the socket's debug flag is set.
 */
package com.elrero.opensslwrapper;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class SSLSocketInputStream extends InputStream {
    SSLSocket socket;

    public SSLSocketInputStream(SSLSocket socket) {
        this.socket = socket;
    }

    @Override
    public int read() throws IOException {
        byte[] buf = new byte[1];
        // Reads through the array overload and masks the byte to 0..255, so a byte of -1 is
        // returned as 255 and only end of stream gives -1.
        return this.read(buf, 0, 1) == -1 ? -1 : buf[0] & 0xff;
    }

    @Override
    public int read(byte[] buf, int offset, int count) throws IOException {
        if (socket.debug)
            Log.d("SSLSocket", "SSLSocketInputStream, read called: " + buf
                    + "; off = " + offset + "; len = " + count);
        try {
            return socket.nativeReadArray(buf, offset, count);
        } catch (IOException e) {
            // The exception is rethrown unchanged; the trace is only printed in debug mode.
            if (socket.debug)
                e.printStackTrace();
            throw e;
        }
    }
}
