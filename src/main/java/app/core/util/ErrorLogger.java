/*
 * Sends lines to the platform log under one tag. log and logError behave the same way: each writes
 * the throwable's text together with its stack trace.
 */
package app.core.util;

import android.util.Log;

/**
 * Writes the app's caught errors and debug lines to the log.
 */
public class ErrorLogger {
    public static final String TAG = "AppError";

    public static void log(Throwable ex) {
        Log.e(TAG, String.valueOf(ex), ex);
    }

    public static void logError(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
