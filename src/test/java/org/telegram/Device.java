// Stand-in for the device's part that Robolectric's package manager leaves out (see below).
package org.telegram;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.telegram.messenger.TgrUpdateController;

/**
 * Plays the device's part that Robolectric's package manager leaves out: the installed app's
 * signer, and the package info of a downloaded release as the device would parse it from the
 * file (the stand-in's release file is no real APK). The app's own checks still run on both.
 */
public final class Device {
    public static final Signature SIGNER = new Signature("30820122300d06092a864886f70d0101");

    private Device() {
    }

    /** Call before the update controller is first made: it reads the installed signer once. */
    public static void signInstalledApp() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
            .signatures = new Signature[] {SIGNER};
    }

    /** The release's file parses as the package and version its metadata names, with the given signer. */
    public static void parseRelease(TgrUpdateController.Info info, Signature signer) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo archive = new PackageInfo();
        archive.packageName = info.packageName;
        archive.versionCode = info.versionCode;
        archive.versionName = info.versionName;
        archive.signatures = new Signature[] {signer};
        shadowOf(context.getPackageManager()).setPackageArchiveInfo(apk(info).getAbsolutePath(), archive);
    }

    /** Where the controller keeps the downloaded release. */
    public static File apk(TgrUpdateController.Info info) {
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return new File(new File(root, "mod-updates"), info.sha256 + ".apk");
    }
}
