/*
 * Keeps one section both as a Realm row and as a Parcelable, so it can pass between Android
 * components. Equality and hashing use only the audio URL. Download state changes can send a
 * broadcast. The file helpers check for and delete the file at filePath without touching the
 * state.
 */
package audiobook.realmdata;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.util.Objects;

/**
 * One audio file of a book, stored by its audio URL. Download state: 0 not downloaded, 1
 * downloading, 2 downloaded; a downloaded file lies at filePath.
 */
public class SectionDataRealm extends RealmObject implements Parcelable {

    @PrimaryKey
    private String audioUrl;
    private String title;
    private String filename;
    private int playtime;
    private String audiobookKey;
    private String filePath;
    private int downloadState;

    public SectionDataRealm() {
    }

    /**
     * Reads the fields in exactly the order and types that writeToParcel writes them; a new field
     * must go at the same place in both, or every later field gets the wrong value.
     */
    protected SectionDataRealm(Parcel in) {
        audioUrl = in.readString();
        title = in.readString();
        filename = in.readString();
        playtime = in.readInt();
        audiobookKey = in.readString();
        filePath = in.readString();
        downloadState = in.readInt();
    }

    /**
     * Parcel uses this to rebuild sections, and to make typed arrays of them.
     */
    public static final Creator<SectionDataRealm> CREATOR = new Creator<SectionDataRealm>() {
        @Override
        public SectionDataRealm createFromParcel(Parcel in) {
            return new SectionDataRealm(in);
        }

        @Override
        public SectionDataRealm[] newArray(int size) {
            return new SectionDataRealm[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(audioUrl);
        dest.writeString(title);
        dest.writeString(filename);
        dest.writeInt(playtime);
        dest.writeString(audiobookKey);
        dest.writeString(filePath);
        dest.writeInt(downloadState);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    /**
     * With notify, the book lists hear of the change through the "COMPLETE_ACTION" broadcast that
     * they listen to.
     */
    public void setDownloadState(int downloadState, Context context, boolean notify) {
        // The broadcast carries no data, so each receiver must read the state again itself.
        this.downloadState = downloadState;
        if (notify) {
            context.sendBroadcast(new Intent("COMPLETE_ACTION"));
        }
    }

    /**
     * Only sets the state; without notify the context goes unused.
     */
    public void setDownloadState(int downloadState, Context context) {
        setDownloadState(downloadState, context, false);
    }

    public boolean fileExist() {
        // False both when no path was ever set and when the file is gone; the state and the file
        // on disk are separate, so a state of 2 with no file can happen after deleteFromDisk.
        return filePath != null && new File(filePath).exists();
    }

    /**
     * Deletes the downloaded file only; the download state is left to the caller.
     */
    public void deleteFromDisk() {
        if (filePath != null) {
            // The result of delete is ignored and filePath is kept, so afterwards only fileExist
            // shows that the file is gone.
            new File(filePath).delete();
        }
    }

    /**
     * Sections are equal when their audio URLs are, so a stored copy matches the shown one.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof SectionDataRealm && Objects.equals(audioUrl, ((SectionDataRealm) o).audioUrl);
    }

    @Override
    public int hashCode() {
        // Built from the URL alone to match equals; a null URL hashes to 0.
        return Objects.hashCode(audioUrl);
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getPlaytime() {
        return playtime;
    }

    public void setPlaytime(int playtime) {
        this.playtime = playtime;
    }

    public String getAudiobookKey() {
        return audiobookKey;
    }

    public void setAudiobookKey(String audiobookKey) {
        this.audiobookKey = audiobookKey;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(File file) {
        // Stores the absolute path, so a relative File is resolved against the working directory
        // at call time.
        this.filePath = file.getAbsolutePath();
    }

    public int getDownloadState() {
        return downloadState;
    }
}
