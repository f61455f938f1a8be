/*
 * Wraps the platform default SSLSocketFactory from HttpsURLConnection and narrows the enabled TLS
 * protocols on every socket it makes. Each createSocket overload passes its arguments to the
 * delegate, casts the result to SSLSocket and then sets the protocol list from
 * getEnabledProtocols. The delegate must therefore return SSL sockets, or the cast throws
 * ClassCastException. The Context passed to the constructor is not read.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
    private static final String[] TLS_PROTOCOLS;
    private static final String[] FALLBACK_PROTOCOLS;
    /**
     * When this is null or empty, getEnabledProtocols returns TLS_PROTOCOLS instead.
     */
    private static String[] enabledProtocols;
    /**
     * Captured when the instance is created, so a later change to the HttpsURLConnection default
     * does not affect this factory.
     */
    private SSLSocketFactory delegate = HttpsURLConnection.getDefaultSSLSocketFactory();

    public TlsSocketFactory(Context context) {
    }

    public static String[] getEnabledProtocols() {
        // Example: with enabledProtocols null, each socket gets TLSv1, TLSv1.1 and TLSv1.2.
        return enabledProtocols != null && enabledProtocols.length > 0 ? enabledProtocols : TLS_PROTOCOLS;
    }

    public Socket createSocket() throws IOException {
        SSLSocket socket = (SSLSocket)this.delegate.createSocket();
        // setEnabledProtocols throws IllegalArgumentException if a listed protocol is not
        // supported, so the create call fails instead of returning a socket.
        socket.setEnabledProtocols(getEnabledProtocols());
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException {
        SSLSocket socket = (SSLSocket)this.delegate.createSocket(host, port);
        socket.setEnabledProtocols(getEnabledProtocols());
        return socket;
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket socket = (SSLSocket)this.delegate.createSocket(host, port, localAddress, localPort);
        socket.setEnabledProtocols(getEnabledProtocols());
        return socket;
    }

    public Socket createSocket(InetAddress address, int port) throws IOException {
        SSLSocket socket = (SSLSocket)this.delegate.createSocket(address, port);
        socket.setEnabledProtocols(getEnabledProtocols());
        return socket;
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket socket = (SSLSocket)this.delegate.createSocket(address, port, localAddress, localPort);
        socket.setEnabledProtocols(getEnabledProtocols());
        return socket;
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes baseSocket.
     */
    public Socket createSocket(Socket baseSocket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket socket = (SSLSocket)this.delegate.createSocket(baseSocket, host, port, autoClose);
        socket.setEnabledProtocols(getEnabledProtocols());
        return socket;
    }

    public String[] getDefaultCipherSuites() {
        return null;
    }

    public String[] getSupportedCipherSuites() {
        return null;
    }

    static {
        TLS_PROTOCOLS = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2"};
        FALLBACK_PROTOCOLS = new String[]{"TLSv1"};
    }
}
