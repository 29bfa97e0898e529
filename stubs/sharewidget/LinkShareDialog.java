// Stand-in for the Facebook SDK's share dialog (the Facebook SDK is not served here): shares link
// content through Android's share chooser.
package sharewidget;

import androidx.fragment.app.Fragment;

import sharebase.ContentDialog;
import sharemodel.LinkContent;

public final class LinkShareDialog extends ContentDialog {
    public LinkShareDialog(Fragment fragment) {
        super(null, fragment);
    }

    public static boolean canShowType(Class<?> contentType) {
        return LinkContent.class.isAssignableFrom(contentType);
    }
}
