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
    public static volatile LaunchActivity E1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        E1 = this;
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent != null && "tg://settings/mod-updates".equals(intent.getDataString()) && !(P() instanceof lc1)) {
            r0(new lc1());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationLoader.mainInterfacePaused = false;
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
        if (E1 == this) {
            E1 = null;
        }
    }

    /** The screen on top, or null. */
    public static Fragment P() {
        LaunchActivity activity = E1;
        return activity == null ? null : activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Shows a screen on top. */
    public void r0(Fragment screen) {
        getFragmentManager().beginTransaction()
            .replace(android.R.id.content, screen)
            .addToBackStack(null)
            .commit();
    }
}
