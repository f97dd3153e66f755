/*
 * Passes debug messages straight to android.util.Log.d with the given tag.
 */
package app.sdk.common.log;

import android.util.Log;

/**
 * Writes to the Android log.
 */
public final class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
