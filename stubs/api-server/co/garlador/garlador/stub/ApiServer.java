/*
 * Serves an in-memory JSON API over HTTP on the loopback address with the JDK HttpServer, routing
 * every request through one handler and keeping all received data in the instance's maps and
 * lists, which answer and the read accessors guard with the object's lock. handle reads the body,
 * then uses up one failNext countdown for the path if any is left (503), and otherwise returns
 * answer's 200, a 404 for an unknown path, or a 400 carrying the text of any RuntimeException.
 * Each device id is given a random 8-character code that no other device holds. A posted
 * session-start event whose url has an _m parameter, with at least 8 characters, whose first eight
 * are another device's code marks the share stored under that _m as opened and queues a
 * notification for both devices. Those notifications come back in that device's next /events
 * answer unless includeNotifications=false.
 */
package co.garlador.garlador.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * A stand-in for the Garlador HTTP API, in memory, for tests and the example.
 *
 * It listens on 127.0.0.1 only and keeps everything it is sent: events, shares, media bytes and
 * debug issues. Every answer is derived from that stored state. Devices are told apart by the
 * {@code X-Device-Id} header (falling back to the id in {@code Authorization: Basic id:secret});
 * each device gets a random 8-character user code on its first request.
 *
 * Paths: POST /events[?includeNotifications=false], POST /shares, GET /shares?ids=a,b,
 * POST /gifs?shareId=..&mediaId=.., POST /issues. Anything else is 404.
 */
public final class ApiServer {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private final Map<String, String> codeByDevice = new HashMap<>();
    private final Map<String, String> deviceByCode = new HashMap<>();
    private final Map<String, Integer> sessionStarts = new HashMap<>();
    private final Map<String, List<JsonObject>> pending = new HashMap<>();
    private final Map<String, JsonObject> shares = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> metrics = new ArrayList<>();
    private final Map<String, byte[]> media = new LinkedHashMap<>();
    private final List<JsonObject> issues = new ArrayList<>();
    private final Map<String, Integer> failures = new HashMap<>();

    private ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 picks any free port. */
    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer(port);
        s.server.start();
        return s;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    // ---- read access for tests -----------------------------------------------------------------
    public synchronized List<JsonObject> events() { return new ArrayList<>(events); }
    public synchronized List<JsonObject> metrics() { return new ArrayList<>(metrics); }
    public synchronized List<JsonObject> shares() { return new ArrayList<>(shares.values()); }
    /** Uploaded media bytes, keyed "shareId/mediaId". */
    public synchronized Map<String, byte[]> media() { return new LinkedHashMap<>(media); }
    public synchronized List<JsonObject> issues() { return new ArrayList<>(issues); }
    /** The user code given to a device, or null if it has not called yet. */
    public synchronized String userCode(String deviceId) { return codeByDevice.get(deviceId); }
    /** Notifications queued for a device and not yet delivered. */
    public synchronized List<JsonObject> pendingNotifications(String deviceId) {
        List<JsonObject> list = pending.get(deviceId);
        return list == null ? new ArrayList<JsonObject>() : new ArrayList<>(list);
    }
    /** The next {@code times} requests to {@code path} (e.g. "/events") answer 503. */
    public synchronized void failNext(String path, int times) { failures.put(path, times); }
    /** How many of the failures asked for with failNext are still to come. */
    public synchronized int failuresLeft(String path) { Integer left = failures.get(path); return left == null ? 0 : left; }

