// Stand-in for the Facebook SDK's share dialog under the obfuscated name L3.a_2 that the app calls
// (the Facebook SDK is not served here): shares link content through Android's share chooser. The
// chooser gives no result, so the registered callback is not called.
package L3;

import android.app.Activity;

import K3.f_2;
import d3.g_2;
import d3.h_2;
import sharebase.ContentDialog;
import sharewidget.LinkShareDialog;

public final class a_2 extends ContentDialog {
    public a_2(Activity activity) {
        super(activity, null);
    }

    /** registerCallback */
    public void h(g_2 callbackManager, h_2<I3.a_2> callback) {
    }

    /** show */
    public void j(f_2 content) {
        showContent(content);
    }

    /** The dialog's companion. */
    public static final class k {
        private k() {
        }

        /** canShow */
        public static boolean d(Class<?> contentType) {
            return LinkShareDialog.canShowType(contentType);
        }
    }
}
