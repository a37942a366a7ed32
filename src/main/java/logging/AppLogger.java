/*
 * Passes each message to LogUtils.logChunked under the tag "AppLogger".
 */
package logging;

import app.tender247.util.LogUtils;

public class AppLogger {

    public static void log(String message) {
        LogUtils.logChunked("AppLogger", message);
    }
}
