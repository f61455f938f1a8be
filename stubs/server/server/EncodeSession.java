// Stand-in for the registration server's card encoding: the PIV commands that personalise an activating credential's card.
package server;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One activation: a thread runs the encode script, each card command waiting for the device's next
 * POST with the card's reply. It selects PIV, logs in with the default management key, generates
 * 9A, 9C and 9D and puts their certificates, sets a new PIN and a new management key (the unblock
 * key), ends the card session (no PIN or key left verified) and ends with the PIN.
 */
public class EncodeSession {
    private static final String DEFAULT_MK = "010203040506070801020304050607080102030405060708";
    private static final String[][] SLOTS = {{"9A", "5FC105"}, {"9C", "5FC10A"}, {"9D", "5FC10B"}};

    public final String id;
    private final RegistrationServer.Enrolment enrolment;
    private final CertificateAuthority ca;
    private final SynchronousQueue<JsonObject> toDevice = new SynchronousQueue<>();
    private final SynchronousQueue<String> fromDevice = new SynchronousQueue<>();
    private volatile boolean ended;

    EncodeSession(String id, RegistrationServer.Enrolment enrolment, CertificateAuthority ca) {
        this.id = id;
        this.enrolment = enrolment;
        this.ca = ca;
    }

    public boolean ended() {
        return ended;
    }

    /** Starts the script and returns its first message to the device. */
    JsonObject start() throws InterruptedException {
        Thread thread = new Thread(this::run, "encode " + id);
        thread.setDaemon(true);
        thread.start();
        return take();
    }

