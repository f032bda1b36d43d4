/*
 * Checks what the app does on start and in the foreground, against StandIn on localhost. After the
 * Application starts, it must install a fleet whose first control and registration URLs use
 * StandIn's port, and it must store its client key as "secret" in the "tgrconfig" preferences.
 * Foregrounding LaunchActivity must clear mainInterfacePaused, leave one pending job and run the
 * sponsors check, and pausing it must set the flag again.
 */
package org.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TgrFleet;
import org.telegram.tgnet.TgrSubscription;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.start();
    }

    @Test
    public void applicationGetsFleetAndKeyAndForegroundRunsTheChecks() throws Exception {
        // Neither the fleet (version above 0) nor the key is there right after start, so the test
        // waits up to 30 s for both.
        StandIn.until(() -> TgrFleet.version() > 0 && !TgrSubscription.nativeGetClientKey().isEmpty(), 30_000);
        String origin = "https://localhost:" + StandIn.PORT;
        assertEquals(origin, TgrFleet.controlURLs().get(0));
        assertEquals(origin + "/v1/register", TgrFleet.registrationURLs().get(0));
        assertEquals(TgrSubscription.nativeGetClientKey(), ApplicationLoader.applicationContext
            .getSharedPreferences("tgrconfig", Context.MODE_PRIVATE).getString("secret", null));

        // No activity runs yet, so the app counts as paused; setup() takes LaunchActivity through
        // create, start and resume.
        assertTrue(ApplicationLoader.mainInterfacePaused);
        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        assertFalse(ApplicationLoader.mainInterfacePaused);
        JobScheduler jobs = (JobScheduler) ApplicationLoader.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobs.getAllPendingJobs().size());
        // The first sponsors check adopts the text as seen.
        StandIn.until(() -> MessagesController.getInstance(0).getMainSettings().contains("tgr_sponsors_seen"), 10_000);
        launch.pause();
        assertTrue(ApplicationLoader.mainInterfacePaused);
    }
}
