/*
 * Checks a remote endpoint for a newer build of the running app, downloads the announced APK,
 * verifies it and hands it to the system package installer. A lazily created singleton restores
 * the last announcement from shared preferences. Version checks and SHA-256 and signer
 * verification run on a single-thread worker, while downloads stream on their own daemon thread
 * and can resume from a .part file. Results are posted back to the UI thread, which updates the
 * state fields and runs every registered listener through changed(). An ever-increasing download
 * token lets a cancel or restart invalidate threads and callbacks that are still in flight, and
 * install() proceeds only after verifyDownloaded has marked the current hash as verified.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.tgnet.TgrFleet;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.TgrUpdatesFragment;

/**
 * The worker and download threads post their results to the UI thread, and the state fields change
 * inside those callbacks; the volatile fields are the ones the download thread reads directly.
 */
public final class TgrUpdateController {
    public static final String CHANNEL_ID = "tgr_mod_updates";
    public static final int NOTIFICATION_ID = 1002;
    /**
     * 15 * 60 * 1000 = 900000 ms; an automatic check inside this window reuses the stored result
     * instead of contacting the server.
     */
    private static final long CHECK_INTERVAL = 15 * 60 * 1000;
    /**
     * 512 MiB = 536870912 bytes, the largest announced size the Info constructor accepts.
     */
    private static final long MAX_APK_SIZE = 512L * 1024L * 1024L;
    private static TgrUpdateController instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final ExecutorService worker;
    private final Set<Runnable> listeners;
    private final ArrayList<Runnable> checkCallbacks;
    /**
     * Read once with GET_SIGNATURES; it supplies the version code, the mod version and the signers
     * that every candidate is compared against.
     */
    private final PackageInfo installed;

    /**
     * Set only to an announcement that is newer than the installed build and supports this device;
     * otherwise null.
     */
    private Info available;
    /**
     * Holds a string resource id describing the last check result, not a numeric code.
     */
    private int status;
    private boolean checking;
    /**
     * Read by the download thread and by isDownloading; cleared by onDownloadFinished or
     * discardDownload.
     */
    private volatile boolean downloading;
    private boolean verifying;
    private boolean foregroundCheck;
    private volatile boolean downloadCancelled;
    /**
     * Published so discardDownload can disconnect it from the UI thread and unblock a pending
     * read.
     */
    private volatile HttpsURLConnection downloadConnection;
    private volatile long downloadToken;
    private int progress;
    private int downloadError;
    /**
     * Hash of the APK file that last passed verifyApkFile; isReady compares it with the current
     * announcement, so replacing the announcement invalidates readiness without clearing this
     * field.
     */
    private String verifiedSha;

