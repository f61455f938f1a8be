/*
 * Wraps a native TLS connection behind the platform SSLSocket API, with a long handle in the ssl
 * field and JNI methods doing the network work. Constructors and init only record settings:
 * address, port, local endpoint, the TLS flag, and client credentials as raw bytes, a parsed key
 * store entry or a key manager. commonConnect picks one of three ways to pass those credentials to
 * nativeConnect. Outside pinning mode it then checks the server chain against a configured trust
 * manager or the platform defaults, and closes the connection if that check fails. Stream and
 * session getters connect on first use, and the connected and closed flags drive most getters,
 * while many JSSE setters do nothing.
 */
package com.elrero.opensslwrapper;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Socket options, cipher suites and protocols mostly come from fixed values rather than the native
 * session, so callers can't rely on the JSSE setters taking effect.
 */
public class SSLSocket extends javax.net.ssl.SSLSocket {
    public static final String LOG_TAG = "SSLSocket";
    public static final int VERSION = 1;

    /**
     * Nothing in this class's Java code assigns it; finalize treats zero as meaning there is no
     * native connection to close.
     */
    protected long ssl;   // Native SSL handle
    
    
    /**
     * When non-null, validateCert consults only this manager and skips the platform defaults in
     * tmFactory.
     */
    X509TrustManager tm;
    /**
     * Set by close and finalize and cleared by init and the raw-certificate constructor; isClosed,
     * isInputShutdown and isOutputShutdown all report it.
     */
    boolean closed;
    boolean hasValidCert;

