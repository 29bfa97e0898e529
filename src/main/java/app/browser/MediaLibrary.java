/*
 * Builds the item lists a MediaBrowserCompat client browses, with loadChildren mapping a parent id
 * to one of four builders. The root gives two browsable nodes whose ids lead to the New and
 * Downloaded lists, and a separate recent id gives the sections of the last played book. New and
 * Downloaded read history and download records from RealmStore and match them by book key. Every
 * playable item gets completion and download flags through putPlaybackExtras. Icons come from a
 * cover URL or from a bundled drawable turned into a resource URI.
 */
package app.browser;

import app.audiobook.core.RealmStore;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.utils.MediaConstants;

import audiobook.realmdata.AudiobookDataRealm;
import audiobook.realmdata.SectionDataRealm;
import audiobook.realmdata.UserAudiobookDataRealm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sanity.freeaudiobooks.R;

import text.TextFormatter;

public class MediaLibrary {

    /**
     * Load phases; isInitialized treats only INITIALIZED as ready.
     */
    enum PlaybackState {NON_INITIALIZED, INITIALIZING, INITIALIZED}

    /**
     * Volatile so that a read in isInitialized sees the latest value written from any thread.
     */
    private volatile PlaybackState state = PlaybackState.NON_INITIALIZED;

    /**
     * Stamped with the current time each time loadChildren builds the New list.
     */
    private Calendar lastRefresh;

