// Stand-in for the Facebook SDK's link share content under the obfuscated name K3.f_2 that the app
// calls (the Facebook SDK is not served here): a link and a quote, made by f_2.a_2().h(..).p(..).n().
package K3;

import android.net.Uri;

import sharemodel.LinkContent;

public final class f_2 extends LinkContent {
    private f_2(Uri link, String quote) {
        super(link, quote);
    }

    /** The builder. */
    public static final class a_2 {
        private Uri link;
        private String quote;

        /** setContentUrl */
        public a_2 h(Uri link) {
            this.link = link;
            return this;
        }

        /** setQuote */
        public a_2 p(String quote) {
            this.quote = quote;
            return this;
        }

        /** build */
        public f_2 n() {
            return new f_2(link, quote);
        }
    }
}
