package billing;

import android.app.Activity;

/**
 * The main screen's helper for a free user; destroy is called with the screen, and it holds
 * nothing to release.
 */
public class FreeUserHelper {
    public FreeUserHelper(Activity activity) {
    }

    public void destroy() {
    }
}
