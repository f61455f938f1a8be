package com.elrero.opensslwrapper;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.nio.charset.Charset;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Wrapper class for openssl native functions.
 */
public final class CryptoProvider {
  /** Length of IV to use in AES GCM routines */
  public static enum IV_LENGTH_VERSION {
    DEFAULT_IV_LENGTH, VARIABLE_IV_LENGTH
  }

  public static final int VERSION = 2;

  public enum CIPHER {
          CBC,
          GCM,
          CBC_NOPADDING
  }

  /** Private key index */
  public static final int PRIVATE_KEY_IDX = 0;

  /** Private key type index */
  public static final int PRIVATE_KEY_TYPE_IDX = 1;

  /** Certificate signing request (CSR) index  */
  public static final int CSR_IDX = 2;

  /** Index of the certificate request in the result of {@link #generateCSR} */
  private static final int IDX_CERTIFICATE_REQUEST = 0;

  /** Index of the PEM PKCS#8 private key in the result of {@link #generateCSR} */
  private static final int IDX_PRIVATE_KEY_PEM_PKCS8 = 1;


  /**
   * Encrypts {@code inData} with AES in CBC mode.
   * @param inKey encrypt key
   * @param inIv initialization vector
   * @param inData a data to encrypt
   * @return resulting encrypted buffer or null on error
   */
  public static synchronized byte[] encryptCBC(byte[] inKey, byte[] inIv, byte[] inData) {
    // Output size is rounded up to the next multiple of the IV length. The condition is always
    // true, so data that is already a multiple still gains a full block: with a 16-byte IV, 20
    // bytes become 32 and 32 bytes become 48.
    int length = inData.length;
    if (inData.length % inIv.length >= 0) {
      length += (inIv.length - inData.length % inIv.length);
    }
    byte[] out = new byte[length];
    // No GCM tag is passed (null, -1). A native result of zero means failure.
    if (encrypt(CIPHER.CBC.ordinal(), inKey, inKey.length, inIv, inIv.length, inData, inData.length, null, -1, out, out.length) != 0) {
      return out;
    } else {
      return null;
    }
  }

  /**
   * Decrypts {@code inData} with AES in CBC mode.
   * @param inKey decrypt key
   * @param inIv initialization vector
   * @param inData a data to decrypt
   * @return resulting decrypted buffer or null on error
   */
  public static synchronized byte[] decryptCBC(byte[] inKey, byte[] inIv, byte[] inData) {
    byte[] out = new byte[inData.length];
    // The plaintext can be shorter than the ciphertext, so only the bytesWritten bytes are
    // returned. Zero or negative gives null.
    int bytesWritten = decrypt(CIPHER.CBC.ordinal(), inKey, inKey.length, inIv, inIv.length, inData, inData.length, null, -1, out, out.length);
    if (bytesWritten > 0) {
      return Arrays.copyOf(out, bytesWritten);
    } else {
      return null;
    }
  }

  /**
   * Encrypts {@code inData} with AES in CBC mode into {@code outEncryptedData}.
   * @param inKey encrypt key
   * @param inIv initialization vector
   * @param inData a data to encrypt
   * @param outEncryptedData result buffer. The size of the buffer must be equal to the size of inData
   * rounded up to the next multiple of the IV length, a full block more when already a multiple
   * @return true in case of success
   */
  public static synchronized boolean encryptCBC(byte[] inKey, byte[] inIv, byte[] inData,
                                    byte[] outEncryptedData) {
    // The caller supplies an output buffer with room for the padding; any other size throws.
    if(inData.length + inIv.length - inData.length % inIv.length != outEncryptedData.length){
      throw new RuntimeException("invalid input parameters");
    }
    return encrypt(CIPHER.CBC.ordinal(), inKey, inKey.length, inIv, inIv.length, inData,
            inData.length, null, -1, outEncryptedData, outEncryptedData.length) != 0;
  }

