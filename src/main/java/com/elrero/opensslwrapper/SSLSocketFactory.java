/*
 * Hands out one shared factory whose settings are copied into each SSLSocket it creates: the
 * client certificate bytes and password, the PKCS12 unpacking flag, the TLSv1.2 flag, and the
 * trust and key managers. Every host-based createSocket overload resolves the host and ends in the
 * InetAddress overload, which builds an empty SSLSocket and passes the settings to init.
 * getKeyStoreEntry builds the private key entry lazily through SSLSocket.createKeyStoreEntry and
 * caches it, and setClientCertificate drops that cache when the bytes change. Settings are read
 * when a socket is created, so they must be set before the createSocket call they should affect.
 */
package com.elrero.opensslwrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class SSLSocketFactory  extends javax.net.ssl.SSLSocketFactory {
    /**
     * Created eagerly and returned by getDefault, so settings changed through it apply to every
     * later caller.
     */
    static SSLSocketFactory instance = new SSLSocketFactory();

    /**
     * Cached result of the last entry creation; null until built, or after the certificate
     * changes.
     */
    KeyStore.PrivateKeyEntry keyStoreEntry;
    /**
     * True when the last creation attempt returned null, which makes the next getKeyStoreEntry
     * call try again instead of reusing the null.
     */
    boolean keyStoreError;
    boolean forceTLSv12;
    /**
     * Defaults to true; when false, getKeyStoreEntry always returns null and no entry is built.
     */
    boolean unpackPKCS12 = true;

    byte[] clientCertificate;
    String clientCertificatePassword;

    X509TrustManager tm;
    X509KeyManager km;

    @Override
    public String[] getDefaultCipherSuites() {
        return new String[0];
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[0];
    }

    public static synchronized SSLSocketFactory getDefault() {
        return instance;
    }

    /**
     * Returns null when unpacking is off or no certificate is set. Otherwise it reuses the cached
     * entry unless there is none or the last attempt failed. Example: a first call whose creation
     * returns null sets keyStoreError, so the second call rebuilds.
     */
    public KeyStore.PrivateKeyEntry getKeyStoreEntry() {
        if (this.unpackPKCS12 && this.clientCertificate != null) {
            KeyStore.PrivateKeyEntry kse;
            if (this.keyStoreEntry == null || keyStoreError) {
                kse = SSLSocket.createKeyStoreEntry(this.clientCertificate,
                        this.clientCertificatePassword);
            } else
                kse = keyStoreEntry;

            keyStoreEntry = kse;
            this.keyStoreError = kse == null;
            return keyStoreEntry;
        }
        return null;
    }

    public void setClientCertificate(byte[] cert) {
        // Comparison is by content, so passing an equal copy in a new array keeps the cached
        // entry. Different bytes, or the first certificate, clear the cache and error flag.
        if (this.clientCertificate == null
                || !Arrays.equals(this.clientCertificate, cert)) {
            this.keyStoreError = false;
            this.keyStoreEntry = null;
            this.clientCertificate = cert;
        }
    }

    @Override
    public SSLSocket createSocket() {
        // The unconnected socket gets the settings through its constructor rather than through
        // init.
        SSLSocket result = new SSLSocket(this.clientCertificate,
                this.clientCertificatePassword, this.unpackPKCS12,
                this.getKeyStoreEntry());
        result.setTrustManager(tm);
        result.setKeyManager(km);
        return result;
    }

    @Override
    public SSLSocket createSocket(Socket socket, String host, int port,
                                  boolean autoClose) throws IOException {
        // A socket from this package is re-initialised in place and returned, not wrapped.
        if (socket instanceof SSLSocket) {
            SSLSocket result = (SSLSocket) socket;
            result.init(InetAddress.getByName(host), port, null, 0,
                    forceTLSv12, clientCertificate, clientCertificatePassword,
                    unpackPKCS12, getKeyStoreEntry());
            return result;
        }
        // Any other socket is closed and replaced by a new connection to the same host and port.
        if (!socket.isClosed())
            socket.close();
        return createSocket(host, port);
    }

    @Override
    public SSLSocket createSocket(String host, int port) throws IOException {
        // InetAddress.getByName can throw UnknownHostException, which reaches the caller as an
        // IOException.
        return this.createSocket(InetAddress.getByName(host), port, null, 0);
    }

    @Override
    public SSLSocket createSocket(String host, int port, InetAddress localAddress,
                                  int localPort) throws IOException {
        return this.createSocket(InetAddress.getByName(host), port, localAddress, localPort);
    }

    @Override
    public SSLSocket createSocket(InetAddress host, int port)
            throws IOException {
        return this.createSocket(host, port, null, 0);
    }

    @Override
    public SSLSocket createSocket(InetAddress host, int port, InetAddress localAddress,
                                  int localPort) throws IOException {
        // Constructed with empty settings; the real values are passed to init on the next line.
        SSLSocket result = new SSLSocket(null, null, false, null);
        result.init(host, port, localAddress, localPort, forceTLSv12, clientCertificate,
                clientCertificatePassword, unpackPKCS12, getKeyStoreEntry());
        result.setTrustManager(tm);
        result.setKeyManager(km);
        return result;
    }

    public byte[] getClientCertificate() {
        return clientCertificate;
    }

    public String getClientCertificatePassword() {
        return clientCertificatePassword;
    }

    public boolean getForceTLSv12() {
        return forceTLSv12;
    }

    public X509KeyManager getKeyManager() {
        return km;
    }

    public X509TrustManager getTrustManager() {
        return tm;
    }

    public boolean getUnpackPKCS12() {
        return unpackPKCS12;
    }

    /**
     * Does not clear the cached key store entry, so an entry built with an earlier password stays
     * in use until the certificate changes or a build fails.
     */
    public void setClientCertificatePassword(String password) {
        clientCertificatePassword = password;
    }

    public void setForceTLSv12(boolean force) {
        forceTLSv12 = force;
    }

    public void setKeyManager(X509KeyManager manager) {
        this.km = manager;
    }

    public void setTrustManager(X509TrustManager manager) {
        this.tm = manager;
    }

    public void setUnpackPKCS12(boolean unpack) {
        this.unpackPKCS12 = unpack;
    }

 }
