/*
 * Stores each account's AI chat conversations in a private SharedPreferences file. Each chat id
 * has a JSON message array, a title and a last-updated time, and each account keeps a JSON array
 * of its chat ids plus an active id. Every public method is synchronized on the class. activeId
 * and list first call migrate, which moves a per-account "history_<account>" value into a chat
 * with id "legacy_<account>". save writes the messages, stamps the time, derives a title once,
 * registers the id and makes it active. list returns only chats whose history is non-empty, newest
 * first.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TgrAiChats {
    /**
     * Read-only snapshot built by list: title is never null (missing becomes ""), and count is the
     * number of entries in the stored message array, always at least 1 when built by list.
     */
    public static final class Chat {
        public final String id;
        public final String title;
        public final long updated;
        public final int count;

        public Chat(String id, String title, long updated, int count) {
            this.id = id;
            this.title = title == null ? "" : title;
            this.updated = updated;
            this.count = count;
        }
    }

    private TgrAiChats() {
    }

    /**
     * Returns the stored active id only when it is still in the account's id list and its history
     * parses to a non-empty array. A chat made by create but never saved therefore reads as null
     * here, as does a stored empty string.
     */
    public static synchronized String activeId(int account) {
        migrate(account);
        SharedPreferences p = prefs();
        String id = p.getString(activeKey(account), "");
        if (id.isEmpty() || !ids(p, account).contains(id)) {
            return null;
        }
        try {
            return new JSONArray(p.getString(messagesKey(id), "[]")).length() == 0 ? null : id;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String activeKey(int account) {
        return "active_" + account;
    }

    /**
     * Appends the id only if absent, then rewrites the whole array, so ids keep insertion order
     * with no duplicates.
     */
    private static void addId(SharedPreferences p, int account, String id) {
        ArrayList<String> ids = ids(p, account);
        if (ids.contains(id)) {
            return;
        }
        ids.add(id);
        JSONArray json = new JSONArray();
        for (String value : ids) {
            json.put(value);
        }
        p.edit().putString(idsKey(account), json.toString()).apply();
    }

    /**
     * Registers the id and makes it active but stores no messages, so activeId returns null and
     * list omits the chat until save writes a non-empty array for it.
     */
    public static synchronized String create(int account) {
        String id = "c" + System.currentTimeMillis();
        addId(prefs(), account, id);
        prefs().edit().putString(activeKey(account), id).apply();
        return id;
    }

    /**
     * Null or empty ids are ignored; the active key is cleared only when it points at the deleted
     * id, so deleting another chat leaves the current selection alone.
     */
    public static synchronized void delete(int account, String id) {
        if (id == null || id.isEmpty()) {
            return;
        }
        SharedPreferences p = prefs();
        removeId(p, account, id);
        SharedPreferences.Editor e = p.edit()
            .remove(messagesKey(id)).remove(titleKey(id)).remove(updatedKey(id));
        if (id.equals(p.getString(activeKey(account), ""))) {
            e.remove(activeKey(account));
        }
        e.apply();
    }

    /**
     * Non-string and empty entries are skipped. A malformed array yields an empty list, so the
     * account behaves as having no chats and the next addId overwrites the stored array.
     */
    private static ArrayList<String> ids(SharedPreferences p, int account) {
        ArrayList<String> out = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(p.getString(idsKey(account), "[]"));
            for (int i = 0; i < json.length(); i++) {
                Object value = json.opt(i);
                if (value instanceof String && !((String) value).isEmpty()) {
                    out.add((String) value);
                }
            }
        } catch (JSONException e) {
            out.clear();
        }
        return out;
    }

    private static String idsKey(int account) {
        return "ids_" + account;
    }

    /**
     * Chats whose history is missing, unparseable or empty are skipped. The sort is descending by
     * updated, and a missing updated key reads as 0, so such chats go last.
     */
    public static synchronized ArrayList<Chat> list(int account) {
        migrate(account);
        SharedPreferences p = prefs();
        ArrayList<Chat> chats = new ArrayList<>();
        for (String id : ids(p, account)) {
            String history = p.getString(messagesKey(id), "[]");
            int count = 0;
            try {
                count = new JSONArray(history).length();
            } catch (JSONException e) {
                count = 0;
            }
            if (count == 0) {
                continue;
            }
            chats.add(new Chat(id, p.getString(titleKey(id), ""), p.getLong(updatedKey(id), 0), count));
        }
        Collections.sort(chats, (a, b) -> Long.compare(b.updated, a.updated));
        return chats;
    }

    /**
     * Returns the raw stored JSON text, and "[]" for a null or unknown id.
     */
    public static synchronized String messages(String id) {
        return id == null ? "[]" : prefs().getString(messagesKey(id), "[]");
    }

    private static String messagesKey(String id) {
        return "m_" + id;
    }

    /**
     * Runs on every activeId and list call but only acts while the old keys exist. The legacy key
     * is removed in the same edit that copies it, and an existing "m_legacy_<account>" value is
     * never overwritten. That edit is applied before addId so later reads already see it. The
     * legacy chat becomes active only if no active key exists at all; an empty string written by
     * setActive still counts as present.
     */
    private static void migrate(int account) {
        SharedPreferences p = prefs();
        String legacyKey = "history_" + account;
        if (p.contains(legacyKey)) {
            String history = p.getString(legacyKey, "[]");
            String id = "legacy_" + account;
            SharedPreferences.Editor e = p.edit().remove(legacyKey);
            if (!p.contains(messagesKey(id))) {
                String title = titleFrom(history);
                e.putString(messagesKey(id), history)
                    .putLong(updatedKey(id), System.currentTimeMillis());
                if (!title.isEmpty()) {
                    e.putString(titleKey(id), title);
                }
            }
            e.apply();
            addId(p, account, id);
            if (!p.contains(activeKey(account))) {
                p.edit().putString(activeKey(account), id).apply();
            }
        }
        if (p.contains("history")) {
            p.edit().remove("history").apply();
        }
    }

    /**
     * Every call looks up the same "tgr_ai_chat" file through
     * ApplicationLoader.applicationContext, which must already be set.
     */
    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("tgr_ai_chat", Activity.MODE_PRIVATE);
    }

    /**
     * Writes nothing when the id was not in the list.
     */
    private static void removeId(SharedPreferences p, int account, String id) {
        ArrayList<String> ids = ids(p, account);
        if (!ids.remove(id)) {
            return;
        }
        JSONArray json = new JSONArray();
        for (String value : ids) {
            json.put(value);
        }
        p.edit().putString(idsKey(account), json.toString()).apply();
    }

    /**
     * The title is written only while no title key exists, so the first derived title sticks as
     * the conversation grows. If no outgoing text is found yet, later saves try again.
     */
    public static synchronized void save(int account, String id, JSONArray messages) {
        SharedPreferences p = prefs();
        SharedPreferences.Editor e = p.edit().putString(messagesKey(id), messages.toString())
            .putLong(updatedKey(id), System.currentTimeMillis());
        if (!p.contains(titleKey(id))) {
            String title = titleFrom(messages);
            if (!title.isEmpty()) {
                e.putString(titleKey(id), title);
            }
        }
        e.apply();
        addId(p, account, id);
        p.edit().putString(activeKey(account), id).apply();
    }

    /**
     * Null is stored as an empty string, which activeId reports as no active chat.
     */
    public static synchronized void setActive(int account, String id) {
        prefs().edit().putString(activeKey(account), id == null ? "" : id).apply();
    }

    /**
     * Malformed JSON gives an empty title.
     */
    private static String titleFrom(String messages) {
        try {
            return titleFrom(new JSONArray(messages));
        } catch (JSONException e) {
            return "";
        }
    }

    private static String titleKey(String id) {
        return "t_" + id;
    }

    private static String updatedKey(String id) {
        return "u_" + id;
    }

    /**
     * Uses the first object whose "out" is true and whose "text" is not blank. Runs of whitespace
     * collapse to single spaces, and text over 64 characters is cut to 64 plus "…". For example,
     * 100 characters become a 65-character title.
     */
    private static String titleFrom(JSONArray messages) {
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            if (item == null || !item.optBoolean("out")) {
                continue;
            }
            String text = item.optString("text", "").replaceAll("\\s+", " ").trim();
            if (text.isEmpty()) {
                continue;
            }
            return text.length() > 64 ? text.substring(0, 64) + "…" : text;
        }
        return "";
    }
}
