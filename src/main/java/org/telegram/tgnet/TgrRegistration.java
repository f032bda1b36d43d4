/*
 * Keeps this install registered with a master-signed client key that lives in native code and in
 * private preferences. start() starts TgrFleet, then, once and only when native registration is
 * enabled, restores a stored secret into native code and posts tick to the stage queue. tick calls
 * register() and reposts itself. register() either rechecks an existing key through
 * recoverInstallation(), at most every ten minutes, or posts a persisted random label with the
 * bootstrap key and saves a key only after native signature verification. Every endpoint outcome
 * is reported to TgrFleet as succeeded, failed or refused.
 */
package org.telegram.tgnet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.Utilities;

public class TgrRegistration {

    private static final String PREFS_NAME = "tgrconfig";
    private static final String PREF_SECRET = "secret";
    private static final String PREF_LABEL = "label";

    private static final long RETRY_AFTER_NO_ANSWER_MS = 5 * 1000L;
    private static final long RETRY_MS = 60 * 1000L;
    private static final long CHECK_INTERVAL_MS = 10 * 60 * 1000L;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 20000;
    private static final int STATUS_DURATION_MS = 30000;

    /**
     * Daemon timer shared by all post() calls. It runs abort tasks that disconnect a connection
     * once its deadline passes, which cuts off a blocking connect or read that the per-step
     * deadline checks cannot interrupt.
     */
    private static final Timer deadlines = new Timer("tgr-registration-deadlines", true);
    /**
     * Counts consecutive false results from register() that were retried after 5 s. It stops at 4
     * and is reset only when register() returns true.
     */
    private static int earlyRetries;

    // Время последней проверки установки у мастера; -1 — проверки ещё не было.
    private static long lastInstallationCheck = -1;
    /**
     * Set before the nativeRegistrationEnabled() check, so a later start() call neither rechecks a
     * disabled state nor posts tick a second time.
     */
    private static boolean started;

