/*
 * Static helpers with no state. They log at two levels, one under a fixed tag and one under the
 * caller's tag, produce a SHA-256 hex digest, and turn org.json values into JSON text.
 */
package app.filesystem;

import android.util.Log;

import core.Ok;

import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/** Logging and JSON text helpers shared by the shell and the sign-in view. */
public final class ErrorLogger {
    private static final String TAG = "Ralrotix";

    private ErrorLogger() {
    }

    /**
     * Logs at warning level under the fixed tag and returns Ok.INSTANCE rather than void, so the
     * call can itself serve as a result value.
     */
    public static Object log(Object message) {
        Log.w(TAG, String.valueOf(message));
        return Ok.INSTANCE;
    }

    /**
     * Logs at info level under the caller's tag; a null message is logged as the text null.
     */
    public static void log(String tag, Object message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logException(Throwable error) {
        // Logs the throwable with its stack trace and an empty message.
        Log.w(TAG, error);
    }

    /** Uppercase hex SHA-256 of the bytes, e.g. of a signing certificate. */
    public static String fingerprint(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            // b & 0xff makes the byte unsigned, so -1 prints as FF; each byte gives exactly two
            // digits, so the result is 64 characters long.
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    public static String quote(String text) {
        return JSONObject.quote(text);
    }

    /** A JSON value as JSON text: strings quoted, null as null. */
    public static String stringify(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        // Numbers and booleans go through a one-element JSONArray so that org.json formats them,
        // and the regex strips the brackets; for example, 1.5 becomes [1.5] and then 1.5.
        return new JSONArray().put(value).toString().replaceAll("^\\[|]$", "");
    }
}
