/*
 * Sends AI requests (model list, chat, compose) to a control endpoint on a small background pool
 * and hands each outcome to a callback on the UI thread at most once. The public methods check
 * their input and build a JSON body, and execute wraps ask in a task whose exceptions become short
 * error codes. A request with no body goes through TgrFleet.getControl; one with a body opens an
 * HTTPS POST, records endpoint health from the status, reads a capped body, and deliverResponse
 * turns it into a result or an error string. Call holds the callback, the task and the live
 * connection under its own lock, so cancel can drop a pending delivery, stop the task and
 * disconnect from any thread.
 */
package org.telegram.tgnet;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;

public final class TgrAiClient {

    public interface Callback {
        void onResult(JSONObject result, String error);
    }

    /**
     * Cap on response body bytes (131072), used both for GET replies and by read for POST replies.
     */
    private static final int MAX_RESPONSE_BYTES = 128 * 1024;
    /**
     * Two threads and a queue of eight: with both threads busy and eight tasks waiting, the next
     * execute is rejected and that caller gets "busy".
     */
    private static final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(
                    2, 2, 30L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(8),
                    TgrAiClient::createThread);

    static {
        // Lets even the two core threads exit after 30 s idle, so an idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    public interface Request {
        void cancel();
    }

    /**
     * Handle returned to callers; every field but cancelled is guarded by this object's monitor,
     * and cancelled is volatile so the worker can poll it without the lock.
     */
    public static final class Call implements Request, TgrFleet.GetCancellation {
        private Callback callback;
        private HttpURLConnection connection;
        private FutureTask<Void> future;
        private Runnable delivery;
        private volatile boolean cancelled;

        private Call(Callback callback) {
            this.callback = callback;
        }

        /**
         * Posts at most one UI delivery: once one is pending, or the callback has been used or
         * cancel has run, later results from the worker are dropped.
         */
        private synchronized void deliver(JSONObject result, String error) {
            if (cancelled || callback == null || delivery != null) {
                return;
            }
            delivery = () -> deliverNow(result, error);
            AndroidUtilities.runOnUIThread(delivery);
        }

        /**
         * Runs on the UI thread and rechecks cancelled, since cancel may run between posting and
         * running; the callback is cleared before it is called so it fires once, and it runs while
         * holding this lock.
         */
        private void deliverNow(JSONObject result, String error) {
            synchronized (Call.this) {
                if (cancelled || callback == null) {
                    return;
                }
                Callback target = callback;
                callback = null;
                delivery = null;
                target.onResult(result, error);
            }
        }

        @Override
        public void cancel() {
            // State is cleared under the lock, but disconnect runs after it is released so a slow
            // teardown does not block attach or detach; future.cancel(true) interrupts a running
            // worker and remove drops a task still queued.
            HttpURLConnection active;
            synchronized (Call.this) {
                cancelled = true;
                callback = null;
                if (delivery != null) {
                    AndroidUtilities.cancelRunOnUIThread(delivery);
                    delivery = null;
                }
                if (future != null) {
                    future.cancel(true);
                    executor.remove(future);
                }
                active = connection;
                connection = null;
            }
            if (active != null) {
                active.disconnect();
            }
        }

        @Override
        public void checkCancelled() throws InterruptedIOException {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
        }

        @Override
        public synchronized void attach(HttpURLConnection value) throws InterruptedIOException {
            checkCancelled();
            connection = value;
        }

        @Override
        public synchronized void detach(HttpURLConnection value) {
            if (connection == value) {
                connection = null;
            }
        }
    }

    /**
     * A null body makes ask use the GET path.
     */
    public static Request models(Callback callback) {
        return execute("/v1/ai/models", null, callback);
    }

    public static Request chat(String model, JSONArray messages, Callback callback) {
        // Bad input still reports through failure, so the callback runs later on the UI thread
        // rather than inside this call.
        if (model == null || model.trim().isEmpty() || messages == null || messages.length() == 0) {
            return failure("bad_request", callback);
        }
        try {
            JSONObject request = new JSONObject();
            request.put("model", model);
            request.put("messages", messages);
            return execute("/v1/ai/chat", request, callback);
        } catch (JSONException e) {
            return failure("bad_request", callback);
        }
    }

    public static Request compose(String instruction, String language, String rewriteText,
                                  String photoBase64, String photoMime, String model,
                                  boolean dryRun, Callback callback) {
        if (model == null || model.trim().isEmpty() || instruction == null || instruction.trim().isEmpty()) {
            return failure("bad_request", callback);
        }
        try {
            JSONObject request = new JSONObject();
            request.put("model", model);
            request.put("instruction", instruction);
            request.put("language", language == null ? "" : language);
            request.put("rewrite_text", rewriteText == null ? "" : rewriteText);
            request.put("photo_base64", photoBase64 == null ? "" : photoBase64);
            request.put("photo_mime", photoMime == null ? "" : photoMime);
            request.put("dry_run", dryRun);
            return execute("/v1/ai/compose", request, callback);
        } catch (JSONException e) {
            return failure("bad_request", callback);
        }
    }

