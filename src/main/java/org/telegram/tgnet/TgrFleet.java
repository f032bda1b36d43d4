/*
 * Keeps a signed, versioned list of HTTPS service endpoints, called the fleet document, and routes
 * credential, registration and panel traffic to those endpoints. start loads bootstrap URLs from
 * native code and the cached envelopes from SharedPreferences, then schedules periodic discovery
 * on one daemon worker thread. discover fetches envelopes, and install verifies, parses and
 * version-checks them, commits them in two steps through the pending and committed preference
 * keys, and then publishes the result in current. highwater holds the highest version accepted so
 * far, so an older generation is never installed. The URL getters sort endpoints by per-host
 * health, openConnection applies the SPKI pin from the current document, and transmit and get
 * enforce origin, pin, method, deadline and byte limits.
 */
package org.telegram.tgnet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.NativeLoader;

public final class TgrFleet {
    /**
     * Shared cap of 1 MiB on the envelope text, the decoded payload, discovery responses and GET
     * bodies.
     */
    static final int MAX_BYTES = 1_048_576;
    private TgrFleet() {}

    /**
     * Delay between scheduled background discoveries, 10 minutes; the first scheduled run comes
     * one full period after start.
     */
    private static final long REFRESH_MS = 10L * 60L * 1000L;
    /**
     * Upper bound on endpoints tried in one discovery, bootstrap ones included; learned endpoints
     * get whatever is left after the bootstrap list.
     */
    private static final int MAX_CANDIDATES = 32;
    /**
     * Total wall-clock budget for one discovery pass across all attempts.
     */
    private static final long DISCOVERY_MS = 45_000L;
    /**
     * Minimum spacing between refreshes triggered by networkError.
     */
    private static final long ERROR_REFRESH_MS = 60_000L;
    /**
     * Guards started, highwater bookkeeping in install, pendingTrustedEnvelope, connectionPins,
     * lastErrorRefresh, and the whole credential send in transmit.
     */
    private static final Object LOCK = new Object();
    /**
     * True while a refresh submitted by refresh() is waiting or running, so repeated calls queue
     * at most one extra task; refreshSafely clears it when it finishes.
     */
    private static final AtomicBoolean queued = new AtomicBoolean();
    /**
     * Daemon timer whose tasks disconnect connections that outlive their deadlines.
     */
    private static final Timer deadlines = new Timer("tgr-fleet-deadlines", true);
    /**
     * Single daemon thread, so scheduled and on-demand discoveries never overlap; discoveryCursor
     * is only touched from discover.
     */
    private static final ScheduledThreadPoolExecutor worker =
            new ScheduledThreadPoolExecutor(1, r -> { Thread thread = new Thread(r, "tgr-fleet"); thread.setDaemon(true); return thread; });
    /**
     * Endpoint health keyed by lowercase host:port, guarded by synchronizing on the map itself
     * rather than LOCK.
     */
    private static final Map<String, Health> health = new HashMap<>();
    /**
     * Records the pin each connection was opened with, or "" when it had none; weak keys let
     * dropped connections disappear, and transmit removes an entry once it is used.
     */
    private static final Map<HttpsURLConnection, String> connectionPins = new WeakHashMap<>();
    /**
     * Last installed document; read without LOCK, so readers take one snapshot into a local before
     * using it.
     */
    private static volatile Document current;
    /**
     * Highest fleet version accepted or restored from the cache; 0 means no generation has ever
     * been accepted.
     */
    private static volatile long highwater;
    private static SharedPreferences prefs;
    private static boolean started;
    /**
     * Envelope that was accepted but whose final preferences commit failed; the next install call
     * retries writing it before doing anything else.
     */
    private static String pendingTrustedEnvelope;
    /**
     * Rotation offset into the learned discovery endpoints, so successive passes start at
     * different ones.
     */
    private static int discoveryCursor;
    /**
     * elapsedRealtime of the last refresh triggered by an error; 0 means none yet.
     */
    private static long lastErrorRefresh;
    /**
     * Bootstrap lists stay empty until start reads them from native code, and each holds at most 8
     * normalized URLs.
     */
    private static List<String> bootstrapConfigs = Collections.emptyList();
    private static List<String> bootstrapRegisters = Collections.emptyList();
    private static List<String> bootstrapPanels = Collections.emptyList();

    /**
     * One fleet node: its normalized control origin and a mode that parseDocument limits to
     * active, reserve, drain or disabled.
     */
    public static final class Node {
        final String control, mode;
        public Node(String control, String mode) { this.control = control; this.mode = mode; }
    }
    /**
     * Health record: success holds the time of the last success, and until holds the end of a
     * failure cooldown; each constructor call sets only one of them.
     */
    public static final class Health {
        final long success, until;
        public Health(long success, long until) { this.success = success; this.until = until; }
    }
    /**
     * Decoded envelope: the raw payload bytes and the signature as exactly 128 hex digits.
     */
    public static final class Envelope {
        final byte[] payload;
        final String signature;
        public Envelope(byte[] payload, String signature) { this.payload = payload; this.signature = signature; }
    }

    /**
     * Parsed fleet generation; every list here is unmodifiable and the payload is a private copy,
     * so a published instance can be shared between threads.
     */
    public static final class Document {
        final long version, issuedAt; final byte[] payload; final List<Node> nodes; final List<String> configs, registers, panels, controls;
        final Map<String, String> pins;
        public Document(long version, long issuedAt, byte[] payload, List<Node> nodes,
                        List<String> configs, List<String> registers, List<String> panels,
                        List<String> controls, Map<String, String> pins) {
            // The nodes list and the pins map come in mutable from parseDocument, so they are
            // wrapped here; the URL lists are already unmodifiable when they arrive.
            this.version = version; this.issuedAt = issuedAt; this.payload = payload; this.nodes = Collections.unmodifiableList(nodes);
            this.configs = configs; this.registers = registers; this.panels = panels;
            this.controls = controls; this.pins = Collections.unmodifiableMap(pins);
        }
    }

