/*
 * Exercises this package's SSLSocketFactory and SSLSocket against LocalTlsServer: trusted
 * connections carrying HTTP requests through HttpHelper, rejection of untrusted servers,
 * certificate pinning with its saved error, certificate and thumbprint, client certificates from
 * PKCS#12, and socket options and closing. A new server with a freshly made self-signed key is
 * started before each test and closed after it. The factory field is shared within a test, so a
 * setting made on it applies to every socket it creates afterwards.
 */
package com.elrero.opensslwrapper;

import static org.junit.Assert.*;

import java.io.*;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.security.*;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The TLS client socket of the native stand-in against a JDK TLS server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SSLSocketTest {
    LocalTlsServer server;
    /**
     * This package's own SSLSocketFactory, not the javax.net.ssl one.
     */
    SSLSocketFactory factory = new SSLSocketFactory();

    @Before
    public void start() throws Exception {
        LocalTlsServer.loadLibrary();
        // Null means the server does not ask for a client certificate.
        server = new LocalTlsServer(null);
    }

    @After
    public void stop() throws IOException {
        server.close();
    }

    @Test
    public void httpRequestOverTrustedConnection() throws Exception {
        // The trust manager accepts only this server's certificate.
        factory.setTrustManager(LocalTlsServer.trusting(server.cert()));
        SSLSocket socket = factory.createSocket("127.0.0.1", server.port());
        HttpResponse response = HttpHelper.executeHttpRequest(socket,
                new HttpGet("https://127.0.0.1:" + server.port() + "/ping?x=1"), null);
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("echo GET /ping?x=1 HTTP/1.1", EntityUtils.toString(response.getEntity()));
        assertArrayEquals(server.cert().getEncoded(), socket.getServerCertChain()[0].getEncoded());
        // SHA-1 gives 20 bytes; %040X prints them as 40 upper-case hex digits with leading zeros,
        // and signum 1 keeps BigInteger from reading the first byte as a sign.
        assertEquals(String.format("%040X", new BigInteger(1, sha1(server.cert()))), socket.getServerCertThumbprint());
        socket.close();
    }

    @Test
    public void requestTargetKeepsItsEncodingAndIsSlashWithoutPath() throws Exception {
        factory.setTrustManager(LocalTlsServer.trusting(server.cert()));
        HttpResponse response = HttpHelper.executeHttpRequest(factory.createSocket("127.0.0.1", server.port()),
                new HttpGet("https://127.0.0.1/a%20b?x=1%262&y=3"), null);
        assertEquals("echo GET /a%20b?x=1%262&y=3 HTTP/1.1", EntityUtils.toString(response.getEntity()));
        response = HttpHelper.executeHttpRequest(factory.createSocket("127.0.0.1", server.port()),
                new HttpGet("https://127.0.0.1:" + server.port()), null);
        assertEquals("echo GET / HTTP/1.1", EntityUtils.toString(response.getEntity()));
    }

    @Test
    public void untrustedServerIsRejectedWithoutPin() throws Exception {
        // Without a trust manager the self-signed server fails the handshake, so connect() throws.
        assertThrows(SSLHandshakeException.class, () -> factory.createSocket("127.0.0.1", server.port()).connect());
        SSLSocket rejected = factory.createSocket("127.0.0.1", server.port());
        // The overload with a timeout reports the same failure as false instead of throwing.
        assertFalse(rejected.connect(5000));
        // the rejected connection is dropped: no streams over it
        assertFalse(rejected.isConnected());
        assertThrows(SSLHandshakeException.class, rejected::getInputStream);
    }

    @Test
    public void pinnedCertificateIsAcceptedOthersAreRejected() throws Exception {
        SSLSocket socket = factory.createSocket("127.0.0.1", server.port());
        // Passing the server certificate's DER bytes pins it, so a self-signed certificate is
        // accepted.
        assertTrue(socket.connect(5000, server.cert().getEncoded()));
        // Zero here means no verification error was saved.
        assertEquals(0, socket.getSavedCertError());
        assertArrayEquals(sha1(server.cert()), socket.getSavedServerCertThumbprintAsBytes());
        socket.close();

        X509Certificate other = (X509Certificate) LocalTlsServer.selfSigned("other").getCertificate();
        SSLSocket pinnedToOther = factory.createSocket("127.0.0.1", server.port());
        assertFalse(pinnedToOther.connect(5000, other.getEncoded()));
        assertEquals(28, pinnedToOther.getSavedCertError()); // X509_V_ERR_CERT_REJECTED
        // On rejection the server's certificate is still saved, together with its thumbprint.
        assertEquals(server.cert(), pinnedToOther.getSavedServerCert());
        assertEquals(String.format("%040X", new BigInteger(1, sha1(server.cert()))),
                pinnedToOther.getSavedServerCertThumbprintAsString());

        // nothing pinned yet: a self-signed certificate fails the system CAs
        SSLSocket unpinned = factory.createSocket("127.0.0.1", server.port());
        assertFalse(unpinned.connect(5000, null));
        assertEquals(18, unpinned.getSavedCertError()); // X509_V_ERR_DEPTH_ZERO_SELF_SIGNED_CERT
    }

    @Test
    public void clientCertificateFromPkcs12UnpackedOrNot() throws Exception {
        KeyStore.PrivateKeyEntry client = LocalTlsServer.selfSigned("client");
        server.close();
        // Replaces the server with one that requires a certificate from this client.
        server = new LocalTlsServer(client.getCertificate());
        factory.setTrustManager(LocalTlsServer.trusting(server.cert()));
        factory.setClientCertificate(LocalTlsServer.pkcs12(client, "secret"));
        factory.setClientCertificatePassword("secret");
        // Both unpacking modes have to present the same client certificate; clientName is reset in
        // each round so the assertion sees only this round's handshake.
        for (boolean unpack : new boolean[] { true, false }) {
            factory.setUnpackPKCS12(unpack);
            server.clientName = null;
            SSLSocket socket = factory.createSocket("127.0.0.1", server.port());
            HttpResponse response = HttpHelper.executeHttpRequest(socket, new HttpGet("https://127.0.0.1/"), null);
            assertEquals("echo GET / HTTP/1.1", EntityUtils.toString(response.getEntity()));
            assertEquals("CN=client", server.clientName);
            socket.close();
        }
        factory.setClientCertificatePassword("wrong");
        // A wrong PKCS#12 password surfaces as an IOException from connect.
        assertThrows(IOException.class, () -> factory.createSocket("127.0.0.1", server.port()).connect());
    }

    @Test
    public void optionsTimeoutAndClosedSocket() throws Exception {
        SSLSocket socket = factory.createSocket("127.0.0.1", server.port());
        assertTrue(socket.connect(5000, server.cert().getEncoded()));
        assertFalse(socket.isInputShutdown() || socket.isOutputShutdown());
        socket.setSoLinger(true, 3);
        assertEquals(3, socket.getSoLinger());
        // The server sends nothing until it has read a request, so a read with a 200 ms timeout
        // has to time out.
        socket.setSoTimeout(200);
        assertEquals(200, socket.getSoTimeout());
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        assertThrows(SocketTimeoutException.class, () -> in.read());
        socket.close();
        assertTrue(socket.isClosed());
        // Closing shuts down both directions, and streams taken earlier then fail with
        // IOException.
        assertTrue(socket.isInputShutdown() && socket.isOutputShutdown());
        assertThrows(IOException.class, () -> in.read());
        assertThrows(IOException.class, () -> out.write(1));
    }

    static byte[] sha1(X509Certificate cert) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
    }
}
