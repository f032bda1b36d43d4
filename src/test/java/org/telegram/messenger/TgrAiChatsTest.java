/*
 * Tests TgrAiChats, which keeps AI chats per account index in the "tgr_ai_chat" preferences. A
 * chat that is created but never saved is neither listed nor active. Saving lists it, titled from
 * its first non-blank outgoing text, with the newest chat first. The active pointer follows save,
 * setActive and delete. Old single-history keys are migrated once into a chat named "legacy_0".
 */
package org.telegram.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TgrAiChatsTest {
    /**
     * Each given text becomes an outgoing message followed by an incoming "answer", so n texts
     * give 2n messages.
     */
    private static JSONArray history(String... outgoing) throws Exception {
        JSONArray messages = new JSONArray();
        for (String text : outgoing) {
            messages.put(new JSONObject().put("out", true).put("text", text));
            messages.put(new JSONObject().put("out", false).put("text", "answer"));
        }
        return messages;
    }

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("tgr_ai_chat", Context.MODE_PRIVATE);
    }

    @Test
    public void chatIsListedOnceSavedAndTitledFromItsFirstOutgoingText() throws Exception {
        String id = TgrAiChats.create(0);
        assertNull(TgrAiChats.activeId(0));
        assertTrue(TgrAiChats.list(0).isEmpty());

        // The first outgoing text is blank, so the title comes from the second. Runs of whitespace
        // collapse to one space and the ends are trimmed, so "  Hello \n  world  " becomes "Hello
        // world".
        JSONArray messages = history("   ", "  Hello \n  world  ");
        TgrAiChats.save(0, id, messages);
        // A later save replaces the messages, so the count becomes 2 rather than 4, but the title
        // stays from the first save.
        TgrAiChats.save(0, id, history("Changed later"));
        // The 2 ms pause keeps the two chats from tying, so the newer one is listed first.
        Thread.sleep(2);
        String longer = TgrAiChats.create(0);
        TgrAiChats.save(0, longer, history("x".repeat(100)));

        List<TgrAiChats.Chat> chats = TgrAiChats.list(0);
        assertEquals(2, chats.size());
        assertEquals(longer, chats.get(0).id);
        // A title over 64 characters is cut to 64 plus an ellipsis: 100 x's give 64 x's and "…".
        assertEquals("x".repeat(64) + "…", chats.get(0).title);
        assertEquals("Hello world", chats.get(1).title);
        assertEquals(2, chats.get(1).count);
        assertEquals(history("Changed later").toString(), TgrAiChats.messages(id));
        // The chat saved last is the active one, and account 1 sees none of account 0's chats.
        assertEquals(longer, TgrAiChats.activeId(0));
        assertTrue(TgrAiChats.list(1).isEmpty());
    }

    @Test
    public void activeChatFollowsSetActiveAndDelete() throws Exception {
        String first = TgrAiChats.create(0);
        TgrAiChats.save(0, first, history("first"));
        Thread.sleep(2);
        String second = TgrAiChats.create(0);
        TgrAiChats.save(0, second, history("second"));

        TgrAiChats.setActive(0, first);
        assertEquals(first, TgrAiChats.activeId(0));
        // Deleting another chat leaves the active pointer alone; deleting the active chat clears
        // it, and its messages then read back as "[]".
        TgrAiChats.delete(0, second);
        assertEquals(first, TgrAiChats.activeId(0));
        TgrAiChats.setActive(0, null);
        assertNull(TgrAiChats.activeId(0));

        TgrAiChats.setActive(0, first);
        TgrAiChats.delete(0, first);
        assertNull(TgrAiChats.activeId(0));
        assertTrue(TgrAiChats.list(0).isEmpty());
        assertEquals("[]", TgrAiChats.messages(first));
    }

    @Test
    public void legacyHistoryBecomesActiveChatOnce() throws Exception {
        // Reading the list migrates history_0 into the chat legacy_0 and makes that chat active,
        // and both old keys are removed.
        prefs().edit().putString("history_0", history("old question").toString()).putString("history", "[]").commit();

        List<TgrAiChats.Chat> chats = TgrAiChats.list(0);
        assertEquals(1, chats.size());
        assertEquals("legacy_0", chats.get(0).id);
        assertEquals("old question", chats.get(0).title);
        assertEquals("legacy_0", TgrAiChats.activeId(0));
        assertFalse(prefs().contains("history_0"));
        assertFalse(prefs().contains("history"));

        // A second legacy copy neither overwrites the migrated messages nor takes over the
        // active pointer that is now set.
        TgrAiChats.setActive(0, null);
        prefs().edit().putString("history_0", history("newer").toString()).commit();
        assertEquals(history("old question").toString(), TgrAiChats.messages("legacy_0"));
        assertNull(TgrAiChats.activeId(0));
        assertFalse(prefs().contains("history_0"));
    }
}
