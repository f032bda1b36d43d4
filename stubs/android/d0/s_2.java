// Stand-in for the support library's notification builder (shrunk name), which is not to be had here.
package d0;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class s_2 {
    /** Holds the small icon and the flags until b() builds the notification. */
    public final Notification E = new Notification();
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public String u;

    private final Context context;
    private final String channel;
    private n_2 style;

    public s_2(Context context, String channel) {
        this.context = context;
        this.channel = channel;
    }

    public static CharSequence d(CharSequence text) {
        return text;
    }

    public s_2 n(n_2 style) {
        this.style = style;
        return this;
    }

    public s_2 h(int flag, boolean on) {
        E.flags = on ? E.flags | flag : E.flags & ~flag;
        return this;
    }

    public Notification b() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(context, channel) : new Notification.Builder(context);
        builder.setSmallIcon(E.icon).setContentTitle(e).setContentText(f).setContentIntent(g).setCategory(u);
        if (style != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.f));
        }
        Notification notification = builder.build();
        notification.flags |= E.flags;
        return notification;
    }
}
