/*
 * Starts the StandIn server with a different master key and checks that the app refuses what it
 * signs. Registration logs a refusal, no fleet version or client key is kept, and a subscription
 * refresh fails with an error message and no value.
 */
package org.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.telegram.tgnet.TgrFleet;
import org.telegram.tgnet.TgrSubscription;

/** A server that signs with another key than the build's master key. */
@RunWith(RobolectricTestRunner.class)
public class ForeignMasterTest {
    @BeforeClass
    public static void standIn() throws Exception {
        // 64 hex digits replace the server's master key, while the app keeps its built-in one.
        StandIn.start("11".repeat(32));
    }

    @Test
    public void itsFleetAndKeyAreRefusedAndStatusIsAnError() throws Exception {
        StandIn.until(() -> ShadowLog.getLogsForTag("tmessages").stream()
            .anyMatch(log -> log.msg.equals("tgr: registration answer is not signed by the master")), 30_000);
        // Version 0 and an empty key show that nothing from this server was stored.
        assertEquals(0, TgrFleet.version());
        assertEquals("", TgrSubscription.nativeGetClientKey());

        AtomicReference<String> error = new AtomicReference<>();
        AtomicReference<TgrSubscription.Info> info = new AtomicReference<>();
        TgrSubscription.refresh((value, message) -> {
            info.set(value);
            error.set(message);
        });
        StandIn.until(() -> error.get() != null, 10_000);
        assertNull(info.get());
        // Compared verbatim, so this depends on the app's string resources.
        assertEquals("Не удалось связаться с реле", error.get());
    }
}
