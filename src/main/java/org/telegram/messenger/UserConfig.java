/*
 * Gives each of the four account slots a lazily made config that reads the logged-in user id from
 * that slot's own preferences.
 */
package org.telegram.messenger;

import android.app.Activity;

public class UserConfig {
    /**
     * Sizes the per-account instance arrays here, in MessagesController and in NotificationCenter;
     * valid slots are 0 to 3.
     */
    public static final int MAX_ACCOUNT_COUNT = 4;

    private static final UserConfig[] Instance = new UserConfig[MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    public static synchronized UserConfig getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new UserConfig(num);
        }
        return Instance[num];
    }

    private UserConfig(int num) {
        currentAccount = num;
    }

    /**
     * The account's stored user id, 0 when nobody is logged in on that slot.
     */
    public long getClientUserId() {
        // Nothing is cached in this object; each call reads the preferences again, so ids written
        // elsewhere show up at once.
        return ApplicationLoader.applicationContext.getSharedPreferences(
            currentAccount == 0 ? "userconfig" : "userconfig" + currentAccount, Activity.MODE_PRIVATE)
            .getLong("clientUserId", 0);
    }

    public boolean isClientActivated() {
        return getClientUserId() != 0;
    }
}