  /**
   * Decrypts {@code inEncryptedData} with AES in CBC mode into {@code outData}.
   * @param inKey decrypt key
   * @param inIv initialization vector
   * @param inEncryptedData data to decrypt
   * @param outData result buffer
   * @return true in case of success
   */
  public static synchronized boolean decryptCBC(byte[] inKey, byte[] inIv, byte[] inEncryptedData,
                                    byte[] outData) {
    // Unlike the other variants, no size check is made here; outData.length is passed straight to
    // native code.
    return decrypt(CIPHER.CBC.ordinal(), inKey, inKey.length, inIv, inIv.length, inEncryptedData,
            inEncryptedData.length, null, -1, outData, outData.length) != 0;
  }


  /**
   * Encrypts {@code inData} with AES in CBC mode without padding.
   * @param inKey encrypt key
   * @param inIv Initialization vector
   * @param inData a data to encrypt
   * @param outEncryptedData result buffer. Data is encrypted into this buffer. The size of the
   * buffer must be equal to the size of inData. (the size of data should be multiple to AES block size)
   * @return true in case of success
   */
  public static synchronized boolean encryptCBCNoPadding(byte[] inKey, byte[] inIv, byte[] inData,
                                    byte[] outEncryptedData) {
    // No padding is added, so the input length should be a multiple of the AES block size.
    if(inData.length != outEncryptedData.length){
      throw new RuntimeException("invalid input parameters");
    }
    return encrypt(CIPHER.CBC_NOPADDING.ordinal(), inKey, inKey.length, inIv, inIv.length, inData,
            inData.length, null, -1, outEncryptedData, outEncryptedData.length) != 0;
  }

  /**
   * Decrypts {@code inEncryptedData} with AES in CBC mode without padding.
   *
   * @param inKey Encryption key
   * @param inIv Initialization vector
   * @param inEncryptedData data to decrypt
   * @param outData result buffer. Data is decrypted into this buffer. The size of the
   * buffer must be equal to the size of inEncryptedData. (the size of data should be multiple to AES block size)
   * @return true in case success
   */
  public static synchronized boolean decryptCBCNoPadding(byte[] inKey, byte[] inIv,
                                    byte[] inEncryptedData, byte[] outData) {
    // The input and output must be the same length; otherwise this throws before any native call.
    if(inEncryptedData.length != outData.length){
      throw new RuntimeException("invalid input parameters");
    }
    return decrypt(CIPHER.CBC_NOPADDING.ordinal(), inKey, inKey.length, inIv, inIv.length, inEncryptedData,
            inEncryptedData.length, null, -1, outData, outData.length) != 0;
  }


  /**
   * Encrypts {@code inData} with AES in GCM mode.
   * @param ivLengthVersion selects whether a fixed 12-byte IV length or the full IV length is used
   * @param inKey encrypt key of a length of one of the acceptable AES key lengths
   * @param inIv IV, initialization vector
   * @param inData a data to encrypt
   * @param inGcmTag GCM authentication data
   * @param outEncryptedData result buffer. Data is encrypted into this buffer. The size of the
   * buffer must be equal to the size of {@code inData}
   * @return true in case success
   */
  public static synchronized boolean encryptGCM(IV_LENGTH_VERSION ivLengthVersion,
                                       byte[] inKey, byte[] inIv, byte[] inData,
                                       byte[] inGcmTag, byte[] outEncryptedData) {
    if(inData.length != outEncryptedData.length){
      throw new RuntimeException("invalid input parameters");
    }
    // DEFAULT_IV_LENGTH passes 12 as the IV length whatever inIv holds; VARIABLE passes
    // inIv.length.
    return encrypt(CIPHER.GCM.ordinal(), inKey, inKey.length, inIv,
            ivLengthVersion == IV_LENGTH_VERSION.DEFAULT_IV_LENGTH ? 12 : inIv.length, inData,
            inData.length, inGcmTag, inGcmTag.length,
            outEncryptedData, outEncryptedData.length) != 0;
  }
  
