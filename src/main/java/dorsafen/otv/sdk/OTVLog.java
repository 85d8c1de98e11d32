package dorsafen.otv.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.utility.Utils;

/**
 * Utility class that manages logging of the OTV modules.<br>
 *
 */
public final class OTVLog
{
    /**
     * Private constructor to prevent instantiation.
     */
    private OTVLog()
    {
    }

    private static final String TAG = "OTVLog";

    public static final String LEAVE = "Leave";
    public static final String ENTER = "Enter";
    public static final String ENTER_AND_LEAVE = ENTER + " & " + LEAVE;

    /**
     * Selects which android.util.Log method createLongMessage calls for each chunk.
     */
    private enum LogType
    {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * A higher number is more verbose; a message logs when its level is at or below the current
     * one.
     */
    public static final int LOG_LEVEL_INFO = 1;
    public static final int LOG_LEVEL_DEBUG = 2;
    public static final int LOG_LEVEL_VERBOSE = 3;

    // inner Constants
    static final int MAX_LOG_LENGTH = 512;
    /**
     * Level methods split messages of this length or more into numbered chunks.
     */
    private static final int MAX_LOG_SIZE = 900;

    // Variables
    private static int mLogLevel = LOG_LEVEL_INFO;

    /**
     * TAG passed to OTVLog should not exceed 23 chars. Check length and log a respective warning.
     *
     * @param tag Tag for which the length is going to be checked
     */
    public static void checkTag(String tag)
    {
        // Only warns; the long tag is still used. The warning's own tag is short, so this does not
        // recurse.
        if (tag.length() > 23)
        {
            String msg = "TAG passed to OTVLog exceeds 23 chars, please consider revision of " + tag;
            w(TAG, msg);
        }
    }

    /**
     * Send a verbose log.
     *
     * @param tag TAG for priority. It should not exceed 23 char length.
     * @param msg message for logging
     */
    public static void v(String tag, String msg)
    {
        // generateMsg must be called directly from this method for its stack index to hold.
        final String message = generateMsg(msg);
        checkTag(tag);
        if (message != null)
        {
            // Verbose, debug and info depend on the log level and are off in unit tests. Warnings
            // and errors ignore the level, and always() ignores both.
            if (checkLogLevel(LOG_LEVEL_VERBOSE) && !Utils.isUTTest())
            {
                if (message.length() < MAX_LOG_SIZE)
                {
                    Log.v(tag, message);
                }
                else
                {
                    createLongMessage(message, tag, LogType.VERBOSE);
                }
            }
        }
    }

