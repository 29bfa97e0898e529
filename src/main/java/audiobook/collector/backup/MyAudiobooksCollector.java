package audiobook.collector.backup;

import android.content.Context;

import app.audiobook.core.RealmStore;

import audiobook.collector.BookFoundCallback;
import audiobook.realmdata.AudiobookDataRealm;
import audiobook.realmdata.UserAudiobookDataRealm;

import io.realm.Realm;

/**
 * The books this user has stored on the device (listened to, downloaded, or kept as the
 * recommended list), so that a list has something to show without a connection.
 */
public class MyAudiobooksCollector {

    private BookFoundCallback bookFoundCallback;

    public void setBookFoundCallback(BookFoundCallback callback) {
        bookFoundCallback = callback;
    }

    /**
     * Reports each stored book through the found callback, on the calling thread. The store is
     * reached through the context that Realm was started with.
     */
    public void getBackupList() {
        Context context = Realm.getApplicationContext();
        for (UserAudiobookDataRealm history : RealmStore.getRecentHistory(context, -1)) {
            bookFoundCallback.onBookFound(history.getAudiobookData());
        }
        for (AudiobookDataRealm book : RealmStore.getDownloadedAudiobooks(context)) {
            bookFoundCallback.onBookFound(book);
        }
        for (AudiobookDataRealm book : RealmStore.getAudiobookList(context, "RECOMMENDED").getAudiobooks()) {
            bookFoundCallback.onBookFound(book);
        }
    }
}