  /**
   * Encrypts {@code inData} with AES in GCM mode.
   * @param inKey encrypt key
   * @param inIv Initialization vector
   * @param inData a data to encrypt
   * @param inGcmTag GCM authentication data
   * @param outEncryptedData result buffer. Data is encrypted into this buffer. The size of the
   * buffer must be equal to the size of inData
   * @return true in case success
   */
  public static synchronized boolean encryptGCM(byte[] inKey, byte[] inIv, byte[] inData,
                                       byte[] inGcmTag, byte[] outEncryptedData) {
    // The IV-length-free overload always uses the whole IV.
    return encryptGCM(IV_LENGTH_VERSION.VARIABLE_IV_LENGTH, inKey, inIv, inData, inGcmTag,
                outEncryptedData);
  }


  /**
   * Decrypts {@code inEncryptedData} with AES in GCM mode.
   * @param inKey Encryption key
   * @param inIv Initialization vector
   * @param inEncryptedData data to decrypt
   * @param inGcmTag GCM authentication data
   * @param outData result buffer. Data is decrypted into this buffer. The size of the
   * buffer must be equal to the size of inEncryptedData
   * @return true in case success
   */
  public static synchronized boolean decryptGCM(byte[] inKey, byte[] inIv,
                                       byte[] inEncryptedData,
                                       byte[] inGcmTag, byte[] outData) {
    // Mirrors encryptGCM: the whole IV length is used.
    return decryptGCM(IV_LENGTH_VERSION.VARIABLE_IV_LENGTH, inKey, inIv, inEncryptedData, inGcmTag,
            outData);
  }


  /**
   * Decrypts {@code inEncryptedData} with AES in GCM mode.
   * @param ivLengthVersion selects whether a fixed 12-byte IV length or the full IV length is used
   * @param inKey Encryption key
   * @param inIv Initialization vector
   * @param inEncryptedData data to decrypt
   * @param inGcmTag GCM authentication data
   * @param outData result buffer. Data is decrypted into this buffer. The size of the
   * buffer must be equal to the size of inEncryptedData
   * @return true in case success
   */
  public static synchronized boolean decryptGCM(IV_LENGTH_VERSION ivLengthVersion, byte[] inKey,
                                         byte[] inIv, byte[] inEncryptedData,
                                         byte[] inGcmTag, byte[] outData) {
    if(inEncryptedData.length != outData.length){
      throw new RuntimeException("invalid input parameters");
    }
    // The IV length choice must match the one used to encrypt, or the data will not decrypt.
    return decrypt(CIPHER.GCM.ordinal(), inKey, inKey.length, inIv,
            ivLengthVersion == IV_LENGTH_VERSION.DEFAULT_IV_LENGTH ? 12 : inIv.length, inEncryptedData,
            inEncryptedData.length, inGcmTag, inGcmTag.length, outData, outData.length) != 0;
  }


  /**
   * Calculate SHA-1 hash of {@code inData}
   * @param inData data to hash
   * @return computed hash in form of byte array
   */
  public static native byte[] doSHA1(byte[] inData);

  /**
   * Computes HMAC of {@code data} using {@code key} as a key
   * @param key HMAC key
   * @param data input data
   * @param offset index of the first byte to process
   * @param length amount of data to process
   * @param hashResult resulting HMAC
   * @return true if success
   */
  public static synchronized boolean hmacRaw(byte[] key, byte[] data, int offset, int length, byte[] hashResult) {
    // Rejects a range past the end of data; the message lists all sizes to help diagnose the
    // failure.
    if(data.length < offset+length){
      throw new RuntimeException("invalid input parameters, input array length : "+data.length+", start : "+offset+", length : " +
              ""+length+", key length : " + key.length+", output length : " + hashResult.length);
    }
    return calcHmac(key, data, offset, length, hashResult) != 0;
  }

  /**
   * Calculates SHA-256 hash function
   * @param input data to calculate hash on
   * @return hash value correspondent to the {@code input}
   */
  public static native byte[] sha256(byte[] input);

