/*
 * Runs the wrapper's crypto calls one after another on data made here, then talks to a local TLS
 * server, printing one labelled line per result through show instead of asserting, so only an
 * exception fails the test. The library is loaded and the logger set before any call. The random
 * key and IV feed CBC, GCM, HMAC and key derivation, and a self-signed recipient feeds both PKCS#7
 * steps. One SSLSocketFactory, given a trust manager for the server's certificate, opens the three
 * sockets of the last part.
 */
package com.elrero.opensslwrapper;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The README's example: each call of the wrapper on input made here, and a local TLS server; prints the results. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WrapperExample {
    @Test
    public void run() throws Exception {
        LocalTlsServer.loadLibrary();
        JNILogger.setLogger(Logger.getLogger("native")); // native messages come back through JNILogger
        // initCipher is called with 1 and then with no argument; each line prints whether the call
        // returned 1.
        show("FIPS mode (initCipher(1))", CryptoProvider.initCipher(1) == 1);
        show("default mode (initCipher())", CryptoProvider.initCipher() == 1);

        byte[] key = new byte[32], iv = new byte[16], data = "Hello, wrapper!".getBytes();
        CryptoProvider.generateRandomNumber(key);
        CryptoProvider.generateRandomNumber(iv);
        show("random key", hex(key));
        byte[] cbc = CryptoProvider.encryptCBC(key, iv, data);
        show("AES-256-CBC", hex(cbc) + " -> " + new String(CryptoProvider.decryptCBC(key, iv, cbc)));
        // The GCM ciphertext and the decrypted buffer are sized from data because GCM output has
        // the plaintext's length; the tag array receives 16 bytes.
        byte[] gcm = new byte[data.length], tag = new byte[16], plain = new byte[data.length];
        CryptoProvider.encryptGCM(key, iv, data, tag, gcm);
        show("AES-256-GCM", hex(gcm) + " tag " + hex(tag) + " -> "
                + (CryptoProvider.decryptGCM(key, iv, gcm, tag, plain) ? new String(plain) : "rejected"));
        // Flipping the lowest bit of the first tag byte, e.g. 0x3c to 0x3d, pairs the same key and
        // ciphertext with a tag that no longer matches, so decryptGCM is expected to print
        // rejected.
        tag[0] ^= 1;
        show("AES-256-GCM, tag altered", CryptoProvider.decryptGCM(key, iv, gcm, tag, plain) ? "accepted" : "rejected");
        byte[] hmac = new byte[32];
        // The MAC covers data from offset 0 for its full length and is written into the 32-byte
        // hmac array.
        CryptoProvider.hmacRaw(key, data, 0, data.length, hmac);
        show("HMAC-SHA256", hex(hmac));
        show("SHA-1", hex(CryptoProvider.doSHA1(data)));
        show("SHA-256", hex(CryptoProvider.sha256(data)));
        byte[] derived = new byte[32];
        CryptoProvider.generateKey("password".toCharArray(), iv, 10000, 32, derived);
        show("password key", hex(derived));

        KeyStore.PrivateKeyEntry recipient = LocalTlsServer.selfSigned("recipient");
        X509Certificate cert = (X509Certificate) recipient.getCertificate();
        byte[] envelope = CryptoProvider.encryptPKCS7(cert, data);
        // The helper in CryptoProviderTest opens the envelope with the recipient's private key
        // entry, so the printed text should be the original message.
        show("PKCS#7 of bytes", envelope.length + " bytes, opened: " + new String(CryptoProviderTest.open(envelope, recipient)));
        // The file variant reads the plaintext from one temp file and writes the envelope to
        // another, whose length is then printed.
        File in = File.createTempFile("plain", ".txt"), out = File.createTempFile("envelope", ".p7");
        Files.write(in.toPath(), data);
        show("PKCS#7 of a file", CryptoProvider.encryptPKCS7(cert, in, out) + ", " + out.length() + " bytes, opened: "
                + new String(CryptoProviderTest.open(Files.readAllBytes(out.toPath()), recipient)));
        String[] csr = CryptoProvider.generatePrivateKeyAndCsr(2048, "RSA", "Alice", "Example", "Devices", 672);
        show("CSR (base64 DER)", csr[CryptoProvider.CSR_IDX].substring(0, 60) + "...");
        show("its private key", csr[CryptoProvider.PRIVATE_KEY_TYPE_IDX] + " PKCS#8 "
                + csr[CryptoProvider.PRIVATE_KEY_IDX].substring(0, 40) + "...");

        // try-with-resources closes the server after all three sockets have been used.
        try (LocalTlsServer server = new LocalTlsServer(null)) {
            show("TLS server", "127.0.0.1:" + server.port() + ", certificate " + server.cert().getSubjectX500Principal());
            SSLSocketFactory factory = new SSLSocketFactory();
            factory.setTrustManager(LocalTlsServer.trusting(server.cert()));
            SSLSocket socket = factory.createSocket("127.0.0.1", server.port());
            HttpResponse response = HttpHelper.executeHttpRequest(socket, new HttpGet("https://127.0.0.1/hello?who=me"), null);
            show("HTTPS GET", response.getStatusLine() + ", body: " + EntityUtils.toString(response.getEntity()));
            show("server thumbprint", socket.getServerCertThumbprint() + ", chain of " + socket.getServerCertChain().length);
            socket.close();
            // The first socket is closed before the same factory opens a new one for the pinned
            // check.
            SSLSocket pinned = factory.createSocket("127.0.0.1", server.port());
            // connect gets a 5000 timeout and the server certificate's DER encoding as the pin.
            show("pinned to its cert", pinned.connect(5000, server.cert().getEncoded()));
            pinned.close();
            // Here the pin is the recipient certificate, which the server does not present, so the
            // saved error and the thumbprint of what the server sent are printed with the result.
            SSLSocket wrong = factory.createSocket("127.0.0.1", server.port());
            show("pinned to another", wrong.connect(5000, cert.getEncoded()) + ", error " + wrong.getSavedCertError()
                    + ", server sent " + wrong.getSavedServerCertThumbprintAsString());
        }
    }

    static void show(String what, Object result) {
        // Left-justifies the label in 28 columns so the results line up.
        System.out.printf("%-28s %s%n", what, result);
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        // %02x prints a negative byte as its unsigned value, so -1 becomes ff and 5 becomes 05,
        // always two characters per byte.
        for (byte b : bytes)
            s.append(String.format("%02x", b));
        return s.toString();
    }
}
