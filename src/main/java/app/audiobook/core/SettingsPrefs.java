package app.audiobook.core;

import android.content.Context;
import android.preference.PreferenceManager;

import billing.AdsPrefs;

/**
 * The user's settings, read from the default shared preferences that the settings screen writes,
 * and the premium flag that billing.AdsPrefs keeps.
 */
public final class SettingsPrefs {
    /** Download over Wi-Fi only. */
    private static final String KEY_SAFE_DOWNLOADING = "prefSafeDownloading";
    /** Keep downloads on the SD card. */
    private static final String KEY_MOVE_TO_SD = "prefMoveToSd";

    private SettingsPrefs() {
    }

    public static boolean isPremium(Context context) {
        return AdsPrefs.isPremium(context);
    }

    public static boolean isSafeDownloadingEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SAFE_DOWNLOADING, false);
    }

    public static boolean isMoveToSdEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_MOVE_TO_SD, false);
    }
}