    private static Request execute(String path, JSONObject request, Callback callback) {
        Call call = new Call(callback);
        // Each exception type maps to one code: socket timeout, JSON error (including an oversized
        // body from read), LinkageError, and every other exception, which includes the
        // InterruptedIOException raised on cancel.
        call.future = new FutureTask<Void>(() -> {
            try {
                ask(call, path, request);
            } catch (SocketTimeoutException e) {
                call.deliver(null, "upstream_timeout");
            } catch (JSONException e) {
                call.deliver(null, "invalid_response");
            } catch (LinkageError e) {
                call.deliver(null, "not_configured");
            } catch (Exception e) {
                call.deliver(null, "network_error");
            }
            return null;
        });
        try {
            executor.execute(call.future);
            return call;
        } catch (RejectedExecutionException e) {
            // The rejected task is cancelled so it can never run, and the caller still gets a Call
            // whose callback reports "busy".
            call.future.cancel(false);
            call.deliver(null, "busy");
            return call;
        }
    }

    private static void ask(Call call, String path, JSONObject request)
            throws IOException, JSONException {
        // A missing or empty client key reports unauthorized without touching the network.
        call.checkCancelled();
        String key = TgrSubscription.nativeGetClientKey();
        if (key == null || key.isEmpty()) {
            call.deliver(null, "unauthorized");
            return;
        }
        if (request == null) {
            TgrFleet.GetResult response = TgrFleet.getControl(path, key, MAX_RESPONSE_BYTES, call);
            call.checkCancelled();
            deliverResponse(call, response.status, response.body);
            return;
        }
        String endpoint = TgrFleet.selectControlURL(path);
        call.checkCancelled();
        HttpsURLConnection connection = TgrFleet.openConnection(endpoint, 15000, 45000);
        try {
            // Attached before any I/O so a cancel from now on disconnects this socket and unblocks
            // the worker.
            call.attach(connection);
            // Redirects are not followed; a 3xx reply is reported as request_failed below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(45000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            // Identity encoding keeps the read bytes equal to the raw JSON, so the size cap
            // applies to what is parsed.
            connection.setRequestProperty("Accept-Encoding", "identity");
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(body.length);
            call.checkCancelled();
            TgrFleet.transmitControl(connection, key, body,
                    SystemClock.elapsedRealtime() + 15000, call);
            call.checkCancelled();
            int status = connection.getResponseCode();
            // 401 and 403 mark the endpoint refused, 3xx, 404 and 5xx mark it failed, and anything
            // else counts as success; a 429, for example, marks success while the caller gets
            // rate_limited.
            if (status == 401 || status == 403) {
                TgrFleet.endpointRefused(endpoint);
            } else if ((status >= 300 && status < 400) || status >= 500 || status == 404) {
                TgrFleet.endpointFailed(endpoint);
            } else {
                TgrFleet.endpointSucceeded(endpoint);
            }
            if (status >= 300 && status < 400) {
                call.deliver(null, "request_failed");
                return;
            }
            // Non-2xx replies are read from the error stream, which may be null; then only the
            // status-derived code is delivered.
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            if (stream == null) {
                call.deliver(null, httpError(status));
                return;
            }
            String text;
            try (InputStream input = stream) {
                text = read(input, call);
            }
            call.checkCancelled();
            deliverResponse(call, status, text);
        } catch (IOException e) {
            // A cancelled call says nothing of the endpoint, so only other failures mark it.
            if (!call.cancelled) TgrFleet.endpointFailed(endpoint);
            throw e;
        } finally {
            // Runs on every path, exceptions included, so the call never keeps a closed
            // connection.
            call.detach(connection);
            connection.disconnect();
        }
    }

    /**
     * An "error" field wins even on 200; otherwise a non-200 maps by status. For example, 429 with
     * body {"error":"quota"} delivers "quota", 429 with an HTML page delivers rate_limited, and
     * 200 with non-JSON delivers invalid_response.
     */
    private static void deliverResponse(Call call, int status, String body) {
        JSONObject response = null;
        try {
            response = new JSONObject(body);
        } catch (JSONException e) {
            call.deliver(null, status == 200 ? "invalid_response" : httpError(status));
            return;
        }
        if (response.has("error")) {
            call.deliver(null, response.optString("error", "request_failed"));
        } else if (status != 200) {
            call.deliver(null, httpError(status));
        } else {
            call.deliver(response, null);
        }
    }

    /**
     * Comparing read against the remaining room avoids overflow: with 130000 bytes buffered, a
     * 4096-byte chunk exceeds 131072 - 130000 = 1072 and the JSONException makes the call report
     * invalid_response.
     */
    private static String read(InputStream input, Call call)
            throws IOException, JSONException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (true) {
            int read = input.read(chunk);
            if (read == -1) {
                break;
            }
            call.checkCancelled();
            if (read > MAX_RESPONSE_BYTES - output.size()) {
                throw new JSONException("response too large");
            }
            output.write(chunk, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Goes through deliver like a network result, so validation failures also arrive
     * asynchronously on the UI thread.
     */
    private static Request failure(String error, Callback callback) {
        Call call = new Call(callback);
        call.deliver(null, error);
        return call;
    }

    private static Thread createThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "tgr-ai");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Any status not listed, such as 400, 404 or 500, becomes request_failed.
     */
    private static String httpError(int status) {
        if (status == 401) return "unauthorized";
        if (status == 403) return "client_disabled";
        if (status == 429) return "rate_limited";
        if (status == 504) return "upstream_timeout";
        return "request_failed";
    }
}
