package app.audiobook.core;

import android.app.Activity;
import android.content.Intent;

import core.AppUtils;

import sanity.freeaudiobooks.activity.RateActivity;

/**
 * The "heart" rate prompt: counts the starts and opens RateActivity when the count reaches the
 * given base.
 */
public final class RateDialog {
    private RateDialog() {
    }

    public static void maybeShowRateDialog(Activity activity, int countBase) {
        if (AppUtils.INSTANCE.getAndIncrementCounter(activity, "heart_rate_count") == countBase) {
            activity.startActivity(new Intent(activity, RateActivity.class));
        }
    }
}