  /**
   * Generates random bytes and stores them to outRandomBytes
   * @param outRandomBytes output buffer. Random bytes are stored in this buffer. The size of the
   * buffer defines required number of the bytes
   * @return true in case success
   */
  public static synchronized boolean generateRandomNumber(byte[] outRandomBytes) {
    // A null or empty buffer throws rather than returning false.
    if  ((outRandomBytes == null) || (outRandomBytes.length == 0)) {
        throw new RuntimeException("invalid input parameters");
    }
    // A native failure throws, so this method never returns false.
    if (generateRandomNumber(outRandomBytes.length, outRandomBytes) == 0) {
      throw new RuntimeException("generateRandomNumber failed");
    }
    return true;
  }

  /**
   * Derives a key from a password and a salt and stores it to {@code outKey}
   * @param inPassword password characters
   * @param inSalt salt to use for key generation
   * @param inIterations a number of iterations
   * @param inDesiredKeyLength the length of key to generate
   * @param outKey resulting key buffer
   * @return the result of the native key generation
   */
  public static synchronized int generateKey(char[] inPassword, byte[] inSalt, int inIterations,
                                int inDesiredKeyLength, byte[] outKey) {
    // The password chars are turned into a temporary byte array, which is zeroed after use.
    byte[] passwordStringBytes = Util.charToBytes(inPassword);
    int res = generateKey(passwordStringBytes, passwordStringBytes.length , inSalt, inSalt.length,
            inIterations,inDesiredKeyLength, outKey);
    // Reset sensitive data
    Arrays.fill(passwordStringBytes, (byte) 0);
    // Returns the native result as is; no success check is made here.
    return res;
  }


    /**
     * Constructor is private, so that this class can't be instantiated.
     */
    private CryptoProvider() {
    }

  /**
   * Calculate HMAC of {@code data}
   * @param hmacKey secret data to compute HMAC with
   * @param data data to compute HMAC on
   * @param offset index in the data
   * @param dataLength amount of data to process
   * @param hmacData resulting HMAC data
   * @return non-zero in case of success
   */
  public static native int calcHmac(byte[] hmacKey, byte[] data, int offset, int dataLength, byte[] hmacData);

  /**
   * cipherType is a CIPHER ordinal, so the enum order must match the native side.
   */
  public static native int encrypt(int cipherType, byte[] inKey, int inKeyLength, byte[] inIv,
                                    int inIvLength, byte[] inData, int inDataLength, byte[] inGcmTag,
                                    int inGcmTagLength, byte[] outEncryptedData,
                                    int outEncryptedDataLength);

  public static native int decrypt(int cipherType, byte[] inKey, int inKeyLength, byte[] inIv,
                                    int inIvLength, byte[] inEncryptedData,
                                    int inEncryptedDataLength, byte[] inGcmTag, int inGcmTagLength,
                                    byte[] outData, int outDataLength);

  public static native int initCipher();

  public static native int initCipher(int mode);

  public static native int generateKey(byte[] inPasswordString, int inPasswordStringLength,
                                byte[] inSalt, int inSaltLength, int inIterations,
                                int inDesiredKeyLength, byte[] outKey);

  public static native int generateRandomNumber(int size, byte[] buffer);


  /**
   * Cleans the cipher state
   */
  public static native void cleanCipher();



  public static native byte[] encryptPKCS7(byte[] certificateData, int certificateDataLength,
                                byte[] data, int dataLength);

  public static native int encryptPkcs7StreamInit(byte[] certificateData, int certificateDataLength);

  public static native int encryptPkcs7StreamFinish();

  public static native int encryptPkcs7StreamUpdate(final String inFileName, final String outFileName);

  /**
   * Encrypts data for the owner of the given certificate
   * @param certificate recipient certificate
   * @param data data to encrypt
   * @return encrypted data, or null if the certificate cannot be encoded
   */
  public static byte[] encryptPKCS7(X509Certificate certificate, byte[] data)
  {
    // Null arguments throw; a certificate that cannot be encoded returns null instead.
    if (certificate == null || data == null)
    {
      throw new RuntimeException("invalid input parameters");
    }

    byte[] encodedCertificate = null;
    try
    {
      encodedCertificate = certificate.getEncoded();
    }
    catch (CertificateEncodingException e)
    {
      return null;
    }

    return CryptoProvider.encryptPKCS7(encodedCertificate, encodedCertificate.length, data, data.length);
  }