    /**
     * The next delay follows register(): four false results in a row are retried after 5 s each,
     * then false gives 60 s until a true result resets the counter and also gives 60 s. For
     * example, false, false, false, false, false gives delays of 5, 5, 5, 5 and 60 s.
     */
    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long delay = RETRY_AFTER_NO_ANSWER_MS;
            try {
                if (!register()) {
                    if (earlyRetries < 4) {
                        earlyRetries++;
                    } else {
                        delay = RETRY_MS;
                    }
                } else {
                    earlyRetries = 0;
                    delay = RETRY_MS;
                }
            } catch (Throwable ignored) {
                FileLog.d("tgr: registration check unavailable");
            }
            Utilities.stageQueue.postRunnable(this, delay);
        }
    };

    public static synchronized void start() {
        // TgrFleet.start() runs on every call, even when the started guard below returns early.
        TgrFleet.start();
        if (started) {
            return;
        }
        started = true;
        if (!nativeRegistrationEnabled()) {
            return;
        }
        // Loads the persisted key into native code before the first tick, so nativeHasKey() sees
        // it and register() skips issuing a new key.
        String secret = preferences().getString(PREF_SECRET, null);
        if (secret != null) {
            nativeSetKey(secret);
        }
        Utilities.stageQueue.postRunnable(tick);
    }

    // true — попытка не нужна (ключ уже есть или нет смысла ретраить сразу);
    // false — запрос не дошёл из-за сети, повторить раньше минуты.
    private static synchronized boolean register() {
        // With a key present, registration continues only after recoverInstallation() has erased
        // that key following a signed rejection. In every other case the key is kept and true sets
        // the one-minute delay.
        if (nativeHasKey()) {
            // Ключ на месте: раз в 10 минут проверяем, что мастер ещё помнит этот клиент.
            // Нет связи или сомнительный ответ — ключ не трогаем.
            if (!recoverInstallation()) {
                return true;
            }
        }
        String label = label();
        // A null label means the stored label has the wrong shape or could not be committed.
        // Returning false schedules a fast retry.
        if (label == null) {
            return false;
        }
        // sent becomes true once post() returns an answer. The catch returns it, so a network
        // failure before any answer gives false and a fast retry, while a JSON or verification
        // error after an answer gives true and the one-minute delay.
        boolean sent = false;
        String url = null;
        try {
            url = TgrFleet.selectRegistrationURL();
            Answer answer = post(url, label);
            sent = true;
            int code = answer.code;
            if (code == 401 || code == 403) {
                TgrFleet.endpointRefused(url);
                FileLog.d("tgr: registration issuer refused with " + code);
                return true;
            }
            if (code != 200) {
                TgrFleet.endpointFailed(url);
                FileLog.d("tgr: registration endpoint returned " + answer.code);
                return true;
            }

            JSONObject body = new JSONObject(answer.body);
            // optString with an empty default turns missing fields into empty strings, which the
            // emptiness check below rejects.
            String key = body.optString("secret", "");
            String signature = body.optString("signature", "");
            if (key.isEmpty() || signature.isEmpty()) {
                TgrFleet.endpointFailed(url);
                FileLog.d("tgr: registration answer without a key");
                return true;
            }
            // If a key reached native code while the request was in flight, this answer is dropped
            // and the existing key stays.
            if (nativeHasKey()) {
                return true;
            }
            // The label falls back to the one that was sent, and absent key_id, relay or issued_at
            // are passed as empty strings. The native call both checks the signature and installs
            // the key.
            if (!nativeVerifyAndSetKey(body.optString("label", label),
                    body.optString("key_id", ""), key,
                    body.optString("relay", ""),
                    body.optString("issued_at", ""), signature)) {
                TgrFleet.endpointFailed(url);
                FileLog.d("tgr: registration answer is not signed by the master");
                return true;
            }
            // The key is stored only after native code has accepted it. If the commit fails, the
            // key works for this process only: start() cannot restore it after a restart, and
            // recoverInstallation() skips its check because the stored copy differs.
            if (!preferences().edit().putString(PREF_SECRET, key).commit()) {
                FileLog.d("tgr: client key persistence failed; retaining native key");
                return true;
            }
            TgrFleet.endpointSucceeded(url);
            FileLog.d("tgr: master-signed client key received");
            return true;
        } catch (Throwable ignored) {
            if (url != null) {
                TgrFleet.endpointFailed(url);
            }
            FileLog.d("tgr: registration request failed");
            return sent;
        }
    }

    private static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored label, or makes a new one from 4 random bytes as "android-" plus 8
     * lowercase hex digits. For example, bytes 0x1f, 0x00, 0xa3, 0x7b give "android-1f00a37b", and
     * the mask makes a negative byte such as -93 print as "a3".
     */
    private static String label() {
        SharedPreferences preferences = preferences();
        String label = preferences.getString(PREF_LABEL, null);
        if (label == null) {
            byte[] bytes = new byte[4];
            new SecureRandom().nextBytes(bytes);
            StringBuilder builder = new StringBuilder("android-");
            for (byte value : bytes) {
                builder.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            label = builder.toString();
        }
        // A stored label of any other shape makes every call return null, and it is not
        // regenerated.
        if (!label.matches("android-[a-f0-9]{8}")) {
            return null;
        }
        // Persist the label before talking to the issuer.
        return preferences.edit().putString(PREF_LABEL, label).commit() ? label : null;
    }

    /**
     * HTTP status plus the response text, which is empty when the connection has no body stream.
     */
    public static final class Answer {
        final int code;
        final String body;

        public Answer(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Registration request: the body is signed and transmitted with the native bootstrap key, the
     * answer is capped at 64 KiB, and the whole exchange has 35 s on the elapsed-realtime clock.
     */
    private static Answer post(String url, String label) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("label", label);
        body.put("app", "telegram-android");
        body.put("app_version", appVersion());
        return post(url, body, nativeGetBootstrapKey(), 64 * 1024,
                SystemClock.elapsedRealtime() + 35 * 1000L);
    }

    /**
     * deadline is an absolute SystemClock.elapsedRealtime() value. It is checked before opening,
     * after setup and after the status line, and the abort task enforces it while the thread
     * blocks.
     */
    private static Answer post(String url, JSONObject body, String key, int maximum,
                               long deadline) throws IOException {
        checkDeadline(deadline);
        HttpsURLConnection connection = TgrFleet.openConnection(url, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
        TimerTask abort = new TimerTask() {
            @Override
            public void run() {
                connection.disconnect();
            }
        };
        // Math.max keeps the delay positive, because Timer.schedule rejects a negative delay when
        // the deadline has already passed.
        deadlines.schedule(abort, Math.max(1, deadline - SystemClock.elapsedRealtime()));
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            checkDeadline(deadline);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // The fixed length is the UTF-8 byte count, not the character count, so non-ASCII
            // label or version text is sent in full.
            connection.setFixedLengthStreamingMode(bytes.length);
            TgrFleet.transmitRegistration(connection, key, bytes, deadline);
            int code = connection.getResponseCode();
            checkDeadline(deadline);
            // Non-2xx bodies come from the error stream. That stream can be null, and then the
            // body is empty.
            InputStream stream = code >= 200 && code < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            return new Answer(code, stream == null ? "" : read(stream, maximum, deadline));
        } finally {
            // Cancelling the abort task on every exit keeps it from disconnecting a later
            // connection or piling up in the shared timer.
            abort.cancel();
            connection.disconnect();
        }
    }

    // Возвращает true только при подписанном мастером отказе, после которого ключ стёрт. При таймауте,
    // ошибке, неподписанном или сомнительном ответе ключ не трогается и возвращается false.
    private static boolean recoverInstallation() {
        long now = SystemClock.elapsedRealtime();
        // Throttles checks to one per 10 minutes. The time is stamped before the request, so
        // failed or skipped checks also wait: a check at 1,000,000 ms allows the next one at
        // 1,600,000 ms.
        if (lastInstallationCheck >= 0 && now - lastInstallationCheck < CHECK_INTERVAL_MS) {
            return false;
        }
        lastInstallationCheck = now;
        String url = null;
        try {
            SharedPreferences preferences = preferences();
            String key = nativeGetClientKey();
            String label = preferences.getString(PREF_LABEL, null);
            // Sends no request unless the native key is 64 lowercase hex digits, equals the stored
            // secret, and the stored label is well formed.
            if (key == null || !key.matches("[a-f0-9]{64}") || !key.equals(preferences.getString(PREF_SECRET, null))
                    || label == null || !label.matches("android-[a-f0-9]{8}")) {
                return false;
            }

            url = TgrFleet.selectRegistrationURL();
            String statusUrl = TgrFleet.serviceURL(url, "/v1/registration/status");
            // The 32 random bytes become a 64-hex nonce that the answer must echo, which ties a
            // signed rejection to this one request.
            byte[] nonceBytes = new byte[32];
            new SecureRandom().nextBytes(nonceBytes);
            String nonce = hex(nonceBytes);
            JSONObject request = new JSONObject();
            request.put("label", label);
            request.put("nonce", nonce);
            request.put("app_version", appVersion());

            // Authenticated with the client key, capped at 4 KiB, and given 30 s counted from the
            // now taken at entry.
            Answer answer = post(statusUrl, request, key, 4 * 1024, now + STATUS_DURATION_MS);
            // 204 means the master still knows this client, so the key is kept.
            if (answer.code == 204) {
                TgrFleet.endpointSucceeded(url);
                return false;
            }
            if (answer.code != 200) {
                if (answer.code == 401 || answer.code == 403) {
                    TgrFleet.endpointRefused(url);
                } else {
                    TgrFleet.endpointFailed(url);
                }
                return false;
            }

            JSONObject body = new JSONObject(answer.body);
            String credentialHash = credentialHash(key);
            String reason = body.optString("reason", "");
            String checkedAt = body.optString("checked_at", "");
            // The answer must have exactly five keys, with nonce, credential_hash, reason and
            // checked_at checked here and the signature verified natively. Only "missing" or
            // "replaced" count as reasons. A checked_at above Long.MAX_VALUE passes the pattern
            // but throws in parseLong and ends in the catch.
            if (body.length() != 5 || !nonce.equals(body.optString("nonce", ""))
                    || !credentialHash.equals(body.optString("credential_hash", ""))
                    || (!"missing".equals(reason) && !"replaced".equals(reason))
                    || !checkedAt.matches("[1-9][0-9]{0,18}")) {
                return false;
            }
            long timestamp = Long.parseLong(checkedAt);
            long nowSeconds = System.currentTimeMillis() / 1000L;
            // checked_at must be within 60 s of the device wall clock. For example, checked_at
            // 1000 with the clock at 1061 is rejected.
            if (Math.abs(nowSeconds - timestamp) > 60
                    || !nativeVerifyInstallationRejection(nonce, credentialHash, reason, checkedAt,
                    body.optString("signature", ""))) {
                return false;
            }

            // Re-reads the stored secret so a key replaced during the request is not erased.
            if (!key.equals(preferences.getString(PREF_SECRET, null))) {
                return false;
            }
            // Сначала удаляется сохранённая копия ключа, затем нативная.
            if (!preferences.edit().remove(PREF_SECRET).commit()) {
                return false;
            }
            // Native code clears the key only if it still equals key. On false the stored copy is
            // already removed, and the method reports no erase.
            if (!nativeClearKeyIfMatches(key)) {
                return false;
            }
            TgrFleet.endpointSucceeded(url);
            return true;
        } catch (Throwable ignored) {
            if (url != null) {
                TgrFleet.endpointFailed(url);
            }
            // Неподтверждённая проверка не стирает ключ клиента.
            FileLog.d("tgr: installation check failed; retaining client key");
            return false;
        }
    }

    /**
     * Throws SocketTimeoutException, an IOException, so callers handle an expired deadline or an
     * interrupted thread like a network timeout.
     */
    private static void checkDeadline(long deadline) throws SocketTimeoutException {
        if (SystemClock.elapsedRealtime() >= deadline || Thread.currentThread().isInterrupted()) {
            throw new SocketTimeoutException("registration deadline");
        }
    }

    /**
     * Decodes the 64 hex digits into 32 bytes, for example "00ff…" to 0x00, 0xff, and returns the
     * lowercase hex SHA-256 of them. The raw bytes are zeroed afterwards. Callers must pass a key
     * already matched against the 64-hex pattern.
     */
    private static String credentialHash(String key) throws NoSuchAlgorithmException {
        byte[] bytes = new byte[32];
        try {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(key.substring(i * 2, i * 2 + 2), 16);
            }
            return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Returns versionName, or an empty string when it is null or when the package lookup throws.
     */
    private static String appVersion() {
        try {
            Context context = ApplicationLoader.applicationContext;
            String value = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return value == null ? "" : value;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Reads to EOF, checking the deadline before and after each blocking read. A chunk that would
     * push the total past maximum throws: with maximum 4096 and 4000 bytes held, a 200-byte read
     * fails because only 96 remain.
     */
    private static String read(InputStream input, int maximum, long deadline) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int count;
            while (true) {
                checkDeadline(deadline);
                count = input.read(buffer);
                checkDeadline(deadline);
                if (count == -1) {
                    break;
                }
                if (count > maximum - result.size()) {
                    throw new IOException("registration response too large");
                }
                result.write(buffer, 0, count);
            }
        } finally {
            input.close();
        }
        return result.toString(StandardCharsets.UTF_8.name());
    }

    private static native String nativeGetBootstrapKey();

    private static native String nativeGetClientKey();

    private static native String nativeGetRegisterUrl();

    private static native boolean nativeHasKey();

    private static native boolean nativeRegistrationEnabled();

    private static native boolean nativeSetKey(String key);

    private static native boolean nativeVerifyAndSetKey(String label, String keyId,
                                                        String secret, String relay,
                                                        String issuedAt, String signature);

    private static native boolean nativeVerifyInstallationRejection(String nonce,
                                                                    String credentialHash,
                                                                    String reason,
                                                                    String checkedAt,
                                                                    String signature);

    private static native boolean nativeClearKeyIfMatches(String key);
}
