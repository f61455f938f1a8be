package com.solrator.identityGuard.mobilesc.sdk.crypto.android;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.Base64Codec;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class SecureFileStore {

    /** Reads an encrypted object from a file
     *
     *  @param context Application context
     *  @param fileName File name
     *  @param fileKey Derived key used for AES/CBC decryption; when non-null
     *      on API 26+ the Android keystore key (AES/GCM) is used instead
     *  @param oldSerialVersionUID Earlier serialVersionUIDs to replace if the
     *      stored class no longer matches
     *  @param newSerialVersionUID Current serialVersionUID
     *  @return Object read from file
     *  @throws IOException IO error reading file
     *  @throws ClassNotFoundException Invalid object data in file
     */
    public static Object readEncryptedObject(Context context, String fileName,
            SecretKey fileKey, List<Long> oldSerialVersionUID, long newSerialVersionUID
    ) throws IOException,
            ClassNotFoundException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        Object value = null;
        // The keystore (AES/GCM) path is taken only on API 26+ with a non-null fileKey. The key
        // itself is then ignored and only signals that encryption is wanted. Otherwise the
        // derived-key (AES/CBC) path runs, so a file's format depends on both API level and key
        // presence at write time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && fileKey != null) {

            value = readKeystoreFile(context,fileName,false);
        }
        else {


            value = readObjectUsingDerivedKey(context, fileName, fileKey,  oldSerialVersionUID,  newSerialVersionUID);
        }
        return value;
    }

    /** Reads a file encrypted with the Android keystore key (AES/GCM),
     *  either as text or as a serialized object
     */
    private static Object readKeystoreFile(Context context, String fileName, boolean isDatastringOnly)
            throws IOException, ClassNotFoundException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException
    {
        FileInputStream inputStream = null;
        CipherInputStream cipherInputStream = null;

        try {
            inputStream = context.openFileInput(fileName);
            SmartCredentialSDK.logInfo("Decrypt Call","for file:" + fileName + "with size:" + inputStream.getChannel().size() + "is datastring:" +isDatastringOnly);
            // String files and object files store the GCM IV differently. Text files begin with 12
            // raw bytes, while object files begin with the IV as a serialized byte[]. Both layouts
            // must match what writeWithCipher produces for the same isDatastringOnly choice.
            byte[] iv = new byte[12];
            if (isDatastringOnly) {
                inputStream.read(iv);
            }
            else {
                iv = (byte[]) new ObjectInputStream(inputStream).readObject();
            }
            SmartCredentialSDK.logInfo("Read:Cipher","Cipher:" + toHex(iv) +"bytes length:" + iv.length + " for file:" + fileName) ;
            SecretKey key = null;
            key = getKeystoreKey();
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length must equal the one used in writeKeystoreFile. GCM checks the
            // tag only after the whole ciphertext is read, so tampering or a wrong key surfaces at
            // the end of the stream.
            final GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            cipherInputStream = new CipherInputStream(inputStream, cipher);
            // readLine strips line terminators, so multi-line text comes back joined without its
            // newlines. JSON still parses, but exact text is not preserved.
            try (InputStreamReader inputStreamReader = new InputStreamReader(cipherInputStream);
                 BufferedReader reader = new BufferedReader(inputStreamReader)) {
                if (isDatastringOnly) {
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    return builder.toString();
                } else {
                    // The object is read straight from cipherInputStream; the reader opened above
                    // is not used on this branch.
                    ObjectInputStream objectInputStream = new ObjectInputStream(cipherInputStream);
                    return objectInputStream.readObject();
                }
            }
        }finally
        {
            // Closing cipherInputStream also closes the wrapped file stream, so the second close
            // is redundant but harmless.
            if (cipherInputStream != null)
                cipherInputStream.close();
            if (inputStream != null)
                inputStream.close();
        }
    }

    /** Reads a string from a file
     *
     *  @param context Application context
     *  @param fileName File name
     *  @param fileKey SecretKey used to CBC decrypt the file, or null if
     *      the file is not encrypted
     *  @return Text read from file
     *  @throws IOException IO error reading file
     */
    private static String readStringUsingDerivedKey(Context context, String fileName,
            SecretKey fileKey
    ) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Decode data from file
        InputStream inputStream = null;
        ByteArrayOutputStream byteOutputStream = null;
        try {
            // Open file for reading
            inputStream = context.openFileInput(fileName);

            // If file key specified, read IV and initialize cipher
            if (fileKey != null) {

                // Read initialization vector (IV)
                byte[] iv = new byte[16];
                // read may return fewer bytes than requested, so the loop collects all 16 IV
                // bytes, one AES block. It stops early only at end of file.
                int ivBytesRead = 0;
                while (ivBytesRead < 16) {
                    int numRead = inputStream.read(iv, ivBytesRead, 16 - ivBytesRead);
                    if (numRead >= 0) {
                        ivBytesRead += numRead;
                    }
                    else {
                        break;
                    }
                }
                // A file shorter than 16 bytes cannot hold the IV written by
                // writeStringUsingDerivedKey, so it is rejected before the cipher is built.
                if (ivBytesRead < 16) {
                    throw new IOException("Could not completely read IV from file " +
                            fileName);
                }

                // Initialize AES/CBC/PKCS5Padding cipher
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, fileKey, new IvParameterSpec(iv));

                // Use cipher for file reading
                inputStream = new CipherInputStream(inputStream, cipher);
            }

            byteOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // All decrypted bytes are buffered in memory before UTF-8 decoding, so a multi-byte
            // character split across reads is never decoded in halves.
            while ((n = inputStream.read(buffer)) != -1)
                byteOutputStream.write(buffer, 0, n);
            byteOutputStream.flush();

            // Decode UTF-8 text
            return new String(byteOutputStream.toByteArray(), "UTF-8");
        }
        finally {

            if (inputStream!=null) {
                inputStream.close();
            }

            if (byteOutputStream !=null) {
                byteOutputStream.close();
            }
        }
    }
    /**
     * Formats bytes as uppercase hex, two characters per byte, for logging. For example, {0x0A,
     * 0xFF} becomes "0AFF".
     */
    private static String toHex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte such as -1 into 255 before indexing the
            // table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static SecretKey getKeystoreKey()
            throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException
    {
        final KeyStore androidKeyStore = KeyStore.getInstance("AndroidKeyStore");
        KeyStore.SecretKeyEntry secretKeyEntry;

        androidKeyStore.load(null);
        // The alias must stay identical to the one used in writeKeystoreFile, or existing files
        // can no longer be decrypted. Loading with null uses the platform keystore with no
        // password.
        secretKeyEntry = (KeyStore.SecretKeyEntry) androidKeyStore.getEntry("SmartCredential", null);

        // Returns null when no key has been generated yet, that is, before the first keystore
        // write.
        if (secretKeyEntry != null) {
            return secretKeyEntry.getSecretKey();
        } else {
            return null;
        }
    }

    /** Encrypts a value with the Android keystore key (AES/GCM), generating
     *  the key first if it does not exist, and writes it to a file
     */
    private static void writeKeystoreFile(Context context, Object value, String fileName, boolean isDatastringOnly)
            throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SmartCredentialSDK.logInfo("Encrypt Call","for file:" + fileName) ;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey secretKey = null;
        secretKey = getKeystoreKey();

        // The key is generated once, on the first keystore write, and reused for every later file.
        if (secretKey == null){
            SmartCredentialSDK.logInfo("Encrypt", "SecretKey Entry null:" + fileName);
            final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    "SmartCredential",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
            )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build();

            keyGenerator.init(spec);
            secretKey = keyGenerator.generateKey();

        }

        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecureRandom random = new SecureRandom();
        // A fresh random 12-byte IV is generated for each write. GCM must never reuse an IV under
        // the same key, and the IV is stored in the file so reads can recover it.
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        final GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec);
        SmartCredentialSDK.logInfo("Write:Cipher","Cipher:" + toHex(iv) +"bytes length:" + iv.length + " for file:" + fileName) ;

        writeWithCipher(context, fileName, cipher, value,iv, isDatastringOnly);
    }


    /** Writes an object to a file
     *
     *  @param context Application context
     *  @param fileName File name
     *  @param value Object to write to file
     *  @param fileKey Derived key used for AES/CBC encryption; when non-null
     *      on API 26+ the Android keystore key (AES/GCM) is used instead
     *  @throws IOException IO error writing file
     */
    public static void writeEncryptedObject(Context context, String fileName,
            Object value, SecretKey fileKey) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && fileKey != null) {
            writeKeystoreFile(context, value, fileName, false);
        } else {
            writeObjectUsingDerivedKey(context, fileName, value, fileKey);
        }
    }

    /** Writes the IV followed by the encrypted value. Text (a String) is encrypted
     *  in 16 KB chunks; objects are serialized through the cipher.
     */
    private static void writeWithCipher(Context context, String fileName, Cipher cipher, Object value, byte[] aesEncryptionIV, boolean isDatastringOnly)
            throws IOException, BadPaddingException, IllegalBlockSizeException {
        // MODE_PRIVATE replaces any existing file of that name, so a rewrite discards the old
        // contents before the new data is written.
        try (FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            if (isDatastringOnly) {
                stream.write(aesEncryptionIV);
                final Charset charset = Charset.forName("UTF-8");
                final byte[] data = ((String)value).getBytes(charset);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);

                int encryptionTextLen = 0;
                byte[] outBytes = new byte[16 * 1024];
                // Data is passed to update in 16 KB pieces while more than 16 KB remain. The last
                // piece, up to 16 KB, goes to doFinal, which also appends the 16-byte tag. For
                // example, a 40 KB string becomes two 16 KB updates and a final 8 KB doFinal.
                while (byteArrayInputStream.available() > 16 * 1024) {
                    int len = byteArrayInputStream.read(outBytes);
                    byte[] cipherOutput = cipher.update(outBytes,0, len);
                    encryptionTextLen += cipherOutput.length;
                    stream.write(cipherOutput);

                }

                int len = byteArrayInputStream.read(outBytes);
                byte[] cipherOutput = cipher.doFinal(outBytes,0, Math.max(len, 0));
                encryptionTextLen += cipherOutput.length;
                stream.write(cipherOutput);

                SmartCredentialSDK.logInfo("Encrypt GCM", "ciphertext length= {}" + encryptionTextLen);
            } else {

            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    stream, cipher);

                // The IV is serialized onto the plain file stream before any cipher output, so it
                // stays readable without the key. This order matches readKeystoreFile, which reads
                // the IV object first.
                ObjectOutputStream ivstream = new ObjectOutputStream(stream);
                ivstream.writeObject(aesEncryptionIV);
                ivstream.flush();

                ObjectOutputStream objectOutputStream = new ObjectOutputStream(
                        cipherOutputStream);
                objectOutputStream.writeObject(value);
                objectOutputStream.flush();
                cipherOutputStream.flush();
                // Closing the cipher stream runs doFinal and writes the GCM tag. Without this
                // close the file would lack its tag and decryption would fail.
                cipherOutputStream.close();

            }
        }
    }

    /** Writes a JSON string to a file
     *
     *  @param context Application context
     *  @param fileName File name
     *  @param fileKey SecretKey used to CBC encrypt JSON data, or null
     *      to indicate no encryption, then unencrypted JSON string
     *  @param jsonString JSON string to write to file
     *  @throws IOException IO error writing file
     */
    public static void writeEncryptedString(Context context, String fileName, SecretKey fileKey, String jsonString) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && fileKey != null) {
            writeKeystoreFile(context, jsonString, fileName, true);
        }
        else {

            writeStringUsingDerivedKey(context, fileName, fileKey, jsonString);
        }
    }

    /** Writes a JSON array to a file
     *
     *  @param context Application context
     *  @param fileName File name
     *  @param fileKey SecretKey used to CBC encrypt JSON data, or null
     *      to indicate no encryption, then unencrypted JSON string
     *  @param jsonArray JSON array to write to file
     *  @throws IOException IO error writing file
     */
    public static void writeEncryptedJsonArray(Context context, String fileName, SecretKey fileKey,
            JSONArray jsonArray
    ) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && fileKey != null) {
            writeKeystoreFile(context, jsonArray.toString(), fileName, true);
        }
        else {

            // Reaching here means the API level is below 26 or fileKey is null, so
            // writeEncryptedString takes the derived-key path.
            writeEncryptedString(context, fileName, fileKey, jsonArray.toString());
        }
    }

    /** Writes a JSON object to a file
     *
     *  @param context Application context
     *  @param fileName File name
     *  @param fileKey SecretKey used to CBC encrypt JSON data, or null
     *      to indicate no encryption, then unencrypted JSON string
     *  @param jsonObject JSON object to write to file
     *  @throws IOException IO error writing file
     */
    public static void writeEncryptedJsonObject( Context context, String fileName, SecretKey fileKey,
            JSONObject jsonObject
    ) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableEntryException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && fileKey != null) {
            writeKeystoreFile(context, jsonObject.toString(), fileName, true);
        }
        else {

            writeEncryptedString(context, fileName, fileKey, jsonObject.toString());
        }
    }

    /** Writes byte arrays to a file
     *
     *  The file is not encrypted.
     *
     *  @param context Application context
     *  @param fileName File name
     *  @param byteArrays Byte arrays to write to file
     *  @throws IOException IO error writing file
     */
    public static void writeByteArrays(Context context, String fileName, byte[][] byteArrays)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < byteArrays.length; i++)
            jsonArray.put(Base64Codec.encode(byteArrays[i], false, 75));

        // A null key always selects the unencrypted derived-key path, so byte-array files are
        // plain JSON text on every API level.
        writeEncryptedJsonArray(context, fileName, null, jsonArray);
    }

    /** Deletes a file
     *
     *  This method does not wipe out the file contents.
     *
     *  @param context Application context
     *  @param fileName File name
     *  @return false if failed to delete file
     */
    public static boolean deleteEncryptedFile(Context context, String fileName) {
        // Context.deleteFile returns false when the file could not be deleted, including when it
        // does not exist.
        return context.deleteFile(fileName);
    }

    /** Re-encrypts a file written with a derived key using the Android
     *  keystore key (API 26+ only)
     *
     *  @return false if reading or re-encrypting the file failed
     */
    public static boolean migrateFileKey(Context context, String fileName, SecretKey fileKey,
                                         boolean isDatastringOnly) {
        // Below API 26, files keep the derived-key format and nothing is rewritten, so the method
        // reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String errorMessage = "Failed to decrypt with old key:";
            try {
                Object inpObj = null;
                if (isDatastringOnly) {
                    inpObj = readStringUsingDerivedKey(context, fileName, fileKey);
                }
                else {
                    // No old serialVersionUIDs are supplied, so a class mismatch in the stored
                    // object fails the migration rather than being patched.
                    inpObj = readObjectUsingDerivedKey(context, fileName, fileKey, null, 1);

                }
                // The message is updated between phases so the log shows whether decryption or
                // re-encryption failed.
                errorMessage = "Failed to encrypt with new key:";

                SmartCredentialSDK.logInfo("FileUtils","Start Encrypt:");
                // The file is rewritten under the same name in keystore format. After this, it
                // must be read with a non-null fileKey on API 26+.
                writeKeystoreFile(context, inpObj, fileName, isDatastringOnly);

            }
            catch (Exception ex) {
                SmartCredentialSDK.logError("FileUtils",errorMessage,ex);
                return false;
            }
        }
        return true;
    }
    /** Reads byte arrays from a file
     *
     *  The file is not encrypted.
     *
     *  @param context Application context
     *  @param fileName File name
     *  @param numByteArray Expected number of byte arrays in file
     *  @return Array of byte arrays
     *  @throws Exception IO error reading file or wrong number of items
     */
    public static byte[][] readByteArrays(Context context, String fileName, int numByteArray)
            throws Exception {
        JSONArray jsonArray = readJsonArray(context, fileName, null);
        // The item count must match exactly, so both a truncated file and an extra entry are
        // rejected.
        if (jsonArray.length() != numByteArray)
            throw new Exception("Invalid number of data items in file " +
                    jsonArray.length());

        byte[][] byteArrays = new byte[numByteArray][];
        for (int i = 0; i < numByteArray; i++)
            byteArrays[i] = Base64Codec.decode(jsonArray.getString(i));

        return byteArrays;
    }

    /** Reads an object from a file CBC encrypted with a derived key
     *
     *  If the stored class no longer matches, the serialVersionUID in the
     *  decrypted data is replaced and the object is read again.
     */
    private static Object readObjectUsingDerivedKey(Context context, String fileName, SecretKey fileKey, List<Long> oldSerialVersionUID, long newSerialVersionUID) throws IOException, ClassNotFoundException {
        // Decode data from file
        ObjectInputStream objInputStream = null;
        Object fileData = null;
        byte[] c = null;
        ByteArrayInputStream cByteStream = null;
        ObjectInputStream cObjStream = null;
        FileInputStream fileInputStream = null;
        try {
            SmartCredentialSDK.logError("readObjectFromFileUsingDerivedKey Call"," for file:" + fileName);
            fileInputStream = context.openFileInput(fileName);
            objInputStream = new ObjectInputStream(fileInputStream);

            // Derived-key object files hold two serialized byte arrays in order: the 16-byte IV,
            // then the whole CBC ciphertext. This mirrors writeObjectUsingDerivedKey.
            byte[] iv = (byte[]) objInputStream.readObject();

            // Create AES/CBC/PKCS5Padding cipher
            Cipher cipher = null;
            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(
                        "AES/CBC/PKCS5Padding cipher algorithm not supported");
            } catch (NoSuchPaddingException e) {
                throw new RuntimeException(
                        "AES/CBC/PKCS5Padding cipher padding not supported");
            }
            try {
                cipher.init(Cipher.DECRYPT_MODE, fileKey, new IvParameterSpec(iv));
            } catch (InvalidKeyException e) {
                throw new RuntimeException("Cipher key not supported: " +
                        e.toString());
            } catch (InvalidAlgorithmParameterException e) {
                throw new RuntimeException(
                        "IV parameter for cipher not supported: " + e.toString());
            }

            c = (byte[]) objInputStream.readObject();
            try {
                // The ciphertext is decrypted in one doFinal call, so the whole object is held in
                // memory. Padding errors from a wrong key appear here as a RuntimeException.
                c = cipher.doFinal(c);
            } catch (BadPaddingException e) {
                throw new RuntimeException("Cipher padding not supported: " +
                        e.toString());
            } catch (IllegalBlockSizeException e) {
                throw new RuntimeException("Cipher block size not supported: " +
                        e.toString());
            }
            cByteStream = new ByteArrayInputStream(c);
            cObjStream = new ObjectInputStream(cByteStream);
            try {

                fileData = cObjStream.readObject();
            }
                catch (InvalidClassException  exp) {
                byte[] correctData = null;
                if (oldSerialVersionUID !=null && !oldSerialVersionUID.isEmpty()){
                    for (Long serialVersionUID : oldSerialVersionUID)
                    {
                        SmartCredentialSDK.logInfo("SmartCredentialSDK"," Old Serialversionid found:" + serialVersionUID);
                        correctData = Base64Codec.replaceSerialVersionUID(serialVersionUID.longValue(),newSerialVersionUID,c, c.length,true);
                        if (correctData!=null){
                            break;
                        }
                    }
                }
                // If no listed UID matched, or none were given, the original mismatch is rethrown
                // unchanged.
                if (correctData == null) {
                    throw exp;
                }
                SmartCredentialSDK.logInfo("SmartCredentialSDK", "Replaced with custom serialversionUID");
                cByteStream = new ByteArrayInputStream(correctData, 0, correctData.length);
                cObjStream = new ObjectInputStream(cByteStream);
                try {
                    fileData = cObjStream.readObject();
                }
                catch (InvalidClassException policyExp) {
                    // This second fallback works on the original decrypted bytes c, not on
                    // correctData, and swaps one fixed UID pair. If that pair is not found, the
                    // first mismatch exception is rethrown.
                    Long oldPolicySerialVersionUID = 6818846951384625135L; //Older pinpromptpolicy serialversionuid
                    Long oldOptSerialVersionUID = -4221435620977648585L;
                    byte[] correctPolicyData = Base64Codec.replaceSerialVersionUID(oldPolicySerialVersionUID.longValue(), oldOptSerialVersionUID.longValue(),
                            c, c.length, true);
                    if (correctPolicyData != null) {
                        SmartCredentialSDK.logInfo("SmartCredentialSDK", "Replaced with pinPromptPolicy custom serialversionUID");
                        cByteStream = new ByteArrayInputStream(correctPolicyData, 0, correctPolicyData.length);
                        cObjStream = new ObjectInputStream(cByteStream);
                        fileData = cObjStream.readObject();
                    } else {
                        throw exp;
                    }
                }
            }
        } finally {
            // Closing objInputStream also closes the file stream; the file stream is closed
            // itself when the object stream could not be made.
            if (objInputStream != null)
                objInputStream.close();
            else if (fileInputStream != null)
                fileInputStream.close();

            if (cByteStream !=null)
                cByteStream.close();

            if (cObjStream!=null){
                cObjStream.close();
            }
        }

        return fileData;
    }
    /** Reads a JSON array from a file
     *
     *  @param context Application context
     *  @param fileName File name
     *  @param fileKey Derived key used for AES/CBC decryption, or null if
     *      the file is not encrypted; when non-null on API 26+ the Android
     *      keystore key (AES/GCM) is used instead
     *  @return JSONArray read from file
     *  @throws IOException IO error reading file
     *  @throws ClassNotFoundException Invalid object data in file
     */
    @SuppressWarnings("WeakerAccess")
    public static JSONArray readJsonArray(Context context, String fileName,
            SecretKey fileKey) throws IOException, ClassNotFoundException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, CertificateException, NoSuchPaddingException, JSONException {
        // Keystore JSON files are stored as text, so the raw-IV text layout is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && fileKey != null) {
            return new JSONArray((String)readKeystoreFile(context,fileName, true ));
        }
        else
        {
                final String fileText = readStringUsingDerivedKey(context, fileName, fileKey);
                return new JSONArray(fileText);
        }
    }
    /** Reads a JSON object from a file
     *
     *  @param context Application context
     *  @param fileName File name
     *  @param fileKey Derived key used for AES/CBC decryption, or null if
     *      the file is not encrypted; when non-null on API 26+ the Android
     *      keystore key (AES/GCM) is used instead
     *  @return JSONObject read from file
     */
    public static JSONObject readJsonObject(Context context, String fileName,
            SecretKey fileKey) throws IOException, ClassNotFoundException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableEntryException, CertificateException, NoSuchPaddingException, JSONException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && fileKey != null) {
            return new JSONObject((String)readKeystoreFile(context,fileName, true ));
        }
        return new JSONObject(readStringUsingDerivedKey(context, fileName, fileKey));
    }
    /** Writes a serialized object to a file
     *
     *  @param context Application context
     *  @param fileName File name
     *  @param fileContents Object to write to file
     *  @param fileKey SecretKey used to CBC encrypt the serialized object
     *  @throws IOException IO error writing file
     */
 private static void writeObjectUsingDerivedKey(Context context, String fileName,
                                                Object fileContents, SecretKey fileKey)
         throws IOException {
     // Write to file
     ObjectOutputStream objOutputStream = null, clearObjOutputStream = null;
     ByteArrayOutputStream clearOutputStream = null;
     try {
         SmartCredentialSDK.logError("writeObjectToFileUsingDerivedKey Call"," for file:" + fileName);
         // Generate initialization vector
         byte[] iv = new byte[16];
         SecureRandom srand = null;
         try {
             // Failure to obtain SHA1PRNG is rethrown unchecked, because this method declares only
             // IOException.
             srand = SecureRandom.getInstance("SHA1PRNG");
         } catch (NoSuchAlgorithmException e) {
             throw new RuntimeException("SHA1PRNG secure random algorithm not supported");
         }
         srand.nextBytes(iv);

         // Open file for writing
         objOutputStream = new ObjectOutputStream(context.openFileOutput(fileName,
                 Context.MODE_PRIVATE));
         // The IV is written as a serialized byte[] ahead of the ciphertext, because
         // readObjectUsingDerivedKey reads it back with readObject first.
         objOutputStream.writeObject(iv);
         objOutputStream.flush();

         // Create AES/CBC/PKCS5Padding cipher
         Cipher cipher = null;
         try {
             cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         } catch (NoSuchAlgorithmException e) {
             throw new RuntimeException(
                     "AES/CBC/PKCS5Padding cipher algorithm not supported");
         } catch (NoSuchPaddingException e) {
             throw new RuntimeException(
                     "AES/CBC/PKCS5Padding cipher padding not supported");
         }
         try {
             cipher.init(Cipher.ENCRYPT_MODE, fileKey, new IvParameterSpec(iv));
         } catch (InvalidKeyException e) {
             throw new RuntimeException("Cipher key not supported: " +
                     e.toString());
         } catch (InvalidAlgorithmParameterException e) {
             throw new RuntimeException(
                     "IV parameter for cipher not supported: " + e.toString());
         }

         clearOutputStream = new ByteArrayOutputStream();
         // The object is serialized into memory and encrypted in a single doFinal. The ciphertext
         // therefore has a known size and can be stored as one byte[] object.
         clearObjOutputStream = new ObjectOutputStream(clearOutputStream);
         clearObjOutputStream.writeObject(fileContents);

         byte[] c = clearOutputStream.toByteArray();
         try {
             c = cipher.doFinal(c);
         } catch (BadPaddingException e) {
             throw new RuntimeException("Cipher padding not supported: " +
                     e.toString());
         } catch (IllegalBlockSizeException e) {
             throw new RuntimeException("Cipher block size not supported: " +
                     e.toString());
         }

         // The ciphertext goes into the same ObjectOutputStream as the IV, preserving the
         // IV-then-ciphertext order the reader expects.
         objOutputStream.writeObject(c);
         objOutputStream.flush();

     } finally {
         if (objOutputStream != null)
             objOutputStream.close();
         if (clearObjOutputStream != null)
             clearObjOutputStream.close();
         if (clearOutputStream != null)
             clearOutputStream.close();
     }
 }
    /** Writes a JSON string to a file
     *
     *  @param context Application context
     *  @param fileName File name
     *  @param fileKey SecretKey used to CBC encrypt JSON data, or null
     *      to indicate no encryption, then unencrypted JSON string
     *  @param jsonString JSON string to write to file
     *  @throws FileNotFoundException Could not write to file
     *  @throws UnsupportedEncodingException invalid encoding for file
     */
    public static void writeStringUsingDerivedKey(Context context, String fileName,
                                                   SecretKey fileKey, String jsonString)
            throws FileNotFoundException, UnsupportedEncodingException {
        try {
            // Write JSON data to file
            OutputStream outputStream = null;
            try {
                // Open file for writing
                outputStream = context.openFileOutput(fileName,
                        Context.MODE_PRIVATE);

                // If file key specified, generate initialization vector (IV) and
                // initialize cipher
                if (fileKey != null) {
                    byte[] iv = new byte[16];
                    // String files store the 16-byte IV as raw bytes, unlike object files, which
                    // serialize it. readStringUsingDerivedKey relies on this raw layout.
                    SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
                    outputStream.write(iv);
                    outputStream.flush();

                    // Initialize AES/CBC/PKCS5Padding cipher
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, fileKey, new IvParameterSpec(iv));

                    // Use cipher for file writing
                    outputStream = new CipherOutputStream(outputStream,
                            cipher);
                }

                // Write data to file
                outputStream.write(jsonString.getBytes("UTF-8"));
                outputStream.flush();
            }
            finally {

                if (outputStream!=null){
                    // When a cipher stream is in use, closing it runs doFinal and writes the final
                    // padded block. Skipping the close would leave the file unreadable.
                    outputStream.close();
                }
            }
        } catch (Throwable t) {
            // Other checked exceptions are passed on without being declared
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so any Throwable propagates unchanged.
        // The RuntimeException return type only lets callers write "throw rethrow(t)" so the
        // compiler sees the method ends.
        throw (T) thrown;
    }
}