  /**
   * Generates a CSR with an associated private key
   *
   * @param keySize         key size
   * @param key_type        key type
   * @param common_name     CSR parameters
   * @param organization    CSR parameters
   * @param org_unit        CSR parameters
   * @param digest          digest number
   * @return                string array containing (1) private key, (2) key type, (3) CSR; or null
   */
  public static String[] generatePrivateKeyAndCsr(final int keySize, final String key_type,
                                                  final String common_name, final String organization,
                                                  final String org_unit, final int digest)
  {
    // Native result: index 0 holds the CSR bytes and index 1 the PEM PKCS#8 key. A null result or
    // a missing entry gives null.
    final byte[][] retval = generateCSR(keySize, key_type, common_name, organization, org_unit, digest);

    if (retval == null
        || retval[IDX_CERTIFICATE_REQUEST] == null || retval[IDX_PRIVATE_KEY_PEM_PKCS8] == null)
    {
      return null;
    }

    final String[] CSR_res = new String[3];
    final String pemKey_pkcs8 = new String(retval[IDX_PRIVATE_KEY_PEM_PKCS8], Charset.defaultCharset());
    // The first 27 and last 25 characters of the PEM text are cut off, then line breaks are
    // removed, leaving one line of Base64 key body.
    final int HEADER_LENGTH=27, FOOTER_LENGTH=25;
    //
    // Drop header and footer
    //
    CSR_res[PRIVATE_KEY_IDX] = pemKey_pkcs8.substring(HEADER_LENGTH, pemKey_pkcs8.length()-FOOTER_LENGTH).replace("\n","").replace("\r","");
    CSR_res[PRIVATE_KEY_TYPE_IDX] = key_type;
    // The CSR is DER bytes, Base64-encoded without line wrapping.
    CSR_res[CSR_IDX] = Base64.encodeToString(retval[IDX_CERTIFICATE_REQUEST], Base64.NO_WRAP);

    return CSR_res;
  }

    /**
     * Generates a certificate signing request and its private key.
     *
     * @param size required keysize
     * @param key_type key type
     * @param common_name CSR parameters
     * @param organization CSR parameters
     * @param org_unit CSR parameters
     * @param digest digest number
     * @return the certificate request and the PEM PKCS#8 private key, or null
     */
    public static native byte[][] generateCSR(int size, String key_type, String common_name,
                                       String organization, String org_unit, int digest);

  /**
   * Encrypts file with X509 certificate
   * @param certificate recipient certificate
   * @param inFile file to encrypt
   * @param outFile file to write the encrypted data to
   * @return true in case of success
   */
  public static synchronized boolean encryptPKCS7(X509Certificate certificate, File inFile, File outFile)
  {
    // All arguments are checked before the native stream is initialised, so no stream is left open
    // on bad input.
    if (certificate == null)
      throw new RuntimeException("certificate == null");

    if (inFile == null)
      throw new RuntimeException("inFile == null)");

    if (!inFile.exists())
      throw new RuntimeException("!inFile.exists()");

    if (outFile == null)
      throw new RuntimeException("outFile == null");

    byte[] encodedCertificate;
    try {
      encodedCertificate = certificate.getEncoded();
    } catch (CertificateEncodingException e) {
      throw new RuntimeException(e);
    }

    // Initialize
    if (encryptPkcs7StreamInit(encodedCertificate, encodedCertificate.length) == 0) {
      Log.w("openssl", "encryptPkcs7StreamInit failed");
      return false;
    }

    boolean result = true;
    if (encryptPkcs7StreamUpdate(inFile.getAbsolutePath(),
        outFile.getAbsolutePath()) == 0) {
      result = false;
    }

    // Finish runs even when update failed, so the native stream is always closed once init has
    // succeeded.
    if (encryptPkcs7StreamFinish() == 0) {
      result = false;
    }
    return result;
  }
}
