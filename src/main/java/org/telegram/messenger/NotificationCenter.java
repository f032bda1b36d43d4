/*
 * Delivers numbered events to registered observers, with one center per account slot and one
 * global center whose account is -1. Observers register per event id. Posting copies that id's
 * list under the lock and calls each observer outside it, either on the posting thread or later on
 * the main thread.
 */
package org.telegram.messenger;

import android.util.SparseArray;

import java.util.ArrayList;

public class NotificationCenter {
    /**
     * Event ids; each center keeps a separate observer list for each id.
     */
    public static final int premiumPromoUpdated = 1;
    public static final int passcodeDismissed = 2;
    public static final int dialogsNeedReload = 3;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    private static final NotificationCenter[] Instance = new NotificationCenter[UserConfig.MAX_ACCOUNT_COUNT];
    private static NotificationCenter globalInstance;

    private final int currentAccount;
    /**
     * Maps an event id to its observers in registration order; guarded by this object's lock.
     */
    private final SparseArray<ArrayList<NotificationCenterDelegate>> observers = new SparseArray<>();

    public static synchronized NotificationCenter getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new NotificationCenter(num);
        }
        return Instance[num];
    }

    public static synchronized NotificationCenter getGlobalInstance() {
        if (globalInstance == null) {
            globalInstance = new NotificationCenter(-1);
        }
        return globalInstance;
    }

    private NotificationCenter(int account) {
        currentAccount = account;
    }

    /**
     * Adding the same observer twice for one id keeps a single entry, so it is called once per
     * post.
     */
    public synchronized void addObserver(NotificationCenterDelegate observer, int id) {
        ArrayList<NotificationCenterDelegate> list = observers.get(id);
        if (list == null) {
            observers.put(id, list = new ArrayList<>());
        }
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    /**
     * Delivers on the calling thread, to a copy of the observer list.
     */
    public void postNotificationName(int id, Object... args) {
        ArrayList<NotificationCenterDelegate> list;
        synchronized (this) {
            list = observers.get(id);
            // The copy lets an observer register more observers during delivery without disturbing
            // this loop. An id with no observers yields an empty list, and nothing is called.
            list = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        for (NotificationCenterDelegate observer : list) {
            // Every observer receives this center's account (-1 for the global one) and the same
            // args array.
            observer.didReceivedNotification(id, currentAccount, args);
        }
    }

    public void postNotificationNameOnUIThread(int id, Object... args) {
        // The id and args are captured now, and delivery happens later on the main looper.
        AndroidUtilities.runOnUIThread(() -> postNotificationName(id, args));
    }
}
