/*
 * Reads the app's own version name from the package manager and turns a failed lookup into an
 * empty string, so callers never handle the exception.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersionHelper {

    /** The versionName from the manifest, or "" when the package can't be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
