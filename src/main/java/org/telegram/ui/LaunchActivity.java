/*
 * Acts as the activity that hosts the app's screens as fragments in the content view. It publishes
 * itself as instance and opens the mod updates screen for a matching deep link. On each resume it
 * clears the paused flag and lets the update, sponsors and peers code react to the foreground.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.TgrSponsorsController;
import org.telegram.messenger.TgrUpdateController;
import org.telegram.tgnet.TgrPeers;

public class LaunchActivity extends Activity {
    /** The running instance. */
    public static volatile LaunchActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The data string must match the URI exactly. If the updates screen is already on top, no
        // second copy is pushed.
        if (intent != null && "tg://settings/mod-updates".equals(intent.getDataString()) && !(topScreen() instanceof TgrUpdatesFragment)) {
            showScreen(new TgrUpdatesFragment());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationLoader.mainInterfacePaused = false;
        // Runs on every resume, including a return from another app, after the paused flag is
        // cleared.
        TgrUpdateController.getInstance().onForeground();
        TgrSponsorsController.getInstance(0).check();
        TgrPeers.onForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationLoader.mainInterfacePaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears instance only when a newer activity has not already replaced it.
        if (instance == this) {
            instance = null;
        }
    }

    /** The screen on top, or null. */
    public static Fragment topScreen() {
        LaunchActivity activity = instance;
        // instance is read once into a local, so a concurrent onDestroy can't null it between the
        // check and its use.
        return activity == null ? null : activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Shows a screen on top. */
    public void showScreen(Fragment screen) {
        // Thanks to the back-stack entry, Back returns to the previous screen.
        getFragmentManager().beginTransaction()
            .replace(android.R.id.content, screen)
            .addToBackStack(null)
            .commit();
    }
}
