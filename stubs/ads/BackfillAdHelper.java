// Stand-in for the app's backfill-ad helper (the ad network is not served here; the app also names
// it BackfillHandler and AdHelper): it shows no ad. The app hands it no callback, so there is
// nothing to call back. As a Callback it is handed on, e.g. to AppUtils.openBookActivity, and its
// onComplete shows the (absent) ad.
package ads;

import callbacks.Callback;

public class BackfillAdHelper implements Callback {
    public BackfillAdHelper(InterstitialAdHelper interstitial, Callback callback) {
    }

    public void show() {
    }

    @Override
    public void onComplete() {
        show();
    }
}
