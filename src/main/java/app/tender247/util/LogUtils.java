/*
 * Writes long messages to the info log in pieces. logChunked splits every 300 characters, and
 * logLargeChunked writes the first 10000 characters as one line and passes the rest to logChunked.
 */
package app.tender247.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * Provides some helper methods for logging information with info level
 */
public final class LogUtils {

    public static void logChunked(String tag, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            if (msg.length() > 300) {
                Log.i(tag, msg.substring(0, 300));
                // Recurses once per 300-character piece; null or empty messages log nothing.
                logChunked(tag, msg.substring(300));
            } else
                Log.i(tag, msg);
        }
    }

    public static void logLargeChunked(String tag, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            if (msg.length() > 10000) {
                Log.i(tag, msg.substring(0, 10000));
                // Example: a 10650-character message logs 10000, then 300, 300 and 50.
                logChunked(tag, msg.substring(10000));
            } else
                Log.i(tag, msg);
        }
    }
}
