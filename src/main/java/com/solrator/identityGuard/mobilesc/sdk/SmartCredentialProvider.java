package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.credential.JavaScriptCardChannel;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.util.SdkLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * The SDK's client of the registration server.
 *
 * Activation is one session of JSON POSTs to the credential's provider (registration) URL,
 * Content-Type application/json, UTF-8:
 * 1. The device sends
 *    {"smartCredentialId", "registrationPassword", "serialNumber" (the card's, hex), "name",
 *     "deviceId", "hardwareId", "appId", "notificationsEnabled"}; fields without a value are left
 *    out.
 * 2. The server answers every POST with one of
 *    {"session": id, "command": encode command}  a command for the card, in the colon form
 *                                                JavaScriptCardChannel.handleEncodeCommand reads
 *                                                ("COMMAND_APDU:base64 APDU:", "GET_ATR:", ...);
 *    {"result": {"pin", "pinPromptPolicy" (a PinPromptPolicy name), "pinSessionTimeout",
 *                "allowUnsecuredDevice", "pinChangeRequired", "encode"}}  the end of activation;
 *    {"error": message}  with any status: activation failed.
 * 3. The device answers each command with {"session": id, "response": the card's colon-form
 *    reply, or "" when the card has none} and goes on with the server's answer.
 */
public class SmartCredentialProvider {
    private static final String TAG = "SmartCredentialProvider";

    private final Context context;

    public SmartCredentialProvider(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Registers the credential with the server its provider URL names and runs the server's
     * encode session on its card. On success the credential is marked registered with the
     * server's PIN settings and saved.
     */
    public ActivateResult activate(SmartCredential smartCredential, ActivateParms parms)
            throws IdentityGuardSCException {
        String url = smartCredential.getProviderUrl();
        if (url == null || url.trim().isEmpty()) {
            throw new IdentityGuardSCException("The smart credential has no registration URL.");
        }
        try {
            JSONObject request = new JSONObject()
                    .put("smartCredentialId", parms.getSmartCredentialId())
                    .put("registrationPassword", parms.getRegistrationPassword())
                    .put("serialNumber", smartCredential.getSerialNumber())
                    .put("name", smartCredential.getName())
                    .put("deviceId", parms.getDeviceId())
                    .put("hardwareId", parms.getHardwareId())
                    .put("appId", parms.getAppId())
                    .put("notificationsEnabled", parms.isNotificationsEnabled());
            JavaScriptCardChannel card = null;
            JSONObject answer = post(url, request);
            while (!answer.has("result")) {
                String command = answer.optString("command", null);
                if (command == null) {
                    throw new IdentityGuardSCException("Unexpected answer from the registration server.");
                }
                if (parms.getEncodingListener() != null) {
                    parms.getEncodingListener().onEncodeCommand(command);
                }
                if (card == null) {
                    card = smartCredential.getJavaScriptSmartCredential(context);
                }
                String response = card.handleEncodeCommand(command);
                answer = post(url, new JSONObject().put("session", answer.get("session"))
                        .put("response", response == null ? "" : response));
            }
            ActivateResult result = toResult(answer.getJSONObject("result"));
            smartCredential.setSmartCredentialId(parms.getSmartCredentialId());
            smartCredential.setDeviceId(parms.getDeviceId());
            smartCredential.setHardwareId(parms.getHardwareId());
            smartCredential.setNotificationsEnabled(parms.isNotificationsEnabled());
            smartCredential.setPinPromptPolicy(result.getPinPromptPolicy());
            smartCredential.setPinPromptTimeout(result.getPinSessionTimeout());
            smartCredential.setAllowUnsecured(result.getAllowUnsecuredDevice());
            smartCredential.setRegistered(true);
            smartCredential.save(context);
            return result;
        } catch (IdentityGuardSCException e) {
            throw e;
        } catch (Exception e) {
            SdkLog.logError(TAG, "Activation failed", e);
            throw new IdentityGuardSCException("Activation failed: " + e.getMessage());
        }
    }

    private static ActivateResult toResult(JSONObject json) {
        ActivateResult result = new ActivateResult();
        result.setPin(json.optString("pin", null));
        String policy = json.optString("pinPromptPolicy", null);
        if (policy != null) {
            result.setPinPromptPolicy(PinPromptPolicy.valueOf(policy));
        }
        result.setPinSessionTimeout(json.optInt("pinSessionTimeout"));
        result.setAllowUnsecuredDevice(json.optBoolean("allowUnsecuredDevice"));
        result.setPinChangeRequired(json.optBoolean("pinChangeRequired"));
        result.setEncode(json.optBoolean("encode"));
        return result;
    }

    /**
     * Posts one JSON message and returns the server's JSON answer; an "error" answer throws.
     */
    private JSONObject post(String url, JSONObject message) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory(context));
            }
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(message.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                }
            }
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
            JSONObject answer = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
            if (answer.has("error") || status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IdentityGuardSCException(answer.optString("error", "Registration server error " + status));
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }
}
