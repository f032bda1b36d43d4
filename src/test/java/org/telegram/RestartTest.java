/*
 * Simulates a later launch. A custom application class seeds the fleet and key preferences before
 * the real onCreate runs, using a fleet envelope fetched from the StandIn server during setup, and
 * the server is then stopped. The test checks what is restored while offline, and once the server
 * is back, that the old key is replaced.
 */
package org.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.tgnet.TgrFleet;
import org.telegram.tgnet.TgrSubscription;

/** The app starts again with what an earlier run stored, while the stand-in is down. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RestartTest.StoredState.class)
public class RestartTest {
    /**
     * Seeded as the stored client key; the restarted server rejects it.
     */
    static final String OLD_KEY = "ab".repeat(32);
    static String envelope;
    static long version;

    /**
     * Robolectric runs this onCreate as the app starts, so the seeded preferences exist before
     * ApplicationLoader.onCreate loads the config and starts registration.
     */
    public static class StoredState extends ApplicationLoader {
        @Override
        public void onCreate() {
            try {
                // Decodes the payload and bumps its version by one, leaving the rest of the
                // envelope unchanged, so the result no longer matches what was signed.
                JSONObject tampered = new JSONObject(envelope);
                JSONObject document = new JSONObject(new String(Base64.decode(tampered.getString("payload"), Base64.NO_WRAP),
                    StandardCharsets.UTF_8));
                document.put("version", version + 1);
                tampered.put("payload", Base64.encodeToString(document.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                // The genuine envelope is stored as current and the altered one as pending.
                getSharedPreferences("tgr_fleet", Context.MODE_PRIVATE).edit()
                    .putString("envelope", envelope).putString("pending_envelope", tampered.toString()).commit();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Seeds an old key and a label, as if an earlier run had registered.
            getSharedPreferences("tgrconfig", Context.MODE_PRIVATE).edit()
                .putString("secret", OLD_KEY).putString("label", "android-0000abcd").commit();
            // super runs last so the real startup sees the seeded state.
            super.onCreate();
        }
    }

    @BeforeClass
    public static void storedEnvelope() throws Exception {
        StandIn.start();
        // Fetches the server's fleet envelope, which becomes the stored current envelope.
        try (InputStream input = new URL("https://localhost:" + StandIn.PORT + "/v1/fleet").openStream()) {
            envelope = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The payload is base64 JSON, and its version becomes the one the test expects restored.
        JSONObject payload = new JSONObject(new String(java.util.Base64.getDecoder()
            .decode(new JSONObject(envelope).getString("payload")), StandardCharsets.UTF_8));
        version = payload.getLong("version");
        // Stopping before any test means the app starts while the server is down.
        StandIn.stop();
    }

    @Test
    public void storedFleetAndKeyComeBackAndAKeyTheMasterRejectsIsReplaced() throws Exception {
        // The signed envelope is restored; the tampered pending one is refused and dropped.
        assertEquals(version, TgrFleet.version());
        SharedPreferences fleet = ApplicationLoader.applicationContext.getSharedPreferences("tgr_fleet", Context.MODE_PRIVATE);
        // The refused pending envelope was removed from storage.
        assertFalse(fleet.contains("pending_envelope"));
        assertEquals(OLD_KEY, TgrSubscription.nativeGetClientKey());

        // The master no longer knows the key: its signed rejection erases it, and a new one is issued.
        StandIn.start();
        // Moves the emulated clock ten minutes ahead so timed work scheduled earlier can fall due.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // Waits for a key that is non-empty and differs from the old one; the assertion below
        // checks that it was also stored.
        StandIn.until(() -> !TgrSubscription.nativeGetClientKey().isEmpty()
            && !TgrSubscription.nativeGetClientKey().equals(OLD_KEY), 30_000);
        assertNotEquals(OLD_KEY, ApplicationLoader.applicationContext
            .getSharedPreferences("tgrconfig", Context.MODE_PRIVATE).getString("secret", null));
    }
}