    /**
     * Send a verbose log.
     *
     * @param tag TAG for priority. It should not exceed 23 char length.
     * @param msg message for logging
     * @param tr  An exception to log
     */
    public static void v(String tag, String msg, Throwable tr)
    {
        v(tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    /**
     * Send a debug log.
     *
     * @param tag TAG for priority. It should not exceed 23 char length.
     * @param msg message for logging
     */
    public static void d(String tag, String msg)
    {
        final String message = OTVLog.generateMsg(msg);
        OTVLog.checkTag(tag);
        if (message != null)
        {
            if (checkLogLevel(LOG_LEVEL_DEBUG) && !Utils.isUTTest())
            {
                if (message.length() < MAX_LOG_SIZE)
                {
                    Log.d(tag, message);
                }
                else
                {
                    createLongMessage(message, tag, LogType.DEBUG);
                }
            }
        }
    }

    /**
     * Send a debug log.
     *
     * @param tag TAG for priority. It should not exceed 23 char length.
     * @param msg message for logging
     * @param tr  An exception to log
     */
    public static void d(String tag, String msg, Throwable tr)
    {
        d(tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    /**
     * Send an informational log.
     *
     * @param tag TAG for priority. It should not exceed 23 char length.
     * @param msg message for logging
     */
    public static void i(String tag, String msg)
    {
        final String message = OTVLog.generateMsg(msg);
        OTVLog.checkTag(tag);
        if (message != null)
        {
            if (checkLogLevel(LOG_LEVEL_INFO) && !Utils.isUTTest())
            {
                if (message.length() < MAX_LOG_SIZE)
                {
                    Log.i(tag, message);
                }
                else
                {
                    createLongMessage(message, tag, LogType.INFO);
                }
            }
        }
    }

    /**
     * Send an informational log.
     *
     * @param tag TAG for priority. It should not exceed 23 char length.
     * @param msg message for logging
     * @param tr  An exception to log
     */
    public static void i(String tag, String msg, Throwable tr)
    {
        i(tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    /**
     * Send a warning log.
     *
     * @param tag TAG for priority. It should not exceed 23 char length.
     * @param msg message for logging
     */
    public static void w(String tag, String msg)
    {
        final String message = OTVLog.generateMsg(msg);
        OTVLog.checkTag(tag);
        if (message != null && !Utils.isUTTest())
        {
            if (message.length() < MAX_LOG_SIZE)
            {
                Log.w(tag, message);
            }
            else
            {
                createLongMessage(message, tag, LogType.WARN);
            }
        }
    }

    /**
     * Send a warning log.
     *
     * @param tag TAG for priority. It should not exceed 23 char length.
     * @param msg message for logging
     * @param tr  An exception to log
     */
    public static void w(String tag, String msg, Throwable tr)
    {
        w(tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    /**
     * Send an error log.
     *
     * @param tag TAG for priority. It should not exceed 23 char length.
     * @param msg message for logging
     */
    public static void e(String tag, String msg)
    {
        final String message = OTVLog.generateMsg(msg);
        OTVLog.checkTag(tag);
        if (message != null && !Utils.isUTTest())
        {
            if (message.length() < MAX_LOG_SIZE)
            {
                Log.e(tag, message);
            }
            else
            {
                createLongMessage(message, tag, LogType.ERROR);
            }
        }
    }

    /**
     * Send an error log.
     *
     * @param tag TAG for priority. It should not exceed 23 char length.
     * @param msg message for logging
     * @param tr  An exception to log
     */
    public static void e(String tag, String msg, Throwable tr)
    {
        e(tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    /**
     * method called to log something regardless of the log level
     *
     * @param tag TAG for priority. It should not exceed 23 char length.
     * @param msg message for logging
     */
    public static void always(String tag, String msg)
    {
        final String message = OTVLog.generateMsg(msg);
        OTVLog.checkTag(tag);
        if (message != null)
        {
            if (message.length() < MAX_LOG_SIZE)
            {
                Log.i(tag, message);
            }
            else
            {
                createLongMessage(message, tag, LogType.INFO);
            }
        }
    }

    private static void createLongMessage(final String message, final String tag, final LogType type)
    {
        List<String> longMessage = new ArrayList<>();
        // Only reached for 900 or more chars. For example, 2000 chars gives (2000+899)/900 = 3
        // chunks: 0-900, 900-1800 and 1800-2000; exactly 1800 chars gives 2.
        int chunkCount = (message.length() + MAX_LOG_SIZE - 1) / MAX_LOG_SIZE;
        for (int i = 0; i < chunkCount; i++)
        {
            int start = i * MAX_LOG_SIZE;
            int end = (i + 1) * MAX_LOG_SIZE;
            end = end > message.length() ? message.length() : end;

            longMessage.add(message.substring(start, end));
        }
        for (int i = 0; i < longMessage.size(); i++)
        {
            String outputMessage = longMessage.get(i);
            // Each chunk is tagged "(i/n) " so split output can be put back in order.
            String messageNumber = String.format("(%d/%d) ", i + 1, longMessage.size());

            switch (type)
            {
                case VERBOSE:
                    Log.v(tag, messageNumber + outputMessage);
                    break;
                case DEBUG:
                    Log.d(tag, messageNumber + outputMessage);
                    break;
                case INFO:
                    Log.i(tag, messageNumber + outputMessage);
                    break;
                case WARN:
                    Log.w(tag, messageNumber + outputMessage);
                    break;
                case ERROR:
                    Log.e(tag, messageNumber + outputMessage);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Generates log message from method name, line number and msg.
     *
     * @param msg message for logging
     * @return message to log or null if could not decide
     */
    private static String generateMsg(final String msg)
    {
        StackTraceElement[] stacktrace = new Exception().getStackTrace();
        if (stacktrace != null && stacktrace.length >= 3)
        {
            // Frame 0 is generateMsg and frame 1 the logging method, so frame 2 is its caller.
            // Calling generateMsg from a helper shifts this and the prefix names the wrong method.
            // The result looks like "onPrepared: 42 msg".
            StackTraceElement traceElement = stacktrace[2];
            return new StringBuilder(traceElement.getMethodName()).append(": ").append(traceElement.getLineNumber()).append(" ").append(msg).toString();
        }
        return null;
    }

    /**
     * Sets log level
     *
     * @param xLogLevel level of logging
     */
    public static void setLogLevel(final int xLogLevel)
    {
        // Any int is accepted: 0 or less silences v, d and i, and 3 or more enables all of them.
        mLogLevel = xLogLevel;
    }

    /**
     * Returns current log level
     *
     * @return current log level
     */
    public static int logLevel()
    {
        return mLogLevel;
    }

    /**
     * Checks the log level incoming with the current log level
     *
     * @param xLevel is the incoming log level
     * @return true if incoming log level is less than or equal to current otherwise false
     */
    private static boolean checkLogLevel(final int xLevel)
    {
        // For example, level 2 enables INFO and DEBUG but not VERBOSE.
        return xLevel <= mLogLevel;
    }

    /**
     * Print a message which may exceed the maximum log message length, using Logcat utility
     *
     * @param tag TAG for priority. It should not exceed 23 char length.
     * @param msg message for logging
     */
    public static void longMessage(final String tag, final String msg)
    {
        // Splits first at newlines, then every MAX_LOG_LENGTH chars; for example, a 1200-char line
        // gives 512, 512 and 176. Each piece goes through i(), so it obeys the INFO level and gets
        // a prefix naming longMessage.
        final int length = msg.length();
        int nextNewLine = 0;
        for (int i = 0; i < length; i = nextNewLine + 1)
        {
            nextNewLine = msg.indexOf('\n', i);
            if (nextNewLine == -1)
            {
                nextNewLine = length;
            }

            do
            {
                final int end = Math.min(nextNewLine, i + MAX_LOG_LENGTH);
                OTVLog.i(tag, msg.substring(i, end));
                // i ends at the newline, and the for update then steps past it, so newlines are
                // not logged.
                i = end;
            }
            while (i < nextNewLine);
        }
    }
}
