/*
 * Reads, writes and removes string values in one private SharedPreferences file named "Tender247".
 * AnalyticsUtils, PrefsCleaner and UserQueryRestorer reach preferences through these methods.
 */
package app.tender247.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    public static String getPref(Context context, String key) {
        // Returns null for a missing key; callers check the result with TextUtils.isEmpty.
        return context.getSharedPreferences("Tender247", Context.MODE_PRIVATE).getString(key, null);
    }

    public static void removePref(Context context, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Tender247", Context.MODE_PRIVATE).edit();
        editor.remove(key);
        // commit writes synchronously before returning.
        editor.commit();
    }

    public static void savePref(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Tender247", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.commit();
    }
}
