// Stand-in for the Facebook SDK's share dialog base (the Facebook SDK is not served here): hands
// the link and its text on to Android's share chooser.
package sharebase;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import sharemodel.LinkContent;

public abstract class ContentDialog {
    private final Activity activity;
    private final Fragment fragment;

    protected ContentDialog(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void showContent(LinkContent content) {
        String text = content.text == null ? String.valueOf(content.link) : content.text + " " + content.link;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        Activity host = activity != null ? activity : fragment.requireActivity();
        host.startActivity(Intent.createChooser(send, null));
    }
}
