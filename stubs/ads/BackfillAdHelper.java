// Stand-in for the app's backfill-ad helper (the ad network is not served here; the app also names
// it BackfillHandler and AdHelper): it shows no ad and calls back at once. As a Callback it is
// handed on, e.g. to AppUtils.openBookActivity, and its onComplete shows the (absent) ad.
package ads;

import callbacks.Callback;

public class BackfillAdHelper implements Callback {
    private final InterstitialAdHelper interstitial;
    private final Callback callback;

    public BackfillAdHelper(InterstitialAdHelper interstitial, Callback callback) {
        this.interstitial = interstitial;
        this.callback = callback;
    }

    public void show() {
        interstitial.show(false);
        if (callback != null) {
            callback.onComplete();
        }
    }

    @Override
    public void onComplete() {
        show();
    }
}