    private TgrUpdateController() {
        context = ApplicationLoader.applicationContext;
        prefs = context.getSharedPreferences("tgr_updates", Context.MODE_PRIVATE);
        worker = Executors.newSingleThreadExecutor();
        listeners = new HashSet<>();
        checkCallbacks = new ArrayList<>();
        status = R.string.TgrUpdateNotChecked;
        try {
            // The signatures are needed later by sameSigners; the app's own package must resolve,
            // so a lookup failure is treated as an impossible state.
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Notification channels exist only from API 26; notifyAvailable creates the channel again
        // before each post.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, LocaleController.getString(R.string.TgrUpdatesTitle), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // showPrompt does nothing while the app is locked, so the prompt is retried once the
        // passcode screen closes.
        NotificationCenter.getGlobalInstance().addObserver((id, account, args) -> onPasscodeDismissed(), NotificationCenter.passcodeDismissed);

        // The stored announcement is checked again against the current install, so one that is no
        // longer newer (for example after it was installed) or no longer fits the device is
        // dropped together with its files and notification.
        String raw = prefs.getString("available", null);
        if (raw != null) {
            try {
                Info info = new Info(raw, prefs.getString("available_origin", null));
                if (isNewer(info) && info.supportsDevice()) available = info;
                else {
                    discardDownload();
                    prefs.edit().remove("available").apply();
                    cancelNotification();
                }
            } catch (Exception ignore) {
                discardDownload();
                prefs.edit().remove("available").apply();
                cancelNotification();
            }
        }
        // A DownloadManager job id, if one is stored, is cancelled and forgotten; a failure to
        // remove it is only logged.
        long oldDownload = prefs.getLong("download_id", -1);
        if (oldDownload != -1) {
            try {
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                manager.remove(oldDownload);
            } catch (RuntimeException e) {
                FileLog.e(e);
            }
            prefs.edit().remove("download_id").apply();
        }
        if (available != null) status = R.string.TgrUpdateNotice;
        else {
            // A stored "available" whose Info was dropped above maps to the default, so the status
            // stays TgrUpdateNotChecked and the next automatic check is not skipped.
            status = switch (prefs.getString("last_result", "")) {
                case "latest" -> R.string.TgrUpdateLatest;
                case "none" -> R.string.TgrUpdateNoRelease;
                case "incompatible" -> R.string.TgrUpdateIncompatible;
                default -> status;
            };
        }
    }

    public static TgrUpdateController getInstance() {
        if (instance == null) instance = new TgrUpdateController();
        return instance;
    }

    public Info getAvailable() {
        return available;
    }

    public int getStatus() {
        // While a check is running, the Checking status hides the previous result.
        return checking ? R.string.TgrUpdateChecking : status;
    }

    public int getDownloadError() {
        return downloadError;
    }

    /**
     * Example: versionName "11.5.0-mod.3" gives 3; a name without the mod suffix gives 0.
     */
    public int installedModVersion() {
        return parseModVersion(installed.versionName);
    }

    public String installedVersionName() {
        return installed.versionName;
    }

    public boolean isChecking() {
        return checking;
    }

    public boolean isDownloading() {
        // Once the file is verified, the UI shows it as ready rather than downloading, even if the
        // flag has not been cleared yet.
        return downloading && !isReady();
    }

    public boolean isReady() {
        // Readiness is tied to the exact announced hash, so a new announcement with another hash
        // reads as not ready.
        return available != null && available.sha256.equals(verifiedSha);
    }

    public boolean isVerifying() {
        return verifying;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Listeners live in a HashSet, so registering the same Runnable twice keeps one entry and it
     * runs once per change.
     */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * Schedules the background job, re-verifies a complete file left on disk, and flags this as a
     * foreground check so afterCheck may show the prompt dialog.
     */
    public void onForeground() {
        TgrUpdateJob.schedule(context);
        refreshDownload();
        foregroundCheck = true;
        check(false, null);
    }

    /**
     * Callbacks are queued even when a check is already running and all of them run when it
     * finishes. An automatic check is skipped when a result exists for this same build and the
     * last check is 0 to 15 minutes old. Example: checked 10 minutes ago gives age 600000 <
     * 900000, so afterCheck runs at once. The age >= 0 test forces a new check if the clock moved
     * backwards.
     */
    public void check(boolean userInitiated, Runnable callback) {
        if (callback != null) checkCallbacks.add(callback);
        if (checking) return;
        long age = System.currentTimeMillis() - prefs.getLong("last_check", 0);
        if (!userInitiated && status != R.string.TgrUpdateNotChecked && prefs.getInt("checked_build", 0) == installed.versionCode && age >= 0 && age < CHECK_INTERVAL) {
            afterCheck();
            return;
        }
        checking = true;
        changed();
        worker.execute(this::runCheck);
    }

    private void afterCheck() {
        if (available != null) {
            notifyAvailable(false);
            if (foregroundCheck) showPrompt();
        }
        foregroundCheck = false;
        // The queue is copied and cleared first, so a callback that calls check() again queues for
        // the next round instead of running in this loop.
        ArrayList<Runnable> callbacks = new ArrayList<>(checkCallbacks);
        checkCallbacks.clear();
        for (Runnable callback : callbacks) callback.run();
    }

    /**
     * Does nothing without an announcement or while a download, verification or verified file
     * already exists. A leftover .apk at this point is unverified and is deleted, while the .part
     * file is kept so runDownload can resume it.
     */
    public void download() {
        Info info = available;
        if (info == null || isDownloading() || isReady() || verifying) return;
        File file;
        File part;
        try {
            file = apkFile(info);
            if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                throw new IllegalStateException("Cannot create download directory");
            }
            if (file.exists() && !file.delete()) throw new IllegalStateException("Cannot replace incomplete download");
            part = new File(file.getParentFile(), info.sha256 + ".part");
        } catch (RuntimeException e) {
            FileLog.e("tgr update: download failed to start", e);
            downloadError = R.string.TgrUpdateDownloadFailed;
            changed();
            return;
        }
        downloading = true;
        downloadCancelled = false;
        downloadError = 0;
        progress = 0;
        verifiedSha = null;
        // The token lets a stale download thread notice it has been superseded or cancelled
        long token = ++downloadToken;
        // Persisting the hash lets discardDownload find the files even after the announcement has
        // been replaced or dropped.
        prefs.edit().putString("download_sha", info.sha256).apply();
        changed();
        // A separate thread keeps long transfers off the single worker, which version checks and
        // verification also use.
        Thread thread = new Thread(() -> runDownload(info, part, file, token), "tgr-update-download");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Unlike a failure, a user cancel leaves no error to display.
     */
    public void cancelDownload() {
        discardDownload();
        downloadError = 0;
        changed();
    }

    /**
     * Only the file size is checked here; a file of the announced size is hashed and
     * signer-checked by verifyDownloaded before it counts as ready.
     */
    public void refreshDownload() {
        Info info = available;
        if (info == null || downloading || verifying || isReady()) return;
        try {
            File file = apkFile(info);
            if (file.isFile() && file.length() == info.size) verifyDownloaded(null);
        } catch (RuntimeException e) {
            FileLog.e("tgr update: download status failed", e);
        }
    }

    /**
     * On API 26+ without permission to install unknown apps, this opens the system settings and
     * returns, so the caller must invoke install again afterwards. The file is verified again
     * right before the installer starts, so a file changed on disk since the first verification is
     * caught.
     */
    public void install(Activity activity) {
        if (available == null || !isReady() || verifying) return;
        if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName())));
            return;
        }
        verifyDownloaded(() -> startInstall(activity));
    }

    /**
     * Runs on the worker. Only 204 and 200 results are persisted; any other status or any
     * exception leaves persist false, so the previous announcement and cached result survive a
     * failed check. An exception after a response also marks that origin as failed.
     */
    private void runCheck() {
        Info info = null;
        boolean persist = false;
        int resultStatus = R.string.TgrUpdateCheckFailed;
        String origin = null;
        try {
            TgrFleet.GetResult result = TgrFleet.getPanel("/api/updates/latest?package=" + Uri.encode(context.getPackageName()), 16 * 1024, null);
            origin = result.origin;
            if (result.status == HttpURLConnection.HTTP_NO_CONTENT) {
                resultStatus = R.string.TgrUpdateNoRelease;
                persist = true;
            } else if (result.status == HttpURLConnection.HTTP_OK) {
                Info candidate = new Info(result.body, origin);
                // A response for another package counts as a failed check rather than as "latest".
                if (!context.getPackageName().equals(candidate.packageName)) throw new IllegalArgumentException("Unexpected update package");
                resultStatus = R.string.TgrUpdateLatest;
                // Example: installed version code 5000 with mod 3 and candidate 5001 with mod 3
                // gives TgrUpdateLatest, because both numbers must increase.
                if (isNewer(candidate)) {
                    if (candidate.supportsDevice()) {
                        info = candidate;
                        resultStatus = R.string.TgrUpdateNotice;
                    } else resultStatus = R.string.TgrUpdateIncompatible;
                }
                persist = true;
            }
        } catch (Exception e) {
            if (origin != null) TgrFleet.endpointFailed(origin);
            FileLog.d("tgr update: version check failed");
        }
        // Effectively final copies for the UI-thread lambda.
        Info result = info;
        int finalStatus = resultStatus;
        boolean store = persist;
        AndroidUtilities.runOnUIThread(() -> {
            checking = false;
            status = finalStatus;
            if (store) {
                Info old = available;
                // discardDownload falls back to available.sha256 to find files, so it must run
                // before available is reassigned; a re-announcement with the same hash keeps the
                // download.
                if (old != null && (result == null || !result.sha256.equals(old.sha256))) discardDownload();
                available = result;
                prefs.edit()
                        .putString("available", result == null ? null : result.json)
                        .putString("available_origin", result == null ? null : result.origin)
                        .putString("last_result", result != null ? "available" : finalStatus == R.string.TgrUpdateNoRelease ? "none" : finalStatus == R.string.TgrUpdateIncompatible ? "incompatible" : "latest")
                        .putInt("checked_build", installed.versionCode)
                        .putLong("last_check", System.currentTimeMillis())
                        .apply();
                // With no newer update, any earlier update notification is removed.
                if (result == null) cancelNotification();
            }
            afterCheck();
            changed();
        });
    }

    /**
     * Runs on the download thread. It resumes from an existing .part by sending a Range header,
     * writes into .part and renames the file to the final .apk only after the byte count equals
     * the announced size. Every outcome, including failure, is reported through onDownloadFinished
     * with the token it was started with.
     */
    private void runDownload(Info info, File part, File destination, long token) {
        long downloaded = 0;
        boolean complete = false;
        HttpsURLConnection connection = null;
        try {
            if (part.isFile()) downloaded = part.length();
            // A .part longer than the announced size cannot be a prefix of this APK, so it is
            // restarted from zero.
            if (downloaded > info.size) {
                if (!part.delete()) throw new IOException("Cannot reset download");
                downloaded = 0;
            }
            // downloadPath was checked by Info to be /api/updates/apk/<sha256>.apk on the
            // announcement's origin.
            connection = TgrFleet.openConnection(info.origin + info.downloadPath, 15000, 30000);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // A redirect is not followed; its 3xx code fails the non-200 check below.
            connection.setInstanceFollowRedirects(false);
            if (downloaded > 0) connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
            downloadConnection = connection;
            int code = connection.getResponseCode();
            // Resume only when the server honours the range request
            boolean append = downloaded > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            if (!append) {
                // The server ignored the Range header and returned the whole file, or returned an
                // error. Example: with 40 MB already in .part and a 200 reply, .part is deleted
                // and the full body is written from the start.
                if (downloaded > 0 && !part.delete()) throw new IOException("Cannot reset download");
                downloaded = 0;
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("Unexpected response " + code);
                long length = connection.getContentLengthLong();
                // An unknown length (-1) is allowed; the size is then enforced byte by byte in the
                // loop.
                if (length > 0 && length != info.size) throw new IOException("Unexpected APK size");
            }
            long lastProgress = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part, append)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked per 64 KiB chunk, so a cancel or a newer download stops this one at
                    // the next read.
                    if (downloadCancelled || token != downloadToken) throw new IOException("Download cancelled");
                    downloaded += read;
                    if (downloaded > info.size) throw new IOException("APK size mismatch");
                    output.write(buffer, 0, read);
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 250) {
                        // Throttled to one update per 250 ms and capped at 99 until verification
                        // ends. Example: 30 MB of 120 MB gives 25.
                        int value = (int) Math.min(99, downloaded * 100 / info.size);
                        AndroidUtilities.runOnUIThread(() -> onDownloadProgress(token, value));
                        lastProgress = now;
                    }
                }
            }
            if (downloaded != info.size) throw new IOException("APK size mismatch");
            if (!part.renameTo(destination)) throw new IOException("Cannot store update");
            complete = true;
            TgrFleet.endpointSucceeded(info.origin);
        } catch (Exception e) {
            // Errors caused by a cancel or a superseding download are not logged and not counted
            // against the endpoint.
            if (token == downloadToken && !downloadCancelled) {
                TgrFleet.endpointFailed(info.origin);
                FileLog.e("tgr update: download failed");
            }
        } finally {
            if (connection != null) connection.disconnect();
            // Cleared only if still ours, so a connection published by a newer download is kept.
            if (downloadConnection == connection) downloadConnection = null;
        }
        boolean success = complete;
        AndroidUtilities.runOnUIThread(() -> onDownloadFinished(token, success, part));
    }

    private void onDownloadProgress(long token, int value) {
        if (token != downloadToken) return;
        progress = value;
        changed();
    }

    /**
     * Results from superseded downloads are ignored. A failure deletes .part, so a partial file
     * survives to be resumed only when this callback is never reached, for example when the
     * process ends mid-download.
     */
    private void onDownloadFinished(long token, boolean success, File file) {
        if (token != downloadToken) return;
        downloading = false;
        if (success) {
            // Stays at 99 while the hash and signer checks run.
            progress = 99;
            verifyDownloaded(null);
        } else {
            file.delete();
            downloadFailed(R.string.TgrUpdateDownloadFailed);
        }
    }

    /**
     * discardDownload resets downloadError to 0, so the error has to be set after it.
     */
    private void downloadFailed(int error) {
        discardDownload();
        downloadError = error;
        changed();
    }

    /**
     * Only one verification runs at a time; a request made while another is running is dropped
     * together with its afterReady.
     */
    private void verifyDownloaded(Runnable afterReady) {
        Info info = available;
        if (info == null || verifying) return;
        verifying = true;
        changed();
        worker.execute(() -> verifyApkFile(info, afterReady));
    }

    /**
     * Runs on the worker. It checks the size, then the SHA-256, then the package name, version and
     * signers of the archive; any failure leaves ready false and is only logged here.
     */
    private void verifyApkFile(Info info, Runnable afterReady) {
        boolean ready = false;
        File file = null;
        try {
            file = apkFile(info);
            if (!file.isFile() || file.length() != info.size) throw new IllegalArgumentException("APK size mismatch");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long read = 0;
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    read += count;
                    // Counting the bytes actually read catches a file that grew or shrank after
                    // the length check.
                    if (read > info.size) throw new IllegalArgumentException("APK size changed");
                    digest.update(buffer, 0, count);
                }
            }
            if (read != info.size) throw new IllegalArgumentException("APK size changed");
            // Character.forDigit yields lowercase hex, matching the [0-9a-f]{64} form required by
            // Info. Example: byte 0xA3 becomes "a3".
            StringBuilder sha256 = new StringBuilder(64);
            for (byte value : digest.digest()) {
                sha256.append(Character.forDigit((value & 0xff) >>> 4, 16));
                sha256.append(Character.forDigit(value & 0x0f, 16));
            }
            if (!info.sha256.contentEquals(sha256)) throw new IllegalArgumentException("APK hash mismatch");

            // The archive must match the announced package and version and be signed like the installed app
            PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // Every field of the archive is checked against the announcement, and its signer set
            // must equal the installed app's.
            ready = archive != null
                    && info.packageName.equals(archive.packageName)
                    && archive.versionCode == info.versionCode
                    && info.versionName.equals(archive.versionName)
                    && archive.signatures != null
                    && installed.signatures != null
                    && archive.signatures.length != 0
                    && sameSigners(archive.signatures, installed.signatures);
            if (!ready) throw new IllegalArgumentException("APK package, version or signer mismatch");
        } catch (Exception e) {
            FileLog.e("tgr update: APK verification failed", e);
        }
        boolean success = ready;
        AndroidUtilities.runOnUIThread(() -> {
            verifying = false;
            // The announcement changed while hashing ran, so this result no longer applies and
            // only listeners are refreshed.
            if (available == null || !available.sha256.equals(info.sha256)) {
                changed();
                return;
            }
            if (!success) {
                // A file that fails verification is deleted through downloadFailed and reported
                // with TgrUpdateUnsafe.
                downloadFailed(R.string.TgrUpdateUnsafe);
                return;
            }
            verifiedSha = info.sha256;
            progress = 100;
            // A ready notification is posted even if one was already shown for this version.
            notifyAvailable(true);
            changed();
            if (afterReady != null) afterReady.run();
        });
    }

    /**
     * The activity may have closed while verification ran on the worker. The APK is shared through
     * the app's FileProvider authority with a read grant for the installer.
     */
    private void startInstall(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        try {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apkFile(available));
            activity.startActivityForResult(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 500);
        } catch (RuntimeException e) {
            FileLog.e("tgr update: installer could not start", e);
            downloadError = R.string.TgrUpdateInstallFailed;
            changed();
        }
    }

    /**
     * Both the version code and the mod version must be strictly greater than the installed ones.
     */
    private boolean isNewer(Info info) {
        return context.getPackageName().equals(info.packageName)
                && info.versionCode > installed.versionCode
                && info.modVersion > installedModVersion();
    }

    /**
     * A "new version" notification is posted once per version code, recorded in notified_version,
     * while a ready notification ignores that record. Nothing is posted when notifications are off
     * or the user has set the channel to IMPORTANCE_NONE.
     */
    private void notifyAvailable(boolean ready) {
        if (available == null || !NotificationManagerCompat.from(context).areNotificationsEnabled()
                || !ready && prefs.getInt("notified_version", 0) >= available.versionCode) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, LocaleController.getString(R.string.TgrUpdatesTitle), NotificationManager.IMPORTANCE_DEFAULT));
            if (manager.getNotificationChannel(CHANNEL_ID).getImportance() == NotificationManager.IMPORTANCE_NONE) return;
        }
        Intent intent = new Intent(context, LaunchActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("tg://settings/mod-updates"));
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
        // request code; FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        PendingIntent pending = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String message = LocaleController.getString(ready ? R.string.TgrUpdateReady : R.string.TgrUpdateNotice);
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.notification);
            builder.setContentTitle(LocaleController.formatString(R.string.TgrUpdateAvailable, available.modVersion));
            builder.setContentText(message);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message);
            builder.setStyle(style);
            builder.setContentIntent(pending);
            builder.setAutoCancel(true);
            builder.setOnlyAlertOnce(true);
            builder.setCategory("status");
            manager.notify(NOTIFICATION_ID, builder.build());
            // The version is recorded only after notify succeeds, so a SecurityException lets a
            // later call try again.
            prefs.edit().putInt("notified_version", available.versionCode).apply();
        } catch (SecurityException e) {
            FileLog.e("tgr update: notification permission unavailable", e);
        }
    }

    /**
     * The dialog is skipped while the UI is paused or locked, while the updates screen is on top,
     * and for a version code already prompted; prompted_version is written only after the dialog
     * is shown.
     */
    private void showPrompt() {
        LaunchActivity activity = LaunchActivity.instance;
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || ApplicationLoader.mainInterfacePaused || SharedConfig.appLocked || LaunchActivity.topScreen() instanceof TgrUpdatesFragment || prefs.getInt("prompted_version", 0) >= available.versionCode) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.dialog.title = LocaleController.formatString(R.string.TgrUpdateAvailable, available.modVersion);
        builder.dialog.message = LocaleController.getString(R.string.TgrUpdateNotice);
        builder.setPositiveButton(LocaleController.getString(R.string.TgrUpdatesTitle), (dialog, which) -> activity.showScreen(new TgrUpdatesFragment()));
        builder.setNegativeButton(LocaleController.getString(R.string.TgrUpdateLater), null);
        builder.dialog.show();
        prefs.edit().putInt("prompted_version", available.versionCode).apply();
    }

    private void cancelNotification() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * Iterating over a copy lets a listener remove itself while it runs.
     */
    private void changed() {
        for (Runnable listener : new ArrayList<>(listeners)) listener.run();
    }

    /**
     * Posted to the UI thread because the prompt touches views and state owned by that thread.
     */
    private void onPasscodeDismissed() {
        AndroidUtilities.runOnUIThread(() -> {
            if (available != null) showPrompt();
        });
    }

    /**
     * Files are named by the announced hash inside the app's external downloads directory, so a
     * different announcement never reuses another build's file. The method throws when external
     * storage is unavailable.
     */
    private File apkFile(Info info) {
        File root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (root == null) throw new IllegalStateException("Download storage is unavailable");
        return new File(new File(root, "mod-updates"), info.sha256 + ".apk");
    }

    /**
     * Incrementing the token makes the running thread stop at its next chunk and makes its pending
     * callbacks return early. Files are deleted only for a stored or current hash of exactly 64
     * hex digits, so only names made from a validated hash are built. Progress, error and
     * readiness are all reset.
     */
    private void discardDownload() {
        downloadCancelled = true;
        downloadToken++;
        HttpsURLConnection connection = downloadConnection;
        downloadConnection = null;
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (RuntimeException e) {
                FileLog.e(e);
            }
        }
        String sha256 = prefs.getString("download_sha", "");
        if (!sha256.matches("[0-9a-f]{64}")) sha256 = available != null ? available.sha256 : "";
        File root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (root != null && sha256.matches("[0-9a-f]{64}")) {
            File directory = new File(root, "mod-updates");
            new File(directory, sha256 + ".apk").delete();
            new File(directory, sha256 + ".part").delete();
        }
        prefs.edit().remove("download_id").remove("download_sha").apply();
        downloading = false;
        verifiedSha = null;
        downloadError = 0;
        progress = 0;
    }

    /**
     * Example: "11.5.0-mod.12" gives 12, "11.5.0" gives 0, and "-mod.0" is rejected by [1-9]. A
     * suffix that matches but overflows int, such as "1-mod.99999999999", makes parseInt throw and
     * also gives 0.
     */
    public static int parseModVersion(String name) {
        if (name == null || !name.matches("[0-9]+(?:\\.[0-9]+)*-mod\\.[1-9][0-9]*")) return 0;
        try {
            return Integer.parseInt(name.substring(name.lastIndexOf('.') + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Comparing as sets ignores the order of signatures and any duplicates.
     */
    private static boolean sameSigners(Signature[] left, Signature[] right) {
        return new HashSet<>(Arrays.asList(left)).equals(new HashSet<>(Arrays.asList(right)));
    }

    /**
     * A parsed and validated announcement. The raw JSON is kept so it can be persisted and parsed
     * again on the next start.
     */
    public static final class Info {
        private final String json;

        public final String origin;
        public final String packageName;
        public final int versionCode;
        public final String versionName;
        public final int modVersion;
        public final int minSdk;
        public final String[] abis;
        public final String sha256;
        public final long size;
        public final String changelog;
        public final String downloadPath;

        /**
         * A missing required field throws JSONException; inconsistent values throw
         * IllegalArgumentException. The origin goes through TgrFleet.validatePanelOrigin before
         * anything is parsed.
         */
        public Info(String json, String origin) throws IOException, JSONException {
            this.json = json;
            this.origin = TgrFleet.validatePanelOrigin(origin);
            JSONObject object = new JSONObject(json);
            packageName = object.getString("package_name");
            versionCode = object.getInt("version_code");
            versionName = object.getString("version_name");
            modVersion = object.getInt("mod_version");
            minSdk = object.getInt("min_sdk");
            sha256 = object.getString("sha256");
            size = object.getLong("size");
            changelog = object.optString("changelog", "");
            downloadPath = object.getString("download_path");
            JSONArray abiArray = object.getJSONArray("abis");
            // Allows 1 to 4 entries, each from the four Android ABI names listed below.
            if (abiArray.length() == 0 || abiArray.length() > 4) throw new IllegalArgumentException("Invalid APK architectures");
            abis = new String[abiArray.length()];
            for (int i = 0; i < abis.length; i++) {
                abis[i] = abiArray.getString(i);
                if (!Arrays.asList("arm64-v8a", "armeabi-v7a", "x86", "x86_64").contains(abis[i])) {
                    throw new IllegalArgumentException("Invalid APK architecture");
                }
            }
            // The fields must agree with one another: modVersion must equal the suffix parsed from
            // versionName, and downloadPath must be built from the hash. Example: versionName
            // "11.5.0-mod.4" requires mod_version 4.
            if (versionCode <= 0 || modVersion <= 0 || modVersion != parseModVersion(versionName) || minSdk < 1 || size <= 0 || size > MAX_APK_SIZE || changelog.length() > 8000
                    || !sha256.matches("[0-9a-f]{64}") || !downloadPath.equals("/api/updates/apk/" + sha256 + ".apk")) {
                throw new IllegalArgumentException("Invalid update metadata");
            }
        }

        /**
         * True when the device SDK is at least minSdk and any device ABI appears in the announced
         * list.
         */
        public boolean supportsDevice() {
            if (minSdk > Build.VERSION.SDK_INT) return false;
            for (String abi : Build.SUPPORTED_ABIS) {
                if (Arrays.asList(abis).contains(abi)) return true;
            }
            return false;
        }
    }
}
