package org.telegram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.TgrUpdateController;
import org.telegram.messenger.TgrUpdateJob;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.TgrUpdatesFragment;

/**
 * The stand-in offers mod 2 while mod 1 is installed. The prompt shows once per version in a
 * process, so the tests run in name order and the first one sees it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateTest {
    /**
     * Set anew by foreground before each test; press and partFile use both.
     */
    private ActivityController<LaunchActivity> launch;
    private TgrUpdateController updates;

    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.start();
    }

    @Before
    public void foreground() throws Exception {
        // Device supplies the installed app's signer, which Robolectric leaves out; it is set
        // before the activity starts.
        Device.signInstalledApp();
        launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        updates = TgrUpdateController.getInstance();
        // Every test starts only once an offer is known, so getAvailable() in the helpers and
        // tests is not null at the outset.
        StandIn.until(() -> updates.getAvailable() != null, 30_000);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Depth-first search that returns the first Button in child order, or null; press relies on
     * the updates screen having just one.
     */
    private static Button button(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the updates screen and presses its one button once it reads as expected. */
    private Button press(int word) throws Exception {
        // Reuses the updates screen when it is already on top, for example after the prompt opened
        // it, so it is not opened twice.
        if (!(LaunchActivity.topScreen() instanceof TgrUpdatesFragment)) {
            launch.get().showScreen(new TgrUpdatesFragment());
        }
        // Both the expected label and the enabled state must hold before the click, waiting up to
        // 20 s for the screen's view to appear and settle.
        StandIn.until(() -> LaunchActivity.topScreen() != null && LaunchActivity.topScreen().getView() != null
            && button(LaunchActivity.topScreen().getView()).getText().toString().equals(LocaleController.getString(word))
            && button(LaunchActivity.topScreen().getView()).isEnabled(), 20_000);
        Button button = button(LaunchActivity.topScreen().getView());
        button.performClick();
        return button;
    }

    /**
     * Leaves a partial download of the offered release that holds just head. Any running download
     * is cancelled first. The bytes then go to <sha256>.part in the folder where Device.apk places
     * the finished file, so the next download resumes after them.
     */
    private void partFile(byte[] head) throws Exception {
        updates.cancelDownload();
        File part = new File(Device.apk(updates.getAvailable()).getParentFile(), updates.getAvailable().sha256 + ".part");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), head);
    }

    @Test
    public void foregroundPromptsOnceNotifiesAndThePromptOpensTheScreen() throws Exception {
        // The prompt appears on its own after foreground, and both its title and the notification
        // name the offered version, 2.
        StandIn.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mod update 2 is available", shadowOf(dialog).getTitle().toString());
        Notification notice = shadowOf(notifications()).getNotification(TgrUpdateController.NOTIFICATION_ID);
        assertEquals("Mod update 2 is available", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification opens the same deep link that notificationLinkOpensTheScreen starts the
        // activity with.
        assertEquals("tg://settings/mod-updates", shadowOf(notice.contentIntent).getSavedIntent().getDataString());

        // A second foregrounding must not prompt again: after its check ends, the count of shown
        // dialogs is still 1.
        launch.pause().resume();
        StandIn.until(() -> !updates.isChecking(), 10_000);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.until(() -> LaunchActivity.topScreen() instanceof TgrUpdatesFragment, 10_000);

        // The background job's check finishes the job.
        TgrUpdateJob job = Robolectric.setupService(TgrUpdateJob.class);
        // For a JobService, true from onStartJob means the work goes on after it returns; the job
        // must then report itself finished.
        assertTrue(job.onStartJob(null));
        StandIn.until(() -> shadowOf(job).getIsJobFinished(), 10_000);
    }

    @Test
    public void notificationLinkOpensTheScreen() throws Exception {
        // Starting the activity with the deep link alone, with no prompt involved, must bring up
        // the same screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://settings/mod-updates"));
        Robolectric.buildActivity(LaunchActivity.class, link).setup();
        StandIn.until(() -> LaunchActivity.topScreen() instanceof TgrUpdatesFragment, 10_000);
    }

    @Test
    public void resumedDownloadVerifiesToReadyAndInstallsThroughTheFileProvider() throws Exception {
        // The first 10 real bytes make a valid partial file, so the resumed download must verify.
        // Device.parseRelease provides the release's package data with Device.SIGNER as its
        // signer.
        byte[] release = Files.readAllBytes(StandIn.data.resolve("release.apk"));
        partFile(Arrays.copyOf(release, 10));
        Device.parseRelease(updates.getAvailable(), Device.SIGNER);

        press(R.string.TgrUpdateDownload);
        StandIn.until(updates::isReady, 20_000);
        // Being ready must also mean progress 100, the final .apk in place and the notification
        // text changed to say so.
        assertEquals(100, updates.getProgress());
        assertTrue(Device.apk(updates.getAvailable()).isFile());
        assertEquals("The update is downloaded and ready to install.", shadowOf(notifications())
            .getNotification(TgrUpdateController.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // On the first press, installs from unknown sources are not yet allowed, so the app starts
        // the settings screen that grants them.
        press(R.string.TgrUpdateInstall);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            shadowOf(launch.get()).getNextStartedActivityForResult().intent.getAction());

        // Once the package manager allows such installs, the same button must start the installer
        // on the file. The file is shared through the FileProvider under mod-updates/<sha256>.apk.
        // The intent can come later, hence peek inside the wait and get after it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        press(R.string.TgrUpdateInstall);
        StandIn.until(() -> shadowOf(launch.get()).peekNextStartedActivityForResult() != null, 20_000);
        Intent installer = shadowOf(launch.get()).getNextStartedActivityForResult().intent;
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://org.telegram.messenger.provider/mod-updates/" + updates.getAvailable().sha256 + ".apk",
            installer.getDataString());
    }

    @Test
    public void resumedWrongBytesFailVerificationAndAreDeleted() throws Exception {
        // Only a download that resumed after these bytes can end with the wrong hash.
        partFile("wrong head".getBytes());
        Device.parseRelease(updates.getAvailable(), Device.SIGNER);

        // Because the head bytes are wrong, the download must end with TgrUpdateUnsafe as its
        // error, not be ready, and leave no .apk behind.
        press(R.string.TgrUpdateDownload);
        StandIn.until(() -> updates.getDownloadError() != 0, 20_000);
        assertEquals(R.string.TgrUpdateUnsafe, updates.getDownloadError());
        assertFalse(updates.isReady());
        assertFalse(Device.apk(updates.getAvailable()).exists());
    }

    @Test
    public void withdrawnReleaseLeavesNoOffer() throws Exception {
        // Renaming release.json withholds the release only while the try block runs.
        File info = StandIn.data.resolve("release.json").toFile();
        File held = new File(info.getPath() + ".held");
        assertTrue(info.renameTo(held));
        try {
            // The check must report TgrUpdateNoRelease, drop the offer and remove its
            // notification.
            updates.check(true, null);
            StandIn.until(() -> !updates.isChecking(), 20_000);
            assertEquals(R.string.TgrUpdateNoRelease, updates.getStatus());
            assertNull(updates.getAvailable());
            assertNull(shadowOf(notifications()).getNotification(TgrUpdateController.NOTIFICATION_ID));
        } finally {
            // The file goes back even when an assertion fails. A check through the screen's button
            // then waits for the offer to return.
            held.renameTo(info);
            press(R.string.TgrUpdateCheck);
            StandIn.until(() -> updates.getAvailable() != null, 20_000);
        }
    }
}
