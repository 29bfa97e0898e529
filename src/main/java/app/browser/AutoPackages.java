/*
 * Tells whether a given package name equals one fixed package name; null gives false.
 */
package app.browser;

public class AutoPackages {

    private static final String logTag = LogHelper.tagFor(AutoPackages.class);

    public static boolean isGearhead(String packageName) {
        return "com.google.android.projection.gearhead".equals(packageName);
    }
}
