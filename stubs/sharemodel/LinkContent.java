// Stand-in for the Facebook SDK's link share content (the Facebook SDK is not served here): a link
// and a text, made by LinkContent.Builder.
package sharemodel;

import android.net.Uri;

public class LinkContent {
    public final Uri link;
    public final String text;

    protected LinkContent(Uri link, String text) {
        this.link = link;
        this.text = text;
    }

    public static final class Builder {
        private Uri link;
        private String text;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public LinkContent build() {
            return new LinkContent(link, text);
        }
    }
}
