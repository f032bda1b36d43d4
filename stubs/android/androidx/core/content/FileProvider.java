// Stand-in for the support library's FileProvider (shrunk method name), which is not to be had here.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    /** A content Uri for file under the given authority: content://authority/folder/name. */
    public static Uri d(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority)
            .appendPath(file.getParentFile().getName()).appendPath(file.getName()).build();
    }
}
