// Stand-in for the MyDigital ID app backend (not the real service): a small HTTP server on 127.0.0.1 that keeps the
// devices' push tokens and answers the device-status query with the certificate's status (Revoked when the IC or
// the certificate serial number was revoked here).
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AppBackend {

    /** Setting read by the app's ApiConfig. */
    public static final String BASE_URL_SETTING = "mydigitalid.api.url";

    private static AppBackend running;

    private final HttpServer server;
    private final Map<String, String> tokens = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> revoked = Collections.synchronizedSet(new HashSet<>());
    private final AtomicInteger statusQueries = new AtomicInteger();

    private AppBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/fcm/token", this::fcmToken);
        server.createContext("/api/device/status", this::deviceStatus);
        server.start();
    }

    /** Starts a backend on a free port of 127.0.0.1 and points the app's setting at it. */
    public static synchronized AppBackend start() throws IOException {
        AppBackend backend = new AppBackend(Integer.getInteger("backend.port", 0));
        System.setProperty(BASE_URL_SETTING, backend.url());
        running = backend;
        return backend;
    }

    /** For the start command: starts the backend; setting backend.revoked (comma list) revokes those ICs/serials. */
    public static String startForRun() throws IOException {
        AppBackend backend = start();
        for (String id : System.getProperty("backend.revoked", "").split(",")) {
            if (!id.trim().isEmpty()) backend.revoke(id.trim());
        }
        return "app backend at " + backend.url();
    }

    public static AppBackend running() {
        return running;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Revokes the certificate of this IC number or serial number. */
    public void revoke(String icOrSerial) {
        revoked.add(icOrSerial);
    }

    /** How many device-status queries were answered. */
    public int statusQueries() {
        return statusQueries.get();
    }

    /** Push token registered for the IC number, or null. */
    public String tokenOf(String ic) {
        return tokens.get(ic);
    }

    private void fcmToken(HttpExchange exchange) throws IOException {
        try {
            answerFcmToken(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void deviceStatus(HttpExchange exchange) throws IOException {
        try {
            answerDeviceStatus(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void answerFcmToken(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = read(exchange);
        if (request == null || request.optString("ic").isEmpty() || request.optString("token").isEmpty()) {
            reply(exchange, 400, new JSONObject().put("data", new JSONObject().put("status", "2002")));
            return;
        }
        tokens.put(request.getString("ic"), request.getString("token"));
        System.out.println("[backend] push token of " + request.getString("ic") + ": " + request.getString("token"));
        reply(exchange, 200, new JSONObject().put("data", new JSONObject().put("status", "2000")));
    }

    private void answerDeviceStatus(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = read(exchange);
        if (request == null || request.optString("ic").isEmpty()) {
            reply(exchange, 400, new JSONObject().put("data", new JSONObject().put("status", "2002")));
            return;
        }
        String serial = request.optString("certSerialnumber");
        boolean isRevoked = revoked.contains(request.getString("ic")) || (!serial.isEmpty() && revoked.contains(serial));
        reply(exchange, 200, new JSONObject().put("data", new JSONObject().put("status", "2000")
                .put("certStatus", isRevoked ? "Revoked" : "Valid").put("certSerialnumber", serial)));
        System.out.println("[backend] device status of " + request.getString("ic") + ": " + (isRevoked ? "Revoked" : "Valid"));
        statusQueries.incrementAndGet();
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            return null;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        try {
            return new JSONObject(body.toString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
