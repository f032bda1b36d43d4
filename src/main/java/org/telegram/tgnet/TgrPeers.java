/*
 * Keeps a sorted set of positive user ids fetched from the control server, cached in
 * SharedPreferences as comma-separated text with a fetch time, and reports the ids of this
 * device's active accounts to the same server. State lives in volatile statics: ids is always
 * replaced as a whole array, loaded guards a one-time read of the cache, and loadedAt and
 * lastAttempt throttle refreshes. Network work is queued on one low-priority daemon thread, and
 * failures in fetch and report are swallowed so the cached set stays as it was. Whenever the set
 * changes or is cleared, the dialog lists of active accounts are told to reload.
 */
package org.telegram.tgnet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;

public final class TgrPeers {

    /**
     * REFRESH_MS is compared with wall-clock time since the last fetch, ATTEMPT_GAP_MS with
     * elapsedRealtime since the last attempt.
     */
    private static final long REFRESH_MS   = 15 * 60 * 1000L;
    private static final long ATTEMPT_GAP_MS = 5 * 60 * 1000L;
    /**
     * Limits how many entries both parse and fetch take in.
     */
    private static final int MAX_IDS = 200_000;
    private static final int MAX_RESPONSE_BYTES = 512 * 1024;

    private static final String PREFS = "tgrpeers";
    private static final String KEY_IDS = "ids";
    private static final String KEY_AT = "updated_at";

    /**
     * Sorted ascending and never changed in place, so a reader sees either the old array or the
     * new one.
     */
    private static volatile long[] ids = new long[0];
    private static volatile long loadedAt;
    private static volatile long lastAttempt;
    private static volatile boolean loaded;
    private static volatile boolean loadQueued;

    /**
     * One thread runs consent and refresh work strictly in submission order.
     */
    private static final Executor worker = Executors.newSingleThreadExecutor(TgrPeers::createThread);

    private TgrPeers() {}

