package billing;

import android.content.Context;

/**
 * The premium flag: one stored value, set when a purchase is found or made (PremiumDialog).
 * SettingsPrefs.isPremium reads the same value.
 */
public final class AdsPrefs {
    private static final String PREFS = "prefs";
    private static final String KEY_PREMIUM = "premium";

    private AdsPrefs() {
    }

    public static boolean isPremium(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PREMIUM, false);
    }

    public static void setPremium(Context context, boolean premium) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PREMIUM, premium).apply();
    }
}