    /**
     * Checks whether candidate has the same bytes as the envelope currently regarded as trusted:
     * the uncommitted in-memory one first, else the committed one in preferences. The trusted
     * envelope's signature is checked again, SHA-256 digests are compared with isEqual, and any
     * exception yields false.
     */
    private static boolean sameTrustedPayload(byte[] candidate) {
        try {
            String encoded = pendingTrustedEnvelope;
            if (encoded == null) encoded = prefs.getString("envelope", null);
            if (encoded == null) return false;
            Envelope trusted = decode(encoded);
            return nativeVerifyFleet(trusted.payload, trusted.signature) &&
                    MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(candidate),
                            MessageDigest.getInstance("SHA-256").digest(trusted.payload));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * One atomic commit that stores the committed envelope and its version and drops the pending
     * keys; it returns whether commit succeeded, so callers can fall back to
     * pendingTrustedEnvelope.
     */
    private static boolean persisted(String envelope, long version) {
        return prefs.edit().putString("envelope", envelope)
                .putLong("highwater", version).remove("pending_envelope")
                .remove("pending_version").commit();
    }

    /**
     * Idempotent under LOCK. Without an application context it returns with started still false,
     * so a later call tries again. A LinkageError from the native calls also leaves started false.
     * Any other exception is logged and the service still starts with whatever bootstrap lists
     * were read.
     */
    public static void start() {
        synchronized (LOCK) {
            if (started || ApplicationLoader.applicationContext == null) return;
            NativeLoader.initNativeLibs(ApplicationLoader.applicationContext);
            prefs = ApplicationLoader.applicationContext.getSharedPreferences("tgr_fleet", Context.MODE_PRIVATE);
            // Clamps a negative stored value to 0.
            highwater = Math.max(0, prefs.getLong("highwater", 0));
            try {
                bootstrapConfigs = bootstrap(nativeGetBootstrapConfigURLs(), "/v1/fleet", -1);
                bootstrapRegisters = bootstrap(new String[] { nativeGetBootstrapRegisterURL() }, "/v1/register", -1);
                bootstrapPanels = bootstrap(new String[] { nativeGetBootstrapPanelURL() }, "", -1);
                // The pending envelope is tried before the committed one, so a commit cut short by
                // a crash is recovered first; the loop stops at the first envelope that installs.
                String[] encodedCandidates = { prefs.getString("pending_envelope", null), prefs.getString("envelope", null) };
                for (String encoded : encodedCandidates) if (encoded != null) try {
                    if (install(encoded, true)) break;
                } catch (Exception discarded) { FileLog.d("tgr fleet: discarded invalid cache"); }
                started = true;
                // Periodic discovery runs through refreshSafely, so a failing pass never cancels
                // the schedule.
                worker.scheduleWithFixedDelay(() -> refreshSafely(), REFRESH_MS, REFRESH_MS, TimeUnit.MILLISECONDS);
            } catch (LinkageError error) {
                FileLog.d("tgr fleet: native fleet API unavailable");
                return;
            } catch (Exception unavailable) {
                FileLog.d("tgr fleet: discarded invalid cache");
                started = true;
                worker.scheduleWithFixedDelay(() -> refreshSafely(), REFRESH_MS, REFRESH_MS, TimeUnit.MILLISECONDS);
            }
        }
        // Runs outside LOCK; refresh calls start again, which returns at once when started is set.
        refresh();
    }

    /**
     * Queues one background discovery unless one is already queued; it does nothing if start could
     * not complete.
     */
    public static void refresh() {
        start();
        synchronized (LOCK) {
            if (!started || !queued.compareAndSet(false, true)) return;
        }
        worker.execute(() -> {
            refreshSafely();
        });
    }

    /**
     * Runs a discovery on the calling thread once any running one has finished, ignoring queued,
     * and still clears queued when it finishes.
     */
    public static void runRefresh() { refreshSafely(); }

    /**
     * Rate-limited refresh. For calls at 0 s, 30 s and 70 s of elapsed time, the first and third
     * refresh and the second is dropped, because only calls that pass the check update
     * lastErrorRefresh.
     */
    public static void networkError() {
        start();
        synchronized (LOCK) {
            long now = SystemClock.elapsedRealtime();
            if (lastErrorRefresh != 0 && now - lastErrorRefresh < ERROR_REFRESH_MS) return;
            lastErrorRefresh = now;
        }
        refresh();
    }

    /**
     * Swallows every failure so the current document stays in use, and always clears queued so
     * refresh can queue work again. Synchronized, so a pass from runRefresh never overlaps one on
     * the worker.
     */
    private static synchronized void refreshSafely() { try { discover(); } catch (Exception | LinkageError ignored) { FileLog.d("tgr fleet: refresh failed; retaining trusted fleet"); } finally { queued.set(false); } }

    /**
     * One discovery pass. Candidates are the current document's config URLs plus each node's
     * control origin with /v1/fleet appended; bootstrap URLs are removed because they are tried
     * separately.
     */
    private static void discover() {
        Document trusted = current;
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        if (trusted != null) {
            candidates.addAll(trusted.configs);
            for (Node node : trusted.nodes) candidates.add(node.control + "/v1/fleet");
        }
        candidates.removeAll(bootstrapConfigs);
        ArrayList<String> ordered = new ArrayList<>(candidates);
        // With no learned endpoints, start is 0 and only the bootstrap list is tried.
        int start = ordered.isEmpty() ? 0 : discoveryCursor % ordered.size();
        ArrayList<String> selected = new ArrayList<>();
        // Takes learned endpoints in rotated order. Example: 3 bootstrap URLs and 40 learned ones,
        // cursor 38 → 29 are selected, starting at index 38 and wrapping past 39 to 0.
        for (int i = 0; i < ordered.size() && selected.size() < MAX_CANDIDATES - bootstrapConfigs.size(); ++i)
            selected.add(ordered.get((start + i) % ordered.size()));
        // Try up to two learned endpoints first, then the bootstrap endpoints,
        // then the remaining learned endpoints.
        ArrayList<String> attempts = new ArrayList<>(selected.subList(0, Math.min(2, selected.size())));
        attempts.addAll(bootstrapConfigs);
        attempts.addAll(selected.subList(Math.min(2, selected.size()), selected.size()));
        // Elapsed-realtime deadline, so wall-clock changes do not affect it.
        long deadline = SystemClock.elapsedRealtime() + DISCOVERY_MS;
        int probes = 0;
        try {
            for (String endpoint : attempts) {
                if (SystemClock.elapsedRealtime() >= deadline) break;
                // Only learned endpoints count as probes, because the cursor rotates only through
                // them.
                if (candidates.contains(endpoint)) ++probes;
                // Each attempt gets at most 3 seconds, cut short by the pass deadline.
                long attemptDeadline = Math.min(deadline, SystemClock.elapsedRealtime() + 3_000L);
                HttpsURLConnection connection = null;
                TimerTask abort = null;
                try {
                    // The connection inherits any pin the current document has for this host.
                    connection = openConnection(endpoint, 2_500, 2_500);
                    abort = abortAt(connection, attemptDeadline);
                    connection.setRequestProperty("Accept", "application/json");
                    // continue still runs the finally block below, so the abort task is cancelled
                    // and the connection closed.
                    if (connection.getResponseCode() != 200) continue;
                    String response;
                    try (InputStream input = connection.getInputStream()) {
                        response = readBounded(input, MAX_BYTES, attemptDeadline);
                    }
                    // A response finished after the attempt deadline is discarded even if valid;
                    // an install that returns false, such as an old or equal version, moves on to
                    // the next endpoint.
                    if (SystemClock.elapsedRealtime() <= attemptDeadline && install(response, false)) {
                        endpointSucceeded(endpoint);
                        // Returning still runs the outer finally, so a successful pass also moves
                        // the cursor.
                        return;
                    }
                } catch (Exception nextCandidate) {
                } finally { if (abort != null) abort.cancel(); if (connection != null) connection.disconnect(); }
            }
        } finally {
            // Rotate the learned candidates so the next discovery starts elsewhere.
            if (!ordered.isEmpty()) {
                // Advances by the number of learned endpoints probed, at least 1. Example: 10
                // learned, start 8, 3 probes → the next pass starts at 1.
                discoveryCursor = (start + Math.max(1, probes)) % ordered.size();
            }
        }
    }

    /**
     * Parses a JSON envelope with string fields payload and signature. The text is limited in both
     * UTF-16 length and UTF-8 bytes, and the payload must be canonical Base64: re-encoding the
     * decoded bytes must give back exactly the same text, so padding or other variants are
     * rejected.
     */
    public static Envelope decode(String encoded) throws IOException, JSONException {
        if (encoded == null || encoded.length() > MAX_BYTES ||
                encoded.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new IOException("fleet too large");
        JSONObject root = new JSONObject(encoded);
        // string() also rejects control characters and wrong types.
        String payloadText = string(root, "payload", MAX_BYTES), signature = string(root, "signature", 128);
        if (!signature.matches("[0-9a-fA-F]{128}") || payloadText.isEmpty() ||
                !payloadText.matches("[A-Za-z0-9+/]+={0,2}"))
            throw new IOException("bad envelope");
        byte[] payload = Base64.decode(payloadText, Base64.NO_WRAP);
        if (payload.length > MAX_BYTES || !Base64.encodeToString(payload, Base64.NO_WRAP).equals(payloadText))
            throw new IOException("bad payload encoding");
        return new Envelope(payload, signature);
    }

    /**
     * Public entry point that takes an explicit clock; install instead calls parseDocument and
     * checks the time later, inside LOCK.
     */
    public static Document parse(byte[] bytes, long nowSeconds) throws IOException, URISyntaxException, JSONException {
        Document document = parseDocument(bytes);
        checkActivationTime(document, nowSeconds);
        return document;
    }
    private static Document parseDocument(byte[] bytes) throws IOException, URISyntaxException, JSONException {
        // An empty payload is rejected here as well, with the same message as an oversized one.
        if (bytes.length == 0 || bytes.length > MAX_BYTES) throw new IOException("fleet too large");
        // Strict decoding: malformed UTF-8 fails instead of becoming replacement characters.
        JSONObject root = new JSONObject(utf8(bytes));
        // integer() accepts only integral JSON numbers, so a protocol of 1.0 or "1" is rejected.
        if (integer(root, "protocol") != 1) throw new IOException("unsupported protocol");
        long version = integer(root, "version");
        long issuedAt = integer(root, "issued_at");
        if (version <= 0 || issuedAt <= 0) throw new IOException("invalid fleet time");
        JSONArray raw = root.getJSONArray("nodes");
        // A generation must list between 1 and 512 nodes.
        if (raw.length() == 0 || raw.length() > 512) throw new IOException("invalid node count");
        ArrayList<Node> nodes = new ArrayList<>(); HashSet<String> ids = new HashSet<>(); HashMap<String,String> pins = new HashMap<>(); HashSet<String> removedNodes = new HashSet<>();
        for (int i = 0; i < raw.length(); ++i) {
            JSONObject value = raw.getJSONObject(i);
            String id = string(value, "id", 128), name = string(value, "name", 256),
                    host = string(value, "host", 253), sni = string(value, "sni", 253),
                    pin = string(value, "tls_spki", 64).toLowerCase(Locale.US),
                    nodePublicKey = string(value, "public_key", 64), mode = string(value, "mode", 16);
            long port = integer(value, "port"), weight = integer(value, "weight"), capacity = integer(value, "capacity");
            // Node rules: a unique id of up to 64 characters from the pattern, a name of 1 to 200
            // UTF-8 bytes, an optional sni that must be a valid host, and a pin whenever sni is
            // empty. The pin was lowercased above, so uppercase hex is accepted. public_key must
            // be 64 hex digits, and weight and capacity must fall within the stated ranges.
            if (!id.matches("[A-Za-z0-9][A-Za-z0-9_-]{0,63}") || name.isEmpty() ||
                    name.getBytes(StandardCharsets.UTF_8).length > 200 ||
                    !ids.add(id) || !validHost(host) ||
                    (!sni.isEmpty() && !validHost(sni)) || (sni.isEmpty() && pin.isEmpty()) ||
                    port < 1 || port > 65535 ||
                    weight < 1 || weight > 10_000 || capacity < 1 || capacity > 1_000_000 ||
                    !nodePublicKey.matches("[0-9a-fA-F]{64}") ||
                    (!pin.isEmpty() && !pin.matches("[0-9a-f]{64}")) ||
                    !Arrays.asList("active", "reserve", "drain", "disabled").contains(mode))
                throw new IOException("invalid fleet node");
            // A control URL must be a bare origin with no path or query, normalized to a lowercase
            // host with port 443 dropped.
            String controlURL = safeURL(string(value, "control_url", 2048), "", -1, false).toASCIIString();
            nodes.add(new Node(controlURL, mode));
            // Drained and disabled nodes are remembered by host:port so their registration URLs
            // can be dropped below.
            if (mode.equals("disabled") || mode.equals("drain"))
                removedNodes.add(healthKey(controlURL));
            // A host may have only one trust root for a control service.
            String previous = pins.put(healthKey(controlURL), pin);
            // Repeating the same pin for one host:port is allowed; "" versus a hex pin counts as a
            // conflict, and an empty pin is stored as "" and means no pinning.
            if (previous != null && !previous.equals(pin)) throw new IOException("conflicting control pins");
        }
        // Each list must have 1 to 512 unique URLs after normalization; config URLs must have
        // exactly the path /v1/fleet and register URLs exactly /v1/register.
        List<String> configs = urls(root.getJSONArray("config_urls"), "/v1/fleet", -1);
        List<String> registers = urls(root.getJSONArray("register_urls"), "/v1/register", -1);
        List<String> panels = urls(root.getJSONArray("panel_urls"), "", -1);
        // Registration URLs on drained or disabled nodes are dropped.
        ArrayList<String> liveRegisters = new ArrayList<>(registers);
        liveRegisters.removeIf(url -> isHealthKeyIn(removedNodes, url));
        // Control origins are derived from the surviving registration URLs, deduplicated in their
        // listed order.
        LinkedHashSet<String> controlServices = new LinkedHashSet<>();
        for (String endpoint : liveRegisters) {
            URI registerURI = new URI(endpoint);
            controlServices.add(
                    new URI("https", null, registerURI.getHost(), registerURI.getPort(), "", null, null)
                            .toASCIIString());
        }
        // Stores a copy of the payload so later changes to the caller's array do not reach the
        // document.
        return new Document(version, issuedAt, bytes.clone(), nodes, configs,
                Collections.unmodifiableList(liveRegisters), panels,
                Collections.unmodifiableList(new ArrayList<>(controlServices)), pins);
    }
    /**
     * Allows up to 300 seconds of clock skew into the future and any age in the past; issuedAt =
     * now + 301 fails, now + 300 passes.
     */
    private static void checkActivationTime(Document document, long nowSeconds) throws IOException {
        if (document.issuedAt > nowSeconds && document.issuedAt - nowSeconds > 300)
            throw new IOException("invalid fleet time");
    }

    /**
     * Returns false when the envelope is well formed but must not replace the current state, and
     * throws when it is malformed. The signature is checked and the payload parsed before LOCK is
     * taken; every version and preferences decision happens under LOCK.
     */
    private static boolean install(String envelope, boolean cached) throws IOException, URISyntaxException, JSONException {
        Envelope decoded = decode(envelope);
        if (!nativeVerifyFleet(decoded.payload, decoded.signature)) return false;
        Document candidate = parseDocument(decoded.payload);
        synchronized (LOCK) {
            // Versions below highwater are never accepted; equal ones are settled by the checks
            // below.
            if (candidate.version < highwater) return false;
            if (cached) {
                // A cached envelope must still be the stored pending or committed one.
                boolean pending = envelope.equals(prefs.getString("pending_envelope", null));
                boolean committed = envelope.equals(prefs.getString("envelope", null));
                if (!pending && !committed) return false;
                // A pending envelope at the same version as highwater must carry the same bytes as
                // the trusted one, so it cannot swap in different content under an unchanged
                // version.
                if (pending && candidate.version == highwater && !sameTrustedPayload(decoded.payload))
                    return false;
                // Restoring from the cache raises highwater to the cached version, which is at
                // least the current one here.
                highwater = candidate.version;
                if (pending) pendingTrustedEnvelope = envelope;
            }
            // Throws for a generation issued too far in the future; this runs after the cached
            // bookkeeping above.
            checkActivationTime(candidate, System.currentTimeMillis() / 1000L);
            // Finish an earlier cache commit that did not complete.
            String unpersisted = pendingTrustedEnvelope;
            if (unpersisted != null) {
                // If the retried commit fails again, nothing new is installed in this call.
                if (!persisted(unpersisted, highwater)) return false;
                pendingTrustedEnvelope = null;
            }
            // Checked again because the cached branch or the retried commit may have raised
            // highwater.
            if (candidate.version < highwater) return false;
            Document trusted = current;
            // Reinstalling the version already in use is a no-op.
            if (trusted != null && candidate.version == trusted.version) return false;
            // A version equal to highwater is accepted only when no document is loaded and its
            // bytes match the trusted envelope, which covers restoring the cached generation at
            // start.
            if (candidate.version == highwater && (trusted != null || !sameTrustedPayload(decoded.payload))) return false;
            // The pending copy is written before the native install, so if the process dies before
            // the final commit, start finds pending_envelope and retries it.
            if (!prefs.edit().putString("pending_envelope", envelope)
                    .putLong("pending_version", candidate.version).commit()) return false;
            // The result of nativeInstallFleet gates everything after it; when it fails, the
            // pending keys are removed and state stays unchanged.
            if (!nativeInstallFleet(decoded.payload, decoded.signature)) {
                prefs.edit().remove("pending_envelope").remove("pending_version").commit();
                return false;
            }
            highwater = candidate.version;
            // If the final commit fails, the accepted envelope is kept in memory and written by
            // the next install call.
            if (!persisted(envelope, highwater)) {
                pendingTrustedEnvelope = envelope;
                FileLog.d("tgr fleet: verified recovery generation retained; cache commit pending");
            }
            // Published last, once the native install and highwater update are done.
            current = candidate;
            return true;
        }
    }

    /**
     * Opens an HTTPS connection with no redirects, no caches and a request for an uncompressed
     * body; query strings are allowed. Any non-IO failure is reported as an IOException.
     */
    public static HttpsURLConnection openConnection(String rawURL, int connectTimeout, int readTimeout) throws IOException {
        start();
        try {
            URI uri = safeURL(rawURL, null, -1, true);
            HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Ask for an uncompressed response body.
            connection.setRequestProperty("Accept-Encoding", "identity");
            Document trusted = current;
            // The pin is looked up by host:port of the requested URL in the current document;
            // without a document or with an empty pin, the platform's default trust and hostname
            // checks apply.
            final String pin = trusted == null ? null : trusted.pins.get(healthKey(rawURL));
            if (pin != null && !pin.isEmpty()) {
                // Pin the server's SPKI and require a certificate for the URL's host.
                String expectedHost = uri.getHost();
                SSLContext context = SSLContext.getInstance("TLS");
                // Trust here depends only on the SHA-256 of the leaf certificate's public key
                // matching the pin; client trust always throws and no issuers are advertised.
                context.init(null, new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException("client trust unsupported"); }
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        try {
                            if (chain == null || chain.length == 0) throw new CertificateException("empty chain");
                            // unhex turns the 64-hex-digit pin into 32 bytes for a constant-time
                            // comparison.
                            if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(chain[0].getPublicKey().getEncoded()), unhex(pin))) throw new CertificateException("SPKI mismatch");
                        } catch (CertificateException rejected) { throw rejected; } catch (Exception rejected) { throw new CertificateException("SPKI verification failed"); }
                    }
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                } }, null);
                connection.setSSLSocketFactory(context.getSocketFactory());
                // Hostname check compares against the URL's host, ignoring case.
                connection.setHostnameVerifier((hostname, session) -> expectedHost.equalsIgnoreCase(hostname));
            }
            // Records the pin in effect when the connection was opened, so sameConnectionPin can
            // later detect a pin change.
            synchronized (LOCK) { connectionPins.put(connection, pin == null ? "" : pin); }
            return connection;
        } catch (IOException rejected) {
            throw rejected;
        } catch (Exception rejected) {
            throw new IOException("invalid HTTPS fleet endpoint");
        }
    }

    public static String serviceURL(String controlURL, String path) throws IOException {
        try {
            URI base = safeURL(controlURL, null, -1, false);
            if (path == null || !path.matches("/[A-Za-z0-9/._-]+") || path.contains("..") || path.contains("//"))
                throw new IOException("invalid service path");
            return new URI("https", null, base.getHost(), base.getPort(), path, null, null).toASCIIString();
        } catch (Exception rejected) {
            throw new IOException("invalid service endpoint");
        }
    }

    /**
     * Returns control origins ordered by health. An empty list is returned when a version was
     * recorded but no document is loaded, because bootstrap origins serve only before any
     * generation is accepted.
     */
    public static List<String> controlURLs() {
        start();
        Document value = current;
        if (value != null) return ordered(value.controls);
        if (highwater != 0) return Collections.emptyList();
        // Before any fleet generation has been accepted, derive control origins
        // from the bootstrap registration URLs.
        ArrayList<String> services = new ArrayList<>();
        // Bootstrap entries that fail to parse are skipped.
        for (String endpoint : bootstrapRegisters) try {
            URI uri = new URI(endpoint);
            services.add(new URI("https", null, uri.getHost(), uri.getPort(), "", null, null).toASCIIString());
        } catch (Exception ignored) { }
        return ordered(services);
    }

    /**
     * Same rule as controlURLs: after any generation has been accepted, bootstrap registration
     * endpoints are never returned.
     */
    public static List<String> registrationURLs() {
        start();
        Document value = current;
        if (value != null) return ordered(value.registers);
        // Bootstrap registration endpoints are used only before any fleet
        // generation has been accepted.
        return ordered(highwater == 0 ? bootstrapRegisters : Collections.emptyList());
    }

    /**
     * Panels fall back to the bootstrap list whenever no document is loaded, with no highwater
     * check.
     */
    public static List<String> panelURLs() {
        start();
        Document value = current;
        return ordered(value != null ? value.panels : bootstrapPanels);
    }
    /**
     * Sorts a copy by health score under the health lock; List.sort is stable, so equal scores
     * keep their listed order.
     */
    private static List<String> ordered(List<String> urls) {
        ArrayList<String> ordered = new ArrayList<>(urls);
        synchronized (health) { final long now = SystemClock.elapsedRealtime(); ordered.sort((a, b) -> compareScores(now, a, b)); }
        return Collections.unmodifiableList(ordered);
    }

    /**
     * A success replaces any cooldown for that host:port.
     */
    public static void endpointSucceeded(String url) { synchronized (health) { health.put(healthKey(url), new Health(SystemClock.elapsedRealtime(), 0)); } }

    /**
     * Starts a 2-minute cooldown for the host:port and then asks for a rate-limited refresh. Once
     * the map exceeds 256 entries it is emptied, which drops all recorded health.
     */
    public static void endpointFailed(String url) {
        synchronized (health) {
            if (health.size() > 256) health.clear();
            health.put(healthKey(url), new Health(0, SystemClock.elapsedRealtime() + 120_000L));
        }
        networkError();
    }

    public static void endpointRefused(String url) {
        // A refusal is treated like a connection failure.
        endpointFailed(url);
    }

    /**
     * Lower scores sort first.
     */
    private static int compareScores(long now, String left, String right) {
        return Long.compare(score(left, now), score(right, now));
    }
    /**
     * Cooling-down hosts score their until time, a large positive value, so they sort last; hosts
     * with a recorded success score -success, so the most recent success comes first; unknown
     * hosts score 0. Example: success at 5 000 → -5 000, unknown → 0, failed with until 130 000 →
     * 130 000.
     */
    private static long score(String url, long now) { Health entry = health.get(healthKey(url)); if (entry == null) return 0; if (entry.until > now) return entry.until; return -entry.success; }

    /**
     * Probes at most 6 listed endpoints within 12 seconds. Entries under cooldown are skipped but
     * still count toward the 6. An endpoint is returned only if, after the TLS connect, it is
     * still in a freshly read list for the service (0 registration, 1 control, 2 panel) and its
     * pin has not changed since it was opened.
     */
    private static String selectCredentialServiceURL(List<String> controls, int service) throws IOException {
        long deadline = SystemClock.elapsedRealtime() + 12_000L;
        int probes = 0;
        for (String control : controls) {
            if (++probes > 6 || SystemClock.elapsedRealtime() >= deadline) break;
            synchronized (health) {
                Health entry = health.get(healthKey(control));
                if (entry != null && entry.until > SystemClock.elapsedRealtime()) continue;
            }
            HttpsURLConnection connection = null;
            TimerTask abort = null;
            try {
                connection = openConnection(control, 2_500, 2_500);
                abort = abortAt(connection, deadline);
                // connect() performs the TLS handshake, so a pin mismatch fails here as an
                // IOException.
                connection.connect();
                synchronized (LOCK) {
                    List<String> registered = service == 0 ? registrationURLs() :
                            service == 1 ? controlURLs() : panelURLs();
                    if (registered.contains(control) && sameConnectionPin(connection)) {
                        endpointSucceeded(control);
                        return control;
                    }
                }
            } catch (IOException rejected) { endpointFailed(control); }
            finally { if (abort != null) abort.cancel(); if (connection != null) connection.disconnect(); }
        }
        // When nothing is reachable, discovery is requested before the caller gets the error.
        networkError();
        throw new IOException("no reachable fleet endpoint");
    }

    /**
     * Returns a registration endpoint as it is listed, with no path changes.
     */
    public static String selectRegistrationURL() throws IOException {
        return selectCredentialServiceURL(registrationURLs(), 0);
    }

    /**
     * Appends path to the chosen control origin, and path must pass the serviceURL rules.
     */
    public static String selectControlURL(String path) throws IOException {
        return serviceURL(selectCredentialServiceURL(controlURLs(), 1), path);
    }

    /**
     * Returns a panel origin through the same probing as registration and control.
     */
    public static String selectPanelURL() throws IOException {
        return selectCredentialServiceURL(panelURLs(), 2);
    }

    public static URI safeURL(String rawURL, String path, int port, boolean allowQuery)
            throws IOException, URISyntaxException {
        if (rawURL == null || rawURL.length() > 2048 || rawURL.contains("\\"))
            throw new IOException("invalid URL");
        URI uri = new URI(rawURL);
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null || !validHost(uri.getHost()) ||
                uri.getRawUserInfo() != null || uri.getRawFragment() != null ||
                (!allowQuery && uri.getRawQuery() != null) ||
                uri.getPort() == 0 || uri.getPort() > 65535 || (port != -1 && uri.getPort() != port) ||
                (path != null && !path.equals(uri.getRawPath())) ||
                uri.getRawPath().contains("%") || uri.getRawPath().contains("..") ||
                uri.getRawPath().contains("//"))
            throw new IOException("unsafe HTTPS URL");
        // -1 makes the URI leave the port out, so the two spellings of port 443 give the same
        // string.
        int normalizedPort = uri.getPort() == 443 ? -1 : uri.getPort();
        URI origin = new URI("https", null, uri.getHost().toLowerCase(Locale.US),
                normalizedPort, "", null, null);
        return new URI(origin.toASCIIString() + uri.getRawPath() +
                (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
    }

    /**
     * Each entry must be a string, the list must have 1 to 512 entries, and a duplicate after
     * normalization is an error rather than being dropped.
     */
    private static List<String> urls(JSONArray raw, String path, int port) throws IOException, URISyntaxException, JSONException {
        if (raw.length() == 0 || raw.length() > 512) throw new IOException("invalid URL count");
        LinkedHashSet<String> values = new LinkedHashSet<>();
        for (int i = 0; i < raw.length(); ++i) {
            Object value = raw.get(i);
            if (!(value instanceof String)) throw new IOException("URL must be string");
            if (!values.add(safeURL((String) value, path, port, false).toASCIIString()))
                throw new IOException("duplicate URL");
        }
        return Collections.unmodifiableList(new ArrayList<>(values));
    }
    /**
     * Accepts only Integer or Long values, so fractional numbers and numeric strings are rejected.
     */
    private static long integer(JSONObject object, String key) throws IOException, JSONException {
        Object value = object.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new IOException("invalid integer");
        return ((Number) value).longValue();
    }
    /**
     * The maximum counts UTF-16 chars; C0 controls and DEL are rejected anywhere in the value.
     */
    private static String string(JSONObject object, String key, int maximum) throws IOException, JSONException {
        Object value = object.get(key);
        if (!(value instanceof String) || ((String) value).length() > maximum) throw new IOException("invalid string");
        for (int i = 0; i < ((String) value).length(); ++i)
            if (((String) value).charAt(i) < 0x20 || ((String) value).charAt(i) == 0x7f)
                throw new IOException("control character");
        return (String) value;
    }
    private static boolean validHost(String value) {
        if (value.isEmpty() || value.length() > 253) return false;
        if (isIP(value)) try { return new URI("https", null, stripBrackets(value), 8443, "", null, null).getHost() != null; } catch (Exception rejected) { return false; }
        if (value.matches("[0-9.]+")) return false;
        for (String label : value.split("\\.", -1))
            if (!label.matches("[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?")) return false;
        return true;
    }
    /**
     * Throws on any malformed or unmappable input instead of substituting characters.
     */
    private static String utf8(byte[] bytes) throws IOException {
        try { return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString(); } catch (Exception rejected) { throw new IOException("invalid UTF-8"); }
    }
    private static String healthKey(String rawURL) {
        try { URI uri = new URI(rawURL); return uri.getHost().toLowerCase(Locale.US) + ":" + (uri.getPort() == -1 ? 443 : uri.getPort()); }
        catch (Exception rejected) { return rawURL; }
    }
    /**
     * Expects an even-length hex string; pins are validated as 64 hex digits before they get here.
     */
    private static byte[] unhex(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int i = 0; i < result.length; ++i) result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        return result;
    }

    /**
     * With a colon, only the character set of an IPv6 literal is checked; otherwise exactly four
     * decimal parts of 0 to 255 with no leading zeros are required.
     */
    public static boolean isIP(String value) {
        value = stripBrackets(value);
        if (value.contains(":")) return value.matches("[0-9a-fA-F:.]+") && value.contains(":");
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) if (!part.matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(part) > 255) return false;
        return true;
    }

    /**
     * A panel origin must be a bare HTTPS origin with no path, query or fragment.
     */
    public static String validatePanelOrigin(String rawURL) throws IOException {
        try {
            return safeURL(rawURL, "", -1, false).toASCIIString();
        } catch (Exception rejected) {
            throw new IOException("invalid release origin");
        }
    }
    /**
     * 0 when no generation is loaded.
     */
    public static long version() { start(); return current == null ? 0 : current.version; }
    /**
     * True only for a connection opened by openConnection and not yet used by transmit, whose
     * recorded pin still equals the current document's pin for its host.
     */
    private static boolean sameConnectionPin(HttpsURLConnection connection) {
        Document trusted = current;
        String expected = trusted == null ? null : trusted.pins.get(healthKey(connection.getURL().toString()));
        return connectionPins.containsKey(connection) &&
                connectionPins.get(connection).equals(expected == null ? "" : expected);
    }
    private static boolean isHealthKeyIn(Set<String> keys, String rawURL) {
        return keys.contains(healthKey(rawURL));
    }
    /**
     * Public wrapper for callers holding a HashSet of host:port keys.
     */
    public static boolean containsHealthKey(HashSet<String> keys, String rawURL) {
        return isHealthKeyIn(keys, rawURL);
    }
    /**
     * Returns the response code for a bodyless GET, or -1 after a POST body is written, since the
     * caller then reads the response.
     */
    public static int transmitControl(HttpsURLConnection connection, String bearer, byte[] body,
            long deadline, GetCancellation cancellation) throws IOException {
        return transmit(connection, bearer, body, deadline, cancellation, false);
    }

    /**
     * A body is required, so registration always takes the POST path and ignores the -1 result.
     */
    public static void transmitRegistration(HttpsURLConnection connection, String bearer,
            byte[] body, long deadline) throws IOException {
        if (body == null) throw new IOException("missing registration body");
        transmit(connection, bearer, body, deadline, null, true);
    }

    /**
     * Attaches the bearer credential only when the connection's origin is currently listed for the
     * service, its pin is unchanged, and the method matches the body. The deadline may be at most
     * 60 seconds away and the body at most MAX_BYTES. An abort task sets expired and disconnects
     * at the deadline. The whole send runs under LOCK, so it cannot interleave with install or
     * another transmission.
     */
    private static int transmit(HttpsURLConnection connection, String bearer, byte[] body,
            long deadline, GetCancellation cancellation, boolean registration) throws IOException {
        start();
        if (connection == null || deadline - SystemClock.elapsedRealtime() > 60_000L ||
                (body != null && body.length > MAX_BYTES)) throw new IOException("invalid transmission limits");
        AtomicBoolean expired = new AtomicBoolean();
        TimerTask abort = abortAt(connection, deadline, expired);
        int originalReadTimeout = connection.getReadTimeout();
        int responseCode;
        try {
            synchronized (LOCK) {
                checkTransmission(cancellation, deadline, expired);
                URI connectionURI;
                String connectionURL, connectionService;
                try {
                    connectionURI = safeURL(connection.getURL().toString(), null, -1, true);
                    // Origin of the connection with path and query removed, for comparing against
                    // the origin lists.
                    connectionURL = new URI("https", null, connectionURI.getHost(), connectionURI.getPort(),
                            "", null, null).toASCIIString();
                    connectionService = connectionURI.getRawPath();
                } catch (Exception rejected) {
                    throw new IOException("invalid credential endpoint");
                }
                // For control calls, any path on a listed control origin is accepted.
                boolean trustedURL = controlURLs().contains(connectionURL);
                // Registration instead requires no query, one of two fixed paths, and the origin's
                // /v1/register URL to be a listed registration URL.
                if (registration)
                    trustedURL = connectionURI.getRawQuery() == null
                            && ("/v1/register".equals(connectionService) ||
                            "/v1/registration/status".equals(connectionService))
                            && registrationURLs().contains(serviceURL(connectionURL, "/v1/register"));
                if (!trustedURL || !sameConnectionPin(connection)) throw new IOException("no trusted credential origin");
                if (body == null ? !"GET".equals(connection.getRequestMethod()) :
                        !"POST".equals(connection.getRequestMethod()))
                    // Only a bodyless GET or a POST with a body may carry the credential.
                    throw new IOException("invalid credential method");
                // At least 1 ms; the cast fits because the deadline is at most 60 seconds away.
                int remaining = (int) Math.max(1, deadline - SystemClock.elapsedRealtime());
                int originalConnectTimeout = connection.getConnectTimeout();
                // A timeout of 0 means no limit, so it is replaced by the remaining time instead
                // of kept.
                connection.setConnectTimeout(originalConnectTimeout == 0 ?
                        remaining : Math.min(originalConnectTimeout, remaining));
                // The recorded pin is consumed, so the connection cannot pass
                // the origin check a second time.
                connectionPins.remove(connection);
                // Only the read timeout is restored in the finally block.
                connection.setReadTimeout(originalReadTimeout == 0 ? remaining :
                        Math.min(originalReadTimeout, remaining));
                if (bearer != null && !bearer.isEmpty())
                    connection.setRequestProperty("Authorization", "Bearer " + bearer);
                if (body == null) {
                    // For GET, the response code is read while LOCK is still held.
                    responseCode = connection.getResponseCode();
                } else {
                    // The body is written inside try-with-resources, so the stream is closed
                    // before the deadline check.
                    try (OutputStream output = connection.getOutputStream()) {
                        checkTransmission(cancellation, deadline, expired);
                        output.write(body);
                    }
                    responseCode = -1;
                }
                // A deadline hit during the send shows up here through expired even if the I/O
                // itself finished.
                checkTransmission(cancellation, deadline, expired);
            }
        } finally {
            // Runs on every path, so the abort timer never fires after this method returns.
            abort.cancel();
            connection.setReadTimeout(originalReadTimeout);
        }
        return responseCode;
    }

    /**
     * Control GET with a 20 s total budget and 5 s per origin; the bearer makes the request go
     * through transmitControl.
     */
    public static GetResult getControl(String path, String bearer, int maximumBytes,
                                       GetCancellation cancellation) throws IOException {
        return get(controlURLs(), path, bearer, maximumBytes, 20_000, 5_000, cancellation);
    }

    /**
     * Panel GET without a credential, with the same budgets.
     */
    public static GetResult getPanel(String path, int maximumBytes,
                                     GetCancellation cancellation) throws IOException {
        return get(panelURLs(), path, null, maximumBytes, 20_000, 5_000, cancellation);
    }

    /**
     * Result of get: the origin that answered, the body decoded as UTF-8, and the HTTP status.
     */
    public static final class GetResult {
        public final String origin, body;
        public final int status;
        public GetResult(String origin, String body, int status) {
            this.origin = origin; this.body = body; this.status = status;
        }
    }

    /**
     * Hook that lets a caller cancel a running GET: the connection is attached while in use and
     * always detached afterwards, and checkCancelled throws to stop.
     */
    public interface GetCancellation {
        void attach(HttpURLConnection connection) throws InterruptedIOException;
        void detach(HttpURLConnection connection);
        void checkCancelled() throws InterruptedIOException;
    }
    /**
     * Checks in order: caller cancellation, the thread's interrupt flag (which stays set), then
     * the deadline.
     */
    private static void checkGet(GetCancellation cancellation, long deadline) throws InterruptedIOException {
        if (cancellation != null) cancellation.checkCancelled();
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("GET cancelled");
        if (SystemClock.elapsedRealtime() >= deadline) throw new SocketTimeoutException("fleet GET deadline");
    }

    /**
     * A fired abort task wins over the other checks, so a forced disconnect is reported as a
     * timeout.
     */
    private static void checkTransmission(GetCancellation cancellation, long deadline,
                                          AtomicBoolean expired) throws InterruptedIOException {
        if (expired.get()) throw new SocketTimeoutException("fleet transmission deadline");
        checkGet(cancellation, deadline);
    }

    /**
     * Tries at most 4 origins in the given order. consumed is shared across attempts, so the byte
     * limit covers all origins together. Example: maximumBytes 1 000, the first origin reads 600
     * bytes and fails, so the second may read only 400 more.
     */
    public static GetResult get(List<String> origins, String path, String bearer, int maximumBytes,
            int totalBudgetMs, int perOriginBudgetMs, GetCancellation cancellation) throws IOException {
        if (maximumBytes <= 0 || maximumBytes > MAX_BYTES ||
                totalBudgetMs <= 0 || totalBudgetMs > 60_000 ||
                perOriginBudgetMs <= 0 || perOriginBudgetMs > totalBudgetMs ||
                path == null || !path.startsWith("/")) throw new IOException("invalid GET limits");
        long deadline = SystemClock.elapsedRealtime() + totalBudgetMs;
        int attempts = 0;
        int consumed = 0;
        for (String origin : origins) {
            if (++attempts > 4) break;
            checkGet(cancellation, deadline);
            String url;
            // Each origin must be a bare origin; the joined URL is then validated again with a
            // query allowed, so path may carry one.
            try { url = safeURL(safeURL(origin, "", -1, false).toASCIIString() + path, null, -1, true).toASCIIString(); }
            catch (Exception rejected) { throw new IOException("invalid GET endpoint"); }
            // The per-origin deadline never goes past the overall one.
            long originDeadline = Math.min(deadline, SystemClock.elapsedRealtime() + perOriginBudgetMs);
            HttpsURLConnection connection = null;
            TimerTask abort = null;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            boolean earlyRejection = false;
            try {
                checkGet(cancellation, originDeadline);
                int remaining = (int) Math.max(1, originDeadline - SystemClock.elapsedRealtime());
                // Connect time is capped at 2.5 s; the read timeout is the whole remaining
                // per-origin budget.
                connection = openConnection(url, Math.min(remaining, 2_500), remaining);
                if (cancellation != null) cancellation.attach(connection);
                abort = abortAt(connection, originDeadline);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");
                int status = bearer != null && !bearer.isEmpty()
                        ? transmitControl(connection, bearer, null, originDeadline, cancellation)
                        : connection.getResponseCode();
                // Out-of-range status codes are treated as an I/O failure and move on to the next
                // origin.
                if (status < 100 || status > 599) throw new IOException("invalid GET status");
                // Redirects and client errors other than 404 are reported to the caller.
                earlyRejection = status >= 300 && status < 500 && status != 404;
                checkGet(cancellation, originDeadline);
                // 404 and 5xx put the origin on cooldown and move on without reading a body.
                if (status == 404 || status >= 500) {
                    endpointFailed(origin);
                    continue;
                }
                // Non-2xx bodies come from the error stream, which may be null.
                InputStream source = status >= 200 && status < 300 ? connection.getInputStream() :
                        connection.getErrorStream();
                if (source != null) try (InputStream input = source) {
                    byte[] data = new byte[4096];
                    while (true) {
                        checkGet(cancellation, originDeadline);
                        // Requests at most one byte beyond the remaining budget so an overrun is
                        // caught. Example: limit 1 000, consumed 998 → up to 3 bytes; reading 3
                        // gives 1 001 and throws.
                        int read = input.read(data, 0, Math.min(data.length,
                                maximumBytes - consumed + 1));
                        // Bytes are counted before the deadline check so the
                        // limit covers every byte read.
                        if (read > 0) consumed += read;
                        checkGet(cancellation, originDeadline);
                        if (read == -1) break;
                        // Every byte read counts toward the limit, even from an attempt that later
                        // fails.
                        if (consumed > maximumBytes) throw new IOException("GET response exceeds limits");
                        output.write(data, 0, read);
                    }
                }
                String response = utf8(output.toByteArray());
                checkGet(cancellation, originDeadline);
                // A 2xx body other than 204 No Content must be exactly one JSON object with
                // nothing after it.
                if (status >= 200 && status < 300 && status != HttpURLConnection.HTTP_NO_CONTENT) {
                    try {
                        JSONTokener metadata = new JSONTokener(response);
                        Object value = metadata.nextValue();
                        if (!(value instanceof JSONObject) || metadata.nextClean() != 0) {
                            throw new IOException("invalid metadata JSON");
                        }
                    } catch (JSONException rejected) {
                        throw new IOException("invalid metadata JSON");
                    }
                    checkGet(cancellation, originDeadline);
                }
                // 401 and 403 start a cooldown; 2xx, 429 and other 4xx count as success; anything
                // left, such as 3xx, counts as failure. All of these are still returned to the
                // caller.
                if (status == 401 || status == 403) endpointRefused(origin);
                else if ((status >= 200 && status < 300) || status == 429 || (status >= 400 && status < 500)) endpointSucceeded(origin);
                else endpointFailed(origin);
                return new GetResult(origin, response, status);
            } catch (IOException exception) {
                // Rejections and a spent byte budget are not retried on another origin.
                checkGet(cancellation, deadline);
                // When a failure is not rethrown, the origin gets a cooldown and the next origin
                // is tried.
                if (earlyRejection || consumed >= maximumBytes) throw exception;
                endpointFailed(origin);
            } finally {
                if (abort != null) abort.cancel();
                if (connection != null) { if (cancellation != null) cancellation.detach(connection); connection.disconnect(); }
            }
            // With the byte budget spent, no further origins are tried.
            if (consumed >= maximumBytes) break;
        }
        // Also reached when origins is empty or every tried origin failed.
        throw new IOException("no successful fleet GET endpoint");
    }

    /**
     * Reads until end of stream, checking the deadline before and after each blocking read, and
     * fails as soon as the total would exceed maximum; the result must be valid UTF-8.
     */
    public static String readBounded(InputStream input, int maximum, long deadline) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
        while (true) {
            checkGet(null, deadline);
            read = input.read(buffer);
            checkGet(null, deadline);
            if (read == -1) break;
            if (read > maximum - result.size()) throw new IOException("response exceeds fleet limits");
            result.write(buffer, 0, read);
        }
        return utf8(result.toByteArray());
    }

    /**
     * Invalid bootstrap URLs are silently dropped, duplicates are merged, and at most 8 entries
     * are kept in their original order.
     */
    private static List<String> bootstrap(String[] urls, String path, int port) { LinkedHashSet<String> result = new LinkedHashSet<>(); if (urls != null) for (String url: urls) if (url != null && !url.isEmpty()) { try { result.add(safeURL(url, path, port, false).toASCIIString()); } catch (Exception ignored) { } if (result.size() >= 8) break; } return Collections.unmodifiableList(new ArrayList<>(result)); }
    /**
     * Strips one pair of enclosing brackets, as in an IPv6 literal.
     */
    private static String stripBrackets(String value) { return value.startsWith("[") && value.endsWith("]") ? value.substring(1, value.length() - 1) : value; }
    private static TimerTask abortAt(HttpsURLConnection connection, long deadline) {
        return abortAt(connection, deadline, null);
    }

    /**
     * Schedules a forced disconnect at the deadline, at least 1 ms from now; callers must cancel
     * the task when they finish. purge removes cancelled tasks from the timer queue.
     */
    private static TimerTask abortAt(HttpsURLConnection connection,
                                     long deadline, AtomicBoolean expired) {
        TimerTask task = new TimerTask() { @Override public void run() {
            if (expired != null) expired.set(true);
            connection.disconnect();
        } };
        deadlines.schedule(task, Math.max(1, deadline - SystemClock.elapsedRealtime()));
        deadlines.purge();
        return task;
    }
    /**
     * The signature check result gates every parse in install and in sameTrustedPayload.
     */
    private static native boolean nativeVerifyFleet(byte[] payload, String signature);
    private static native boolean nativeInstallFleet(byte[] payload, String signature);
    private static native String nativeGetBootstrapRegisterURL();
    private static native String[] nativeGetBootstrapConfigURLs();
    private static native String nativeGetBootstrapPanelURL();
}
