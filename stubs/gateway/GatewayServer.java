/*
 * Stands in for the app's gateway server (POST /api/secure/gateway), run on this machine.
 * Plain Java: it seals and opens envelopes exactly as libralrotix_security does (AES-256-GCM,
 * key = SHA-256 of the key bytes, IV(12) || ciphertext || tag(16), no AAD), checks session guards
 * and honey values, and keeps users, sessions, heartbeats and reports in memory.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class GatewayServer {
    private static final byte[] KEY = "TZ2".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();
    private final HttpServer http;
    private final Map<String, Map<String, Object>> users = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> heartbeats = new CopyOnWriteArrayList<>();
    private final List<Object> reports = new CopyOnWriteArrayList<>();
    private final List<String> integrityDevices = new CopyOnWriteArrayList<>();
    private volatile Object adConfig = parse("{\"configVersion\":1,\"vendor\":\"bazyadx\",\"enabled\":true,"
            + "\"appId\":\"local-app\",\"placements\":{\"reward\":\"local-reward\"},\"options\":{\"loadTimeoutMs\":30000},"
            + "\"cacheTtlSeconds\":3600}");
    private volatile File bundleDir;
    private volatile String bundleVersion;

    private GatewayServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static GatewayServer start(int port) throws IOException {
        GatewayServer server = new GatewayServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        server.http.createContext("/api/health", x -> server.reply(x, "health", 200, "ok".getBytes()));
        server.http.createContext("/api/secure/gateway", server::gateway);
        server.http.createContext("/bundle/", server::bundleFile);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        GatewayServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 2) {
            server.setBundle(new File(args[1]), args[2]);
        }
        System.out.println("gateway listening on " + server.url());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** The config that ad.config.get answers, as JSON text in AdConfig.toJson's shape. */
    public void setAdConfig(String json) {
        adConfig = parse(json);
    }

    /** Serves dir as web bundle version to app.version.check; null dir serves no update. */
    public void setBundle(File dir, String version) {
        bundleDir = dir;
        bundleVersion = version;
    }

    public List<Map<String, Object>> heartbeats() {
        return heartbeats;
    }

    public List<Object> reports() {
        return reports;
    }

    private void gateway(HttpExchange x) throws IOException {
        Map<String, Object> req;
        try {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (!body.startsWith("TZ2.")) {
                throw new IllegalArgumentException(body);
            }
            req = cast(parse(new String(open(Base64.getUrlDecoder().decode(body.substring(body.indexOf('.', 4) + 1))),
                    StandardCharsets.UTF_8)));
        } catch (RuntimeException | GeneralSecurityException bad) {
            reply(x, "unopenable request", 400, "bad request".getBytes());
            return;
        }
        String action = String.valueOf(req.get("action"));
        Object data = req.getOrDefault("data", new TreeMap<>());
        Map<String, Object> session = null;
        String guard = "-";
        if (Boolean.TRUE.equals(req.get("authRequired"))) {
            session = sessions.get(String.valueOf(req.get("token")));
            guard = session != null && guardValid(req, session) ? "ok" : "bad";
        }
        Map<String, Object> answer = new TreeMap<>();
        try {
            if (guard.equals("bad")) {
                throw new Failure(401, "session guard or honey check failed");
            }
            answer.put("data", handle(action, data instanceof Map ? cast(data) : new TreeMap<>(), req, session));
            answer.put("code", 0L);
            answer.put("message", "ok");
        } catch (Failure failure) {
            answer.put("code", (long) failure.code);
            answer.put("message", failure.getMessage());
        }
        String line = action + " guard=" + guard + " code=" + answer.get("code") + (action.equals("client.report") ? " " + data : "");
        try {
            String sealed = "TZ2.s2-and-1." + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(seal(json(answer).getBytes(StandardCharsets.UTF_8)));
            reply(x, line, 200, sealed.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            reply(x, line, 500, "seal failed".getBytes());
        }
    }

    private Object handle(String action, Map<String, Object> data, Map<String, Object> req, Map<String, Object> session)
            throws Failure {
        String username = String.valueOf(data.getOrDefault("username", "")).trim();
        String password = String.valueOf(data.getOrDefault("password", ""));
        switch (action) {
            case "auth.register":
                if (username.isEmpty() || password.isEmpty()) {
                    throw new Failure(400, "username and password required");
                }
                Map<String, Object> user = new TreeMap<>();
                user.put("userId", UUID.randomUUID().toString());
                user.put("username", username);
                user.put("createdAt", System.currentTimeMillis());
                if (users.putIfAbsent(username, user) != null) {
                    throw new Failure(409, "user already exists");
                }
                passwords.put(username, sha256Hex(password.getBytes(StandardCharsets.UTF_8)));
                return newSession(username);
            case "auth.login":
                if (!users.containsKey(username)
                        || !passwords.get(username).equals(sha256Hex(password.getBytes(StandardCharsets.UTF_8)))) {
                    throw new Failure(401, "wrong username or password");
                }
                return newSession(username);
            case "auth.logout":
                if (session != null) {
                    sessions.remove(String.valueOf(req.get("token")));
                }
                return new TreeMap<>();
            case "user.profile":
                if (session == null) {
                    throw new Failure(401, "login required");
                }
                return users.get(String.valueOf(session.get("username")));
            case "client.heartbeat":
                heartbeats.add(data);
                // Integrity is asked for until this device has sent an integrity payload.
                String device = String.valueOf(req.get("deviceId"));
                if (data.containsKey("integrity")) {
                    integrityDevices.add(device);
                }
                Map<String, Object> beat = new TreeMap<>();
                beat.put("heartbeatIntervalSeconds", 60L);
                beat.put("integrityRequired", !integrityDevices.contains(device));
                return beat;
            case "client.report":
                if (!(data.get("reports") instanceof List)) {
                    throw new Failure(400, "reports required");
                }
                reports.addAll((List<?>) data.get("reports"));
                Map<String, Object> accepted = new TreeMap<>();
                accepted.put("accepted", (long) ((List<?>) data.get("reports")).size());
                return accepted;
            case "ad.config.get":
                return adConfig;
            case "app.version.check":
                return versionCheck(data);
            default:
                throw new Failure(404, "unknown action: " + action);
        }
    }

    private Map<String, Object> newSession(String username) {
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        Map<String, Object> session = new TreeMap<>();
        session.put("username", username);
        session.put("sessionSecret", Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
        session.put("expiresAt", System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, session);
        Map<String, Object> out = new TreeMap<>(session);
        out.put("token", token);
        return out;
    }

    /** HMAC-SHA256(secret, "1\naction\nts\nnonce\ntoken\nsha256hex(canonical data)") and the honey value. */
    private static boolean guardValid(Map<String, Object> req, Map<String, Object> session) {
        try {
            String secret = (String) session.get("sessionSecret");
            if ((Long) session.get("expiresAt") < System.currentTimeMillis()) {
                return false;
            }
            String input = String.join("\n", "1", text(req.get("action")), text(req.get("ts")), text(req.get("nonce")),
                    text(req.get("token")),
                    sha256Hex(json(req.getOrDefault("data", new TreeMap<>())).getBytes(StandardCharsets.UTF_8)));
            byte[] guard = Base64.getUrlDecoder().decode(text(req.get("sessionGuard")));
            return MessageDigest.isEqual(hmac(secret, input), guard) && text(req.get("honey")).equals(honey(secret));
        } catch (RuntimeException | GeneralSecurityException e) {
            return false;
        }
    }

    static String honey(String secret) throws GeneralSecurityException {
        byte[] mac = hmac(secret, "ralrotix-honey-v1");
        return hex(mac).substring(0, 32);
    }

    private Object versionCheck(Map<String, Object> data) throws Failure {
        Map<String, Object> out = new TreeMap<>();
        File dir = bundleDir;
        String version = bundleVersion;
        long current = digits(String.valueOf(data.getOrDefault("currentWebVersion", data.get("h5Version"))));
        boolean update = dir != null && version != null && digits(version) > current;
        out.put("hasUpdate", update);
        out.put("updateType", update ? "resource_list" : "none");
        if (!update) {
            return out;
        }
        List<Object> resources = new ArrayList<>();
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                String path = dir.toPath().relativize(file).toString().replace(File.separatorChar, '/');
                byte[] bytes = Files.readAllBytes(file);
                Map<String, Object> resource = new TreeMap<>();
                resource.put("path", path);
                resource.put("size", (long) bytes.length);
                resource.put("sha256", sha256Hex(bytes));
                resource.put("urls", List.of(url() + "/bundle/" + version + "/" + path));
                resources.add(resource);
            }
        } catch (IOException e) {
            throw new Failure(500, "bundle unreadable: " + e.getMessage());
        }
        out.put("webVersion", version);
        out.put("buildNo", digits(version));
        out.put("entry", "index.html");
        out.put("resources", resources);
        return out;
    }

    private static long digits(String version) {
        String d = version.replaceAll("\\D", "");
        return d.isEmpty() ? 0 : Long.parseLong(d);
    }

    private void bundleFile(HttpExchange x) throws IOException {
        String prefix = "/bundle/" + bundleVersion + "/";
        String path = x.getRequestURI().getPath();
        File dir = bundleDir;
        Path file = dir == null || !path.startsWith(prefix) ? null
                : dir.toPath().resolve(path.substring(prefix.length())).normalize();
        if (file == null || !file.startsWith(dir.toPath().normalize()) || !Files.isRegularFile(file)) {
            reply(x, "GET " + path, 404, "not found".getBytes());
        } else {
            reply(x, "GET " + path, 200, Files.readAllBytes(file));
        }
    }

    /** Answers and prints one line: what was asked, guard ok/bad/- (not required), result code. */
    private void reply(HttpExchange x, String line, int status, byte[] body) throws IOException {
        System.out.println("gateway " + line + " http=" + status);
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private static final class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---- envelope, HMAC, hex: the same spec as the native library ----

    static byte[] seal(byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        byte[] body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain);
        byte[] out = new byte[12 + body.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(body, 0, out, 12, body.length);
        return out;
    }

    static byte[] open(byte[] envelope) throws GeneralSecurityException {
        if (envelope.length < 28) {
            throw new GeneralSecurityException("envelope too short");
        }
        byte[] iv = new byte[12];
        System.arraycopy(envelope, 0, iv, 0, 12);
        return cipher(Cipher.DECRYPT_MODE, iv).doFinal(envelope, 12, envelope.length - 12);
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(KEY), "AES"),
                new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static byte[] hmac(String key, String message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    // ---- JSON: objects are maps, arrays lists, numbers Long or Double; printed canonically ----

    private static String text(Object value) {
        return value == null ? "" : value instanceof String ? (String) value : json(value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object value) {
        return (Map<String, Object>) value;
    }

    /** Canonical form, as canonical.CanonicalJson writes it: sorted keys, no spaces, org.json escapes. */
    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<String, Object> e : new TreeMap<>(cast(value)).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            out.append('[');
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(json(item));
            }
            return out.append(']').toString();
        }
        if (value == null || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            return n.equals(-0.0d) ? "-0" : n.doubleValue() == n.longValue() ? Long.toString(n.longValue()) : n.toString();
        }
        out.append('"');
        for (char c : value.toString().toCharArray()) {
            int i = "\"\\/\t\b\n\r\f".indexOf(c);
            out.append(i >= 0 ? "\\" + "\"\\/tbnrf".charAt(i) : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    static Object parse(String text) {
        int[] at = {0};
        Object value = read(text, at);
        if (skip(text, at) != 0) {
            throw new IllegalArgumentException("trailing text");
        }
        return value;
    }

    /** The character at the first non-space position (0 at the end). */
    private static char skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        return at[0] < s.length() ? s.charAt(at[0]) : 0;
    }

    private static Object read(String s, int[] at) {
        char c = skip(s, at);
        at[0]++;
        if (c == '{' || c == '[') {
            Map<String, Object> map = new TreeMap<>();
            List<Object> list = new ArrayList<>();
            char end = c == '{' ? '}' : ']';
            if (skip(s, at) == end) {
                at[0]++;
            } else {
                do {
                    if (c == '{') {
                        String key = (String) read(s, at);
                        if (skip(s, at) != ':') {
                            throw new IllegalArgumentException("':' expected");
                        }
                        at[0]++;
                        map.put(key, read(s, at));
                    } else {
                        list.add(read(s, at));
                    }
                } while (skip(s, at) == ',' && at[0]++ >= 0);
                if (s.charAt(at[0]++) != end) {
                    throw new IllegalArgumentException(end + " expected");
                }
            }
            return c == '{' ? map : list;
        }
        if (c == '"') {
            StringBuilder out = new StringBuilder();
            for (char ch; (ch = s.charAt(at[0]++)) != '"'; ) {
                if (ch == '\\') {
                    ch = s.charAt(at[0]++);
                    int i = "btnfr".indexOf(ch);
                    if (ch == 'u') {
                        ch = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16);
                        at[0] += 4;
                    } else if (i >= 0) {
                        ch = "\b\t\n\f\r".charAt(i);
                    }
                }
                out.append(ch);
            }
            return out.toString();
        }
        int start = at[0] - 1;
        while (at[0] < s.length() && "+-.0123456789eEtruefalsn".indexOf(s.charAt(at[0])) >= 0) {
            at[0]++;
        }
        String word = s.substring(start, at[0]);
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        if (word.equals("null")) {
            return null;
        }
        if (word.matches("-?\\d{1,18}") && !word.equals("-0")) {
            return Long.parseLong(word);
        }
        return Double.parseDouble(word);
    }
}
