/*
 * Exposes native smart-card operations to a WebView page and relays the results back into it. The
 * page calls the @JavascriptInterface methods. Each one decodes its hex arguments, delegates to
 * the VirtualSmartCard installed by setCard, packs the outcome into a JSON object, and returns it
 * as a string argument of the page's triggerEventCallback under an event name such as
 * SCCrypto:encrypt. Every script goes through runJavascript, which loads it at once on the main
 * thread and otherwise posts it to the channel's handler. sendResponse, sendToolkitResponse,
 * resetCardComplete and notifyComplete instead hand a value to the owning JavaScriptCardChannel
 * and wake a thread waiting on its monitor.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.os.Looper;
import android.util.Log;

import java.security.Key;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solrator.identityGuard.mobilesc.sdk.HashAlgorithm;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

public class JavascriptBridge {

    /**
     * Card that every operation delegates to. It is null until setCard runs, and each setCard call
     * replaces it, except a forced call with the same card.
     */
    private VirtualSmartCard card;
    /**
     * Channel that owns the WebView, the handler and the result slots. It is package-visible
     * because PostJavascriptTask reads it, and it is the monitor that the response methods notify.
     */
    final JavaScriptCardChannel owner;

    public JavascriptBridge(JavaScriptCardChannel owner) {
        this.owner = owner;
    }

    /**
     * Static accessor that gives other classes in the package the current card; it returns null
     * before setCard.
     */
    public static VirtualSmartCard getCard(JavascriptBridge bridge) {
        return bridge.card;
    }

    /**
     * Static way into the private runJavascript. The script must be bare code, because
     * runJavascript adds the javascript: prefix itself.
     */
    public static void dispatchJavascript(JavascriptBridge bridge, String script) {
        bridge.runJavascript(script);
    }

    private void runJavascript(String script) {
        String jsUrl = "javascript:" + script;
        // The main looper's thread is the UI thread, so comparing it with the current thread
        // decides whether the load may happen right now.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            SdkLog.logInfo("JavaScriptSC", "Invoking JS from main event thread");
            JavaScriptCardChannel.getWebView(owner).loadUrl(jsUrl);
        } else {
            // Off the main thread the load is deferred to the channel's handler, so this method
            // returns before the script executes.
            JavaScriptCardChannel.getHandler(owner).post(new PostJavascriptTask(this, jsUrl));
        }
    }

    /**
     * Installs the card and pushes its saved state into the page. With force the state goes to the
     * toolkit loader; without it the state goes to the decryptor.
     */
    public void setCard(VirtualSmartCard card, boolean force) {
        // The toolkit already holds this card: only mark the page as loaded
        if (force && this.card == card) {
            JavaScriptCardChannel.getPageLoaded(owner).set(true);
            return;
        }

        this.card = card;

        if (card == null) {
            SdkLog.logError("JavaScriptSC", "Virtual Smart Card is null.");
        }

        // Loading state information
        String stateScript = null;
        SdkLog.logInfo("JavaScriptSC", "Retrieving state information.");
        // The state is read from the card on every call. A null or empty state sends no script and
        // only logs an error.
        String jsState = card.getState();
        if (jsState != null && jsState.length() > 0) {
            SdkLog.logInfo("JavaScriptSC", "Loaded jsState of length: " + jsState.length());
            // Escapes backslashes, line breaks and double quotes so the state fits inside the
            // double-quoted JS string literal built below.
            jsState = jsState.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\"", "\\\"");

            // The escaping above replaces backslashes before quotes so that the backslashes added
            // for quotes are not doubled. For example, the state a"b\ becomes a\"b\\, which JS
            // reads back as a"b\. Without force, the decryptor is initialised with a fixed key
            // literal, the state and the WARN level.
            if (force) {
                stateScript = "SmartcardToolkit.loadIdentity(\"" + jsState + "\")";
            } else {
                stateScript = "JSDecryptor.init(\"JS_DECRYPTOR_KEY\", \"" + jsState + "\", \"WARN\")";
            }
            // This script takes the same path as the callbacks, so off the main thread it runs
            // after setCard has returned.
            runJavascript(stateScript);

        } else {
            SdkLog.logError("JavaScriptSC", "No state for JavaScript Smart Credential!");
        }
    }

    /**
     * Computes a CMAC on the card from hex key and data and reports it as SCCrypto:cmac. A null
     * MAC from the card is reported as success false with no data. A JSONException is only logged,
     * and the page then gets no callback at all.
     */
    @android.webkit.JavascriptInterface
    public void cmac(String handle,
                     String algorithm,
                     String keyHex,
                     String dataHex) {
        SdkLog.logInfo("JavaScriptSC", "cmac invoked");
        byte[] key = ByteArrayCodec.fromHex(keyHex);
        byte[] data = ByteArrayCodec.fromHex(dataHex);
        JSONObject result = new JSONObject();
        try {
            byte[] mac = card.cmac(handle, algorithm, key, data);
            JSONArray macData = null;
            if (mac != null) {
                macData = ByteArrayCodec.toJsonArray(mac);
                result.put("success", true);
                result.put("data", macData);
            } else {
                result.put("success", false);
            }
            // The JSON text travels inside a JS string literal, so its double quotes are escaped;
            // for example {"success":false} is sent as {\"success\":false}.
            String script = "EntrustSC.triggerEventCallback(\"SCCrypto:cmac\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in cmac: " + e.getMessage());
        }
    }

    /**
     * Same flow as cmac, for decrypting with the key that handle names. A null plaintext becomes
     * success false, and the event is SCCrypto:decrypt.
     */
    @android.webkit.JavascriptInterface
    public void decrypt(String handle,
                        String algorithm,
                        String dataHex) {
        byte[] data = ByteArrayCodec.fromHex(dataHex);
        JSONObject result = new JSONObject();
        try {
            byte[] plainText = card.decrypt(handle, algorithm, data);
            JSONArray plainTextData = null;
            if (plainText != null) {
                plainTextData = ByteArrayCodec.toJsonArray(plainText);
                result.put("success", true);
                result.put("data", plainTextData);
            } else {
                result.put("success", false);
            }
            String script = "EntrustSC.triggerEventCallback(\"SCCrypto:decrypt\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in decrypt: " + e.getMessage());
        }
    }

    /**
     * Like decrypt, but passes an explicit IV to card.decryptIv; the result is reported as
     * SCCrypto:decryptIv.
     */
    @android.webkit.JavascriptInterface
    public void decryptIv(String handle,
                          String algorithm,
                          String ivHex,
                          String dataHex) {
        // The ivHex argument is decoded as the IV bytes, not looked up as a handle.
        byte[] iv = ByteArrayCodec.fromHex(ivHex);
        byte[] data = ByteArrayCodec.fromHex(dataHex);
        JSONObject result = new JSONObject();
        try {
            byte[] plainText = card.decryptIv(handle, algorithm, iv, data);
            JSONArray plainTextData = null;
            if (plainText != null) {
                plainTextData = ByteArrayCodec.toJsonArray(plainText);
                result.put("success", true);
                result.put("data", plainTextData);
            } else {
                result.put("success", false);
            }
            String script = "EntrustSC.triggerEventCallback(\"SCCrypto:decryptIv\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in decryptIv: " + e.getMessage());
        }
    }

    /**
     * Encrypts with the card's key for handle. A null cipher text is reported as success false
     * under SCCrypto:encrypt.
     */
    @android.webkit.JavascriptInterface
    public void encrypt(String handle,
                        String algorithm,
                        String dataHex) {
        byte[] data = ByteArrayCodec.fromHex(dataHex);
        JSONObject result = new JSONObject();
        try {
            byte[] cipherText = card.encrypt(handle, algorithm, data);
            JSONArray cipherTextData = null;
            if (cipherText != null) {
                cipherTextData = ByteArrayCodec.toJsonArray(cipherText);
                result.put("success", true);
                result.put("data", cipherTextData);
            } else {
                result.put("success", false);
            }
            String script = "EntrustSC.triggerEventCallback(\"SCCrypto:encrypt\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in encrypt: " + e.getMessage());
        }
    }

    /**
     * Encryption with an explicit IV. The result goes to SCCrypto:encryptIv with the same success
     * and data fields as encrypt.
     */
    @android.webkit.JavascriptInterface
    public void encryptIv(String handle,
                          String algorithm,
                          String ivHex,
                          String dataHex) {
        // As in decryptIv, ivHex carries the IV in hex.
        byte[] iv = ByteArrayCodec.fromHex(ivHex);
        byte[] data = ByteArrayCodec.fromHex(dataHex);
        JSONObject result = new JSONObject();
        try {
            byte[] cipherText = card.encryptIv(handle, algorithm, iv, data);
            JSONArray cipherTextData = null;
            if (cipherText != null) {
                cipherTextData = ByteArrayCodec.toJsonArray(cipherText);
                result.put("success", true);
                result.put("data", cipherTextData);
            } else {
                result.put("success", false);
            }
            String script = "EntrustSC.triggerEventCallback(\"SCCrypto:encryptIv\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in encrypt: " + e.getMessage());
        }
    }

    /**
     * Generates a key pair on the card and returns its handle; the keyParams hex is decoded and
     * passed to the card as key data. The result always sets success true, whatever handle comes
     * back.
     */
    @android.webkit.JavascriptInterface
    public void genKeyPair(String algorithm,
                           int size,
                           String keyParams) {
        SdkLog.logInfo("JavaScriptSC", "genKeyPair invoked");
        byte[] keyData = ByteArrayCodec.fromHex(keyParams);
        String handle = card.generateKeyPair(algorithm, size, keyData);
        Key key = card.getPublicKey(handle);
        JSONObject result = new JSONObject();
        try {
            result.put("success", true);
            result.put("handle", handle);
            // Only RSA keys have their public parts exported; other algorithms return just the
            // handle. BigInteger.toByteArray gives two's-complement bytes, so a modulus whose top
            // bit is set carries a leading zero byte. For example, a 2048-bit modulus becomes 257
            // bytes, and exponent 65537 becomes 01 00 01.
            if (key.getAlgorithm().equals("RSA")) {
                RSAPublicKey publicKey = (RSAPublicKey) key;
                result.put("modulus", ByteArrayCodec.toJsonArray(publicKey.getModulus().toByteArray()));
                result.put("exponent", ByteArrayCodec.toJsonArray(publicKey.getPublicExponent().toByteArray()));
            }
            String script = "EntrustSC.triggerEventCallback(\"SCCrypto:genKeyPair\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in genKeyPair: " + e.getMessage());
        }
    }

    /**
     * Returns the bytes stored under handle as SCStorage:getData. There is no null check, so
     * success is always true whenever the callback is sent.
     */
    @android.webkit.JavascriptInterface
    public void getData(String handle) {
        byte[] data = card.getData(handle);
        JSONArray dataArray = ByteArrayCodec.toJsonArray(data);
        JSONObject result = new JSONObject();
        try {
            result.put("success", true);
            result.put("data", dataArray);
            String script = "EntrustSC.triggerEventCallback(\"SCStorage:getData\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in getData: " + e.getMessage());
        }
    }

    /**
     * Hashes in Java without touching the card. With isRaw, data is treated as text and its UTF-8
     * bytes are hashed; otherwise data is hex. Unlike the other calls, the callback is sent even
     * after a failure, because every exception is caught and turned into success false. The throws
     * clause covers result.put inside the catch.
     */
    @android.webkit.JavascriptInterface
    public void hash(String algorithm, String data, boolean isRaw) throws JSONException {
        JSONObject result = new JSONObject();
        SdkLog.logInfo("JavaScriptSC", "hash invoked");
        try {
            byte[] bytes;
            if (isRaw) {
                // One pair of enclosing double quotes is stripped; for example "abc" becomes abc,
                // which hashes as 3 bytes. An empty string makes charAt throw, and the catch then
                // reports success false.
                if (data.charAt(0) == '"'
                        && data.charAt(data.length() - 1) == '"') {
                    data = data.substring(1, data.length() - 1);
                }
                bytes = data.getBytes("UTF-8");
            } else {
                bytes = ByteArrayCodec.fromHex(data);
            }

            MessageDigest digest = null;
            // Names are compared case-insensitively against the HashAlgorithm constants, so sha256
            // and SHA256 select the same branch. MessageDigest.getInstance receives the constant's
            // own string, not the caller's.
            if (algorithm.equalsIgnoreCase(HashAlgorithm.SHA1.toString())) {
                digest = MessageDigest.getInstance(HashAlgorithm.SHA1.toString());
            } else if (algorithm.equalsIgnoreCase(HashAlgorithm.SHA224.toString())) {
                digest = MessageDigest.getInstance(HashAlgorithm.SHA224.toString());
            } else if (algorithm.equalsIgnoreCase(HashAlgorithm.SHA256.toString())) {
                digest = MessageDigest.getInstance(HashAlgorithm.SHA256.toString());
            } else if (algorithm.equalsIgnoreCase(HashAlgorithm.SHA384.toString())) {
                digest = MessageDigest.getInstance(HashAlgorithm.SHA384.toString());
            } else if (algorithm.equalsIgnoreCase(HashAlgorithm.SHA512.toString())) {
                digest = MessageDigest.getInstance(HashAlgorithm.SHA512.toString());
            } else if (algorithm.equalsIgnoreCase(HashAlgorithm.MD5.toString())) {
                digest = MessageDigest.getInstance(HashAlgorithm.MD5.toString());
            } else {
                // An unknown name leaves digest null. No hashing is done, and the callback carries
                // only success false.
                result.put("success", false);
                this.logError("Invalid hash algorithm: " + algorithm);
            }
            if (digest != null) {
                digest.update(bytes);
                byte[] digestData = digest.digest();
                JSONArray digestArray = null;
                if (digestData != null) {
                    digestArray = ByteArrayCodec.toJsonArray(digestData);
                    result.put("success", true);
                    result.put("data", digestArray);
                } else {
                    result.put("success", false);

                }
            }
        } catch (Exception e) {
            this.logError("Caught exception in AndroidSC.hash() with message: " + e.getMessage());
            result.put("success", false);
        }
        // Reached on every path, success or failure, once the try block ends.
        String script = "EntrustSC.triggerEventCallback(\"SCCrypto:hash\", \"" + result.toString().replace("\"", "\\\"") + "\")";
        runJavascript(script);
    }

    /**
     * HMAC counterpart of cmac, reported as SCCrypto:hmac. Key and data are hex, and a null MAC
     * gives success false.
     */
    @android.webkit.JavascriptInterface
    public void hmac(String handle,
                     String algorithm,
                     String keyHex,
                     String dataHex) {

        SdkLog.logInfo("JavaScriptSC", "hmac invoked.");
        byte[] key = ByteArrayCodec.fromHex(keyHex);
        byte[] data = ByteArrayCodec.fromHex(dataHex);
        JSONObject result = new JSONObject();
        try {
            byte[] mac = card.hmac(handle, algorithm, key, data);
            JSONArray macData = null;
            if (mac != null) {
                macData = ByteArrayCodec.toJsonArray(mac);
                result.put("success", true);
                result.put("data", macData);
            } else {
                result.put("success", false);
            }
            String script = "EntrustSC.triggerEventCallback(\"SCCrypto:hmac\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in hmac:", e);
        }
    }

    /**
     * keyParamsString must be JSON array text, which is parsed and handed to the card. Malformed
     * text throws a JSONException that is only logged, leaving the page without an
     * SCCrypto:importKeyPair callback.
     */
    @android.webkit.JavascriptInterface
    public void importKeyPair(String algorithm,
                              int size,
                              String keyParamsString) {
        SdkLog.logInfo("JavaScriptSC", "importKeyPair invoked");
        try {
            JSONArray jsonParams = new JSONArray(keyParamsString);
            String handle = card.importKeyPair(algorithm, size, jsonParams);
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("handle", handle);
            String script = "EntrustSC.triggerEventCallback(\"SCCrypto:importKeyPair\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in importKeyPair: " + e.getMessage());
        }
    }

    /**
     * Logging entry points for the page; the JS -> prefix marks lines that came from script. hash
     * also calls logError directly for its own errors.
     */
    @android.webkit.JavascriptInterface
    public void logError(String message) {
        SdkLog.logError("JavaScriptSC", "JS -> " + message);
    }

    @android.webkit.JavascriptInterface
    public void logInfo(String message) {
        SdkLog.logInfo("JavaScriptSC", "JS -> " + message);
    }

    @android.webkit.JavascriptInterface
    public void logWarning(String message) {
        SdkLog.logWarning("JavaScriptSC", "JS -> " + message);
    }

    /**
     * MAC from card.macRetail over hex key and data. There is no null check, so success is always
     * true in the SCCrypto:mac3Ot3DESRetail callback.
     */
    @android.webkit.JavascriptInterface
    public void mac3Ot3DESRetail(String handle,
                                 String keyHex,
                                 String dataHex) {
        byte[] key = ByteArrayCodec.fromHex(keyHex);
        byte[] data = ByteArrayCodec.fromHex(dataHex);
        JSONArray mac = ByteArrayCodec.toJsonArray(card.macRetail(handle, key, data));
        JSONObject result = new JSONObject();
        try {
            result.put("success", true);
            result.put("data", mac);
            String script = "EntrustSC.triggerEventCallback(\"SCCrypto:mac3Ot3DESRetail\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in mac3Ot3DESRetail: " + e.getMessage());
        }
    }

    /**
     * MAC from card.macTdes over the hex data with the key behind handle. It is reported as
     * SCCrypto:mac3Ot3TDES, with success always true.
     */
    @android.webkit.JavascriptInterface
    public void mac3Ot3TDES(String handle,
                            String dataHex) {
        byte[] data = ByteArrayCodec.fromHex(dataHex);
        JSONArray dataArray = ByteArrayCodec.toJsonArray(card.macTdes(handle, data));
        JSONObject result = new JSONObject();
        try {
            result.put("success", true);
            result.put("data", dataArray);
            String script = "EntrustSC.triggerEventCallback(\"SCCrypto:mac3Ot3TDES\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in mac3Ot3TDES: " + e.getMessage());
        }
    }

    /**
     * Called by the page once it is ready. It sets the channel's page-loaded flag and wakes one
     * thread waiting on the channel.
     */
    @android.webkit.JavascriptInterface
    public void notifyComplete() {
        // The flag is set while the owner's monitor is held, so a thread woken by notify sees it
        // set. Calling notify outside synchronized would throw IllegalMonitorStateException.
        synchronized (owner) {
            JavaScriptCardChannel.getPageLoaded(owner).set(true);
            owner.notify();
        }
    }

    /**
     * Stores the hex-decoded bytes on the card and returns the new handle, which getData and
     * removeData take later.
     */
    @android.webkit.JavascriptInterface
    public void putData(String data) {
        byte[] rawData = ByteArrayCodec.fromHex(data);
        String handle = card.putData(rawData);
        JSONObject result = new JSONObject();
        try {
            result.put("success", true);
            result.put("handle", handle);
            String script = "EntrustSC.triggerEventCallback(\"SCStorage:putData\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in putData: " + e.getMessage());
        }
    }

    /**
     * Stores a raw symmetric key on the card. The returned handle names that key in later card
     * calls.
     */
    @android.webkit.JavascriptInterface
    public void putSymmetricKey(String keyHex) {
        SdkLog.logInfo("JavaScriptSC", "putSymmetricKey invoked");
        byte[] key = ByteArrayCodec.fromHex(keyHex);
        String handle = card.putSymmetricKey(key);
        JSONObject result = new JSONObject();
        try {
            result.put("success", true);
            result.put("handle", handle);
            String script = "EntrustSC.triggerEventCallback(\"SCCrypto:putSymmetricKey\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in putSymmetricKey: " + e.getMessage());
        }
    }

    /**
     * Fills a new buffer of size bytes through card.randomBytes, starting at offset 0. size must
     * not be negative, or the array allocation throws.
     */
    @android.webkit.JavascriptInterface
    public void randomBytes(int size) {
        byte[] buffer = new byte[size];
        card.randomBytes(buffer, 0x0, size);
        JSONArray dataArray = ByteArrayCodec.toJsonArray(buffer);
        JSONObject result = new JSONObject();
        try {
            result.put("success", true);
            result.put("data", dataArray);
            String script = "EntrustSC.triggerEventCallback(\"SCCrypto:randomBytes\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in randomBytes: " + e.getMessage());
        }
    }

    /**
     * Deletes stored data. Unlike removeSymmetricKey, this method and removeKeyPair send no
     * callback to the page.
     */
    @android.webkit.JavascriptInterface
    public void removeData(String handle) {
        card.removeData(handle);
    }

    @android.webkit.JavascriptInterface
    public void removeKeyPair(String handle) {
        SdkLog.logInfo("JavaScriptSC", "removeKeyPair invoked");
        card.removeKeyPair(handle);
    }

    /**
     * Deletes a symmetric key and confirms with SCCrypto:removeSymmetricKey, carrying only success
     * true.
     */
    @android.webkit.JavascriptInterface
    public void removeSymmetricKey(String handle) {
        SdkLog.logInfo("JavaScriptSC", "removeSymmetricKey invoked");
        card.removeSymmetricKey(handle);
        JSONObject result = new JSONObject();
        try {
            result.put("success", true);
            String script = "EntrustSC.triggerEventCallback(\"SCCrypto:removeSymmetricKey\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in removeSymmetricKey: " + e.getMessage());
        }
    }

    /**
     * Receives the page's reset result as a string, stores it in the channel and wakes one waiter,
     * under the owner's lock as in notifyComplete.
     */
    @android.webkit.JavascriptInterface
    public void resetCardComplete(String complete) {
        synchronized (owner) {
            JavaScriptCardChannel.setResetResult(owner, complete);
            owner.notify();
        }
    }

    /**
     * Persists the page's state string through the card. Any exception is logged with its stack
     * trace and is not passed back to the script.
     */
    @android.webkit.JavascriptInterface
    public void saveState(String jsState) {
        try {
            card.saveState(jsState);
        } catch (Exception e) {
            SdkLog.logError("JavaScriptSC", "Failure while saving state: " + e.toString() + " -> " + Log.getStackTraceString(e));
        }
    }

    /**
     * Receives the page's transceive response as hex. It is decoded to bytes and stored in the
     * channel before one waiter is woken.
     */
    @android.webkit.JavascriptInterface
    public void sendResponse(String responseHex) {
        synchronized (owner) {
            JavaScriptCardChannel.setTransceiveResult(owner, ByteArrayCodec.fromHex(responseHex));
            owner.notify();
        }
    }

    /**
     * Like sendResponse, but the toolkit's reply is stored as the raw string, without hex
     * decoding.
     */
    @android.webkit.JavascriptInterface
    public void sendToolkitResponse(String response) {
        synchronized (owner) {
            JavaScriptCardChannel.setResult(owner, response);
            owner.notify();
        }
    }

    /**
     * Signs hex data with the key behind handle and reports SCCrypto:sign, with success always
     * true.
     */
    @android.webkit.JavascriptInterface
    public void sign(String handle, String algorithm, String dataHex) {
        SdkLog.logInfo("JavaScriptSC", "sign invoked");
        byte[] data = ByteArrayCodec.fromHex(dataHex);
        // Signing goes through card.decrypt, which with an RSA key pair is the private key operation.
        JSONArray signature = ByteArrayCodec.toJsonArray(card.decrypt(handle, algorithm, data));
        JSONObject result = new JSONObject();
        try {
            result.put("success", true);
            result.put("data", signature);
            String script = "EntrustSC.triggerEventCallback(\"SCCrypto:sign\", \"" + result.toString().replace("\"", "\\\"") + "\")";
            runJavascript(script);
        } catch (JSONException e) {
            SdkLog.logError("JavaScriptSC", "Caught JSONException in sign: " + e.getMessage());
        }
    }
}
