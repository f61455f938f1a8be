/*
 * Drives a virtual smart card that runs as a JavaScript page inside a WebView. Most card
 * operations build a javascript: URL, post a task that loads it on the main thread, and then block
 * the calling thread on this object's monitor until a result field is filled in. The fields
 * pageLoaded, result, transceiveResult and resetResult carry those hand-offs; they are reached
 * through the static accessors and cleared just before each request. getInstance keeps one shared
 * channel: on the first call it creates the WebView and loads the card, and on later calls it only
 * swaps the card. handleEncodeCommand turns colon-separated encode commands into APDU exchanges
 * with the page and returns colon-separated replies.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.solrator.identityGuard.mobilesc.sdk.SmartCredentialSDK;
import com.solrator.identityGuard.mobilesc.sdk.SdkState;
import com.solrator.identityGuard.mobilesc.sdk.crypto.android.CryptoInitializer;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.Base64Codec;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptCardChannel {
    /**
     * Bridge registered in the page under the name "Android"; each constructor creates it, and it
     * receives the card through setCard.
     */
    private JavascriptBridge jsInterface;
    /**
     * Cleared before each wait for the page or for its card script; the loops in loadCredential
     * and initScriptAndWait exit only when a wake-up finds it true.
     */
    private AtomicBoolean pageLoaded = new AtomicBoolean();
    /**
     * Null until loadCredential creates it, either directly or through CreateWebViewTask; every
     * posted task dereferences it, so no operation may run before loadCredential.
     */
    private WebView webView;
    /**
     * Bound to the main looper, so every posted task runs on the main thread, where the WebView is
     * created and driven.
     */
    private Handler handler;
    /**
     * Null means pending: transceive and transceiveToolkit null it, post their script and loop
     * until it is non-null, so the two calls must not overlap.
     */
    private byte[] transceiveResult;
    /**
     * Shared by every string-returning operation as its pending marker and answer, so only one
     * such operation may be outstanding per channel at a time.
     */
    private String result;
    /**
     * Pending marker for reset and disconnectAndReset; its value is only tested for null and never
     * returned.
     */
    private String resetResult;
    /**
     * Channel shared by all getInstance callers; it is created on the first call.
     */
    private static JavaScriptCardChannel instance;

    /**
     * Leaves webView null, so loadCredential must run before any operation. The crypto setup runs
     * only while SdkState reports it is not initialized and then marks it, so later channels skip
     * it.
     */
    public JavaScriptCardChannel(Context context) {
        SdkState state = SdkState.getInstance();
        if(!state.isInitialized()) {
            CryptoInitializer.initialize();
            state.setInitialized(true);
        }

        // The handler uses the main looper even when the constructor runs on a background thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.jsInterface = new JavascriptBridge(this);
    }

    /**
     * Used only by getInstance. On top of the public constructor's setup, it loads the card page
     * and blocks until the card script has run.
     */
    private JavaScriptCardChannel(Context context, VirtualSmartCard card) {
        SdkState state = SdkState.getInstance();
        if(!state.isInitialized()) {
            CryptoInitializer.initialize();
            state.setInitialized(true);
        }

        this.handler = new Handler(Looper.getMainLooper());
        this.jsInterface = new JavascriptBridge(this);
        this.loadCredential(card, context);
    }

    // Accessors used by the JavaScript bridge and the posted tasks.
    public static WebView getWebView(JavaScriptCardChannel channel) {
        return channel.webView;
    }

    /**
     * Returns the value it stores, as the other setters do.
     */
    public static WebView setWebView(JavaScriptCardChannel channel, WebView webView) {
        channel.webView = webView;
        return webView;
    }

    /**
     * A non-null value here is what lets the string operations leave their wait loop; the waiting
     * caller also needs a notify on the channel to wake up.
     */
    public static String setResult(JavaScriptCardChannel channel, String result) {
        channel.result = result;
        return result;
    }

    public static byte[] setTransceiveResult(JavaScriptCardChannel channel, byte[] transceiveResult) {
        channel.transceiveResult = transceiveResult;
        return transceiveResult;
    }

    public static JavascriptBridge getJsInterface(JavaScriptCardChannel channel) {
        return channel.jsInterface;
    }

    public static String setResetResult(JavaScriptCardChannel channel, String resetResult) {
        channel.resetResult = resetResult;
        return resetResult;
    }

    public static Handler getHandler(JavaScriptCardChannel channel) {
        return channel.handler;
    }

    /**
     * Returns the live flag rather than a copy, so a set through this reference is what the
     * page-load waits observe.
     */
    public static AtomicBoolean getPageLoaded(JavaScriptCardChannel channel) {
        return channel.pageLoaded;
    }

    /**
     * The first call builds the channel, which creates the WebView and loads the card; later calls
     * ignore context and only hand the new card to the loaded page, waiting for its script. In
     * both cases the FIPS and connection settings are posted again, so the page picks up changed
     * SDK settings on the next call.
     */
    public static JavaScriptCardChannel getInstance(Context context, VirtualSmartCard card) {
        if(instance == null) {
            instance = new JavaScriptCardChannel(context, card);
        } else {
            instance.initScriptAndWait(card);
        }

        instance.applyFipsMode();
        instance.applyConnectionType();
        return instance;
    }

    /**
     * Reads the SDK FIPS flag and posts SetFipsSupportedTask with it without waiting, so the
     * setting takes effect only when the main thread runs the task.
     */
    private void applyFipsMode() {
        boolean fipsCompliant = SmartCredentialSDK.isFips140Compliant();
        if(fipsCompliant) {
            SdkLog.logInfo("JavaScriptSC", "Enabling FIPS mode.");
        } else {
            SdkLog.logInfo("JavaScriptSC", "Disabling FIPS mode.");
        }

        this.handler.post(new SetFipsSupportedTask(this, fipsCompliant));
    }

    /**
     * Posts the connection type only when the SDK returns a non-empty value; a null or empty value
     * posts nothing.
     */
    public void applyConnectionType() {
        String connectionType = SmartCredentialSDK.getConnectionType();
        if(connectionType != null && !connectionType.equals("")) {
            SdkLog.logInfo("JavaScriptSC", "Connection Type set to:" + connectionType);
            this.handler.post(new SetConnectionTypeTask(this, connectionType));
        }

    }

    /**
     * Reuses the loaded page: it hands the card to the bridge with true as the second argument and
     * waits until the flag turns true again. An interrupt ends the wait early, and the method
     * returns as if the script had finished.
     */
    private void initScriptAndWait(VirtualSmartCard card) {
        // Cleared before setCard so that a true left over from the earlier load cannot end the
        // wait at once.
        this.pageLoaded.set(false);
        this.jsInterface.setCard(card, true);
        synchronized(this) {
            while(true) {
                if(this.pageLoaded.get()) {
                    break;
                }

                try {
                    SdkLog.logInfo("JavaScriptSC", "Waiting for JavaScript code to run");
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "Waiting for JavaScript code to run was interrupted!");
                    break;
                }
            }

        }
    }

    /**
     * Waits twice in order: first for the page itself, then, after clearing the flag, for the
     * script started by setCard(card, false). An interrupt during the first wait returns without
     * ever calling setCard; an interrupt during the second wait just stops waiting.
     */
    public void loadCredential(VirtualSmartCard card, Context context) {
        SdkLog.logInfo("JavaScriptSC", "Loading credential: file:///android_asset/www/androidsc.html");
        // A WebView must be created and used on the main thread, so it is built here only when the
        // caller is already on that thread; otherwise CreateWebViewTask builds it through the
        // handler.
        if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
            SdkLog.logInfo("JavaScriptSC", "Loading URL directly on main event thread");
            this.webView = new WebView(context);
            this.webView.setWebChromeClient(new CardChromeClient(this));
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.addJavascriptInterface(this.jsInterface, "Android");
            this.webView.loadUrl("file:///android_asset/www/androidsc.html");
        } else {
            this.handler.post(new CreateWebViewTask(this, context));
        }

        // The flag is checked again after each wake-up because wait can return without the flag
        // having changed.
        synchronized(this) {
            while(!this.pageLoaded.get()) {
                try {
                    SdkLog.logInfo("JavaScriptSC", "Waiting for page to be loaded");
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "Waiting for page to be loaded was interrupted!");
                    return;
                }
            }
        }

        SdkLog.logInfo("JavaScriptSC", "About to initialize the JS interface.");
        // Clearing the flag again lets the same flag first signal the page load and then signal
        // the end of the card script.
        this.pageLoaded.set(false);
        this.jsInterface.setCard(card, false);
        synchronized(this) {
            while(true) {
                if(this.pageLoaded.get()) {
                    break;
                }

                try {
                    SdkLog.logInfo("JavaScriptSC", "Waiting for JavaScript code to run");
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "Waiting for JavaScript code to run was interrupted!");
                    break;
                }
            }

        }
    }

    /**
     * Does not wait: it builds {"isAuthenticated":true} or false and dispatches it through the
     * bridge, and a JSONException is only printed.
     */
    public void setAuthenticated(boolean authenticated) {
        JSONObject json = new JSONObject();

        try {
            json.put("isAuthenticated", authenticated);
            JavascriptBridge.dispatchJavascript(this.jsInterface, "SmartcardToolkit.setAuthenticatedPIN( " + json + ")");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Like the other blocking calls, this must run off the main thread: the posted task runs on
     * the main looper, and waiting there would stop it from ever running. The resetResult value is
     * only a completion signal.
     */
    public void reset() {
        this.resetResult = null;
        this.handler.post(new ResetCardTask(this));
        synchronized(this) {
            while(this.resetResult == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "The reset call was interrupted!");
                    break;
                }
            }

        }
    }

    /**
     * The PIN goes through ByteArrayCodec.escapeQuotes with the double-quote character before it
     * is placed inside the JSON string. For PIN 1234 the script is
     * javascript:SmartcardToolkit.verifyPin({"pin": "1234"}). The method returns null if it is
     * interrupted before the page answers.
     */
    public String verifyPin(String pin) {
        SdkLog.logInfo("JavaScriptSC", "Begin verify PIN.");
        String escapedPin = ByteArrayCodec.escapeQuotes(pin, '\"');
        // Cleared before posting so that an answer left from an earlier call cannot satisfy this
        // wait.
        this.result = null;
        String params = "{\"pin\": \"" + escapedPin + "\"}";
        final String script = "javascript:SmartcardToolkit.verifyPin(" + params + ")";
        this.handler.post(new VerifyPinTask(this, script));
        synchronized(this) {
            while(this.result == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "The verify PIN call was interrupted.");
                    break;
                }
            }

            return this.result;
        }
    }

    /**
     * Works like verifyPin but adds pinType as the JSON string "0x00". For PIN 1234 the parameters
     * are {"pin": "1234", "pinType":"0x00"}.
     */
    public String verifyGlobalPin(String pin) {
        SdkLog.logInfo("JavaScriptSC", "Begin verify global PIN.");
        String escapedPin = ByteArrayCodec.escapeQuotes(pin, '\"');
        this.result = null;
        String params = "{\"pin\": \"" + escapedPin + "\", " + "\"" + "pinType" + "\"" + ":" + "\"" + "0x00" + "\"" + "}";
        final String script = "javascript:SmartcardToolkit.verifyPin(" + params + ")";
        this.handler.post(new VerifyGlobalPinTask(this, script));
        synchronized(this) {
            while(this.result == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "The verify global PIN call was interrupted.");
                    break;
                }
            }

            return this.result;
        }
    }

    /**
     * Sends {"response": ..., "newPin": ...} to SmartcardToolkit.unblockPinResponse, escaping
     * double quotes only in the new PIN. Because the loop never breaks, the method returns only
     * after result has been set.
     */
    public String unblockPin(String response, String newPin) {
        String escapedNewPin = ByteArrayCodec.escapeQuotes(newPin, '\"');
        this.result = null;
        final String script = "javascript:SmartcardToolkit.unblockPinResponse({\"response\": \"" + response + "\", \"newPin\": \"" + escapedNewPin + "\"})";
        this.handler.post(new UnblockPinResponseTask(this, script));
        synchronized(this) {
            // Keeps waiting for the result even when interrupted.
            while(this.result == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "The unblock PIN response call was interrupted.");
                }
            }

            return this.result;
        }
    }

    /**
     * Runs SmartcardToolkit.unblockPinChallenge() with no arguments through
     * UnblockPinChallengeTask and returns the page's answer; there is no timeout, and an interrupt
     * does not end the wait.
     */
    public String unblockPinChallenge() {
        this.result = null;
        this.handler.post(new UnblockPinChallengeTask(this));
        synchronized(this) {
            // Keeps waiting for the result even when interrupted.
            while(this.result == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "The unblock PIN challenge call was interrupted.");
                }
            }

            return this.result;
        }
    }

    /**
     * Both PINs have their quotes escaped. pinType is written as the bare JavaScript number
     * literal 0x80, not as a string as in verifyGlobalPin. For 1234 and 5678 the call is
     * SmartcardToolkit.changePin({"pin": "1234", "pinType": 0x80, "newPin": "5678"}).
     */
    public String changePin(String pin, String newPin) {
        String escapedPin = ByteArrayCodec.escapeQuotes(pin, '\"');
        String escapedNewPin = ByteArrayCodec.escapeQuotes(newPin, '\"');
        this.result = null;
        final String script = "javascript:SmartcardToolkit.changePin({\"pin\": \"" + escapedPin + "\", \"pinType\": 0x80, \"newPin\": \"" + escapedNewPin + "\"})";
        this.handler.post(new ChangePinTask(this, script));
        synchronized(this) {
            while(this.result == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "The change PIN call was interrupted.");
                    break;
                }
            }

            return this.result;
        }
    }

    /**
     * Posts SelectPivTask, which gets no script from this method, and waits on result like the
     * other string operations.
     */
    public String selectPiv() {
        this.result = null;
        this.handler.post(new SelectPivTask(this));
        synchronized(this) {
            while(this.result == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "The select PIV call was interrupted.");
                    break;
                }
            }

            return this.result;
        }
    }

    /**
     * Inserts challenge and hashAlg between quotes as they are given, and fixes keyReference to
     * 0x9a and dataTag to [0x5f, 0xc1, 0x05] as JavaScript number literals; signHash and signData
     * use the same values.
     */
    public String authenticate(String challenge, String hashAlg) {
        this.result = null;
        String params = "{\"challenge\": \"" + challenge + "\", " + "\"" + "hashAlg" + "\": \"" + hashAlg + "\", " + "\"" + "keyReference" + "\": 0x9a" + ", \"dataTag\": [0x5f, 0xc1, 0x05]" + "}";
        final String script = "javascript:SmartcardToolkit.authenticate(" + params + ")";
        this.handler.post(new AuthenticateTask(this, script));
        synchronized(this) {
            while(this.result == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "The authenticate call was interrupted.");
                    break;
                }
            }

            return this.result;
        }
    }

    /**
     * The hash is inserted as the array text from ByteArrayCodec.toJsonArray rather than as a
     * quoted string. The posted anonymous Runnable reads webView only when it runs on the main
     * thread.
     */
    public String signHash(byte[] hash, String hashAlg) {
        this.result = null;
        String params = "{\"hash\": " + ByteArrayCodec.toJsonArray(hash) + ", " + "\"" + "hashAlg" + "\": \"" + hashAlg + "\", " + "\"" + "keyReference" + "\": 0x9a" + ", \"dataTag\": [0x5f, 0xc1, 0x05]" + "}";
        final String script = "javascript:SmartcardToolkit.signHash(" + params + ")";
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                JavaScriptCardChannel.getWebView(JavaScriptCardChannel.this).loadUrl(script);
            }
        });
        synchronized(this) {
            while(this.result == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "The sign hash call was interrupted.");
                    break;
                }
            }

            return this.result;
        }
    }

    /**
     * Takes the same parameters as signHash, with data in place of hash, and sends them to
     * SmartcardToolkit.signData.
     */
    public String signData(byte[] data, String hashAlg) {
        this.result = null;
        String params = "{\"data\": " + ByteArrayCodec.toJsonArray(data) + ", " + "\"" + "hashAlg" + "\": \"" + hashAlg + "\", " + "\"" + "keyReference" + "\": 0x9a" + ", \"dataTag\": [0x5f, 0xc1, 0x05]" + "}";
        final String script = "javascript:SmartcardToolkit.signData(" + params + ")";
        this.handler.post(new SignDataTask(this, script));
        synchronized(this) {
            while(this.result == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "The sign data call was interrupted.");
                    break;
                }
            }

            return this.result;
        }
    }

    /**
     * keyReference and dataTag are inserted without quotes, so they must be JavaScript
     * expressions. Passing "0x9a" and "[0x5f, 0xc1, 0x05]" reproduces signData's parameters,
     * except that there is no space after those two colons.
     */
    public String signDataWithTag(byte[] data, String hashAlg, String keyReference, String dataTag) {
        this.result = null;
        String params = "{\"data\": " + ByteArrayCodec.toJsonArray(data) + ", \"hashAlg\": \"" + hashAlg + "\", \"keyReference\":" + keyReference + ", \"dataTag\":" + dataTag + "}";
        final String script = "javascript:SmartcardToolkit.signData(" + params + ")";
        this.handler.post(new SignDataTagTask(this, script));
        synchronized(this) {
            while(this.result == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "The sign data call was interrupted.");
                    break;
                }
            }

            return this.result;
        }
    }

    /**
     * ByteArrayCodec.toIntArrayString renders the command bytes as the single argument of the
     * page's transceive function, and RunJavascriptTask posts the script. The caller gets null if
     * it is interrupted before transceiveResult is set.
     */
    public byte[] transceive(byte[] command) {
        this.transceiveResult = null;
        String scriptArgument = ByteArrayCodec.toIntArrayString(command);
        final String script = "javascript:EntrustSC.transceive(" + scriptArgument + ")";
        this.handler.post(new RunJavascriptTask(this, script));
        synchronized(this) {
            while(this.transceiveResult == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "The transceive call was interrupted!");
                    break;
                }
            }

            return this.transceiveResult;
        }
    }

    /**
     * Differs from transceive only in the extra "toolkit" argument and in posting
     * EvaluateScriptTask. processCommandApdu sends every APDU from an encode command through this
     * method.
     */
    public byte[] transceiveToolkit(byte[] command) {
        this.transceiveResult = null;
        String scriptArgument = ByteArrayCodec.toIntArrayString(command);
        final String script = "javascript:EntrustSC.transceive(" + scriptArgument + ", \"toolkit\")";
        this.handler.post(new EvaluateScriptTask(this, script));
        synchronized(this) {
            while(this.transceiveResult == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    SdkLog.logWarning("JavaScriptSC", "The transceive call was interrupted!");
                    break;
                }
            }

            return this.transceiveResult;
        }
    }

    /**
     * Does nothing when the bridge holds no card; otherwise it posts ResetToolkitCardTask and
     * blocks on resetResult, as reset does.
     */
    public void disconnectAndReset() {
        if(JavascriptBridge.getCard(this.jsInterface) != null) {
            this.resetResult = null;
            this.handler.post(new ResetToolkitCardTask(this));
            synchronized(this) {
                while(this.resetResult == null) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        SdkLog.logWarning("JavaScriptSC", "The reset call was interrupted!");
                        break;
                    }
                }

            }
        }
    }

    // Handles a colon-separated encode command and returns the colon-separated response, or null.
    public String handleEncodeCommand(String message) throws Exception {
        // Commands are compared ignoring case, so "connect" matches CONNECT. The method returns
        // null for ABORT_ENCODING, for a blank command and for any unknown command.
        String command = this.extractEncodeCommand(message);
        SdkLog.logInfo("JavaScriptSC", "Received encode command = " + command);
        if(command == null) {
            return null;
        } else {
            // A one-element array lets the single-APDU commands share the decode below; the
            // aggregated branch replaces it with one entry per APDU.
            String[] payloads = new String[]{""};
            if(command.equalsIgnoreCase("COMMAND_APDU_AGGREGATED")) {
                payloads = this.splitAggregatedApdus(message);
                SdkLog.logInfo("JavaScriptSC", "Received aggregated encode command = " + command + " with " + payloads.length + " APDUs.");
            } else {
                payloads[0] = this.extractApduPayload(message);
            }

            // Decodes the first payload before the command is known, so even commands that ignore
            // it pass through this step; an aggregated command with no payload has none.
            byte[] apdu = Base64Codec.decode(payloads.length > 0 ? payloads[0] : "");
            if(command.equalsIgnoreCase("COMMAND_APDU")) {
                return this.buildResponse("RESPONSE_APDU", this.processCommandApdu(apdu));
            } else if(command.equalsIgnoreCase("COMMAND_APDU_AGGREGATED")) {
                // Responses are collected in order, and the failing one is kept. With payloads A,
                // B and C where B fails, the reply has two entries and C is never sent.
                ArrayList responses = new ArrayList();

                for(int index = 0; index < payloads.length; ++index) {
                    String encoded = payloads[index];
                    SdkLog.logDebug("JavaScriptSC", "Index " + index + " encoded: " + encoded);
                    byte[] response = this.processCommandApdu(Base64Codec.decode(encoded));
                    responses.add(response);
                    // Stop at the first response that does not report success.
                    if(!ByteArrayCodec.hasSuccessStatus(response)) {
                        break;
                    }
                }

                // For two responses the text is RESPONSE_APDU_AGGREGATED:<r1>:<r2>:, where each
                // entry is base64 followed by a colon.
                return this.buildAggregatedResponse("RESPONSE_APDU_AGGREGATED", responses);
            } else if(command.equalsIgnoreCase("ABORT_ENCODING")) {
                return null;
            } else if(command.equalsIgnoreCase("CONNECT")) {
                return this.buildResponse("OK", null);
            } else if(command.equalsIgnoreCase("DISCONNECT")) {
                return this.buildResponse("OK", null);
            } else if(command.equalsIgnoreCase("DISCONNECT_AND_RESET")) {
                // Blocks until the toolkit reset has finished before it acknowledges.
                this.disconnectAndReset();
                return this.buildResponse("OK", null);
            } else if(command.equalsIgnoreCase("BEGIN_EXCLUSIVE")) {
                return this.buildResponse("OK", null);
            } else if(command.equalsIgnoreCase("END_EXCLUSIVE")) {
                return this.buildResponse("OK", null);
            } else if(command.equalsIgnoreCase("GET_ATR")) {
                // The same fixed bytes, parsed from hex, are returned base64-encoded for every
                // GET_ATR request.
                byte[] atr = this.hexToBytes("3BFF1300008131FE4580F9A0000003080000100053454E5429");
                return this.buildResponse("GET_ATR_RSP", atr);
            } else if(command.equalsIgnoreCase("GET_PROTOCOL")) {
                byte[] protocol = new byte[]{42};
                return this.buildResponse("GET_PROTOCOL_RSP", protocol);
            } else if(command.equalsIgnoreCase("OPEN_LOGICAL_CHANNEL")) {
                // Only channel 0 is reported: opening a channel gets an ERROR reply, closing one
                // is acknowledged, and the channel number is sent as the bytes of the text "0".
                byte[] errorMessage = "Logical channels not supported.".getBytes();
                return this.buildResponse("ERROR", errorMessage);
            } else if(command.equalsIgnoreCase("CLOSE_CHANNEL")) {
                return this.buildResponse("OK", null);
            } else if(command.equalsIgnoreCase("GET_CHANNEL_NUMBER")) {
                byte[] channelNumber = "0".getBytes();
                return this.buildResponse("GET_CHANNEL_NUMBER_RSP", channelNumber);
            } else if(command.trim().equals("") && command.trim().length() == 0) {
                return null;
            } else {
                SdkLog.logError("JavaScriptSC", "Bad encode command: " + command);
                return null;
            }
        }
    }

    /**
     * Returns the text before the first colon. "GET_ATR" yields GET_ATR, "COMMAND_APDU:x" yields
     * COMMAND_APDU, and ":x" throws because the command would be empty.
     */
    private String extractEncodeCommand(String message) throws Exception {
        int separator = message.indexOf(":");
        if(separator == -1) {
            return message;
        } else if(separator == 0) {
            throw new Exception("No encode command found.");
        } else {
            return message.substring(0, separator);
        }
    }

    /**
     * Returns the text between the first and second colons, or "" when there is no colon or
     * nothing follows it. For "COMMAND_APDU:abc:xyz" the first colon is at index 12 and the second
     * at 16, so the payload is "abc" and ":xyz" is logged; in "X:abc:" the lone trailing colon is
     * not logged.
     */
    private String extractApduPayload(String message) {
        int separator = message.indexOf(":");
        if(separator == -1) {
            return "";
        } else {
            if(separator > 0) {
                if(message.length() == separator) {
                    return "";
                }
            }

            int start = separator + 1;
            int end = message.indexOf(":", start);
            String payload;
            if(end == -1) {
                payload = message.substring(start);
            } else {
                payload = message.substring(start, end);
                if(end < message.length() - 1) {
                    String garbage = message.substring(end);
                    SdkLog.logInfo("JavaScriptSC", "Garbage data: " + garbage);
                }
            }

            return payload;
        }
    }

    /**
     * Every field after the command becomes a payload, so "C:a:b:c" gives a, b and c. String.split
     * drops trailing empty fields, so "C:a:" gives only a and "C:" gives none, while "C:a::b"
     * yields an empty middle payload.
     */
    private String[] splitAggregatedApdus(String message) {
        ArrayList payloads = new ArrayList();
        int separator = message.indexOf(":");
        if(separator == -1) {
            return (String[])payloads.toArray(new String[0]);
        } else {
            if(separator > 0) {
                if(message.length() == separator) {
                    return (String[])payloads.toArray(new String[0]);
                }
            }

            String[] parts = message.split(":");

            for(int index = 1; index < parts.length; ++index) {
                payloads.add(parts[index]);
            }

            return (String[])payloads.toArray(new String[0]);
        }
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first: "A5" gives (10 << 4) + 5 = 165,
     * which is stored as the byte -91. The input needs an even number of digits, because with an
     * odd count the final charAt throws.
     */
    private byte[] hexToBytes(String hex) {
        int length = hex.length();
        byte[] bytes = new byte[length / 2];

        for(int index = 0; index < length; index += 2) {
            bytes[index / 2] = (byte)((Character.digit(hex.charAt(index), 16) << 4) + Character.digit(hex.charAt(index + 1), 16));
        }

        return bytes;
    }

    // Logs the start of the APDU and sends it through the toolkit.
    private byte[] processCommandApdu(byte[] apdu) {
        String hex = ByteArrayCodec.toHex(apdu);
        String header;
        // Only the first ten characters of the hex text go to the log, so the body of a longer
        // APDU is not logged.
        if(apdu.length > 4) {
            header = hex.substring(0, 10);
        } else if(apdu.length > 0) {
            header = hex.substring(0, 8);
        } else {
            header = "";
        }

        SdkLog.logInfo("JavaScriptSC", "Received APDU command: " + header);
        return this.transceiveToolkit(apdu);
    }

    /**
     * The reply always has two colons: "OK" with no data gives "OK::", and with data it is
     * STATUS:<base64>:.
     */
    private String buildResponse(String status, byte[] data) {
        String response = status + ":";
        if(data != null) {
            response = response + Base64Codec.encode(data, false, 0) + ":";
        } else {
            response = response + ":";
        }

        return response;
    }

    /**
     * Appends each entry followed by a colon, with an empty field for a null entry; an empty list
     * gives just "STATUS:".
     */
    private String buildAggregatedResponse(String status, List<byte[]> dataList) {
        String response = status + ":";
        Iterator iterator = dataList.iterator();

        while(iterator.hasNext()) {
            byte[] data = (byte[])iterator.next();
            if(data != null) {
                response = response + Base64Codec.encode(data, false, 0) + ":";
            } else {
                response = response + ":";
            }
        }

        return response;
    }
}
