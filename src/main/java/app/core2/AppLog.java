package app.core2;

import android.util.Log;

/**
 * The app's logger: each call writes the message, of any type, under the given tag.
 */
public class AppLog {

    public static void logVerbose(String tag, Object msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void logDebug(String tag, Object msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logInfo(String tag, Object msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logError(String tag, Object msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
