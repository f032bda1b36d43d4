/*
 * Runs end-to-end checks against the StandIn server. Each test first waits until registration has
 * stored a client key, then drives subscription, model list, chat, compose, peers consent and
 * sponsors through their async callbacks. Results come back in atomics that StandIn.until polls
 * while it runs the main looper, so callbacks posted there get delivered.
 */
package org.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.TgrAiController;
import org.telegram.messenger.TgrSponsorsController;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TgrPeers;
import org.telegram.tgnet.TgrSubscription;

/** The jobs that run on the control service and the panel, once the app holds a client key. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    /**
     * The server starts once per JVM; later start calls return at once.
     */
    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.start();
    }

    @Before
    public void registered() throws Exception {
        // Allows up to 30 s for the app that Robolectric launched to register and store a client
        // key.
        StandIn.until(() -> !TgrSubscription.nativeGetClientKey().isEmpty(), 30_000);
    }

    /**
     * Waits up to 20 s for a non-null value. A callback that sets null, like the models one on
     * error, ends in a timeout.
     */
    private static <T> T result(AtomicReference<T> value) throws Exception {
        StandIn.until(() -> value.get() != null, 20_000);
        return value.get();
    }

    private static TgrSubscription.Info subscription() throws Exception {
        AtomicReference<TgrSubscription.Info> info = new AtomicReference<>();
        // Only the value is kept, so an error leaves null and the call times out.
        TgrSubscription.refresh((value, error) -> info.set(value));
        return result(info);
    }

    private static JSONArray history(String text) throws Exception {
        // Builds a one-message history shaped as [{"out":true,"text":text}].
        return new JSONArray().put(new JSONObject().put("out", true).put("text", text));
    }

    @Test
    public void subscriptionStatusIsTheSignedRelayState() throws Exception {
        TgrSubscription.Info info = subscription();
        assertEquals("active", info.state);
        // The label must equal the one stored in the tgrconfig preferences, and the relay must be
        // the test server's address.
        assertEquals(ApplicationLoader.applicationContext.getSharedPreferences("tgrconfig", Context.MODE_PRIVATE)
            .getString("label", null), info.label);
        assertEquals("https://localhost:" + StandIn.PORT, info.relay);
    }

    @Test
    public void modelsRefreshIntoTheCacheAndRenameTheSelection() throws Exception {
        // Seeds an outdated display name for a served model id, so that refresh is expected to
        // replace it with the served name.
        SharedConfig.setTgrAiModel("echo-vision", "Old name");
        AtomicReference<List<TgrAiController.Model>> models = new AtomicReference<>();
        TgrAiController.refresh((value, error) -> models.set(error == null ? value : null));
        // The test server serves two models.
        assertEquals(2, result(models).size());
        assertEquals("Echo Vision", SharedConfig.tgrAiModelName);
        assertEquals("Echo Vision", TgrAiController.selectedName());
        assertTrue(TgrAiController.isSelectedModelVision());
        // The refreshed list is cached as JSON in mainconfig under tgr_ai_models.
        assertTrue(ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE)
            .getString("tgr_ai_models", "").contains("\"echo-vision\""));
    }

    @Test
    public void chatAnswersAndACancelledChatNeverCallsBack() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        TgrAiController.chat("echo", history("three short words"), (value, error) -> answer.set(value));
        // The reply echoes a word count and the text: "three short words" counts 3.
        assertEquals("Echo: you wrote 3 words: three short words", result(answer));

        AtomicBoolean called = new AtomicBoolean();
        // Cancelled right away. Awaiting the later chat gives the cancelled one time to call back
        // before the check that it never did.
        TgrAiController.chat("echo", history("never mind"), (value, error) -> called.set(true)).cancel();
        AtomicReference<String> later = new AtomicReference<>();
        TgrAiController.chat("echo", history("after"), (value, error) -> later.set(value));
        result(later);
        assertFalse(called.get());
    }

    @Test
    public void composeSendsInstructionAndTextAndPhotosMeetVision() throws Exception {
        AtomicReference<String> text = new AtomicReference<>();
        // The composed reply joins instruction, text and language code.
        TgrAiController.compose("Make it formal", "en", "hi all", null, null, "echo", false,
            (value, error) -> text.set(value));
        assertEquals("Make it formal: hi all (en)", result(text));

        AtomicReference<String> error = new AtomicReference<>();
        // Sending a photo, as base64 data with a mime type, to a model without vision fails with a
        // message and no value.
        TgrAiController.compose("Describe", "", "", "AAEC", "image/png", "echo", false,
            (value, message) -> error.set(message));
        assertEquals("The selected model does not accept images.", result(error));
    }

    @Test
    public void withdrawnPeersConsentReportsNothingAndClearsTheLocalSet() throws Exception {
        SharedPreferences peers = ApplicationLoader.applicationContext.getSharedPreferences("tgrpeers", Context.MODE_PRIVATE);
        // Seeds two stored peer ids and gives account 0 user id 42, so that isClientActivated
        // holds for it.
        peers.edit().putString("ids", "5,7").putLong("updated_at", 1).commit();
        ApplicationLoader.applicationContext.getSharedPreferences("userconfig", Context.MODE_PRIVATE).edit()
            .putLong("clientUserId", 42).commit();
        AtomicInteger reloads = new AtomicInteger();
        NotificationCenter.getInstance(0).addObserver((id, account, args) -> reloads.incrementAndGet(),
            NotificationCenter.dialogsNeedReload);
        // The session count before the change is the baseline for requests the test server counts.
        long requests = subscription().sessions;

        // Withdrawing consent is expected to clear the ids, post exactly one dialogsNeedReload on
        // account 0, and send one empty report.
        TgrPeers.onConsentChanged(false);
        StandIn.until(() -> reloads.get() == 1, 20_000);
        assertEquals("", peers.getString("ids", null));
        // The stand-in counted one more request: the empty report, besides this status call.
        assertEquals(requests + 2, subscription().sessions);
    }

    @Test
    public void changedSponsorsTextIsPendingUntilSeen() throws Exception {
        // The expected text is the server's data file with surrounding whitespace stripped.
        String text = new String(java.nio.file.Files.readAllBytes(StandIn.data.resolve("sponsors.txt"))).strip();
        // Stores the hash of a different text as seen, so the served text differs from it for
        // account 1.
        MessagesController.getInstance(1).getMainSettings().edit()
            .putString("tgr_sponsors_seen", Utilities.MD5("an older text")).commit();
        AtomicInteger updates = new AtomicInteger();
        NotificationCenter.getInstance(1).addObserver((id, account, args) -> updates.incrementAndGet(),
            NotificationCenter.premiumPromoUpdated);
        TgrSponsorsController sponsors = TgrSponsorsController.getInstance(1);

        sponsors.check();
        // check runs asynchronously, so the test polls until the text is pending.
        StandIn.until(sponsors::hasPending, 20_000);
        assertEquals(text, sponsors.getPendingText());
        // Becoming pending posts premiumPromoUpdated once; markSeen below posts it again, making
        // two.
        assertEquals(1, updates.get());
        sponsors.markSeen();
        assertFalse(sponsors.hasPending());
        assertNull(sponsors.getPendingText());
        // markSeen stores the MD5 of the pending text under the same key seeded above.
        assertEquals(Utilities.MD5(text), MessagesController.getInstance(1).getMainSettings()
            .getString("tgr_sponsors_seen", null));
        assertEquals(2, updates.get());
    }
}