    /**
     * Maps a percentage onto the media completion-status extras: 100 or more is fully played, 1 to
     * 99 is partially played, and 0 or below is not played.
     */
    private void putPlaybackExtras(Bundle extras, int percent, boolean isDownloaded) {
        int status;
        if (percent >= 100) {
            status = MediaConstants.DESCRIPTION_EXTRAS_VALUE_COMPLETION_STATUS_FULLY_PLAYED;
        } else if (percent > 0) {
            status = MediaConstants.DESCRIPTION_EXTRAS_VALUE_COMPLETION_STATUS_PARTIALLY_PLAYED;
        } else {
            status = MediaConstants.DESCRIPTION_EXTRAS_VALUE_COMPLETION_STATUS_NOT_PLAYED;
        }
        extras.putInt(MediaConstants.DESCRIPTION_EXTRAS_KEY_COMPLETION_STATUS, status);
        // Only partial progress carries a fraction, e.g. 45 percent is stored as 0.45; the
        // download flag is added only when true, so its absence means not downloaded.
        if (status == MediaConstants.DESCRIPTION_EXTRAS_VALUE_COMPLETION_STATUS_PARTIALLY_PLAYED) {
            extras.putDouble(MediaConstants.DESCRIPTION_EXTRAS_KEY_COMPLETION_PERCENTAGE, percent / 100.0);
        }
        if (isDownloaded) {
            extras.putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS, MediaDescriptionCompat.STATUS_DOWNLOADED);
        }
    }

    /**
     * Build the list the MediaItems of the root node
     */
    private List<MediaBrowserCompat.MediaItem> rootItems(Context context) {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        Uri iconUri;
        MediaDescriptionCompat mediaDescription;
        // Each root entry is browsable and its media id matches a branch in loadChildren, so
        // opening it asks for that node's children.
        iconUri = resourceUri(context, R.drawable.ic_media_new);
        mediaDescription = new MediaDescriptionCompat.Builder()
                .setMediaId("__MEDIA_ID_NEW__")
                .setTitle(TextFormatter.format(context.getResources().getString(R.string.media_new)))
                .setIconUri(iconUri)
                .build();
        result.add(new MediaBrowserCompat.MediaItem(mediaDescription, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        iconUri = resourceUri(context, R.drawable.ic_media_downloaded);
        mediaDescription = new MediaDescriptionCompat.Builder()
                .setMediaId("__MEDIA_ID_DOWNLOADED__")
                .setTitle(TextFormatter.format(context.getResources().getString(R.string.media_downloaded)))
                .setIconUri(iconUri)
                .build();
        result.add(new MediaBrowserCompat.MediaItem(mediaDescription, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        return result;
    }

    private List<MediaBrowserCompat.MediaItem> downloadedItems(Context context) {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        List<AudiobookDataRealm> allDownloaded = RealmStore.getDownloadedAudiobooks(context);
        int maxItems = 100;
        // Caps the list at the first 100 downloaded books in the order RealmStore returns them; a
        // shorter list is kept whole.
        List<AudiobookDataRealm> downloadedBooks = allDownloaded.subList(0, Math.min(allDownloaded.size(), maxItems));
        List<UserAudiobookDataRealm> allHistories = RealmStore.getRecentHistory(context, -1);
        // Indexes completion percentage by book key so each downloaded book finds its progress in
        // one lookup; on duplicate keys the later history entry wins.
        Map<String, Integer> completionMap = new HashMap<>();
        for (UserAudiobookDataRealm history : allHistories) {
            if (history.getKey() != null) {
                completionMap.put(history.getKey(), history.getCompletePercentage());
            }
        }
        for (AudiobookDataRealm audiobook : downloadedBooks) {
            Bundle extras = new Bundle();
            extras.putString("EXTRA", "__MEDIA_ID_DOWNLOADED__");
            // A book without a key or without history gets 0, so it shows as not played but still
            // as downloaded.
            Integer progressValue = (audiobook.getKey() != null) ? completionMap.get(audiobook.getKey()) : null;
            int percent = (progressValue != null) ? progressValue : 0;
            putPlaybackExtras(extras, percent, true);
            // Books with a null or empty key all share the fixed id storytime, so such items
            // cannot be told apart by id.
            String mediaId = (audiobook.getKey() != null && !audiobook.getKey().isEmpty())
                    ? audiobook.getKey() : "storytime";
            Uri iconUri;
            String cover = audiobook.getCoverUrl();
            // An empty or missing cover URL falls back to the bundled new-items drawable.
            if (cover != null && !cover.isEmpty()) {
                iconUri = Uri.parse(cover);
            } else {
                iconUri = resourceUri(context, R.drawable.ic_media_new);
            }
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(mediaId)
                    .setExtras(extras)
                    .setTitle(audiobook.getTitle())
                    .setSubtitle(audiobook.getAuthor())
                    .setIconUri(iconUri)
                    .build();
            result.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return result;
    }

    /**
     * Build the list the MediaItems of the New node
     */
    private List<MediaBrowserCompat.MediaItem> newItems(Context context) {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        List<UserAudiobookDataRealm> allHistories = RealmStore.getRecentHistory(context, -1);
        int maxItems = 100;
        // Keeps at most the first 100 history entries; entries dropped below make the list shorter
        // and are not replaced.
        List<UserAudiobookDataRealm> histories = allHistories.subList(0, Math.min(allHistories.size(), maxItems));
        // Keys of downloaded books, used to flag which history entries are already downloaded.
        Set<String> downloadedKeys = new HashSet<>();
        List<AudiobookDataRealm> downloaded = RealmStore.getDownloadedAudiobooks(context);
        for (AudiobookDataRealm book : downloaded) {
            if (book.getKey() != null) {
                downloadedKeys.add(book.getKey());
            }
        }
        for (UserAudiobookDataRealm history : histories) {
            AudiobookDataRealm audiobook = history.getAudiobookData();
            // Entries without a book or with a blank key are dropped, since the key becomes the
            // item's media id.
            if (audiobook == null || audiobook.getKey() == null || audiobook.getKey().trim().isEmpty())
                continue;
            Bundle extras = new Bundle();
            extras.putString("EXTRA", "__MEDIA_ID_NEW__");
            putPlaybackExtras(extras, history.getCompletePercentage(), downloadedKeys.contains(audiobook.getKey()));
            Uri iconUri = (audiobook.getCoverUrl() != null)
                    ? Uri.parse(audiobook.getCoverUrl())
                    : resourceUri(context, R.drawable.ic_media_history);
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(audiobook.getKey())
                    .setExtras(extras)
                    .setTitle(audiobook.getTitle())
                    .setSubtitle(audiobook.getAuthor())
                    .setIconUri(iconUri)
                    .build();
            result.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return result;
    }

    /**
     * Build the list the MediaItems of the Recent node
     */
    private List<MediaBrowserCompat.MediaItem> recentItems(Context context) {
        List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
        UserAudiobookDataRealm lastHistory = RealmStore.getLastHistory(context);
        // Nothing is shown when there is no last history entry or when its book has no sections
        // list.
        if (lastHistory == null) {
            return result; // No recent item, do not show anything.
        }
        AudiobookDataRealm audiobook = lastHistory.getAudiobookData();
        if (audiobook == null || audiobook.getSections() == null)
            return result;
        Uri iconUri;
        String cover = audiobook.getCoverUrl();
        if (cover != null && !cover.isEmpty()) {
            iconUri = Uri.parse(cover);
        } else {
            iconUri = resourceUri(context, R.drawable.ic_media_recent);
        }
        // Running section index, compared in sectionProgress with the history's section number to
        // tell finished, current and unstarted sections apart.
        int position = 0;
        for (SectionDataRealm section : audiobook.getSections()) {
            Bundle extras = new Bundle();
            extras.putString("EXTRA", "__MEDIA_ID_CONTINUE__");
            int percent = sectionProgress(lastHistory, section, position++);
            putPlaybackExtras(extras, percent, section.getDownloadState() == 2);
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(section.getAudioUrl())
                    .setExtras(extras)
                    .setTitle(section.getTitle())
                    .setSubtitle(audiobook.getTitle())
                    .setIconUri(iconUri)
                    .build();
            result.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return result;
    }

    private Uri resourceUri(Context context, int id) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://" + context.getResources().getResourcePackageName(id)
                + '/' + context.getResources().getResourceTypeName(id)
                + '/' + context.getResources().getResourceEntryName(id));
    }

    private int sectionProgress(UserAudiobookDataRealm history, SectionDataRealm section, int index) {
        // Sections before the history's current section count as complete and those after it as
        // unstarted; only the current one uses elapsed time.
        if (index < history.getSectionNum()) {
            return 100; // Section completed.
        }
        if (index > history.getSectionNum()) {
            return 0; // Section not started.
        }
        int duration = section.getPlaytime();
        if (duration > 0 && history.getTime() > 0) {
            // Float division keeps fractions: time 90 against playtime 360 gives 25, and time past
            // the playtime, e.g. 400 of 360 giving 111, is clamped to 100.
            int progress = (int) ((history.getTime() / (float) duration) * 100);
            return Math.max(0, Math.min(100, progress));
        }
        return 0; // Unknown duration or no progress yet.
    }

    public List<MediaBrowserCompat.MediaItem> loadChildren(String parentId, Context context) {
        // Each call returns a fresh list, and an unknown parent id yields an empty one.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        if ("__RECENT__".equals(parentId)) {
            mediaItems.addAll(recentItems(context));
            return mediaItems;
        } else if ("__ROOT__".equals(parentId)) {
            mediaItems.addAll(rootItems(context));
            return mediaItems;
        } else if ("__MEDIA_ID_NEW__".equals(parentId)) {
            // The refresh time is set before the New list is built, so it is recorded even if
            // building throws.
            lastRefresh = Calendar.getInstance();
            mediaItems.addAll(newItems(context));
            return mediaItems;
        } else if ("__MEDIA_ID_DOWNLOADED__".equals(parentId)) {
            mediaItems.addAll(downloadedItems(context));
        }
        return mediaItems;
    }

    /**
     * Check the playbackState
     *
     * @return true if state == INITIALIZED, false for others
     */
    public boolean isInitialized() {
        return state == PlaybackState.INITIALIZED;
    }

}
