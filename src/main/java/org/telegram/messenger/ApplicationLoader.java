package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

import org.telegram.tgnet.TgrRegistration;

public class ApplicationLoader extends Application {
    public static volatile Context applicationContext;
    /**
     * True until the launch activity resumes, and again once it pauses.
     */
    public static volatile boolean mainInterfacePaused = true;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        SharedConfig.loadConfig();
        // Starts the fleet as well.
        TgrRegistration.start();
    }
}
