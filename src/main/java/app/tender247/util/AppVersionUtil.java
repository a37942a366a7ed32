/*
 * Looks up the installed app's versionName through PackageManager, and returns an empty string
 * when the app's own package can't be found.
 */
package app.tender247.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersionUtil {

    /**
     * The installed versionName, sent as MOBILEAPPVERSIONID.
     */
    public static String getVersionId(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
