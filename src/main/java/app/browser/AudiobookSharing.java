/*
 * Shares an audiobook as plain text by logging a share event to Firebase Analytics and filling an
 * ACTION_SEND intent. The subject is the book title, and the body is the identifier plus a link
 * carrying an archive id. It then opens a system chooser. The archive id is cut out of the book's
 * JSON address, so that address decides where the link points.
 */
package app.browser;

import android.content.Context;
import android.content.Intent;

import sanity.freeaudiobooks.R;

import audiobook.realmdata.AudiobookDataRealm;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class AudiobookSharing {
    /**
     * Single holder instance; callers reach shareAudiobook through it because the Companion
     * constructor is private.
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final void shareAudiobook(AudiobookDataRealm audiobook, Context context) {
            FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(context);
            firebase.logEvent("share_audiobook", null);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, audiobook.getTitle());
            // Extract the archive id from the JSON address.
            String archiveId = null;
            String jsonAdress = audiobook.getJSONAdress();
            if (jsonAdress != null) {
                // Takes the text after the last slash and before the first question mark, e.g.
                // a/b/xyz?x=1 gives xyz; with no JSON address the id stays null and the link ends
                // in the text null.
                List<String> segments = StringsKt.split(jsonAdress, new String[]{"/"}, false, 0);
                if (segments != null) {
                    String segment = CollectionsKt.last(segments);
                    if (segment != null) {
                        List<String> parts = StringsKt.split(segment, new String[]{"?"}, false, 0);
                        if (parts != null) {
                            archiveId = CollectionsKt.first(parts);
                        }
                    }
                }
            }
            String identifier = audiobook.getIdentifier();
            intent.putExtra(Intent.EXTRA_TEXT, identifier + " https://share.example/listen/?archiveId=" + archiveId);
            context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_chooser_title)));
        }
    }
}
