package org.telegram.messenger;

import android.content.Context;

public class NativeLoader {
    private static boolean attempted;

    /**
     * Loads libtgr once. A failure is only logged: the native calls then throw a LinkageError,
     * which their callers handle.
     */
    public static synchronized void initNativeLibs(Context context) {
        if (attempted) {
            return;
        }
        attempted = true;
        try {
            System.loadLibrary("tgr");
        } catch (Throwable e) {
            FileLog.e("native library unavailable", e);
        }
    }
}
