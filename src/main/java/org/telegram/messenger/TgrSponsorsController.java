/*
 * Keeps one lazily created controller per account. It fetches sponsor text from a panel endpoint
 * on a background thread and reconciles it on the UI thread against hashes and pending text stored
 * in the account's main settings. check throttles and blocks overlapping fetches, and fetchAndPost
 * runs fetch off the UI thread, then apply on it. apply, hasPending, getPendingText and markSeen
 * share in-memory fields mirrored to preferences, and changes to the pending state post
 * premiumPromoUpdated.
 */
package org.telegram.messenger;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.telegram.tgnet.TgrFleet;

/**
 * Checks /api/sponsors at most once per 10 min. The returned text is compared
 * against a stored hash of the last seen text: when it differs, it is kept as pending
 * until {@link #markSeen()} is called. The first check with no stored hash just adopts
 * it as seen.
 */
public class TgrSponsorsController {

    /**
     * Size limit passed to TgrFleet.getPanel for the response body.
     */
    private static final int MAX_RESPONSE_BYTES = 65536;

    private static volatile TgrSponsorsController[] Instance = new TgrSponsorsController[UserConfig.MAX_ACCOUNT_COUNT];
    private static final Object[] lockObjects = new Object[UserConfig.MAX_ACCOUNT_COUNT];
    static {
        for (int i = 0; i < UserConfig.MAX_ACCOUNT_COUNT; i++) {
            lockObjects[i] = new Object();
        }
    }

    private static final String KEY_SEEN = "tgr_sponsors_seen";
    private static final String KEY_PENDING_HASH = "tgr_sponsors_pending_hash";
    private static final String KEY_PENDING_TEXT = "tgr_sponsors_pending_text";

    private final SharedPreferences prefs;
    private final int currentAccount;
    private String seenHash;
    private String pendingHash;
    private String pendingText;
    private boolean loading;
    private long lastCheck;

    /**
     * Double-checked creation under a per-account lock; num must be between 0 and
     * MAX_ACCOUNT_COUNT - 1.
     */
    public static TgrSponsorsController getInstance(int num) {
        TgrSponsorsController local = Instance[num];
        if (local == null) {
            synchronized (lockObjects[num]) {
                local = Instance[num];
                if (local == null) {
                    Instance[num] = local = new TgrSponsorsController(num);
                }
            }
        }
        return local;
    }

    /**
     * Restores the seen and pending state from preferences so pending text survives a restart.
     * lastCheck starts at 0, so the first check always fetches.
     */
    private TgrSponsorsController(int num) {
        currentAccount = num;
        prefs = MessagesController.getInstance(num).getMainSettings();
        seenHash = prefs.getString(KEY_SEEN, null);
        pendingHash = prefs.getString(KEY_PENDING_HASH, null);
        pendingText = prefs.getString(KEY_PENDING_TEXT, null);
    }

    /**
     * loading and lastCheck are plain fields, and loading is cleared on the UI thread. lastCheck
     * is set before the fetch, so a failed fetch still waits a full interval. For example, in a
     * release build a call 300 s after the last one returns, because the interval is 600 s (30 s
     * in debug).
     */
    public void check() {
        if (loading) {
            return;
        }
        long now = System.currentTimeMillis();
        long interval = BuildVars.DEBUG_VERSION ? 30 * 1000L : 600 * 1000L;
        if (now - lastCheck < interval) {
            return;
        }
        lastCheck = now;
        loading = true;
        new Thread(this::fetchAndPost, "tgr-sponsors-check").start();
    }

    /**
     * loading is cleared even when fetch returns null, so a later check can run.
     */
    private void fetchAndPost() {
        String text = fetch();
        AndroidUtilities.runOnUIThread(() -> {
            loading = false;
            if (text != null) {
                apply(text);
            }
        });
    }

    /** Fetches the sponsor text; returns null on failure or a non-200 status. */
    private String fetch() {
        // origin is captured right after getPanel returns, so a bad body reports that endpoint as
        // failed. An exception inside getPanel leaves origin null and reports nothing, and a
        // non-200 status returns null without reporting. A reply without "text" gives "", which
        // apply handles as empty text.
        String origin = null;
        try {
            TgrFleet.GetResult result = TgrFleet.getPanel("/api/sponsors", MAX_RESPONSE_BYTES, null);
            origin = result.origin;
            if (result.status != 200) {
                return null;
            }
            return new JSONObject(result.body).optString("text", "");
        } catch (Exception e) {
            if (origin != null) {
                TgrFleet.endpointFailed(origin);
            }
            FileLog.d("tgr sponsors: check failed");
            return null;
        }
    }

    private void apply(String text) {
        // Texts are compared by their MD5 hashes.
        String hash = Utilities.MD5(text);
        SharedPreferences.Editor ed = prefs.edit();
        if (text.trim().isEmpty()) {
            // Empty text: mark it seen and drop any pending text.
            ed.putString(KEY_SEEN, hash);
            ed.remove(KEY_PENDING_HASH);
            ed.remove(KEY_PENDING_TEXT);
            ed.apply();
            seenHash = hash;
            // A notification is posted only if something was pending, so the UI drops it.
            if (pendingHash != null) {
                pendingHash = null;
                pendingText = null;
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.premiumPromoUpdated);
            }
            return;
        }
        if (seenHash == null || seenHash.isEmpty()) {
            // First run: adopt the message as seen, don't pester on install.
            ed.putString(KEY_SEEN, hash);
            ed.apply();
            seenHash = hash;
            return;
        }
        // Text equal to the seen or the already pending text changes nothing; any other text
        // replaces the older pending one.
        if (hash.equals(seenHash) || hash.equals(pendingHash)) {
            return;
        }
        ed.putString(KEY_PENDING_HASH, hash);
        ed.putString(KEY_PENDING_TEXT, text);
        ed.apply();
        pendingHash = hash;
        pendingText = text;
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.premiumPromoUpdated);
    }

    public boolean hasPending() {
        // Blank pending text never counts as pending.
        return pendingHash != null && pendingText != null && !pendingText.trim().isEmpty();
    }

    public String getPendingText() {
        return pendingText;
    }

    /**
     * With nothing pending the seen hash is kept, but the pending keys are still cleared and the
     * notification still posts.
     */
    public void markSeen() {
        SharedPreferences.Editor ed = prefs.edit();
        if (pendingHash != null) {
            ed.putString(KEY_SEEN, pendingHash);
            seenHash = pendingHash;
        }
        ed.remove(KEY_PENDING_HASH);
        ed.remove(KEY_PENDING_TEXT);
        ed.apply();
        pendingHash = null;
        pendingText = null;
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.premiumPromoUpdated);
    }
}
