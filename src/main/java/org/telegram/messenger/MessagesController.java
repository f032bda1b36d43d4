/*
 * Hands out one lazily created controller per account slot and gives each slot its own private
 * preferences file.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.SharedPreferences;

public class MessagesController {
    private static final MessagesController[] Instance = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;

    /**
     * num must be 0 to MAX_ACCOUNT_COUNT - 1, that is 0..3; other values throw
     * ArrayIndexOutOfBoundsException. The lock keeps two threads from making two instances for one
     * slot.
     */
    public static synchronized MessagesController getInstance(int num) {
        if (Instance[num] == null) {
            Instance[num] = new MessagesController(num);
        }
        return Instance[num];
    }

    private MessagesController(int num) {
        currentAccount = num;
    }

    /**
     * The account's own preferences: "mainconfig" for the first account, "mainconfig<n>" for the
     * others.
     */
    public SharedPreferences getMainSettings() {
        // Account 2 gets "mainconfig2", while account 0 shares the "mainconfig" file with
        // SharedConfig.
        return ApplicationLoader.applicationContext.getSharedPreferences(
            currentAccount == 0 ? "mainconfig" : "mainconfig" + currentAccount, Activity.MODE_PRIVATE);
    }
}
