/*
 * Robolectric tests of ChangelogDialog. The version check reads and writes VERSION_KEY in the
 * private "prefs" file. The dialog shows release notes with rate and close buttons.
 */
package app.audiobook.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sanity.freeaudiobooks.R;

@RunWith(RobolectricTestRunner.class)
public class ChangelogDialogTest {

    @Test
    public void showsOnceWhenMajorOrMinorChangesButNotForAPatch() {
        Context context = RuntimeEnvironment.getApplication();
        // The first call finds no stored version and reports a change. It must also store the
        // current version, because the next call reports none.
        assertTrue(ChangelogDialog.hasVersionChanged(context));
        assertFalse(ChangelogDialog.hasVersionChanged(context));

        // A stored 1.16.7 differs from the app's 1.16 release only in the patch part, so no change
        // is reported.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("VERSION_KEY", "1.16.7").commit();
        assertFalse(ChangelogDialog.hasVersionChanged(context));

        // In 1.15.3 the minor part is 15 rather than 16, so a change is reported again.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("VERSION_KEY", "1.15.3").commit();
        assertTrue(ChangelogDialog.hasVersionChanged(context));
    }

    @Test
    public void showsReleaseNotesRateOpensTheStoreAndCloseDismisses() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ChangelogDialog.showChangelog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView notes = dialog.findViewById(R.id.release_notes);
        assertTrue(notes.getText().toString().contains("Version 1.16.0"));

        dialog.findViewById(R.id.rate_button).performClick();
        Intent store = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=sanity.freeaudiobooks", store.getDataString());

        dialog.findViewById(R.id.close_button).performClick();
        // The close button dismisses the dialog.
        assertFalse(dialog.isShowing());
    }
}
