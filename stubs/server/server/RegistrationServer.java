// Stand-in for the credential registration server: enrols credentials, answers the app's activation session, and its help desk.
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.Base64Codec;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.HMacSha256;
import com.solrator.identityGuard.mobilesc.sdk.crypto.common.Kdf2BytesGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A registration server on 127.0.0.1. Arguments: PORT (0 for any free one), the activation code
 * password, then one ID:NAME:PASSWORD per credential to enrol. It prints each credential's plain
 * and password-protected activation code. POST /register runs the activation session (the wire
 * format at the top of SmartCredentialProvider); GET /unblock?id=ID&amp;challenge=HEX is the help
 * desk: the response to the card's PIN unblock challenge.
 */
public class RegistrationServer {
    /** An enrolled credential: its registration password and, once activated, its card's management key. */
    public static class Enrolment {
        public final String id;
        public final String name;
        public final String password;
        public volatile byte[] managementKey;

        Enrolment(String id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    public final Map<String, Enrolment> enrolments = new LinkedHashMap<>();
    public final CertificateAuthority ca = new CertificateAuthority("CN=Registration Server CA, OU=Registration Server");
    private final Map<String, EncodeSession> sessions = new ConcurrentHashMap<>();
    private final HttpServer http;

    public RegistrationServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/register", this::register);
        http.createContext("/unblock", this::unblock);
        http.start();
    }

    public Enrolment enrol(String id, String name, String password) {
        Enrolment enrolment = new Enrolment(id, name, password);
        enrolments.put(id, enrolment);
        return enrolment;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/register";
    }

    public void stop() {
        http.stop(0);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private String fields(Enrolment e) {
        return "url=" + encode(url()) + "&id=" + encode(e.id) + "&name=" + encode(e.name)
                + "&password=" + encode(e.password);
    }

    public String plainCode(Enrolment e) {
        return "pivd://activate?" + fields(e);
    }

    /** The fields encrypted as EncryptedLaunchUrlParams reads them: salt || IV || AES-256/GCM. */
    public String protectedCode(Enrolment e, String codePassword) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] data = new byte[16 + 12];
        random.nextBytes(data);
        Kdf2BytesGenerator kdf = new Kdf2BytesGenerator();
        kdf.setMac(new HMacSha256());
        byte[] key = kdf.generateBytes(codePassword.getBytes(StandardCharsets.UTF_8), java.util.Arrays.copyOf(data, 16), 1000, 32);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 16, 12));
        byte[] sealed = cipher.doFinal(fields(e).getBytes(StandardCharsets.UTF_8));
        byte[] all = java.util.Arrays.copyOf(data, data.length + sealed.length);
        System.arraycopy(sealed, 0, all, data.length, sealed.length);
        return "pivd://activate?data=" + encode(Base64Codec.encode(all, true, 0));
    }

    private void register(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            JsonObject message = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (message.has("session")) {
                EncodeSession session = sessions.get(message.get("session").getAsString());
                answer = session == null ? error("Unknown session") : session.next(message.get("response").getAsString());
            } else {
                Enrolment enrolment = enrolments.get(text(message, "smartCredentialId"));
                if (enrolment == null) {
                    answer = error("Unknown smart credential id");
                } else if (!enrolment.password.equals(text(message, "registrationPassword"))) {
                    answer = error("Wrong registration password");
                } else {
                    EncodeSession session = new EncodeSession(UUID.randomUUID().toString(), enrolment, ca);
                    sessions.put(session.id, session);
                    System.out.println("Activating " + enrolment.id + " on card " + text(message, "serialNumber"));
                    answer = session.start();
                }
            }
            if (answer.has("result") || answer.has("error")) {
                sessions.values().removeIf(EncodeSession::ended);
            }
        } catch (Exception e) {
            answer = error(String.valueOf(e.getMessage()));
        }
        if (answer.has("error")) {
            System.out.println("Registration refused: " + answer.get("error").getAsString());
        }
        reply(exchange, answer.has("error") ? 403 : 200, answer.toString());
    }

    private static String text(JsonObject message, String name) {
        return message.has(name) ? message.get(name).getAsString() : null;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    /** The help desk: the card's unblock response is the challenge encrypted (ECB) with its management key. */
    private void unblock(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Enrolment enrolment = enrolments.get(query.get("id"));
        if (enrolment == null || enrolment.managementKey == null || query.get("challenge") == null) {
            reply(exchange, 404, "No activated credential " + query.get("id") + "\n");
            return;
        }
        try {
            reply(exchange, 200, unblockResponse(enrolment.managementKey, query.get("challenge")) + "\n");
        } catch (Exception e) {
            reply(exchange, 400, "Invalid challenge: " + e.getMessage() + "\n");
        }
    }

    public static String unblockResponse(byte[] managementKey, String challenge) throws Exception {
        return EncodeSession.hex(EncodeSession.des3(Cipher.ENCRYPT_MODE, managementKey,
                EncodeSession.bytes(challenge.replaceAll("\\s", ""))));
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Arguments: PORT CODE_PASSWORD ID:NAME:PASSWORD...");
            System.exit(2);
        }
        RegistrationServer server = new RegistrationServer(Integer.parseInt(args[0]));
        System.out.println("Registration server at " + server.url() + ", certificates from " + server.ca.name);
        for (int i = 2; i < args.length; i++) {
            String[] e = args[i].split(":", 3);
            Enrolment enrolment = server.enrol(e[0], e[1], e[2]);
            System.out.println("Enrolled " + e[0] + " (" + e[1] + ")");
            System.out.println("  plain code:     " + server.plainCode(enrolment));
            System.out.println("  protected code: " + server.protectedCode(enrolment, args[1]) + "  (code password " + args[1] + ")");
        }
        System.out.println("Help desk: GET http://127.0.0.1:" + server.http.getAddress().getPort() + "/unblock?id=ID&challenge=HEX");
    }
}
