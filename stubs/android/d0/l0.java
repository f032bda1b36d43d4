// Stand-in for the support library's notification manager helper (shrunk name), which is not to be had here.
package d0;

import android.app.NotificationManager;
import android.content.Context;

public class l0 {
    private final Context context;

    public l0(Context context) {
        this.context = context;
    }

    /** Whether the app may post notifications. */
    public boolean a() {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }
}