    /** Hands the card's reply to the script and returns its next message. */
    JsonObject next(String response) throws InterruptedException {
        if (ended || !fromDevice.offer(response, 60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("The session has ended");
        }
        return take();
    }

    private JsonObject take() throws InterruptedException {
        JsonObject message = toDevice.poll(120, TimeUnit.SECONDS);
        if (message == null) {
            ended = true;
            throw new IllegalStateException("The card did not answer");
        }
        return message;
    }

    private void run() {
        JsonObject end = new JsonObject();
        try {
            String pin = personalize();
            JsonObject result = new JsonObject();
            result.addProperty("pin", pin);
            result.addProperty("pinChangeRequired", true);
            result.addProperty("pinSessionTimeout", 5);
            result.addProperty("encode", true);
            end.add("result", result);
            System.out.println("Activated " + enrolment.id + ": 9A, 9C, 9D with certificates, PIN " + pin);
        } catch (Exception e) {
            end.addProperty("error", "Encoding failed: " + e.getMessage());
        }
        ended = true;
        try {
            toDevice.offer(end, 60, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    private String personalize() throws Exception {
        SecureRandom random = new SecureRandom();
        expect(apdu("00A4040005A000000308"), "select PIV");
        byte[] witness = apdu("0087039B047C028000");
        byte[] decrypted = des3(Cipher.DECRYPT_MODE, bytes(DEFAULT_MK), Arrays.copyOfRange(witness, 4, 12));
        expect(apdu("0087039B0C7C0A8008" + hex(decrypted)), "management key login");
        for (String[] slot : SLOTS) {
            byte[] key = expect(apdu("004700" + slot[0] + "05AC03800107"), "generate " + slot[0]);
            X509Certificate certificate = ca.issue(enrolment.name, slot[0], publicKey(key));
            put(slot[1], certificate.getEncoded());
        }
        StringBuilder pin = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            pin.append(random.nextInt(10));
        }
        expect(apdu("0024008010" + "313233343536FFFF" + hex(pin.toString().getBytes("US-ASCII"))), "set the PIN");
        byte[] managementKey = new byte[24];
        random.nextBytes(managementKey);
        expect(apdu("00FFFFFF1B039B18" + hex(managementKey)), "set the management key");
        enrolment.managementKey = managementKey;
        send("DISCONNECT_AND_RESET:");
        return pin.toString();
    }

    /** Sends one encode command to the device and waits for the card's reply. */
    private String send(String command) throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("session", id);
        message.addProperty("command", command);
        if (!toDevice.offer(message, 60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("The device left the session");
        }
        String reply = fromDevice.poll(120, TimeUnit.SECONDS);
        if (reply == null) {
            throw new IllegalStateException("The card did not answer");
        }
        return reply;
    }

    /** One APDU; a long response is collected with GET RESPONSE. Returns data and status word. */
    private byte[] apdu(String command) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] response;
        do {
            String[] reply = send("COMMAND_APDU:" + Base64.getEncoder().encodeToString(bytes(command)) + ":").split(":");
            if (reply.length < 2) {
                throw new IllegalStateException("No card response to " + command.substring(0, 4));
            }
            response = Base64.getDecoder().decode(reply[1]);
            data.write(response, 0, response.length - 2);
            command = "00C00000" + String.format("%02X", response[response.length - 1]);
        } while (response[response.length - 2] == 0x61);
        data.write(response, response.length - 2, 2);
        return data.toByteArray();
    }

    private static byte[] expect(byte[] response, String step) {
        int n = response.length;
        if (n < 2 || response[n - 2] != (byte) 0x90 || response[n - 1] != 0) {
            throw new IllegalStateException(step + ": card status " + hex(Arrays.copyOfRange(response, Math.max(0, n - 2), n)));
        }
        return Arrays.copyOf(response, n - 2);
    }

    /** PUT DATA of a certificate object (70 certificate, 71 CertInfo, FE LRC), chained in 255-byte parts. */
    private void put(String tag, byte[] certificate) throws Exception {
        byte[] object = concat(bytes("5C03" + tag), tlv(0x53, concat(tlv(0x70, certificate), bytes("710100FE00"))));
        StringBuilder chained = new StringBuilder("COMMAND_APDU_AGGREGATED:");
        for (int i = 0; i < object.length; i += 255) {
            byte[] part = Arrays.copyOfRange(object, i, Math.min(object.length, i + 255));
            String header = (i + 255 < object.length ? "10" : "00") + "DB3FFF" + String.format("%02X", part.length);
            chained.append(Base64.getEncoder().encodeToString(bytes(header + hex(part)))).append(':');
        }
        String[] replies = send(chained.toString()).split(":");
        expect(Base64.getDecoder().decode(replies[replies.length - 1]), "put " + tag);
    }

    /** The RSA public key of a GENERATE response: 7F49 with 81 modulus and 82 exponent. */
    private static PublicKey publicKey(byte[] response) throws Exception {
        int i = 2 + lengthSize(response, 2);
        BigInteger modulus = null;
        BigInteger exponent = null;
        while (i < response.length) {
            int tag = response[i] & 0xff;
            int size = lengthSize(response, i + 1);
            int length = length(response, i + 1);
            byte[] value = Arrays.copyOfRange(response, i + 1 + size, i + 1 + size + length);
            if (tag == 0x81) {
                modulus = new BigInteger(1, value);
            } else if (tag == 0x82) {
                exponent = new BigInteger(1, value);
            }
            i += 1 + size + length;
        }
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }

    private static int lengthSize(byte[] b, int at) {
        int first = b[at] & 0xff;
        return first < 0x80 ? 1 : 1 + (first & 0x7f);
    }

    private static int length(byte[] b, int at) {
        int first = b[at] & 0xff;
        if (first < 0x80) {
            return first;
        }
        int n = 0;
        for (int k = 1; k <= (first & 0x7f); k++) {
            n = (n << 8) | (b[at + k] & 0xff);
        }
        return n;
    }

    private static byte[] tlv(int tag, byte[] value) {
        return concat(new byte[] {(byte) tag, (byte) 0x82, (byte) (value.length >> 8), (byte) value.length}, value);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    static byte[] des3(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "DESede"));
        return cipher.doFinal(data);
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