    // Default platform trust managers, used when no trust manager is set
    private static TrustManagerFactory tmFactory;
    static {
        // Built once at class load; init with a null KeyStore makes the factory use the platform's
        // default trust store.
        TrustManagerFactory tmf;
        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore)null);
        } catch (Exception e) {
            // Any failure here becomes a RuntimeException, so loading the class fails instead of
            // leaving tmFactory null.
            throw new RuntimeException(e);
        }
        tmFactory = tmf;
    }

    /**
     * Passed straight to nativeConnect; the session object reports "TLSv1" when true and "TLSv1.2"
     * when false.
     */
    boolean tls;
    /**
     * Kept as a string; init replaces it with the local address's textual IP, and getLocalAddress
     * resolves it again on every call.
     */
    String localAddr = "localhost";
    InetAddress address;
    int port;
    int localPort;
    /**
     * Holds the timeout only while unconnected and is handed to nativeConnect; once connected,
     * setSoTimeout goes to the native side and this field is no longer updated.
     */
    int soTimeout;

    /**
     * With shouldUnpackPKCS12 set these bytes are parsed into keyStoreEntry; otherwise they go to
     * nativeConnect as-is, with the password's UTF-8 bytes in the key argument.
     */
    byte[] clientCert;
    String clientCertPassword;
    boolean shouldUnpackPKCS12;
    /**
     * When already set, commonConnect reuses it instead of parsing clientCert again.
     */
    KeyStore.PrivateKeyEntry keyStoreEntry;

    /**
     * Used only when the PKCS#12 route is not taken; commonConnect clears it if the chosen
     * certificate can't be encoded.
     */
    X509KeyManager km;
    /**
     * Milliseconds since the epoch at the last successful native connect; the session reports it
     * as both creation and last-access time.
     */
    long sessionCreateTime;
    boolean connected;
    boolean debug;

    // Constructors
    public SSLSocket(String host, int port, String clientCertFile,
            String clientCertPassword) throws IOException {
        if (port < 0 || port > 65535) {
            throw new IllegalArgumentException("port out of range:" + port);
        }
        File certFile = new File(clientCertFile);
        // The array is sized from the file length at this moment, and the loop below must fill
        // exactly that many bytes.
        int bytes = (int)certFile.length();
        
        byte[] cert = new byte[bytes];
        InputStream is = new FileInputStream(certFile);
        int offset = 0;

        try {
            // read may return fewer bytes than asked, so the loop continues until offset reaches
            // the length, e.g. a 3000-byte file read as 2048 then 952 bytes moves offset 0 to 2048
            // to 3000.
            while (offset < bytes)
            {
                int available = bytes - offset;
                int bytesRead = is.read(cert, offset, available);
                if (bytesRead == 0) 
                    throw new IOException("Failed to read client cert");
                // overflow check
                if (offset > Integer.MAX_VALUE - bytesRead) 
                    throw new IOException("Too big cert file");
                offset += bytesRead;
            }
        } finally {
            // Closing in finally releases the file handle even when a read throws.
            is.close();
        }

        // Resolving here makes an unknown host fail in the constructor rather than at connect
        // time.
        address = InetAddress.getByName(host);
        this.port = port;
        this.clientCert = cert;
        this.clientCertPassword = clientCertPassword;
        // The file is expected to be PKCS#12; commonConnect will parse it with
        // createKeyStoreEntry.
        this.shouldUnpackPKCS12 = true;
    }
    
    public SSLSocket(String host, int port, String clientCertFile,
                     String clientCertPassword, boolean shouldUnpackPKCS12)
            throws IOException {
        this(host, port, clientCertFile, clientCertPassword);
        // Assigned after delegation because the delegated constructor always sets the flag to
        // true.
        this.shouldUnpackPKCS12 = shouldUnpackPKCS12;
    }
    
    /**
     * Address and port stay unset, so connect(SocketAddress) or init must supply them before any
     * other connect overload runs.
     */
    public SSLSocket(byte[] cert, String password, boolean shouldUnpackPKCS12, KeyStore.PrivateKeyEntry keyStoreEntry) {
        clientCert = cert;
        clientCertPassword = password;
        this.shouldUnpackPKCS12 = shouldUnpackPKCS12;
        this.keyStoreEntry = keyStoreEntry;
        closed = false;
    }

    @Override
    public synchronized void connect(SocketAddress remoteAddr, int timeout) throws IOException {
        // Before connecting, getSoTimeout returns the stored field, so this saves the caller's
        // value; the temporary timeout then reaches nativeConnect through soTimeout.
        int origSoTimeout = getSoTimeout();
        
        this.setSoTimeout(timeout);
        
        this.connect(remoteAddr);
        // Reset soTimeout back to original value
        this.setSoTimeout(origSoTimeout);
    }

    /*
     * Sets the socket timeout and connects. Returns false if the server
     * certificate was rejected.
     */
    
    public synchronized boolean connect(int timeout) throws IOException {
        // Only SSLHandshakeException, which commonConnect throws when the server chain is
        // rejected, becomes false; other IOExceptions reach the caller.
        setSoTimeout(timeout);
        
        try {
            commonConnect(false, null);
            return true;
        } catch (SSLHandshakeException e) {
            return false;
        }
    }
    
    //
    // This is connect() to use with cert pinning
    //
    public synchronized boolean connect(int timeout, byte[] savedCert) throws IOException {
        // In pinning mode commonConnect returns false on native failure instead of throwing, and
        // validateCert is skipped, so the boolean is the whole result.
        setSoTimeout(timeout);
        
        return commonConnect(true, savedCert);
    }
    
    /**
     * Returns connected; outside pinning mode every failure throws, so a normal return means true.
     */
    private boolean commonConnect(boolean inCertPinning, byte[] savedCert) throws IOException {
        if (debug) 
            Log.d(LOG_TAG, "SSLSocket connect called: " + address);
        int connectResult = 0;
        
        // First route: unpack the PKCS#12 bytes and pass the DER certificate and encoded private
        // key with isPKCS12 false.
        if (shouldUnpackPKCS12 && clientCert != null) {
            // A null result from createKeyStoreEntry skips this route and leaves keyStoreEntry
            // null, which lets the raw-bytes route at the final credential check run.
            this.keyStoreEntry = keyStoreEntry != null ? keyStoreEntry : createKeyStoreEntry(clientCert, clientCertPassword);
            if (keyStoreEntry != null) {
                try {
                    connectResult = nativeConnect(
                            tls,
                            TextUtils.isEmpty(address.getHostName()) ? address.getHostAddress() : address.getHostName(),
                            port,
                            localAddr,
                            localPort,
                            false,
                            keyStoreEntry.getCertificate().getEncoded(),
                            keyStoreEntry.getPrivateKey().getEncoded(),
                            soTimeout,
                            inCertPinning,
                            savedCert);
                } catch (CertificateEncodingException e) {
                    // Clearing both fields makes the final credential check true, so the raw
                    // clientCert bytes are tried next.
                    this.keyStoreEntry = null;
                    km = null;
                }
            }
        } else if (km != null) {
            // Second route: the key manager chooses an RSA alias with no issuer list, and the
            // first certificate of that alias's chain and its private key are sent.
            String clientAlias = km.chooseClientAlias(new String[] { "RSA" }, null, this);
            try {
                connectResult = 
                    nativeConnect(
                        tls, 
                        TextUtils.isEmpty(address.getHostName()) ? address.getHostAddress() : address.getHostName(),
                        port,
                        localAddr,
                        localPort,
                        false, 
                        km.getCertificateChain(clientAlias)[0].getEncoded(),
                        km.getPrivateKey(clientAlias).getEncoded(),
                        soTimeout,
                        inCertPinning,
                        savedCert);
            } catch (CertificateEncodingException e) {
                // With km cleared, the final credential check passes and the raw-bytes route runs.
                km = null;
            }
        } 

        // Raw-bytes route, taken when no parsed entry exists and no key manager is set; e.g.
        // shouldUnpackPKCS12 false, clientCert present and km null reaches only this call, and
        // clientCert may also be null here.
        if ((!shouldUnpackPKCS12 || clientCert == null || keyStoreEntry == null) && km == null) {
            connectResult = 
                nativeConnect(
                    tls, 
                    TextUtils.isEmpty(address.getHostName()) ? address.getHostAddress() : address.getHostName(),
                    port, 
                    localAddr, 
                    localPort, 
                    true, 
                    clientCert,
                    clientCertPassword != null ? clientCertPassword.getBytes("UTF-8") : null, 
                    soTimeout,
                    inCertPinning,
                    savedCert);
        }
        
        // The native call reports success with 1; 0, the initial value, and any other result count
        // as failure.
        if (connectResult == 1) {
            connected = true;
            sessionCreateTime = System.currentTimeMillis();
            
            // Pinning mode leaves certificate checks to the native side via savedCert, so the
            // trust managers are consulted only here.
            if (!inCertPinning) {
                try {
                    validateCert();
                } catch (Exception e) {
                    Log.w(LOG_TAG, "SSL certificate rejected");
                    e.printStackTrace();
                    // The native connection is closed before throwing so a rejected server is not
                    // left connected; closed is not set.
                    nativeClose();
                    connected = false;
                    throw new SSLHandshakeException(e.toString());
                }
            }
        } else {  // connectResult != 1 and NOT in cert pinning
            // Returning false in pinning mode lets callers read getSavedCertError and the
            // saved-certificate accessors instead of catching an exception.
            if (!inCertPinning) {
                if (debug)
                    Log.d(LOG_TAG, "SSLSocket connect failed, throwing exception; connectResult: " + connectResult);
                throw new IOException("Unable to connect");
            }
        }
        
        if (debug)
            Log.e(LOG_TAG, "SSLSocket connect complete: " + address + " connected = " +connected);
        return connected;
        
    }

    @Override
    public synchronized void connect(SocketAddress remoteAddr) throws IOException {
        // Only InetSocketAddress carries a host and port this class can use; anything else,
        // including null, is rejected.
        if (remoteAddr == null || !(remoteAddr instanceof InetSocketAddress))
            throw new IOException("Invalid socket address: " + remoteAddr); 

        InetSocketAddress inetSockAddr = (InetSocketAddress)remoteAddr;
        if (inetSockAddr.getAddress() == null && inetSockAddr.getHostName() == null)
            throw new IOException("Invalid socket address: " + inetSockAddr);

        // An already-resolved address is preferred; otherwise the host name is resolved here,
        // which can throw UnknownHostException.
        address = inetSockAddr.getAddress() != null ? inetSockAddr.getAddress() : InetAddress.getByName(inetSockAddr.getHostName());
        port = inetSockAddr.getPort();
        
        // Uses the current soTimeout and the non-pinning path, so a rejected certificate surfaces
        // as SSLHandshakeException.
        this.connect();
    }
    
    /**
     * The password must be non-null: toCharArray on null throws a NullPointerException that none
     * of the catch clauses handle.
     */
    public static KeyStore.PrivateKeyEntry createKeyStoreEntry(byte[] clientCert, String clientCertPassword) {
        Exception exception = null;
        try {
            KeyStore ks = KeyStore.getInstance("pkcs12");
            // The same password unlocks both the container and, below, the key entry.
            ks.load(new ByteArrayInputStream(clientCert), clientCertPassword.toCharArray());

            // Use the first private key entry in the container
            KeyStore.PrivateKeyEntry privKey = null;
            // The first alias holding a PrivateKeyEntry wins; the order depends on the KeyStore's
            // enumeration.
            for (Enumeration<String> enumeration = ks.aliases(); enumeration.hasMoreElements(); ) {
                KeyStore.Entry entry = ks.getEntry(enumeration.nextElement(), new KeyStore.PasswordProtection(clientCertPassword.toCharArray()));
                if (entry instanceof KeyStore.PrivateKeyEntry){
                    privKey = (KeyStore.PrivateKeyEntry)entry;
                    break;
                }
            }

            // An entry lacking either a certificate or a private key is treated the same as no
            // entry.
            return (privKey != null && privKey.getCertificate() != null && privKey.getPrivateKey() != null) ? privKey : null;

        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateEncodingException e) {
            exception = e;
        }catch (CertificateException | UnrecoverableEntryException | ClassCastException e) {
            exception = e;
        }

        if (exception != null) {
            exception.printStackTrace();
        }

        // Every handled parsing or unlock failure ends here with a printed stack trace and a null
        // result, which sends commonConnect to the raw-bytes route.
        return null;
    }

    /**
     * Fields are assigned before the password check, so they stay set even when the check throws.
     */
    public void init(InetAddress inAddress, int inPort, InetAddress inLocalAddress, int inLocalPort, 
            boolean inTls,
            byte[] inCert, String inCertPassword, boolean shouldUnpackPKCS12, KeyStore.PrivateKeyEntry keyStoreEntry)
    throws IOException {
        address = inAddress;
        // A null local address keeps the default "localhost".
        if (inLocalAddress != null)
            localAddr = inLocalAddress.getHostAddress();
        port = inPort;
        localPort = inLocalPort;
        tls = inTls;
        clientCert = inCert;
        clientCertPassword = inCertPassword;
        this.shouldUnpackPKCS12 = shouldUnpackPKCS12;
        this.keyStoreEntry = keyStoreEntry;

        if (clientCert != null && clientCertPassword == null)
            throw new IOException("Client cert specified with no password");
        closed = false;
    }
    
    public SSLSocket(InetAddress inAddress, int inPort, InetAddress inLocalAddress, int inLocalPort, 
            boolean inTls,
            byte[] inCert, String inCertPassword, boolean shouldUnpackPKCS12)
    throws IOException {
        // Passes a null key store entry, so a connect with unpacking enabled parses inCert itself.
        init(inAddress, inPort, inLocalAddress, inLocalPort, inTls, inCert, inCertPassword, shouldUnpackPKCS12, null);
    }
    
    // Same as above, with shouldUnpackPKCS12 set to true
    
    public SSLSocket(InetAddress inAddress, int inPort, InetAddress inLocalAddress, int inLocalPort, 
            boolean inTls,
            byte[] inCert, String inCertPassword)
    throws IOException {
        // Valid ports are 0 through 65535; 65536 throws IllegalArgumentException before init runs.
        if (inPort < 0 || inPort > 65535) {
            throw new IllegalArgumentException("port out of range:" + inPort);
        }
        
        init(inAddress, inPort, inLocalAddress, inLocalPort, inTls, inCert, inCertPassword, true, null);
    }
    
    @Override
    public void finalize() {
        // Closes natively only when a handle exists and close has not run; errors from nativeClose
        // are swallowed.
        if (ssl != 0 && !closed) {
            try {
                nativeClose();
                connected = false;
                closed = true;
            } catch (Exception e) {
                e.getMessage();
            }
        }
        // Called in every case, including when ssl is zero or close already ran.
        nativeDeallocate();
    }

    /**
     * Listeners are discarded, so no handshake events are ever delivered.
     */
    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        
    }

    /**
     * Runs commonConnect every time, even if already connected.
     */
    public synchronized boolean connect() throws IOException {
        return commonConnect(false, null);
    }

    @Override
    public synchronized void close() {
        // Repeated calls do nothing after the first.
        if(!closed) {
            nativeClose();
            connected = false;
            closed = true;
        }
    }

    @Override
    public String[] getEnabledCipherSuites() {
        // Fixed list; setEnabledCipherSuites ignores its argument, so this never changes.
        return new String[] { "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "AES256-GCM-SHA384",
                                "AES256-SHA256", "AES256-SHA" };
    }

    @Override
    public String[] getEnabledProtocols() {
        // Fixed value; setEnabledProtocols ignores its argument.
        return new String[] { "TLSv1" };
    }

    @Override
    public boolean getEnableSessionCreation() {
        return true;
    }

    /**
     * Both streams are created once, on first request, and then reused.
     */
    InputStream inputStream;
    SSLSocketOutputStream outputStream;
    
    @Override
    public synchronized InputStream getInputStream() throws IOException {
        // Fetching a stream connects on demand, so it can throw the same exceptions as connect().
        if (!connected)
            connect();
        if (inputStream == null)
            inputStream = new BufferedInputStream(new SSLSocketInputStream(this), 1);

        return inputStream;
    }

    @Override
    public boolean getNeedClientAuth() {
        return false;
    }

    @Override
    public SSLSession getSession() {
        // A failed on-demand connect makes getSession return null instead of throwing.
        synchronized (this) {
            if (!connected)
                try  {
                    connect();
                } catch (Exception e) {
                    return null;
                }
        }
        // The anonymous session reads the socket's fields at each call, so values reflect the
        // socket's current state, not a snapshot.
        return new SSLSession(){

            @Override
            public int getApplicationBufferSize() {
                return 0;
            }

            @Override
            public String getCipherSuite() {
                // A fixed name; nothing here asks the native connection which suite was
                // negotiated.
                return "AES256-SHA256";
            }
        
            @Override
            public long getCreationTime() {
                return sessionCreateTime;
            }

            @Override
            public byte[] getId() {
                return null;
            }
        
            @Override
            public long getLastAccessedTime() {
                return sessionCreateTime;
            }

            @Override
            public java.security.cert.Certificate[] getLocalCertificates() {
                return new java.security.cert.Certificate[0];
            }

            @Override
            public Principal getLocalPrincipal() {
                return null;
            }

            @Override
            public int getPacketBufferSize() {
                return 0;
            }

            @Override
            public javax.security.cert.X509Certificate[] getPeerCertificateChain() {
                try {
                    // Each certificate is re-created as the older javax.security.cert type from
                    // its DER encoding; any failure, including a null chain, returns null.
                    X509Certificate[] chain = getServerCertChain();
                    javax.security.cert.X509Certificate[] jsse = new javax.security.cert.X509Certificate[chain.length];
                    for (int i = 0; i < chain.length; ++i) {
                        jsse[i] = javax.security.cert.X509Certificate.getInstance(chain[i].getEncoded());
                    }
                    return jsse;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public java.security.cert.Certificate[] getPeerCertificates() {
                try {
                    // May also return null without an exception when getServerCertChain fails to
                    // parse a certificate.
                    return getServerCertChain();
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            public String getPeerHost() {
                // InetAddress.toString gives the "hostname/ip" form, not a bare host name.
                return address !=null ? address.toString() : null;
            }

            @Override
            public int getPeerPort() {
                return port;
            }

            @Override
            public Principal getPeerPrincipal() {
                return null;
            }

            @Override
            public String getProtocol() {
                return tls?"TLSv1":"TLSv1.2";
            }

            @Override
            public SSLSessionContext getSessionContext() {
                return null;
            }

            @Override
            public Object getValue(String name) {
                return null;
            }

            @Override
            public String[] getValueNames() {
                return new String[0];
            }

            @Override
            public void invalidate() {
                
            }

            @Override
            public boolean isValid() {
                // Reports false regardless of connection state.
                return false;
            }

            @Override
            public void putValue(String name, Object value) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void removeValue(String name) {
            }
        };
    }



    @Override
    public synchronized OutputStream getOutputStream() throws IOException {
        // Same on-demand connect as getInputStream.
        if (!connected)
            connect();
        if (outputStream == null)
            outputStream = new SSLSocketOutputStream(this);
        return outputStream;
    }

    @Override
    public boolean getReuseAddress() {
        return false;
    }

    @Override
    public synchronized int getSoTimeout() throws SocketException {
        // Before connecting the stored field is the only value; afterwards the native side is
        // authoritative and its IOException becomes SocketException.
        if (!connected)
            return soTimeout;
        
        try{
        return nativeGetSoTimeout();
        }catch (IOException e) {
            if (debug)
                e.printStackTrace();
            throw new SocketException(e.getMessage());
        }
    }

    @Override
    public boolean getTcpNoDelay() {
        return false;
    }

    @Override
    public boolean getUseClientMode() {
        return false;
    }
    

    @Override
    public boolean getWantClientAuth() {
        return false;
    }
    @Override
    public boolean isInputShutdown() {
        if (debug)
            Log.d(LOG_TAG, "SSLSocket isInputShutdown called, closed = " + closed + "; connected = " + connected);
        
        // Input and output shutdown are not tracked separately; both mirror the closed flag.
        return closed;
    }

    @Override
    public boolean isOutputShutdown() {
        if (debug)
            Log.d(LOG_TAG, "SSLSocket isOutputShutdown called, closed = " + closed + "; connected = " + connected);
        
        return closed;
    }
    @Override
    public int getSoLinger() throws SocketException {
        // Unlike the stream getters, this does not connect on demand; the lock covers only the
        // flag check, and the native call takes its own.
        synchronized (this) {
            if (!connected)
                throw new SocketException("Socket.connect() should be called before getSoLinger()");
        }
        try{
        return nativeGetSoLinger();
        }catch (IOException e) {
            throw new SocketException(e.getMessage());
        }
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[] { "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "AES256-GCM-SHA384",
                "AES256-SHA256", "AES256-SHA" };
    }

    @Override
    public String[] getSupportedProtocols() {
        return new String[] { "TLSv1" };
    }

    @Override
    public boolean isConnected() {
        if (debug)
            Log.d(LOG_TAG, "SSLSocket isConnected called, closed = " + closed + "; connected = " + connected);
        return connected;
    }
    @Override
    public boolean isClosed() {
        if (debug)
            Log.d(LOG_TAG, "SSLSocket isClose called, closed = " + closed + "; connected = " + connected);
        return closed;
    }

    @Override
    public boolean isBound() {
        // Bound is treated as the same state as connected.
        return connected;
    }

    @Override
    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        
    }

    @Override
    public void setEnabledProtocols(String[] protocols) {
        
    }

    @Override
    public void setEnableSessionCreation(boolean flag) {
        // Only true is accepted, matching getEnableSessionCreation.
        if (!flag) {
            throw new UnsupportedOperationException();
        }
    }

    public void setKeyManager(X509KeyManager km) {
        // Consulted by commonConnect only when the PKCS#12 route does not apply, i.e. unpacking is
        // off or no client certificate bytes were given.
        this.km = km;
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        
    }

    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        if (debug)
            Log.d(LOG_TAG, "SSLSocket setSoTimeout called, timeout = " + timeout);
        try {
            // Unconnected sockets store the value so nativeConnect receives it; connected ones
            // apply it natively.
            if (connected)
                nativeSetSoTimeout(timeout);
            else 
                soTimeout = timeout;
        }catch (IOException e) {
            if (debug)
                e.printStackTrace();
            throw new SocketException(e.getMessage());
        }
    }

    @Override
    public void setSoLinger(boolean on, int val) throws SocketException {
        if (debug)
            Log.d(LOG_TAG, "SSLSocket setSoLinger called, on = " + on + "; val = " + val);
        
        synchronized (this) {
            if (!connected)
                throw new SocketException("Socket.connect() should be called before setSoLinger()");
        }
        try {
            nativeSetSoLinger(on, val);
        }catch (IOException e) {
            if (debug)
                e.printStackTrace();
            throw new SocketException(e.getMessage());
        }
    }

    @Override
    public void setTcpNoDelay(boolean on) {
        
    }

    @Override
    public void setUseClientMode(boolean mode) {
        
    }

    @Override
    public void setWantClientAuth(boolean want) {
        
    }

    @Override
    public void startHandshake() throws IOException {
        // Calls connect() unconditionally, so every call runs commonConnect again.
        connect();
    }

    public void setDebug(boolean debug) {
        // Logged even when turning debugging off.
        Log.d(LOG_TAG, "SSLSocket setDebug: " + debug);
        this.debug = debug;
    }

    @Override
    public InetAddress getInetAddress() {
        return address;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public int getLocalPort() {
        return localPort;
    }

    @Override
    public InetAddress getLocalAddress() {
        try {
            // Resolved again on every call; failure is logged and returns null.
            return InetAddress.getByName(localAddr);
        } catch (UnknownHostException e) {
            Log.w("openssl", "Unknown Host Exception: " + e);
            return null;
        }
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        // Builds a new address object on each call; an unresolved address field yields a wildcard
        // or null-based InetSocketAddress as that class defines.
        return new InetSocketAddress(address, port);
    }
    
    public X509Certificate[] getServerCertChain()  throws IOException{
        synchronized (this) {
            // Connects on demand; the lock is released before the native call, which locks on its
            // own.
            if (!connected)
                connect();
        }
        
        // Native code returns each certificate as a byte array; an empty array produces an empty
        // chain.
        byte[][] certs = nativeGetServerCertChain();
        int certNum = certs.length;
        X509Certificate[] certChain = new X509Certificate[certNum];
        try {
            CertificateFactory fact = CertificateFactory.getInstance("X.509");
            for (int i=0; i<certNum; i++){
                certChain[i]=(X509Certificate)fact.generateCertificate(new ByteArrayInputStream(certs[i]));
            }
            return certChain;
        } catch (CertificateException e) {
            // Any parse failure discards the whole chain and returns null.
            e.printStackTrace();
            return null;
        }
    }

    public String getServerCertThumbprint() throws IOException {
        synchronized (this) {
            // Unlike getServerCertChain, this does not connect on demand.
            if (!connected)
                throw new IOException("Socket.connect() should be called before getServerCertThumbprint()");
        }

        return nativeGetServerCertThumbprint();
    }
    public X509Certificate getSavedServerCert(){
        byte[] bytes = nativeGetSavedServerCert();
        // Null when the native side kept no certificate; a parse failure also returns null.
        if (bytes == null)
            return null;
        
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            return (X509Certificate)certFactory.generateCertificate(new ByteArrayInputStream(bytes));
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getSavedCertError() {
        return nativeGetSavedCertError();
    }

    public byte[] getSavedServerCertThumbprintAsBytes() {
        return nativeGetSavedServerCertThumbprintAsBytes();
    }

    public String getSavedServerCertThumbprintAsString() {
        return nativeGetSavedServerCertThumbprintAsString();
    }

    /*
     * Basic JNI native methods
     */

    private synchronized native int nativeConnect(
            boolean tls,
            String addr, 
            int port,
            String localAddr,
            int localPort,
            boolean isPKCS12,
            byte[] cert, 
            byte[] key, 
            int inSoTimeout,
            boolean inCertPinning,
            byte[] inSavedCert);
    
    private synchronized native int nativeGetSavedCertError();

    /**
     * These three are public and not synchronized, unlike the other native methods, so reads and
     * writes do not take the socket's lock.
     */
    public native int nativeReadArray(byte buf[], int start, int count) throws IOException;
    public native int nativeWrite(int value);
    public native int nativeWriteArray(byte buf[], int start, int count);

    private  synchronized native void nativeSetSoLinger(boolean on, int val) throws IOException;
    private  synchronized native int nativeGetSoLinger() throws IOException;

    private synchronized native void nativeSetSoTimeout(int soTimeout) throws IOException;
    private synchronized native int nativeGetSoTimeout() throws IOException;

    private synchronized native void nativeClose();
    private synchronized native void nativeDeallocate();

    private synchronized native byte[][] nativeGetServerCertChain();
    private synchronized native String nativeGetServerCertThumbprint();
    private synchronized native byte[] nativeGetSavedServerCert();
    private synchronized native byte[] nativeGetSavedServerCertThumbprintAsBytes();
    private synchronized native String nativeGetSavedServerCertThumbprintAsString();

    /*
     * Allows configuration of the trust manager used to validate the server.
     */
    
    public void setTrustManager(X509TrustManager trustManager) {
        // Passing null restores validation against the platform default managers.
        this.tm = trustManager;
    }
    public boolean isServerCertTrusted() {
    	// May connect on demand; any failure, whether connecting, parsing or validating, is
    	// reported as false.
    	try {
    		validateCert();
    	} catch (Exception e) {
    		return false;
    	}
    	return true;
    }

	public void validateCert() throws IOException, CertificateException {
		// A null or empty chain throws here, e.g. certs[0] on an empty array, which commonConnect
		// and isServerCertTrusted both treat as a rejected certificate.
		X509Certificate[] certs = getServerCertChain();
        // The leaf certificate's signature algorithm name, such as "SHA256withRSA", is passed as
        // the auth type.
        String authType = certs[0].getSigAlgName();
        if (tm != null) {
            // A configured manager's exception propagates unchanged, with no fallback to the
            // defaults.
            tm.checkServerTrusted(certs, authType);
        } else {
            TrustManager[] tms = tmFactory.getTrustManagers();              
            // The first default X509 manager that accepts the chain ends validation; others are
            // only tried after a rejection.
            for (TrustManager mgr:tms) {
                if (!(mgr instanceof X509TrustManager)) 
                    continue;
                try {
                    ((X509TrustManager)mgr).checkServerTrusted(certs, authType);
                    return;
                } catch (Exception e) {
                    // Try the next trust manager
                }
            }
            // Reached when no X509 manager accepted the chain, including when the factory returned
            // none.
            throw new CertificateException();
        }
	}

    @Override
    public String toString() {
        // Defers to the superclass, so the output holds none of this socket's address or state.
        return super.toString();
    }
}