    private static Thread createThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "tgr-peers");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }

    /** Always false: the peer lookup is switched off. */
    public static boolean contains(long userId) {
        return false;
    }

    private static void loadAndRedraw() {
        ensureLoaded();
        loadQueued = false;
        if (ids.length != 0) {
            redrawDialogs();
        }
    }

    /**
     * Double-checked load; loaded is volatile and set after ids, so a thread seeing true also sees
     * the ids. A failing cache read leaves an empty set but still counts as loaded, so it is not
     * retried.
     */
    private static void ensureLoaded() {
        if (!loaded) {
            synchronized (TgrPeers.class) {
                if (!loaded) {
                    try {
                        SharedPreferences prefs = ApplicationLoader.applicationContext
                                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                        String cached = prefs.getString(KEY_IDS, "");
                        long at = prefs.getLong(KEY_AT, 0);
                        ids = parse(cached);
                        loadedAt = at;
                    } catch (Exception ignored) {
                        ids = new long[0];
                        loadedAt = 0;
                    }
                    loaded = true;
                }
            }
        }
    }

    public static void onForeground() {
    }

    /** Only a withdrawn consent is acted on: the server is told to forget this client's accounts. */
    public static void onConsentChanged(boolean enabled) {
        if (enabled) {
            return;
        }
        // The work is queued on the worker thread because it makes network calls.
        worker.execute(() -> applyConsent(enabled));
    }

    private static void applyConsent(boolean enabled) {
        if (enabled) {
            report();
            fetch();
        } else {
            // The empty report goes out before local state is cleared; storing time 0 makes
            // refreshIfStale treat the cache as never fetched.
            reportEmpty();
            ids = new long[0];
            loadedAt = 0;
            persist(new long[0], 0);
            redrawDialogs();
        }
    }

    /**
     * Two throttles: nothing runs within 5 min of the last attempt, and nothing runs if the last
     * fetch is under 15 min old. With a fetch 20 min ago and the last attempt 6 min ago it
     * proceeds; loadedAt of 0 is always stale.
     */
    private static void refreshIfStale() {
        ensureLoaded();
        if (SystemClock.elapsedRealtime() - lastAttempt < ATTEMPT_GAP_MS) {
            return;
        }
        long now = System.currentTimeMillis();
        if (loadedAt != 0 && now - loadedAt < REFRESH_MS) {
            return;
        }
        // Stamped before any network call, so a failed attempt still holds off retries for 5 min.
        lastAttempt = SystemClock.elapsedRealtime();
        if (SharedConfig.tgrPeersConsent) {
            report();
        }
        fetch();
    }

    private static void report() {
        // With no active account holding a positive id, nothing is sent.
        long[] own = ownAccountIds();
        if (own.length == 0) {
            return;
        }
        try {
            JSONArray idsJson = new JSONArray();
            for (long id : own) {
                idsJson.put(id);
            }
            JSONObject body = new JSONObject();
            body.put("tg_user_ids", idsJson);
            post("/v1/peers/report", body);
        } catch (Exception ignored) {
        }
    }

    private static void reportEmpty() {
        try {
            post("/v1/peers/report", new JSONObject().put("tg_user_ids", new JSONArray()));
        } catch (Exception ignored) {
        }
    }

    private static void fetch() {
        try {
            String key = TgrSubscription.nativeGetClientKey();
            if (key == null || key.isEmpty()) {
                return;
            }
            // Passes no cancellation handle, so this request runs until it completes or times out.
            TgrFleet.GetResult response = TgrFleet.getControl("/v1/peers", key, MAX_RESPONSE_BYTES, null);
            // Only a 200 reply with an "ids" array changes state; non-numeric or non-positive
            // entries read as 0 through optLong and are dropped.
            if (response.status == 200) {
                JSONArray users = new JSONObject(response.body).optJSONArray("ids");
                if (users != null) {
                    long[] parsed = new long[Math.min(users.length(), MAX_IDS)];
                    int count = 0;
                    for (int index = 0; index < users.length() && index < MAX_IDS; index++) {
                        long id = users.optLong(index, 0);
                        if (id > 0) {
                            parsed[count++] = id;
                        }
                    }
                    long[] next = Arrays.copyOf(parsed, count);
                    // Both arrays are sorted, so Arrays.equals detects a changed set regardless of
                    // server order; loadedAt is renewed even when nothing changed.
                    Arrays.sort(next);
                    boolean changed = !Arrays.equals(ids, next);
                    ids = next;
                    loadedAt = System.currentTimeMillis();
                    persist(next, loadedAt);
                    if (changed) {
                        redrawDialogs();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private static long[] ownAccountIds() {
        // Sized for every account slot, then trimmed to the ids actually found.
        long[] result = new long[UserConfig.MAX_ACCOUNT_COUNT];
        int count = 0;
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            if (UserConfig.getInstance(account).isClientActivated()) {
                long id = UserConfig.getInstance(account).getClientUserId();
                if (id > 0) {
                    result[count++] = id;
                }
            }
        }
        return Arrays.copyOf(result, count);
    }

    /**
     * Each part is trimmed, and unparsable or non-positive parts are skipped: "5, x,-3,2" gives
     * [2, 5].
     */
    private static long[] parse(String csv) {
        if (csv == null || csv.isEmpty()) {
            return new long[0];
        }
        String[] parts = csv.split(",");
        long[] parsed = new long[Math.min(parts.length, MAX_IDS)];
        int count = 0;
        for (String part : parts) {
            try {
                long value = Long.parseLong(part.trim());
                if (value > 0) {
                    parsed[count++] = value;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        long[] result = Arrays.copyOf(parsed, count);
        Arrays.sort(result);
        return result;
    }

    /**
     * Writes the same comma-joined form parse reads back; apply stores asynchronously and any
     * error is ignored.
     */
    private static void persist(long[] values, long at) {
        StringBuilder out = new StringBuilder(values.length * 12);
        for (int index = 0; index < values.length; index++) {
            if (index != 0) {
                out.append(',');
            }
            out.append(values[index]);
        }
        try {
            ApplicationLoader.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_IDS, out.toString())
                    .putLong(KEY_AT, at)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * With no client key nothing is sent and no error is raised; other exceptions go to the
     * caller, which ignores them.
     */
    private static void post(String path, JSONObject body) throws IOException {
        String key = TgrSubscription.nativeGetClientKey();
        if (key == null || key.isEmpty()) {
            return;
        }
        String endpoint = TgrFleet.selectControlURL(path);
        HttpsURLConnection connection = TgrFleet.openConnection(endpoint, 15000, 20000);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "identity");
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(payload.length);
            TgrFleet.transmitControl(connection, key, payload,
                    SystemClock.elapsedRealtime() + 15000, null);
            int status = connection.getResponseCode();
            // Unlike the AI client, every status from 300 up other than 401 and 403 marks the
            // endpoint failed here.
            if (status == 401 || status == 403) {
                TgrFleet.endpointRefused(endpoint);
            } else if (status >= 300) {
                TgrFleet.endpointFailed(endpoint);
            } else {
                TgrFleet.endpointSucceeded(endpoint);
            }
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            if (stream != null) {
                try (InputStream input = stream) {
                    // The reply body is read and discarded only so the stream is consumed before
                    // disconnect.
                    read(input);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        // The size is checked after each read, so up to just under 64 KiB plus one 4096-byte chunk
        // can be kept; the chunk read once the limit is passed is dropped.
        while ((read = input.read(chunk)) > 0 && output.size() < 64 * 1024) {
            output.write(chunk, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The reload is posted per activated account so each account's dialog list redraws on the UI
     * thread.
     */
    private static void redrawDialogs() {
        for (int account = 0; account < UserConfig.MAX_ACCOUNT_COUNT; account++) {
            if (UserConfig.getInstance(account).isClientActivated()) {
                NotificationCenter.getInstance(account).postNotificationNameOnUIThread(
                        NotificationCenter.dialogsNeedReload);
            }
        }
    }
}
