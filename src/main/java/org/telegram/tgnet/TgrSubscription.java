/*
 * Fetches the client's signed subscription state and delivers it to a callback on the UI thread.
 * refresh() posts fetchSubscription() to the stage queue. ask() sends a fresh nonce transmitted
 * with the native client key and reports the endpoint outcome to TgrFleet. fetchSubscription()
 * turns the status into either a natively verified Info from parse() or a user-facing error text.
 */
package org.telegram.tgnet;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.Utilities;

// Запрос подписанного relay-состояния подписки клиента.
public class TgrSubscription {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 20000;

    /**
     * Called on the UI thread with either a verified Info and a null error, or a null Info and an
     * error text.
     */
    public interface Callback {
        void onResult(Info info, String error);
    }

    // Валидированное и подписанное relay-состояние клиентского ключа.
    public static final class Info {
        public final String label;
        public final String state;
        public final String expiresAt;
        public final long bytesToDc;
        public final long bytesFromDc;
        public final long sessions;
        public final long tunnels;
        public final String relay;
        public final String checkedAt;

        /**
         * Copies values without checks. parse() builds an Info only after the signature has
         * verified.
         */
        public Info(String label, String state, String expiresAt, long bytesToDc, long bytesFromDc,
             long sessions, long tunnels, String relay, String checkedAt) {
            this.label = label;
            this.state = state;
            this.expiresAt = expiresAt;
            this.bytesToDc = bytesToDc;
            this.bytesFromDc = bytesFromDc;
            this.sessions = sessions;
            this.tunnels = tunnels;
            this.relay = relay;
            this.checkedAt = checkedAt;
        }
    }

    /**
     * The nonce travels with the answer so parse() can require the echoed value.
     */
    public static final class Answer {
        final int code;
        final String body;
        final String nonce;
        public Answer(int code, String body, String nonce) {
            this.code = code;
            this.body = body;
            this.nonce = nonce;
        }
    }

    public static void refresh(final Callback callback) {
        Utilities.stageQueue.postRunnable(() -> fetchSubscription(callback));
    }

    private static Answer ask() throws Exception {
        String url = TgrFleet.selectControlURL("/v1/subscription");
        String clientKey = nativeGetClientKey();
        // Fails before any connection is opened, so fetchSubscription() reports that the relay
        // could not be reached.
        if (clientKey.isEmpty()) {
            throw new Exception("no client key");
        }
        byte[] nonceBytes = new byte[32];
        new SecureRandom().nextBytes(nonceBytes);
        StringBuilder nonce = new StringBuilder(64);
        for (byte b : nonceBytes) {
            nonce.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        HttpsURLConnection connection = TgrFleet.openConnection(url, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            body.put("nonce", nonce.toString());
            byte[] requestBody = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(requestBody.length);
            // The transmit deadline is 15 s from now on the elapsed-realtime clock.
            TgrFleet.transmitControl(connection, clientKey, requestBody,
                    SystemClock.elapsedRealtime() + CONNECT_TIMEOUT_MS, null);
            int code = connection.getResponseCode();
            InputStream stream = code >= 200 && code < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            // Only 401/403 count as refusals, and 3xx, 404 and 5xx as failures. Any other code
            // counts as success, including 429 and other 4xx responses.
            if (code == 401 || code == 403) {
                TgrFleet.endpointRefused(url);
            } else if ((code >= 300 && code < 400) || code >= 500 || code == 404) {
                TgrFleet.endpointFailed(url);
            } else {
                TgrFleet.endpointSucceeded(url);
            }
            return new Answer(code, stream == null ? "" : read(stream), nonce.toString());
        } catch (Exception e) {
            TgrFleet.endpointFailed(url);
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    // Ошибки сети, HTTP и подписи не маскируются под пустой ответ: колбэк получает текст ошибки.
    private static void fetchSubscription(Callback callback) {
        Info info = null;
        String error;
        try {
            Answer answer = ask();
            if (answer.code == 200) {
                try {
                    info = parse(answer.body, answer.nonce);
                    error = null;
                } catch (Throwable ignored) {
                    FileLog.d("tgr subscription: request or signature validation failed");
                    // A 200 answer whose body fails to parse or verify becomes an error, never an
                    // empty Info.
                    error = "Ответ реле не подписан нашим реле";
                }
            } else if (answer.code == 429) {
                error = "Слишком частые запросы, подождите минуту";
            } else if (answer.code == 401) {
                error = "Этот узел не принял ключ клиента";
            } else if (answer.code == 403) {
                error = "Этот узел не нашёл клиента";
            } else {
                FileLog.d("tgr: subscription endpoint returned " + answer.code);
                error = "Реле ответило кодом " + answer.code;
            }
        } catch (Throwable ignored) {
            FileLog.d("tgr subscription: request or signature validation failed");
            error = "Не удалось связаться с реле";
        }
        // Final copies are needed because the lambda cannot capture the reassigned locals.
        final Info result = info;
        final String message = error;
        AndroidUtilities.runOnUIThread(() -> callback.onResult(result, message));
    }

    private static Info parse(String body, String expectedNonce) throws Exception {
        JSONObject json = new JSONObject(body);
        String label = json.optString("label", "");
        String keyId = json.optString("key_id", "");
        String state = json.optString("state", "");
        String expiresAt = json.optString("expires_at", "");
        // optLong yields 0 for an absent field. The numbers are passed to verification as their
        // decimal strings, so a missing bytes_to_dc is verified as "0".
        long bytesToDc = json.optLong("bytes_to_dc");
        long bytesFromDc = json.optLong("bytes_from_dc");
        long sessions = json.optLong("sessions");
        long tunnels = json.optLong("tunnels");
        String relay = json.optString("relay", "");
        String checkedAt = json.optString("checked_at", "");
        String signature = json.optString("signature", "");
        // tunnels is read and returned but is not among the verified values.
        if (!nativeVerifySubscription(expectedNonce, label, keyId, state, expiresAt,
                Long.toString(bytesToDc), Long.toString(bytesFromDc), Long.toString(sessions),
                relay, checkedAt, signature)) {
            throw new Exception("bad signature");
        }
        return new Info(label, state, expiresAt, bytesToDc, bytesFromDc, sessions, tunnels, relay, checkedAt);
    }

    /**
     * Caps the body at 64 KiB and relies on the connection's read timeout, with no deadline of its
     * own.
     */
    private static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int count;
            while ((count = stream.read(buffer)) != -1) {
                if (count > 64 * 1024 - result.size()) {
                    throw new IOException("subscription response too large");
                }
                result.write(buffer, 0, count);
            }
        } finally {
            stream.close();
        }
        return result.toString(StandardCharsets.UTF_8.name());
    }

    public static native String nativeGetClientKey();

    public static native String nativeGetRegisterUrl();

    private static native boolean nativeVerifySubscription(String expectedNonce,
                                                           String label, String keyId,
                                                           String state, String expiresAt,
                                                           String bytesToDc, String bytesFromDc,
                                                           String sessions, String relay,
                                                           String checkedAt,
                                                           String signature);
}
