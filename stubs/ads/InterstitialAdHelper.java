// Stand-in for the app's interstitial-ad helper (the ad network is not served here; the app also
// names it InterstitialLoader and AdConfig): it loads and shows no ad, and calls back at once.
package ads;

import android.app.Activity;

import callbacks.Callback;

public class InterstitialAdHelper {
    private final Callback callback;

    public InterstitialAdHelper(Activity activity, String adUnitId) {
        this(activity, adUnitId, null, false);
    }

    public InterstitialAdHelper(Activity activity, String adUnitId, Callback callback, boolean preload) {
        this.callback = callback;
    }

    public void show(boolean force) {
        if (callback != null) {
            callback.onComplete();
        }
    }
}
