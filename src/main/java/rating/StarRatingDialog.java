/*
 * Wraps a five-star RatingBar in an AlertDialog, set up through chainable setters before show or
 * showWithSkip. On submit, a rating at or above the threshold opens the store listing (market URI
 * first, web page as fallback). A rating above 0 but below the threshold opens FeedbackActivity,
 * and a rating of 0 does nothing. onFinish runs when the dialog is dismissed and also when
 * showWithSkip skips it.
 */
package rating;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import core.AppUtils;

import sanity.freeaudiobooks.R;
import sanity.freeaudiobooks.activity.FeedbackActivity;

/**
 * A star rating prompt: a rating at or above the threshold opens the store page, a lower one the
 * feedback form. showWithSkip lets the given number of calls pass before the dialog shows.
 */
public class StarRatingDialog {
    private final Activity activity;
    private final String name;
    private Runnable onFinish;
    private boolean cancelable;
    /**
     * With the default 4, four or five stars go to the store and one to three go to feedback.
     */
    private int threshold = 4;

    public StarRatingDialog(Activity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    public StarRatingDialog setOnFinish(Runnable onFinish) {
        this.onFinish = onFinish;
        return this;
    }

    public StarRatingDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public StarRatingDialog setThreshold(int threshold) {
        this.threshold = threshold;
        return this;
    }

    public void showWithSkip(int skip) {
        // The counter is kept per name under "star_rating_" plus the name, so separate prompts
        // count separately; the dialog shows only once that count is above skip.
        if (AppUtils.INSTANCE.getAndIncrementCounter(activity, "star_rating_" + name) > skip) {
            show();
        } else {
            // A skipped prompt still runs onFinish, so callers waiting on the callback carry on
            // either way.
            finish();
        }
    }

    public void show() {
        RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        // Step 1 allows whole stars only, so rate gets 0 through 5.
        ratingBar.setStepSize(1);
        // The dismiss listener runs finish after Submit, Later or a cancel, so onFinish runs for
        // every shown dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_dialog_title)
                .setView(ratingBar)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.rate_dialog_submit, (dialog, which) -> rate(ratingBar.getRating()))
                .setNegativeButton(R.string.later, null)
                .setOnDismissListener(dialog -> finish())
                .show();
        // Applied after show, once the bar sits in the dialog's frame, to center it at its natural
        // width.
        ratingBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private void rate(float stars) {
        if (stars >= threshold) {
            try {
                // The market URI needs a store app; without one, startActivity throws and the web
                // listing opens instead.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
            }
        } else if (stars > 0) {
            // A zero rating, with no star picked, opens nothing.
            activity.startActivity(new Intent(activity, FeedbackActivity.class));
        }
    }

    private void finish() {
        if (onFinish != null) {
            onFinish.run();
        }
    }
}
