// Stand-in for the app's interstitial-ad helper (the ad network is not served here; the app also
// names it InterstitialLoader and AdConfig): it loads and shows no ad. The app hands it no
// callback, so there is nothing to call back.
package ads;

import android.app.Activity;

import callbacks.Callback;

public class InterstitialAdHelper {
    public InterstitialAdHelper(Activity activity, String adUnitId) {
    }

    public InterstitialAdHelper(Activity activity, String adUnitId, Callback callback, boolean preload) {
    }

    public void show(boolean force) {
    }
}