    // ---- request handling ----------------------------------------------------------------------
    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (shouldFail(ex.getRequestURI().getPath())) {
                send(ex, 503, new JsonObject());
                return;
            }
            JsonElement answer = answer(ex, body);
            send(ex, answer == null ? 404 : 200, answer == null ? new JsonObject() : answer);
        } catch (RuntimeException e) {
            JsonObject err = new JsonObject();
            err.addProperty("error", String.valueOf(e));
            send(ex, 400, err);
        }
    }

    private synchronized boolean shouldFail(String path) {
        Integer left = failures.get(path);
        if (left == null || left <= 0) return false;
        failures.put(path, left - 1);
        return true;
    }

    /** The 200 answer to a request, or null for an unknown path (404). */
    private synchronized JsonElement answer(HttpExchange ex, byte[] body) {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String device = deviceId(ex);
        String code = codeFor(device);
        if (method.equals("POST") && path.equals("/events")) {
            return postEvents(device, code, json(body), !"false".equals(query.get("includeNotifications")));
        } else if (method.equals("POST") && path.equals("/shares")) {
            JsonElement share = json(body).get("data");
            return postShare(code, share != null && share.isJsonObject() ? share.getAsJsonObject() : new JsonObject());
        } else if (method.equals("GET") && path.equals("/shares")) {
            JsonObject out = new JsonObject();
            out.add("data", new JsonArray());
            out.add("notifications", new JsonArray());
            String ids = query.get("ids");
            for (String id : ids == null ? new String[0] : ids.split(",")) {
                if (shares.containsKey(id)) out.getAsJsonArray("data").add(shares.get(id).deepCopy());
            }
            return out;
        } else if (method.equals("POST") && path.equals("/gifs")) {
            media.put(query.get("shareId") + "/" + query.get("mediaId"), body);
            return new JsonObject();
        } else if (method.equals("POST") && path.equals("/issues")) {
            issues.add(json(body));
            return new JsonObject();
        }
        return null;
    }

    private JsonObject postEvents(String device, String code, JsonObject body, boolean include) {
        if (body.has("metrics") && body.get("metrics").isJsonObject()) metrics.add(body.getAsJsonObject("metrics"));
        JsonArray data = body.has("data") && body.get("data").isJsonArray() ? body.getAsJsonArray("data") : new JsonArray();
        for (JsonElement e : data) {
            JsonObject event = e.getAsJsonObject();
            events.add(event);
            if (!"session-start".equals(string(event, "type"))) continue;
            int starts = sessionStarts.containsKey(device) ? sessionStarts.get(device) : 0;
            sessionStarts.put(device, starts + 1);
            JsonObject payload = event.has("payload") && event.get("payload").isJsonObject() ? event.getAsJsonObject("payload") : null;
            String link = payload == null ? null : string(payload, "url");
            String m = link == null ? null : parseQuery(rawQuery(link)).get("_m");
            if (m == null || m.length() < 8) continue;
            String senderCode = m.substring(0, 8);
            String sender = deviceByCode.get(senderCode);
            if (sender == null || sender.equals(device)) continue;
            if (shares.containsKey(m)) {  // the shared link was opened: advance the stored share
                shares.get(m).addProperty("state", "opened");
                shares.get(m).addProperty("updatedAt", now());
            }
            queue(sender, notification("sent_share_opened", starts == 0, linkPath(link), senderCode, code));
            queue(device, notification("received_share_opened", starts == 0, linkPath(link), senderCode, code));
        }
        JsonObject out = new JsonObject();
        out.addProperty("referralCode", code);
        JsonArray list = new JsonArray();
        if (include && pending.containsKey(device)) {
            for (JsonObject n : pending.remove(device)) list.add(n);
        }
        out.add("notifications", list);
        return out;
    }

    private JsonObject postShare(String code, JsonObject share) {
        String id = string(share, "id");
        String suffix = id != null && id.length() >= 8 ? id.substring(8) : string(share, "shareId");
        String fullId = code + (suffix == null ? "" : suffix);
        JsonObject stored = new JsonObject();
        stored.addProperty("id", fullId);
        stored.addProperty("url", string(share, "url") == null ? "/" : string(share, "url"));
        stored.addProperty("state", "sent");
        String created = string(share, "createdAt");
        stored.addProperty("createdAt", created == null ? now() : created);
        stored.addProperty("updatedAt", now());
        stored.add("data", share.has("data") && share.get("data").isJsonObject() ? share.get("data") : new JsonObject());
        for (String key : new String[]{"mediaId", "gifState", "isSubmitted"}) {
            if (share.has(key) && !share.get(key).isJsonNull()) stored.add(key, share.get(key));
        }
        shares.put(fullId, stored);
        JsonObject out = new JsonObject();
        out.add("data", new JsonObject());
        out.getAsJsonObject("data").addProperty("id", fullId);
        return out;
    }

    private JsonObject notification(String type, boolean first, String url, String sender, String receiver) {
        JsonObject data = new JsonObject();
        data.addProperty("url", url);
        data.addProperty("senderUserId", sender);
        data.addProperty("receiverUserId", receiver);
        JsonObject n = new JsonObject();
        n.addProperty("type", type);
        n.addProperty("isFirstSession", first);
        n.addProperty("createdAt", now());
        n.add("data", data);
        return n;
    }

    private void queue(String device, JsonObject n) {
        if (!pending.containsKey(device)) pending.put(device, new ArrayList<JsonObject>());
        pending.get(device).add(n);
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** X-Device-Id, else the id half of "Authorization: Basic base64(id:secret)", else "anonymous". */
    private static String deviceId(HttpExchange ex) {
        String id = ex.getRequestHeaders().getFirst("X-Device-Id");
        if (id != null && !id.isEmpty()) return id;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String plain = new String(java.util.Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            return plain.contains(":") ? plain.substring(0, plain.indexOf(':')) : plain;
        }
        return "anonymous";
    }

    private String codeFor(String device) {
        String code = codeByDevice.get(device);
        while (code == null || (deviceByCode.containsKey(code) && !device.equals(deviceByCode.get(code)))) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            code = sb.toString();
        }
        codeByDevice.put(device, code);
        deviceByCode.put(code, device);
        return code;
    }

    /** The link as the client reports it: https links lose their first path segment; _m is removed. */
    private static String linkPath(String link) {
        URI uri = URI.create(link);
        List<String> segments = new ArrayList<>();
        for (String s : (uri.getRawPath() == null ? "" : uri.getRawPath()).split("/")) if (!s.isEmpty()) segments.add(s);
        int skip = "https".equals(uri.getScheme()) && !segments.isEmpty() ? 1 : 0;
        StringBuilder path = new StringBuilder();
        for (int i = skip; i < segments.size(); i++) path.append('/').append(segments.get(i));
        if (path.length() == 0) path.append('/');
        if (uri.getRawQuery() != null) path.append('?').append(uri.getRawQuery());
        if (uri.getRawFragment() != null) path.append('#').append(uri.getRawFragment());
        return path.toString().replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "").replaceFirst("^([^?]*)&", "$1?");
    }

    private static String rawQuery(String link) {
        try { return URI.create(link).getRawQuery(); } catch (IllegalArgumentException e) { return null; }
    }

    /** First value of each parameter, URL-decoded. */
    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            if (!out.containsKey(key)) out.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject json(byte[] body) {
        JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void send(HttpExchange ex, int status, JsonElement json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);  // the JDK server adds the Date header itself
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
