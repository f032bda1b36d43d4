// Stand-in for the servers the app talks to (fleet config, registration master, control service
// and panel), which are not to be had here. One HTTPS port on localhost plays them all, computing
// each answer from the request and its own state; it is not a model, a relay or a release store.
//
// Run from the project's root after the build has made target/standin:
//   java -cp target/standin/json.jar stubs/server/StandIn.java [port] [data folder]
// The port defaults to the build's tgr.standin.port, the data folder to stubs/server/data, which
// holds sponsors.txt (re-read on each request), release.json and release.apk (the offered release)
// and master.key, the master signing key.
// Signatures use the layouts written down in src/main/jni/tgr.c.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.NamedParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers every route from one HTTPS listener on the loopback address, with TLS keyed from a
 * PKCS12 file, and signs the fleet, registration, rejection and subscription answers with an
 * Ed25519 master key read as hex from master.key. The fleet document is built and signed once at
 * startup. Registration stores each random 64-hex-digit secret in in-memory maps, so issued keys
 * and per-client counters last only while the process runs. Other /v1/ requests need a bearer
 * secret from that map, and each one updates that client's counters under a lock on the client.
 * The release routes read release.json and release.apk from the data folder on every request and
 * name the file by its SHA-256.
 */
public class StandIn {
    /** The build's default tgr.bootstrap.key. */
    static final String BOOTSTRAP_KEY = "2cf910023477c1c7953b9331bef8b19862b9b196fe28101b0f4d2681307962dc";
    static final char[] STORE_PASSWORD = "changeit".toCharArray();
    static final HexFormat HEX = HexFormat.of();
    static final SecureRandom random = new SecureRandom();

    /** A client key this stand-in issued, and what it has seen of that client. */
    static final class Client {
        String label, keyId, relay, issuedAt;
        long bytesIn, bytesOut, requests;
        JSONArray peers = new JSONArray();
    }

    static final Map<String, Client> clients = new ConcurrentHashMap<>();
    static final Map<String, String> keyByLabel = new ConcurrentHashMap<>();
    /** The models it offers: id, name, whether they take images. */
    static final JSONArray models = new JSONArray()
        .put(new JSONObject().put("id", "echo").put("name", "Echo").put("vision", false))
        .put(new JSONObject().put("id", "echo-vision").put("name", "Echo Vision").put("vision", true));

