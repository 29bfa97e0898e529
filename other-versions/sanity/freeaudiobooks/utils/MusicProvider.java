/*
 * Builds the media-browser tree that a media client walks, by turning fixed media ID strings into
 * lists of browsable or playable items. getChildren is the single public entry point: "__ROOT__"
 * yields two browsable nodes whose IDs are themselves keys that getChildren accepts, and those
 * nodes lead to lists of at most 100 playable audiobooks each. "__RECENT__" lists the sections of
 * the audiobook returned by getLastUserAudiobook. The item data comes from AudiobookQueries on
 * every call, and browsing the "new" node also records the time in newItemsTime.
 */
package sanity.freeaudiobooks.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import audiobook.realmdata.AudiobookDataRealm;
import audiobook.realmdata.SectionDataRealm;
import audiobook.realmdata.UserAudiobookDataRealm;

import data.AudiobookQueries;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import sanity.freeaudiobooks.R;

import text.StringHelper;

public class MusicProvider {

    /**
     * Read by isInitialized; volatile so a read on another thread sees the latest write to the
     * field.
     */
    private volatile State state = State.NON_INITIALIZED;

    /**
     * Overwritten with the current time each time the "__MEDIA_ID_NEW__" children are requested
     * through getChildren.
     */
    private Calendar newItemsTime;
    String explicitExtraKey = "android.media.IS_EXPLICIT";
    String downloadStatusKey = "android.media.extra.DOWNLOAD_STATUS";
    long stepValue = 1l;
    String playbackStatusKey = "android.media.extra.PLAYBACK_STATUS";
    int statusNotDownloaded = 0;
    int statusDownloading = 1;
    int statusDownloaded = 2;

