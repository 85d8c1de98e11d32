// Stand-in for the Youbora (NPAW lib6) analytics library's logger, com.npaw.youbora.lib6.YouboraLog.
// Written from this repository's callers only; it is not the published library.
package com.npaw.youbora.lib6;

import android.util.Log;

/**
 * Logs to android.util.Log under the tag "Youbora", dropping messages below the debug level.
 */
public final class YouboraLog {

    private static final String TAG = "Youbora";

    /**
     * From the most to the least verbose; a message is logged when its level is at least the
     * debug level.
     */
    public enum Level {
        VERBOSE, DEBUG, NOTICE, WARNING
    }

    private static volatile Level debugLevel = Level.WARNING;

    private YouboraLog() {
    }

    public static void setDebugLevel(Level level) {
        debugLevel = level;
    }

    public static void debug(String message) {
        if (isLogged(Level.DEBUG)) {
            Log.d(TAG, message);
        }
    }

    public static void notice(String message) {
        if (isLogged(Level.NOTICE)) {
            Log.i(TAG, message);
        }
    }

    public static void warn(String message) {
        if (isLogged(Level.WARNING)) {
            Log.w(TAG, message);
        }
    }

    private static boolean isLogged(Level level) {
        return level.compareTo(debugLevel) >= 0;
    }
}