    static PrivateKey master;
    static Path data;
    static String origin;
    static JSONObject fleet;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        data = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        origin = "https://localhost:" + port;
        master = KeyFactory.getInstance("Ed25519").generatePrivate(new EdECPrivateKeySpec(NamedParameterSpec.ED25519,
            HEX.parseHex(Files.readString(data.resolve("master.key")).trim())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/standin/localhost.p12")) {
            store.load(input, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        fleet = fleet(port, sha256(store.getCertificate("localhost").getPublicKey().getEncoded()));

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandIn::handle);
        server.start();
        System.out.println("stand-in listening on " + origin + ", data in " + data);
    }

    /** The signed fleet document: one node, this server, pinned to its own certificate's key. */
    static JSONObject fleet(int port, String pin) throws Exception {
        byte[] nodeKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded();
        long now = System.currentTimeMillis() / 1000;
        JSONObject node = new JSONObject().put("id", "standin").put("name", "Stand-in")
            .put("host", "localhost").put("sni", "localhost").put("port", port).put("tls_spki", pin)
            .put("public_key", HEX.formatHex(nodeKey, nodeKey.length - 32, nodeKey.length))
            .put("mode", "active").put("weight", 1).put("capacity", 1000).put("control_url", origin);
        JSONObject document = new JSONObject().put("protocol", 1).put("version", now).put("issued_at", now)
            .put("nodes", new JSONArray().put(node))
            .put("config_urls", new JSONArray().put(origin + "/v1/fleet"))
            .put("register_urls", new JSONArray().put(origin + "/v1/register"))
            .put("panel_urls", new JSONArray().put(origin));
        byte[] payload = document.toString().getBytes(StandardCharsets.UTF_8);
        byte[] message = concat("tgr-fleet\n".getBytes(StandardCharsets.UTF_8), payload);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload)).put("signature", sign(message));
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String route = method + " " + path;
            if (route.equals("GET /v1/fleet")) {
                send(exchange, 200, fleet);
            } else if (route.equals("POST /v1/register")) {
                register(exchange, body);
            } else if (route.equals("POST /v1/registration/status")) {
                status(exchange, body);
            } else if (path.startsWith("/v1/")) {
                control(exchange, route, body);
            } else if (route.equals("GET /api/sponsors")) {
                Path file = data.resolve("sponsors.txt");
                send(exchange, 200, new JSONObject().put("text", Files.exists(file) ? Files.readString(file).strip() : ""));
            } else if (route.equals("GET /api/updates/latest")) {
                latest(exchange);
            } else if (method.equals("GET") && path.startsWith("/api/updates/apk/")) {
                apk(exchange, path.substring("/api/updates/apk/".length()));
            } else {
                send(exchange, 404, error("not_found"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void register(HttpExchange exchange, byte[] body) throws Exception {
        if (!BOOTSTRAP_KEY.equals(bearer(exchange))) {
            send(exchange, 401, error("unauthorized"));
            return;
        }
        String label = new JSONObject(text(body)).optString("label");
        if (!label.matches("android-[a-f0-9]{8}")) {
            send(exchange, 400, error("bad_request"));
            return;
        }
        Client client = new Client();
        String secret = HEX.formatHex(randomBytes(32));
        client.label = label;
        client.keyId = HEX.formatHex(randomBytes(8));
        client.relay = origin;
        client.issuedAt = Long.toString(System.currentTimeMillis() / 1000);
        clients.put(secret, client);
        keyByLabel.put(label, secret);
        send(exchange, 200, new JSONObject().put("label", label).put("key_id", client.keyId).put("secret", secret)
            .put("relay", client.relay).put("issued_at", client.issuedAt)
            .put("signature", sign("tgr-register", label, client.keyId, secret, client.relay, client.issuedAt)));
    }

    /** 204 for a key it issued; else a signed rejection: "replaced" when the label has a newer key. */
    static void status(HttpExchange exchange, byte[] body) throws Exception {
        String key = bearer(exchange);
        JSONObject request = new JSONObject(text(body));
        if (clients.containsKey(key)) {
            send(exchange, 204, null);
            return;
        }
        if (!key.matches("[0-9a-f]{64}")) {
            send(exchange, 401, error("unauthorized"));
            return;
        }
        String nonce = request.optString("nonce");
        String hash = sha256(HEX.parseHex(key));
        String reason = keyByLabel.containsKey(request.optString("label")) ? "replaced" : "missing";
        String checkedAt = Long.toString(System.currentTimeMillis() / 1000);
        send(exchange, 200, new JSONObject().put("nonce", nonce).put("credential_hash", hash).put("reason", reason)
            .put("checked_at", checkedAt).put("signature", sign("tgr-installation-rejection", nonce, hash, reason, checkedAt)));
    }

    static void control(HttpExchange exchange, String route, byte[] body) throws Exception {
        Client client = clients.get(bearer(exchange));
        if (client == null) {
            send(exchange, 401, error("unauthorized"));
            return;
        }
        JSONObject request = body.length == 0 ? new JSONObject() : new JSONObject(text(body));
        JSONObject answer;
        int status = 200;
        synchronized (client) {
            client.requests++;
            client.bytesIn += body.length;
            switch (route) {
                case "GET /v1/ai/models" -> answer = new JSONObject().put("models", models);
                case "POST /v1/ai/chat" -> answer = chat(request);
                case "POST /v1/ai/compose" -> answer = compose(request);
                case "POST /v1/subscription" -> answer = subscription(client, request.optString("nonce"));
                case "POST /v1/peers/report" -> {
                    client.peers = request.optJSONArray("tg_user_ids", new JSONArray());
                    answer = null;
                    status = 204;
                }
                case "GET /v1/peers" -> answer = new JSONObject().put("ids", peers(client));
                default -> {
                    answer = error("not_found");
                    status = 404;
                }
            }
            if (answer != null && answer.has("error")) {
                status = 400;
            }
            client.bytesOut += answer == null ? 0 : answer.toString().getBytes(StandardCharsets.UTF_8).length;
        }
        send(exchange, status, answer);
    }

    static JSONObject model(String id) {
        for (int i = 0; i < models.length(); i++) {
            if (models.getJSONObject(i).getString("id").equals(id)) {
                return models.getJSONObject(i);
            }
        }
        return null;
    }

    /** Answers the last outgoing message of the history with its word count. */
    static JSONObject chat(JSONObject request) {
        JSONObject model = model(request.optString("model"));
        if (model == null) {
            return error("model_unavailable");
        }
        JSONArray messages = request.optJSONArray("messages", new JSONArray());
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.optJSONObject(i);
            String text = message == null ? "" : message.optString("text").trim();
            if (message != null && message.optBoolean("out") && !text.isEmpty()) {
                return new JSONObject().put("text", model.getString("name") + ": you wrote " + text.split("\\s+").length
                    + " words: " + text);
            }
        }
        return error("bad_request");
    }

    /** Applies the instruction to the text and photo it was sent, as words, not as a model would. */
    static JSONObject compose(JSONObject request) {
        JSONObject model = model(request.optString("model"));
        String instruction = request.optString("instruction").trim();
        String photo = request.optString("photo_base64");
        if (model == null) {
            return error("model_unavailable");
        }
        if (!photo.isEmpty() && !model.getBoolean("vision")) {
            return error("images_unsupported");
        }
        if (instruction.isEmpty()) {
            return error("bad_request");
        }
        String text = instruction;
        String rewrite = request.optString("rewrite_text").trim();
        if (!rewrite.isEmpty()) {
            text += ": " + rewrite;
        }
        if (!photo.isEmpty()) {
            text += " [" + request.optString("photo_mime") + ", " + Base64.getDecoder().decode(photo).length + " bytes]";
        }
        if (!request.optString("language").isEmpty()) {
            text += " (" + request.optString("language") + ")";
        }
        return new JSONObject().put("text", text);
    }

    /** The client's state, with what this stand-in counted of its traffic. */
    static JSONObject subscription(Client client, String nonce) throws Exception {
        String expires = Long.toString(Long.parseLong(client.issuedAt) + 30L * 24 * 60 * 60);
        String checkedAt = Long.toString(System.currentTimeMillis() / 1000);
        return new JSONObject().put("label", client.label).put("key_id", client.keyId).put("state", "active")
            .put("expires_at", expires).put("bytes_to_dc", client.bytesIn).put("bytes_from_dc", client.bytesOut)
            .put("sessions", client.requests).put("tunnels", 0).put("relay", client.relay).put("checked_at", checkedAt)
            .put("signature", sign("tgr-subscription", nonce, client.label, client.keyId, "active", expires,
                Long.toString(client.bytesIn), Long.toString(client.bytesOut), Long.toString(client.requests),
                client.relay, checkedAt));
    }

    /** The ids every other client reported. */
    static JSONArray peers(Client self) {
        TreeSet<Long> ids = new TreeSet<>();
        for (Client client : clients.values()) {
            for (int i = 0; client != self && i < client.peers.length(); i++) {
                ids.add(client.peers.optLong(i));
            }
        }
        return new JSONArray(ids);
    }

    /** The release it holds, if it is for the asked package: its version data plus the file's hash and size. */
    static void latest(HttpExchange exchange) throws Exception {
        Path info = data.resolve("release.json");
        Path file = data.resolve("release.apk");
        String query = exchange.getRequestURI().getQuery();
        JSONObject release = Files.exists(info) && Files.exists(file) ? new JSONObject(Files.readString(info)) : null;
        if (release == null || query == null || !query.equals("package=" + release.optString("package_name"))) {
            send(exchange, 204, null);
            return;
        }
        String sha256 = sha256(Files.readAllBytes(file));
        send(exchange, 200, release.put("sha256", sha256).put("size", Files.size(file))
            .put("download_path", "/api/updates/apk/" + sha256 + ".apk"));
    }

    /** The release file, from the byte a "Range: bytes=N-" asks for. */
    static void apk(HttpExchange exchange, String name) throws Exception {
        Path file = data.resolve("release.apk");
        byte[] bytes = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
        if (!name.equals(sha256(bytes) + ".apk")) {
            send(exchange, 404, error("not_found"));
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = range != null && range.matches("bytes=[0-9]+-") ? Integer.parseInt(range.replaceAll("[^0-9]", "")) : 0;
        if (from >= bytes.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        if (range != null) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(range != null ? 206 : 200, bytes.length - from);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes, from, bytes.length - from);
        }
    }

    static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    static JSONObject error(String code) {
        return new JSONObject().put("error", code);
    }

    static String bearer(HttpExchange exchange) {
        String value = exchange.getRequestHeaders().getFirst("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7) : "";
    }

    /** Signs the tag and the fields, each ending in a newline. */
    static String sign(String tag, String... fields) throws Exception {
        StringBuilder message = new StringBuilder(tag).append('\n');
        for (String field : fields) {
            message.append(field).append('\n');
        }
        return sign(message.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String sign(byte[] message) throws Exception {
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(master);
        signature.update(message);
        return HEX.formatHex(signature.sign());
    }

    static String sha256(byte[] bytes) throws Exception {
        return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    static byte[] concat(byte[] left, byte[] right) {
        byte[] result = Arrays.copyOf(left, left.length + right.length);
        System.arraycopy(right, 0, result, left.length, right.length);
        return result;
    }

    static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }
}
