package billing;

import android.app.Activity;

import ads.InterstitialAdHelper;

/**
 * Ads for a free user on the main screen; destroy releases them with the screen.
 */
public class FreeUserHelper {
    private InterstitialAdHelper interstitial;

    public FreeUserHelper(Activity activity) {
        interstitial = new InterstitialAdHelper(activity, "ca-app-pub-0000000000000000/0000000000");
    }

    public void destroy() {
        interstitial = null;
    }
}
