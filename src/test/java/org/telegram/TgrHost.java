package org.telegram;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.TgrSponsorsController;
import org.telegram.messenger.TgrUpdateController;
import org.telegram.tgnet.TgrFleet;
import org.telegram.tgnet.TgrSubscription;
import org.telegram.ui.LaunchActivity;

/**
 * Runs the app with Robolectric as its host, against a stand-in started beforehand (see the
 * README); not part of the test run. It does the host's part only: it starts the Application,
 * brings LaunchActivity to the foreground, runs the main looper while the app works (up to
 * -Dtgr.host.seconds, 30 by default) and prints what the screen shows. Device plays the
 * device's part that Robolectric leaves out (the installed app's signer, the release's package).
 */
@RunWith(RobolectricTestRunner.class)
public class TgrHost {
    @Test
    public void run() throws Exception {
        Device.signInstalledApp();
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        try {
            StandIn.until(() -> !TgrSubscription.nativeGetClientKey().isEmpty()
                && ShadowAlertDialog.getLatestAlertDialog() != null, Long.getLong("tgr.host.seconds", 30) * 1000);
        } catch (AssertionError timeout) {
            System.out.println("(" + timeout.getMessage() + ")");
        }
        TgrUpdateController updates = TgrUpdateController.getInstance();
        if (updates.getAvailable() != null) {
            Device.parseRelease(updates.getAvailable(), Device.SIGNER);
        }
        System.out.println("fleet version: " + TgrFleet.version());
        System.out.println("client key: " + (TgrSubscription.nativeGetClientKey().isEmpty() ? "none" : "registered"));
        System.out.println("update status: " + LocaleController.getString(updates.getStatus()));
        TgrSponsorsController sponsors = TgrSponsorsController.getInstance(0);
        System.out.println("sponsors notice: " + (sponsors.hasPending() ? sponsors.getPendingText() : "none pending"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage()
                + " [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
