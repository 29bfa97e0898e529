/*
 * Static front over android.util.Log: every public method goes through write, which takes the
 * priority, falls back to the default tag when the tag is null or empty, and turns a Throwable
 * into its stack trace and anything else into String.valueOf text, so a null message logs "null".
 * log, debug, print and dump all behave the same at debug priority, and the count, size, step and
 * query helpers only add a fixed prefix.
 */
package logging;

import android.util.Log;

/**
 * The app's debug log: writes through android.util.Log, under the tag "DebugLog" unless a caller
 * names one. A Throwable is written with its stack trace.
 */
public final class DebugLog {
    private static final String TAG = "DebugLog";

    private DebugLog() {
    }

    private static void write(int priority, String tag, Object message) {
        String text = message instanceof Throwable
                ? Log.getStackTraceString((Throwable) message) : String.valueOf(message);
        // A tag of "" or null both end up as "DebugLog", so a caller can pass through a tag that
        // is not set.
        Log.println(priority, tag == null || tag.isEmpty() ? TAG : tag, text);
    }

    public static void log(Object message) {
        write(Log.DEBUG, TAG, message);
    }

    public static void log(String tag, Object message) {
        write(Log.DEBUG, tag, message);
    }

    public static void debug(Object message) {
        write(Log.DEBUG, TAG, message);
    }

    public static void print(Object message) {
        write(Log.DEBUG, TAG, message);
    }

    public static void dump(Object value) {
        write(Log.DEBUG, TAG, value);
    }

    public static void logCount(int count) {
        write(Log.DEBUG, TAG, "count = " + count);
    }

    public static void logSize(int size) {
        write(Log.DEBUG, TAG, "size = " + size);
    }

    public static void logStep(int step) {
        write(Log.DEBUG, TAG, "step " + step);
    }

    public static void logQuery(String query) {
        write(Log.DEBUG, TAG, "query = " + query);
    }

    /** Logs where it is called from. */
    public static void trace() {
        // Frame 0 is trace itself, so frame 1 is the caller; it prints as its class, method and
        // source position.
        write(Log.DEBUG, TAG, new Throwable().getStackTrace()[1]);
    }

    public static void logVerbose(Object message) {
        write(Log.VERBOSE, TAG, message);
    }

    public static void logVerbose(String tag, Object message) {
        write(Log.VERBOSE, tag, message);
    }

    public static void info(Object message) {
        write(Log.INFO, TAG, message);
    }

    public static void warn(Object message) {
        write(Log.WARN, TAG, message);
    }

    public static void logWarn(String tag, Object message) {
        write(Log.WARN, tag, message);
    }

    public static void error(Object error) {
        write(Log.ERROR, TAG, error);
    }

    public static void error(String tag, Object error) {
        write(Log.ERROR, tag, error);
    }

    public static void e(String tag, String message, Throwable error) {
        // The message and the stack trace are joined before write, so write logs them as one
        // string; a null message shows up as "null".
        write(Log.ERROR, tag, message + "\n" + Log.getStackTraceString(error));
    }

    public static void report(String message) {
        write(Log.ERROR, TAG, message);
    }
}
