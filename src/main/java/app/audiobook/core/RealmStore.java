/*
 * Static helpers that store and read the app's Realm data: books, lists, listening history,
 * bookmarks, sections and download records. Each data method opens its own Realm through
 * openRealm, which initialises Realm and opens the file described by buildRealmConfiguration, then
 * runs its query or transaction and closes it. Reads hand back copyFromRealm copies, so callers
 * can keep using results after the close. When opening fails, openRealm schedules a toast and
 * returns null, and most callers then return null, false, an empty list or a new empty object.
 * Writes go through copyToRealmOrUpdate inside a transaction.
 */
package app.audiobook.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.getkeepsafe.relinker.MissingLibraryException;

import core.AppUtils;

import audiobook.realmdata.AudiobookDataRealm;
import audiobook.realmdata.AudiobookList;
import audiobook.realmdata.BookmarkDataRealm;
import audiobook.realmdata.DownloadInfo;
import audiobook.realmdata.MyLibraryModule;
import audiobook.realmdata.MyMigration;
import audiobook.realmdata.SectionDataRealm;
import audiobook.realmdata.UserAudiobookDataRealm;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmFileException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import logging.DebugLog;

import sanity.freeaudiobooks.R;

public class RealmStore {


    /**
     * Set the first time the missing-native-library toast is scheduled, so later failures in the
     * same process only report and return null.
     */
    private static boolean missingLibraryWarned;

    /**
     * Returns false both when no record has this downloadReference and when the database cannot be
     * opened.
     */
    public static boolean hasDownload(Context context, long downloadReference) {
        Realm realm = openRealm(context);
        if (realm == null)
            return false;
        DownloadInfo download = realm.where(DownloadInfo.class).equalTo("downloadReference", downloadReference).findFirst();
        boolean has = download != null;
        realm.close();
        return has;
    }

    /**
     * The record is looked up again by downloadReference to get a managed object. If none matches,
     * download is null, the exception from deleteFromRealm is swallowed, and the empty transaction
     * is still committed.
     */
    public static void deleteDownload(Context context, DownloadInfo downloadInfo) {
        Realm realm = openRealm(context);
        if (realm == null)
            return;
        DownloadInfo download = realm.where(DownloadInfo.class).equalTo("downloadReference", downloadInfo.getDownloadReference()).findFirst();
        realm.beginTransaction();
        try {
            download.deleteFromRealm();
        } catch (Exception e) {
        }
        realm.commitTransaction();
        // Logs how many download records remain after the commit.
        DebugLog.print("info num: " + realm.where(DownloadInfo.class).findAll().size());

        realm.close();
    }

