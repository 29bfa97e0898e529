/*
 * Wraps android.util.Log with prefixed, length-capped tags and varargs messages that are joined
 * only when the tag is loggable at the chosen level. The info, warn, warnWithCause and error
 * methods all route through println, while verbose discards its arguments.
 */
package app.browser;

import android.util.Log;

public class LogHelper {
    private static final int prefixLength = 5;

    public static String tagFor(Class cls) {
        return prefixedTag(cls.getSimpleName());
    }

    public static String prefixedTag(String tag) {
        // Keeps the prefixed tag within the 23-character limit Android puts on log tags: a
        // 12-letter name such as MediaLibrary is kept whole, while a 20-letter name is cut to 17
        // letters, giving 22 characters.
        if (tag.length() > 23 - prefixLength) {
            return "uamp_" + tag.substring(0, 22 - prefixLength);
        }
        return "uamp_" + tag;
    }

    public static void verbose(String tag, Object... messageParts) {
        // Verbose logging is disabled.
    }

    public static void info(String tag, Object... messageParts) {
        println(tag, Log.INFO, null, messageParts);
    }

    public static void warn(String tag, Object... messageParts) {
        println(tag, Log.WARN, null, messageParts);
    }

    public static void warnWithCause(String tag, Throwable throwable, Object... messageParts) {
        println(tag, Log.WARN, throwable, messageParts);
    }

    public static void error(String tag, Throwable throwable, Object... messageParts) {
        println(tag, Log.ERROR, throwable, messageParts);
    }

    public static void println(String tag, int priority, Throwable throwable, Object... messageParts) {
        // Nothing is built unless the tag is loggable at that priority.
        if (Log.isLoggable(tag, priority)) {
            String message;
            // A single part with no throwable is printed through its own toString; otherwise the
            // parts are concatenated in order, a null part becomes the text null, and the stack
            // trace follows after a newline.
            if (throwable != null || messageParts == null || messageParts.length != 1) {
                StringBuilder stringBuilder = new StringBuilder();
                if (messageParts != null) {
                    for (Object part : messageParts) {
                        stringBuilder.append(part);
                    }
                }
                if (throwable != null) {
                    stringBuilder.append("\n");
                    stringBuilder.append(Log.getStackTraceString(throwable));
                }
                message = stringBuilder.toString();
            } else {
                message = messageParts[0].toString();
            }
            Log.println(priority, tag, message);
        }
    }
}
