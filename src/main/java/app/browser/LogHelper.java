package app.browser;

import android.util.Log;

public class LogHelper {
    /**
     * This is the length of the "uamp_" prefix, which keeps prefix plus name within Android's
     * 23-character tag limit.
     */
    private static final int prefixLength = 5;

    public static String tagFor(Class cls) {
        return prefixedTag(cls.getSimpleName());
    }

    public static String prefixedTag(String tag) {
        // Names of up to 18 characters are kept whole, giving at most 23. A longer name keeps only
        // its first 17, so a 20-character name gives a 22-character tag.
        if (tag.length() > 23 - prefixLength) {
            return "uamp_" + tag.substring(0, 22 - prefixLength);
        }
        return "uamp_" + tag;
    }

    public static void verbose(String tag, Object... objArr) {
        // Verbose logging is disabled.
    }

    public static void info(String tag, Object... objArr) {
        println(tag, 4, null, objArr);
    }

    public static void warn(String tag, Object... objArr) {
        println(tag, 5, null, objArr);
    }

    public static void warnWithCause(String tag, Throwable th, Object... objArr) {
        println(tag, 5, th, objArr);
    }

    public static void error(String tag, Throwable th, Object... objArr) {
        println(tag, 6, th, objArr);
    }

    public static void println(String tag, int i, Throwable th, Object... objArr) {
        // Levels 4, 5 and 6 are Log.INFO, WARN and ERROR. Nothing is built unless the tag is
        // loggable at that level.
        if (Log.isLoggable(tag, i)) {
            String message;
            // The shortcut applies only to exactly one argument with no throwable, and that
            // argument must be non-null. On the other path, null parts are appended as "null".
            if (th != null || objArr == null || objArr.length != 1) {
                StringBuilder stringBuilder = new StringBuilder();
                if (objArr != null) {
                    for (Object part : objArr) {
                        stringBuilder.append(part);
                    }
                }
                if (th != null) {
                    stringBuilder.append("\n");
                    stringBuilder.append(Log.getStackTraceString(th));
                }
                message = stringBuilder.toString();
            } else {
                message = objArr[0].toString();
            }
            Log.println(i, tag, message);
        }
    }
}
