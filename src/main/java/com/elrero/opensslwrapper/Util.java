/*
 * Static Android helpers for the wrapper: UTF-8 and Base64 conversion, copying assets into the app
 * files directory, and loading a native library chosen by CPU architecture. They also write the
 * device's trusted CA certificates to a PEM file in the cache directory, and count and list those
 * CAs. The trust-store helpers each build a TrustManagerFactory initialised with a null KeyStore,
 * which selects the default trust store. createCertFile stores the written file in the static
 * cacertFile, and certFileName reads it back, so certFileName returns null until createCertFile
 * has assigned it.
 */
package com.elrero.opensslwrapper;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@SuppressWarnings("squid:S2176")
public final class Util {

    /**
     * PEM armour around each certificate; END_CERT ends with a blank line that separates entries
     * in the file.
     */
    public static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----\n";
    public static final String END_CERT = "-----END CERTIFICATE-----\n\n";
    public static final String CA_CERTS_FILE = "cacerts.pem";
    /**
     * Shared by createCertFile, which assigns it, and certFileName, which reads it.
     */
    private static File cacertFile;
    public static final String DEFAULT_ENCODING = "UTF-8";


    private Util() {
    }

    public static byte[] encodeToBase64String(byte[] encVal) {
        // Base64.DEFAULT wraps lines and adds a trailing newline, so the body ends on its own line
        // before END_CERT.
        return Base64.encode(encVal, Base64.DEFAULT);
    }

    public static byte[] charToBytes(char[] chars) {
        CharBuffer cbuffer = CharBuffer.wrap(chars);
        // The encoder's backing array can be longer than the encoded data, so only position to
        // limit is copied. For example, "é" encodes to two bytes.
        ByteBuffer bbuffer = Charset.forName(DEFAULT_ENCODING).encode(cbuffer);
        byte[] bytes = Arrays.copyOfRange(bbuffer.array(),
                bbuffer.position(), bbuffer.limit());
        // Zeroes the whole backing array after copying, so only the returned copy holds the bytes.
        Arrays.fill(bbuffer.array(), (byte) 0); // clear sensitive data
        return bytes;
    }

    /**
     * Copies a file from assets to the application files directory.
     * Returns the resulting File, or null if a failure occurred.
     */
    public static File copyFileFromAssets(Context context, String assetPath, String fileName) {
        File result = null;
        OutputStream out = null;
        try {
            InputStream in = context.getAssets().open(assetPath + File.separator + fileName);
            File outFile = new File(context.getFilesDir(), fileName);
            // An existing file whose length equals the asset stream's available() count is treated
            // as already copied and returned without rewriting.
            if(outFile.exists() && outFile.length() == in.available()) {
                in.close();
                return outFile;
            }
            out = new FileOutputStream(outFile);
            byte[] buf = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1.
            while((len = in.read(buf)) != -1){
                out.write(buf, 0, len);
            }
            in.close();
            result = outFile;
        } catch(FileNotFoundException fnfe1){
        } catch(IOException ioe){
        } finally {
            // Any IOException leaves result null, so callers get null instead of an exception.
            if(out != null){
                try {
                    out.close();
                } catch(IOException exception){
                    exception.getMessage();
                }
            }
        }
        return result;
    }

    /**
     * Creates a file with all the certificates that are in the TrustManager.getAcceptedIssuers().
     * Sets the static variable cacertFile to this file name
     * Returns cacertFile.getAbsolutePath()
     */
    public static String createCertFile(Context context) {
        OutputStream out = null;

        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            File cacheDir = context.getCacheDir();
            if (cacheDir == null) {
                Log.w("openssl", "createCertFile: getCacheDir returned null, using application cache directory");
                cacheDir = context.getCacheDir();
            }
            // FileOutputStream truncates, so every call rewrites the file from scratch.
            cacertFile = new File(cacheDir, CA_CERTS_FILE);
            out = new FileOutputStream(cacertFile);
            for(TrustManager tm : trustManagers) {
                if(tm instanceof X509TrustManager) {
                    X509Certificate[] certs = null;
                    // If one manager's getAcceptedIssuers throws, the error is logged and only
                    // that manager is skipped.
                    try {
                        certs = ((X509TrustManager)tm).getAcceptedIssuers();
                    } catch(Exception e) {
                        Log.e("openssl", "createCertFile: getAcceptedIssuers failed: " + e);
                    }

                    if (certs != null) {
                        for (int i = 0; i < certs.length; i++) {
                            Certificate cert = certs[i];
                            // Each certificate is written as the BEGIN line, the Base64 of its DER
                            // encoding, then the END line.
                            out.write(BEGIN_CERT.getBytes(DEFAULT_ENCODING));
                            out.write(Util.encodeToBase64String(cert.getEncoded()));
                            out.write(END_CERT.getBytes(DEFAULT_ENCODING));
                        }
                    }
                }
            }

        } catch(KeyStoreException ex){
            // On any listed failure the method returns null, although cacertFile may already point
            // at a partly written file.
            ex.printStackTrace();
            return null;
        } catch(NoSuchAlgorithmException ex){
            ex.printStackTrace();
            return null;
        } catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
            return null;
        } catch(IOException ex){
            ex.printStackTrace();
            return null;
        } catch(CertificateEncodingException ex){
            ex.printStackTrace();
            return null;
        } finally {
            if(out != null){
                try {
                    out.close();
                } catch(IOException ex){
                    ex.printStackTrace();
                }
            }
        }
        return cacertFile.getAbsolutePath();
    }

    public static String certFileName(){
        return cacertFile != null ? cacertFile.getAbsolutePath() : null;
    }

    public static void loadLib(Context context, String name){
        String arch = "x86";
        // Any os.arch containing "86", such as "x86" or "x86_64", selects the x86 asset folder.
        // Others, such as "aarch64", select arm.
        if (!System.getProperty("os.arch").contains("86")){
            arch = "arm";
        }
        File f = Util.copyFileFromAssets(context, arch, name);
        if (f != null) {
            // The copied library is made readable by all users before System.load loads it by
            // absolute path.
            f.setReadable(true, false); // make the library readable by everyone
            System.load(f.getAbsolutePath());
        } else {
            Log.e("OpenSSLWrapper:Util", "Could not find asset : " + arch + File.separator + name);
        }
    }

    public static int getNumberOfCAs() {
        // On an exception the count reached so far is returned, and 0 if the factory itself fails.
        int result = 0;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            for(TrustManager tm : trustManagers) {
                if(tm instanceof X509TrustManager) {
                    result += ((X509TrustManager)tm).getAcceptedIssuers().length;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static Set<String> getListOfCAs() {
        Set<String> caSet = new HashSet<>();
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            for(TrustManager tm : trustManagers) {
                if(tm instanceof X509TrustManager) {
                    X509Certificate[] certs = ((X509TrustManager)tm).getAcceptedIssuers();
                    for (X509Certificate cert : certs) {
                        // The key is the issuer DN followed by the decimal serial, for example
                        // "CN=Root CA" and 42 give "CN=Root CA42". The same certificate reported
                        // by two managers is counted once.
                        caSet.add(cert.getIssuerDN().getName() + cert.getSerialNumber().toString());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return caSet;
    }
}
