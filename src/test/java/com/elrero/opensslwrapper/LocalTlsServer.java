/*
 * Builds self-signed RSA certificates, PKCS#12 stores and trust managers with the JDK and Bouncy
 * Castle, and runs a small TLS server bound to loopback for the socket tests. The constructor
 * creates the server's key, binds an ephemeral port and starts a daemon accept thread that gives
 * each connection its own thread. serve reads one request, records the client certificate's
 * subject when client authentication is required and writes a response with a Content-Length.
 * Tests reach the server through port() and cert() and must call close(), which also ends the
 * accept loop.
 */
package com.elrero.opensslwrapper;

import java.io.*;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.*;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A TLS server on 127.0.0.1 (the JDK's) answering each HTTP request with "echo " + its request line. */
final class LocalTlsServer implements Closeable {
    /**
     * The server's own key; clients have to trust or pin its certificate.
     */
    final KeyStore.PrivateKeyEntry key;
    final SSLServerSocket server;
    /** Subject of the certificate the last client showed, when the server asks for one. */
    volatile String clientName;

    /** Loads the native stand-in built by stubs/native/build.sh. */
    static void loadLibrary() {
        // The path is resolved against the working directory, so tests have to run from the
        // project root.
        System.load(new File("target/native/libopensslwrapper.so").getAbsolutePath());
    }

    /** A new RSA key with a self-signed certificate for CN=cn. */
    static KeyStore.PrivateKeyEntry selfSigned(String cn) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=" + cn);
        // The current time serves as serial number; validity runs from a minute ago to a day
        // ahead, so small clock differences cannot fail the check.
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now - 60000), new Date(now + 86400000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] { cert });
    }

    static KeyStore keyStore(KeyStore.PrivateKeyEntry key, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store, which has to happen before entries can be
        // added.
        ks.load(null, null);
        ks.setEntry("key", key, new KeyStore.PasswordProtection(password.toCharArray()));
        return ks;
    }

    static byte[] pkcs12(KeyStore.PrivateKeyEntry key, String password) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The store and the key entry share one password, which a PKCS#12 reader then needs for
        // both.
        keyStore(key, password).store(out, password.toCharArray());
        return out.toByteArray();
    }

    static X509TrustManager trusting(Certificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("ca", cert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        // For the default algorithm the first trust manager is the X509 one, trusting only the
        // given certificate.
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    /** Starts the server with a new key; a client certificate is required when trustedClient is given. */
    LocalTlsServer(Certificate trustedClient) throws Exception {
        key = selfSigned("127.0.0.1");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(key, "pw"), "pw".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers leave the platform defaults in place when no client certificate is
        // expected.
        context.init(kmf.getKeyManagers(), trustedClient == null ? null
                : new X509TrustManager[] { trusting(trustedClient) }, null);
        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5,
                InetAddress.getByName("127.0.0.1"));
        server.setNeedClientAuth(trustedClient != null);
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    // One thread per connection keeps a slow or idle client from blocking further
                    // accepts.
                    new Thread(() -> serve((javax.net.ssl.SSLSocket) s)).start();
                }
            } catch (IOException closed) {
                // server closed
            }
        });
        // As a daemon the accept thread cannot keep the JVM alive after the tests end.
        accept.setDaemon(true);
        accept.start();
    }

    private void serve(javax.net.ssl.SSLSocket s) {
        try (Socket socket = s) {
            // ISO-8859-1 maps each byte to one character, so the request line is read exactly as
            // sent.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (server.getNeedClientAuth())
                clientName = ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
            for (String line = requestLine; line != null && !line.isEmpty(); line = in.readLine()) {
                // skip the headers
            }
            // The body length goes into Content-Length so the client knows where the response
            // ends, e.g. "echo GET / HTTP/1.1" is 19 bytes.
            byte[] body = ("echo " + requestLine).getBytes(StandardCharsets.ISO_8859_1);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    int port() {
        return server.getLocalPort();
    }

    X509Certificate cert() {
        return (X509Certificate) key.getCertificate();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
