/*
 * Posts runnables to the main thread through one shared main-looper handler, and removes pending
 * ones; removal only affects runnables that have not run yet.
 */
package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;

public class AndroidUtilities {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void runOnUIThread(Runnable runnable) {
        handler.post(runnable);
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
