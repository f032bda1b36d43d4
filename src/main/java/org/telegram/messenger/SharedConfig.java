/*
 * Mirrors four settings of the shared "mainconfig" preferences in static fields. loadConfig fills
 * them at start, and setTgrAiModel updates both the fields and the file.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.SharedPreferences;

/**
 * App-wide settings, kept in the "mainconfig" preferences and loaded at start.
 */
public class SharedConfig {
    public static String tgrAiModelId = "";
    public static String tgrAiModelName = "";
    public static boolean appLocked;
    public static boolean tgrPeersConsent;

    private static SharedPreferences preferences() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Activity.MODE_PRIVATE);
    }

    public static void loadConfig() {
        SharedPreferences preferences = preferences();
        // Missing keys fall back to empty strings and false, so the string fields are never null
        // after loading.
        tgrAiModelId = preferences.getString("tgr_ai_model_id", "");
        tgrAiModelName = preferences.getString("tgr_ai_model_name", "");
        appLocked = preferences.getBoolean("app_locked", false);
        tgrPeersConsent = preferences.getBoolean("tgr_peers_consent", false);
    }

    public static void setTgrAiModel(String id, String name) {
        // Null arguments are stored as empty strings to keep that rule. The fields change at once,
        // while apply writes the file asynchronously.
        tgrAiModelId = id == null ? "" : id;
        tgrAiModelName = name == null ? "" : name;
        preferences().edit()
            .putString("tgr_ai_model_id", tgrAiModelId)
            .putString("tgr_ai_model_name", tgrAiModelName)
            .apply();
    }
}
