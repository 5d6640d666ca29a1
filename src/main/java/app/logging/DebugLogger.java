/*
 * One eagerly created instance writes every message to the system log at debug level, always under
 * the same tag.
 */
package app.logging;

import android.util.Log;

/**
 * Writes the reports' debug messages to the system log under one tag.
 */
public final class DebugLogger {
    private static final String TAG = "HtsReport";
    private static final DebugLogger instance = new DebugLogger();

    public static DebugLogger getInstance() {
        return instance;
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }
}