    /**
     * When the database cannot be opened, calling beginTransaction on the null Realm throws and
     * the catch below logs it, so nothing is saved.
     */
    public static void saveAudiobookList(Context context, AudiobookList audiobookList) {
        try {
            Realm realm = openRealm(context);
            realm.beginTransaction();
            realm.copyToRealmOrUpdate(audiobookList);
            realm.commitTransaction();
            realm.close();
        } catch (Exception e) {
            AppUtils.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Inserts the record, or overwrites the stored one that has the same primary key.
     */
    public static void saveDownload(Context context, DownloadInfo downloadInfo) {
        Realm realm = openRealm(context);
        if (realm == null)
            return;
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(downloadInfo);
        realm.commitTransaction();
        realm.close();

    }

    public static void saveSection(Context context, SectionDataRealm sectionDataRealm) {
        AppUtils.log("setEpisodeData - " + sectionDataRealm);
        Realm realm = openRealm(context);
        if (realm == null)
            return;
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(sectionDataRealm);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Posts to the main looper so it can be called from openRealm on any thread. Toast failures
     * are ignored. The activity is finished only when asked and when the context is an
     * AppCompatActivity, so an application context just shows the toast. A null context does
     * nothing.
     */
    private static void showToast(Context context, int stringRes, int toastDuration, boolean shouldCancelActivity) {
        if (context == null) {
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try {
                Toast toast = Toast.makeText(context, stringRes, toastDuration);
                toast.show();
            } catch (Exception e) {

            }

            if (shouldCancelActivity && context instanceof AppCompatActivity) {
                try {
                    ((AppCompatActivity) context).finish();
                } catch (Exception e) {

                }
            }
        });
    }


    /**
     * Inserts or overwrites the book by primary key, as addBookToHistory and addBookmark below do
     * for their types.
     */
    public static void saveBook(Context context, AudiobookDataRealm audiobookData) {
        AppUtils.log("addBook - " + audiobookData);
        Realm realm = openRealm(context);
        if (realm == null)
            return;
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(audiobookData);
        realm.commitTransaction();
        realm.close();
    }

    public static void addBookToHistory(Context context, UserAudiobookDataRealm userAudiobookDataRealm) {
        AppUtils.log("addBookToHistory - " + userAudiobookDataRealm);
        Realm realm = openRealm(context);
        if (realm == null)
            return;
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(userAudiobookDataRealm);
        realm.commitTransaction();
        realm.close();
    }


    public static void addBookmark(Context context, BookmarkDataRealm bookmark) {
        AppUtils.log("addBookmark");
        Realm realm = openRealm(context);
        if (realm == null)
            return;
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(bookmark);
        realm.commitTransaction();
        realm.close();
    }


    /**
     * Finds the stored bookmark by key and renames it inside a transaction; an unknown key commits
     * an empty transaction.
     */
    public static void renameBookmark(Context context, BookmarkDataRealm bookmarkDataRealm, String name) {
        AppUtils.log("changeBookmarName");

        Realm realm = RealmStore.openRealm(context);
        if (realm == null)
            return;
        BookmarkDataRealm bookmark = realm.where(BookmarkDataRealm.class).equalTo("key", bookmarkDataRealm.getKey()).findFirst();
        realm.beginTransaction();
        if (bookmark != null) {
            bookmark.setName(name);
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Deletes the bookmark's linked history record before the bookmark itself, because the link
     * cannot be read from an object already removed from the Realm.
     */
    public static void deleteBookmark(Context context, BookmarkDataRealm bookmark) {
        AppUtils.log("deleteBookmark");
        Realm realm = openRealm(context);
        if (realm == null)
            return;
        BookmarkDataRealm realmDeleteBookmark = realm.where(BookmarkDataRealm.class).equalTo("key", bookmark.getKey()).findFirst();
        realm.beginTransaction();
        if (realmDeleteBookmark != null) {
            realmDeleteBookmark.getUserAudiobookData().deleteFromRealm();
            realmDeleteBookmark.deleteFromRealm();
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Deletes only the stored history record with the same key; nothing happens when none is
     * stored.
     */
    public static void deleteUserData(Context context, UserAudiobookDataRealm userAudiobookData) {
        AppUtils.log("deleteUserData");
        Realm realm = openRealm(context);
        if (realm == null)
            return;
        UserAudiobookDataRealm deleteUserAudiobookDataRealm = realm.where(UserAudiobookDataRealm.class).equalTo("key", userAudiobookData.getKey()).findFirst();
        realm.beginTransaction();
        if (deleteUserAudiobookDataRealm != null) {
            deleteUserAudiobookDataRealm.deleteFromRealm();
        }
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Only the identifier of the given book is used for the lookup; the result is a detached copy
     * or null.
     */
    public static AudiobookDataRealm getBookByIdentifier(Context context, AudiobookDataRealm incompleteAudiobookData) {
        Realm realm = openRealm(context);
        if (realm == null)
            return null;
        AudiobookDataRealm realmAudiobookData = realm.where(AudiobookDataRealm.class).equalTo("identifier", incompleteAudiobookData.getIdentifier()).findFirst();

        AudiobookDataRealm copy = null;
        if (realmAudiobookData != null) {
            copy = realm.copyFromRealm(realmAudiobookData);
        }
        realm.close();
        return copy;
    }

    public static AudiobookDataRealm getBookByKey(Context context, String key) {
        Realm realm = openRealm(context);
        if (realm == null)
            return null;

        AudiobookDataRealm realmAudiobookData = realm.where(AudiobookDataRealm.class).equalTo("key", key).findFirst();

        AudiobookDataRealm copy = null;
        if (realmAudiobookData != null) {
            copy = realm.copyFromRealm(realmAudiobookData);
        }
        realm.close();
        return copy;
    }

    /**
     * Returns an unnamed empty AudiobookList if the database cannot be opened, and an empty list
     * with the requested name if none is stored.
     */
    public static AudiobookList getAudiobookList(Context context, String listName) {
        Realm realm = openRealm(context);
        if (realm == null)
            return new AudiobookList();
        AudiobookList realmAudiobookList = realm.where(AudiobookList.class).equalTo("name", listName).findFirst();

        AudiobookList copy;
        if (realmAudiobookList != null) {
            copy = realm.copyFromRealm(realmAudiobookList);
        } else {
            copy = new AudiobookList(listName, new RealmList<AudiobookDataRealm>());
        }

        // Books with an empty title are dropped from the detached copy only; the stored list keeps
        // them.
        for (Iterator<AudiobookDataRealm> iterator = copy.getAudiobooks().iterator(); iterator.hasNext(); ) {
            if (iterator.next().getTitle().equals("")) {
                iterator.remove();
            }
        }
        realm.close();
        return copy;
    }


    /**
     * Case-insensitive substring match on title or author. Only the first matching book is
     * returned, and no sort is applied.
     */
    public static AudiobookDataRealm searchBooks(Context context, String query) {
        Realm realm = openRealm(context);
        if (realm == null)
            return null;

        AudiobookDataRealm realmAudiobookDataRealm = realm.where(AudiobookDataRealm.class).contains("title", query, Case.INSENSITIVE).or().contains("author", query, Case.INSENSITIVE).findFirst();

        AudiobookDataRealm copy = null;
        if (realmAudiobookDataRealm != null) {
            copy = realm.copyFromRealm(realmAudiobookDataRealm);
        }
        realm.close();
        return copy;
    }

    /**
     * Matches history through the linked book's url. A query that throws and a missing record both
     * yield null.
     */
    public static UserAudiobookDataRealm getHistoryForBook(Context context, AudiobookDataRealm audiobookData) {
        AppUtils.log("getBooksFromHistory " + audiobookData);
        Realm realm = openRealm(context);
        if (realm == null)
            return null;
        UserAudiobookDataRealm userAudiobookDataRealm;
        try {
            userAudiobookDataRealm = realm.where(UserAudiobookDataRealm.class).equalTo("audiobookData.url", audiobookData.getUrl()).findFirst();
        } catch (Exception e) {
            realm.close();
            return null;
        }
        if (userAudiobookDataRealm == null) {
            realm.close();
            return null;
        }
        UserAudiobookDataRealm copy = realm.copyFromRealm(userAudiobookDataRealm);
        realm.close();
        return copy;
    }

    /**
     * Returns bookmarks whose linked book has exactly this title, ordered by section number and
     * then time, both ascending. If the database cannot be opened, an empty RealmList is returned;
     * being unmanaged, it works as a plain list.
     */
    public static List<BookmarkDataRealm> getBookmarks(Context context, String title) {
        AppUtils.log("getBookmarks");
        Realm realm = openRealm(context);
        if (realm == null)
            return new RealmList<>();
        RealmResults<BookmarkDataRealm> bookmarkDataRealms = realm.where(BookmarkDataRealm.class).equalTo("userAudiobookData.audiobookData.title", title).sort(new String[]{"userAudiobookData.sectionNum", "userAudiobookData.time"}, new Sort[]{Sort.ASCENDING, Sort.ASCENDING}).findAll();
        List<BookmarkDataRealm> result = new RealmList<>();
        if (bookmarkDataRealms != null) {
            result = realm.copyFromRealm(bookmarkDataRealms);
        }
        realm.close();
        return result;
    }


    /**
     * Returns history newest first by usedDate, leaving out records whose key starts with
     * bookmarkcheck. A listLength of -1 returns all records. Otherwise the first min(listLength,
     * size) records are returned: 3 of 10 when 3 is asked, or all 10 when 20 is asked. Other
     * negative values make subList throw.
     */
    public static List<UserAudiobookDataRealm> getRecentHistory(Context context, int listLength) {
        AppUtils.log("getBooksFromHistory");

        Realm realm = openRealm(context);
        if (realm == null)
            return new RealmList<>();
        RealmResults<UserAudiobookDataRealm> userAudiobookDatas = realm.where(UserAudiobookDataRealm.class).not().beginsWith("key", "bookmarkcheck").sort("usedDate", Sort.DESCENDING).findAll();

        List<UserAudiobookDataRealm> result = new RealmList<>();
        if (userAudiobookDatas != null) {
            if (listLength == -1) {
                result = realm.copyFromRealm(userAudiobookDatas);
            } else {
                result = realm.copyFromRealm(userAudiobookDatas.subList(0, Math.min(listLength, userAudiobookDatas.size())));
            }
        }
        realm.close();
        return result;
    }

    /**
     * Returns a detached copy of the record with this downloadReference, or null when none exists
     * or the database cannot be opened.
     */
    public static DownloadInfo getDownloadByReference(Context context, long downloadReference) {
        Realm realm = openRealm(context);
        if (realm == null)
            return null;
        DownloadInfo download = realm.where(DownloadInfo.class).equalTo("downloadReference", downloadReference).findFirst();

        DownloadInfo copy;
        if (download == null) {
            realm.close();
            return null;
        } else {
            copy = realm.copyFromRealm(download);
        }
        realm.close();
        return copy;
    }

    /**
     * Looks the download up through its linked section's audioUrl rather than by reference.
     */
    public static DownloadInfo getDownloadBySection(Context context, SectionDataRealm section) {
        Realm realm = openRealm(context);
        if (realm == null) {
            return null;
        }
        DownloadInfo realDownloadInfo = realm.where(DownloadInfo.class).equalTo("section.audioUrl", section.getAudioUrl()).findFirst();

        DownloadInfo result = null;
        if (realDownloadInfo == null) {
            realm.close();
            return result;
        }
        result = realm.copyFromRealm(realDownloadInfo);
        realm.close();
        return result;
    }

    /**
     * Copies every download record; returns an empty ArrayList when the database cannot be opened.
     */
    public static List<DownloadInfo> getAllDownloads(Context context) {
        Realm realm = openRealm(context);
        if (realm == null) {
            return new ArrayList<>();
        }
        List<DownloadInfo> downloadInfos = realm.copyFromRealm(realm.where(DownloadInfo.class).findAll());
        realm.close();
        return downloadInfos;
    }

    /**
     * getDownloadedSections opens and closes its own Realm first. The set keeps one key per book
     * however many of its sections match, so each book appears once in the result of the single in
     * query.
     */
    public static List<AudiobookDataRealm> getDownloadedAudiobooks(Context context) {
        List<SectionDataRealm> downloadedSections = getDownloadedSections(context);
        Realm realm = openRealm(context);
        if (realm == null)
            return new ArrayList<>();

        Set<String> audiobooksKeys = new HashSet<>();
        for (SectionDataRealm section : downloadedSections) {
            audiobooksKeys.add(section.getAudiobookKey());
        }

        String[] keysArray = audiobooksKeys.toArray(new String[]{});

        RealmResults<AudiobookDataRealm> realmResults = realm.where(AudiobookDataRealm.class).in("key", keysArray).findAll();
        List<AudiobookDataRealm> audiobooks = realm.copyFromRealm(realmResults);
        realm.close();
        return audiobooks;
    }

    /**
     * Returns sections whose downloadState equals 2; getDownloadingSections below is the same
     * query with 1.
     */
    public static List<SectionDataRealm> getDownloadedSections(Context context) {
        Realm realm = openRealm(context);
        if (realm == null) {
            return new ArrayList<>();
        }
        List<SectionDataRealm> sections = realm.copyFromRealm(realm.where(SectionDataRealm.class).equalTo("downloadState", 2).findAll());
        realm.close();
        DebugLog.print("downloaded sections num: " + sections.size());
        return sections;
    }

    public static List<SectionDataRealm> getDownloadingSections(Context context) {
        Realm realm = openRealm(context);
        if (realm == null) {
            return new ArrayList<>();
        }
        List<SectionDataRealm> sections = realm.copyFromRealm(realm.where(SectionDataRealm.class).equalTo("downloadState", 1).findAll());
        realm.close();
        return sections;
    }

    /**
     * Groups bookmarks by book. The sort puts all bookmarks of a title next to each other (titles
     * descending, then section and time ascending). A new summary entry starts whenever the book
     * differs, by equals, from the last one, and each bookmark is appended to that entry's
     * bookmark list. For example, A@1, A@2, B@1 yield [B{1}, A{1, 2}]. The lists belong to
     * detached copies, so the database is unchanged.
     */
    public static List<AudiobookDataRealm> getBookmarkedBooks(Context context) {
        Realm realm = openRealm(context);
        if (realm == null)
            return new ArrayList<>();

        RealmResults<BookmarkDataRealm> bookmarks = realm.where(BookmarkDataRealm.class).sort(new String[]{"userAudiobookData.audiobookData.title", "userAudiobookData.sectionNum", "userAudiobookData.time"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING, Sort.ASCENDING}).findAll();
        List<AudiobookDataRealm> summary = new ArrayList<>();
        for (BookmarkDataRealm bookmark : realm.copyFromRealm(bookmarks)) {
            if (summary.size() == 0 || !summary.get(summary.size() - 1).equals(bookmark.getUserAudiobookData().getAudiobookData())) {
                summary.add(bookmark.getUserAudiobookData().getAudiobookData());
            }
            summary.get(summary.size() - 1).getBookmarkList().add(bookmark);
        }

        for (AudiobookDataRealm book : summary) {
            DebugLog.print(book.getTitle());
        }
        realm.close();
        return summary;
    }

    /**
     * Opens userdata.realm limited to the classes of MyLibraryModule. A file with a lower schema
     * version is upgraded by MyMigration when opened, so a schema change needs both a higher
     * version here and a migration step.
     */
    public static RealmConfiguration buildRealmConfiguration() {
        return new RealmConfiguration.Builder()
                .name("userdata.realm")
                .modules(new MyLibraryModule())
                .schemaVersion(7)
                .migration(new MyMigration())
                .build();
    }

    /**
     * For each section with downloadState 1, the book with that section's audiobook key is looked
     * up, and contains skips books already collected. All collected books are copied in one call
     * before close, since managed objects cannot be used after the Realm closes.
     */
    public static List<AudiobookDataRealm> getDownloadingBooks(Context context) {
        List<AudiobookDataRealm> downloadingBooks = new RealmList<>();
        List<SectionDataRealm> downloadingSections = getDownloadingSections(context);

        Realm realm = RealmStore.openRealm(context);

        if (realm == null)
            return new ArrayList<>();

        for (SectionDataRealm section : downloadingSections) {
            String key = section.getAudiobookKey();
            DebugLog.print(key);
            AudiobookDataRealm realmAudiobookDataRealm = realm.where(AudiobookDataRealm.class).equalTo("key", key).findFirst();
            if (realmAudiobookDataRealm != null && !downloadingBooks.contains(realmAudiobookDataRealm)) {
                downloadingBooks.add(realmAudiobookDataRealm);
            }
        }
        List<AudiobookDataRealm> copy = realm.copyFromRealm(downloadingBooks);
        realm.close();
        return copy;
    }


    /**
     * Realm.init runs on every call before opening. Each caught failure yields null. RealmError
     * and RealmFileException show a toast and finish an AppCompatActivity caller.
     * MissingLibraryException is reported and shows a toast only the first time, without
     * finishing. Other exceptions reach the caller.
     */
    private static Realm openRealm(Context context) {
        try {
            Realm.init(context);
            return Realm.getInstance(buildRealmConfiguration());
        } catch (RealmError realmError) {
            // Database errors also finish the calling activity.
            showToast(context, R.string.issue_database_access, Toast.LENGTH_SHORT, true);
            return null;
        } catch (RealmFileException realmFileException) {
            Log.e("Realm", "Realm file error", realmFileException);
            showToast(context, R.string.issue_database_file, Toast.LENGTH_LONG, true);
            return null;
        } catch (MissingLibraryException missingLibraryException) {
            DebugLog.report("missingLibraryException");
            missingLibraryException.printStackTrace();
            // warn about the missing native library only once
            if (!missingLibraryWarned) {
                missingLibraryWarned = true;
                showToast(context, R.string.issue_realm_missing_library, Toast.LENGTH_LONG, false);
            }
            return null;
        }
    }

    /**
     * Uses the same filter and order as getRecentHistory, but returns only the newest record, or
     * null.
     */
    public static UserAudiobookDataRealm getLastHistory(Context context) {
        AppUtils.log("getBooksFromHistory");
        Realm realm = openRealm(context);
        if (realm == null)
            return null;

        UserAudiobookDataRealm userAudiobookDataRealm = realm.where(UserAudiobookDataRealm.class).not().beginsWith("key", "bookmarkcheck").sort("usedDate", Sort.DESCENDING).findFirst();
        UserAudiobookDataRealm result = userAudiobookDataRealm != null ? realm.copyFromRealm(userAudiobookDataRealm) : userAudiobookDataRealm;
        realm.close();
        return result;
    }

    /**
     * Returns a detached copy of the section with exactly this audioUrl, or null.
     */
    public static SectionDataRealm getSectionByUrl(Context context, String audioUrl) {
        Realm realm = openRealm(context);
        if (realm == null)
            return null;
        SectionDataRealm realmSectionDataRealm = realm.where(SectionDataRealm.class).equalTo("audioUrl", audioUrl).findFirst();

        SectionDataRealm copy = null;
        if (realmSectionDataRealm != null) {
            copy = realm.copyFromRealm(realmSectionDataRealm);
        }
        realm.close();
        return copy;
    }
}
