/*
 * Sends log messages to Android's logcat under one fixed tag, through static helpers named for the
 * kind of problem. error, fail and failUnsupported log at error level; warn and the file,
 * manifest, path and rename helpers log at warning level.
 */
package logging;

import android.util.Log;

/** The app's log: every message goes to logcat under one tag. */
public final class Logger {
    private static final String TAG = "Ralrotix";

    private Logger() {
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    /** Reports a failed operation whose caller carries on with a fallback value. */
    public static void fail(String message) {
        Log.e(TAG, message);
    }

    public static void failUnsupported() {
        // Takes no argument and always logs the same fixed message.
        Log.e(TAG, "Unsupported resource");
    }

    public static void fileError(String message) {
        Log.w(TAG, message);
    }

    public static void manifestError(String message) {
        Log.w(TAG, message);
    }

    public static void pathError(String message) {
        Log.w(TAG, message);
    }

    public static void renameError(String message, Object source, Object target) {
        // Adds no separator after message, so the message "Cannot rename " with a and b gives
        // "Cannot rename a to b".
        Log.w(TAG, message + source + " to " + target);
    }
}