    /**
     * The two media IDs built here are the same strings getChildren dispatches on, so choosing
     * either entry leads straight back into getChildren; renaming one here means renaming it there
     * too.
     */
    private List<MediaBrowserCompat.MediaItem> getRootItems(Context context){
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // The icon is passed as an android.resource URI built by getResourceUri rather than as a
        // decoded bitmap.
        Uri iconUri = getResourceUri(context, R.drawable.file_add);
        MediaDescriptionCompat descriptionNew = new MediaDescriptionCompat.Builder()
                .setMediaId("__MEDIA_ID_NEW__")
                .setTitle(StringHelper.formatText(context.getResources().getString(R.string.new_items)))
                .setIconUri(iconUri)
                .build();
        mediaItems.add(new MediaBrowserCompat.MediaItem(descriptionNew, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        Uri libraryIconUri = getResourceUri(context, R.drawable.musiclibrary);
        MediaDescriptionCompat descriptionDownload = new MediaDescriptionCompat.Builder()
                .setMediaId("__MEDIA_ID_DOWNLOADED__")
                .setTitle(StringHelper.formatText(context.getResources().getString(R.string.library)))
                .setIconUri(libraryIconUri)
                .build();

        mediaItems.add(new MediaBrowserCompat.MediaItem(descriptionDownload, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        return mediaItems;

    }


    private List<MediaBrowserCompat.MediaItem> getDownloadedItems(Context context) {

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // at most 100 items are listed
        List<AudiobookDataRealm> downloaded = AudiobookQueries.getDownloadedAudiobooks(context);
        // Caps the list at 100 items: 250 downloaded books give the first 100, and 30 give all 30.
        // subList returns a view backed by the queried list, not a copy.
        List<AudiobookDataRealm> listedAudiobooks = downloaded.subList(0, Math.min(downloaded.size(), 100));

        for (AudiobookDataRealm audiobook : listedAudiobooks) {
            Bundle extras = new Bundle();
            // Tags each item with the ID of the node it was listed under, so the parent node can
            // be read from the item's extras.
            extras.putString("EXTRA", "__MEDIA_ID_DOWNLOADED__");

            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(audiobook.getId())
                    .setExtras(extras)
                    .setTitle(audiobook.getTitle())
                    .setSubtitle(audiobook.getAuthor())
                    .setIconUri(Uri.parse(audiobook.getCoverUrl()))
                    .build();
            // FLAG_PLAYABLE marks the item as a leaf to play, not a node to browse further.
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        return mediaItems;
    }



    private List<MediaBrowserCompat.MediaItem> getUserItems(Context context) {

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        // at most 100 items are listed
        List<UserAudiobookDataRealm> userAudiobooks = AudiobookQueries.getUserAudiobooks(context);
        // Same 100-item cap as for downloaded books.
        List<UserAudiobookDataRealm> listedUserAudiobooks = userAudiobooks.subList(0, Math.min(userAudiobooks.size(), 100));

        for (UserAudiobookDataRealm userAudiobook : listedUserAudiobooks) {
            Bundle extras = new Bundle();
            extras.putString("EXTRA", "__MEDIA_ID_NEW__");

            // The item takes the ID of the linked audiobook rather than of the user record, so a
            // book can carry the same media ID here and in the downloaded list.
            AudiobookDataRealm audiobook = userAudiobook.getAudiobook();
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(audiobook.getId())
                    .setExtras(extras)
                    .setTitle(audiobook.getTitle())
                    .setSubtitle(audiobook.getAuthor())
                    .setIconUri(Uri.parse(audiobook.getCoverUrl()))
                    .build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        return mediaItems;
    }

    private List<MediaBrowserCompat.MediaItem> getRecentItems(Context context) {

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        UserAudiobookDataRealm userAudiobookDataRealm = AudiobookQueries.getLastUserAudiobook(context);
        // When there is no last audiobook the result is an empty list rather than null.
        if(userAudiobookDataRealm == null) return mediaItems;
        // A single Bundle is created outside the loop, so every section item shares the same
        // extras object.
        Bundle extras = new Bundle();
        extras.putString("EXTRA", "__MEDIA_ID_CONTINUE__");

        for(SectionDataRealm sectionDataRealm: userAudiobookDataRealm.getAudiobook().getSections()) {

            // The same drawable is decoded again on each pass, and the icon is set as a bitmap,
            // not a URI.
            Bitmap artworkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.audiobook_player_button_off);

            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(sectionDataRealm.getId())
                    .setExtras(extras)
                    .setTitle(sectionDataRealm.getTitle())
                    .setSubtitle(userAudiobookDataRealm.getAudiobook().getTitle())
                    .setIconBitmap(artworkBitmap)
                    .build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        return mediaItems;
    }

    private Uri getResourceUri(Context context, int resourceId) {
        return Uri.parse(String.format("android.resource://%s/%s/%s",
                context.getResources().getResourcePackageName(resourceId),
                context.getResources().getResourceTypeName(resourceId),
                context.getResources().getResourceEntryName(resourceId)
        ));
    }


    /**
     * Any media ID that matches none of the four keys, including null, returns an empty list. Each
     * call returns a new list.
     */
    public List<MediaBrowserCompat.MediaItem> getChildren(String mediaId, Context context) {

        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

        if ("__RECENT__".equals(mediaId)) {
            mediaItems.addAll(getRecentItems(context));

        } else if ("__ROOT__".equals(mediaId)) {
            mediaItems.addAll(getRootItems(context));

        } else if ("__MEDIA_ID_NEW__".equals(mediaId)) {

            // The time is stored before the user audiobooks are queried.
            newItemsTime = Calendar.getInstance();

            mediaItems.addAll(getUserItems(context));

        }else if("__MEDIA_ID_DOWNLOADED__".equals(mediaId)){
            mediaItems.addAll(getDownloadedItems(context));
        }

        return mediaItems;

    }

    public boolean isInitialized() {
        // True only while the state field holds INITIALIZED.
        return state == State.INITIALIZED;
    }

    enum State {
        NON_INITIALIZED, INITIALIZING, INITIALIZED
    }
}
