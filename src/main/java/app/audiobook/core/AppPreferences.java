package app.audiobook.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Values the main screen keeps between starts: the remote-config choices it applied and the date
 * of the first run.
 */
public final class AppPreferences {
    private static final String PREFS = "app_preferences";

    private AppPreferences() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setLoadFacebookAd(Context context, boolean load) {
        prefs(context).edit().putBoolean("load_facebook_ad", load).apply();
    }

    public static void setCustomNotification(Context context, boolean show) {
        prefs(context).edit().putBoolean("custom_notification", show).apply();
    }

    public static void setRateDialogType(Context context, String type) {
        prefs(context).edit().putString("rate_dialog_type", type).apply();
    }

    public static void setRateDialogMoment(Context context, String moment) {
        prefs(context).edit().putString("rate_dialog_moment", moment).apply();
    }

    /**
     * The date of the first run, stored by the first call.
     */
    public static Date getFirstRunDate(Context context) {
        SharedPreferences preferences = prefs(context);
        if (!preferences.contains("first_run_date")) {
            preferences.edit().putLong("first_run_date", System.currentTimeMillis()).apply();
        }
        return new Date(preferences.getLong("first_run_date", System.currentTimeMillis()));
    }
}
