/*
 * Holds one book's fields for Realm storage and for Parcel transport. The Parcel constructor reads
 * the fields back in exactly the order writeToParcel writes them, with the sections last as a
 * typed list of SectionDataRealm. Adding a field therefore means changing both methods in step.
 * The book's download state is worked out from its sections each time it is asked for. Equality
 * and hashing use only the identifier, not the primary key.
 */
package audiobook.realmdata;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A book as the lists, the book screen and the player use it, stored by its key. It travels in
 * intents with its sections, and two books are equal when their identifiers are.
 */
public class AudiobookDataRealm extends RealmObject implements Parcelable {

    /**
     * The collectors set this to the same value as identifier.
     */
    @PrimaryKey
    private String key;
    private String identifier;
    private String title;
    private String author;
    private String description;
    private String url;
    private String coverUrl;
    private String JSONAdress;
    private String site;
    private RealmList<SectionDataRealm> sections;
    /**
     * Filled by RealmStore.getBookmarkedBooks for the bookmark cards; not stored.
     */
    @Ignore
    private List<BookmarkDataRealm> bookmarkList = new ArrayList<>();

    public AudiobookDataRealm() {
    }

    protected AudiobookDataRealm(Parcel in) {
        key = in.readString();
        identifier = in.readString();
        title = in.readString();
        author = in.readString();
        description = in.readString();
        url = in.readString();
        coverUrl = in.readString();
        JSONAdress = in.readString();
        site = in.readString();
        // A new RealmList is filled here, so a book read from a parcel is a new, unmanaged object
        // with new section objects.
        sections = new RealmList<>();
        in.readTypedList(sections, SectionDataRealm.CREATOR);
    }

    public static final Creator<AudiobookDataRealm> CREATOR = new Creator<AudiobookDataRealm>() {
        @Override
        public AudiobookDataRealm createFromParcel(Parcel in) {
            return new AudiobookDataRealm(in);
        }

        @Override
        public AudiobookDataRealm[] newArray(int size) {
            return new AudiobookDataRealm[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(identifier);
        dest.writeString(title);
        dest.writeString(author);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(coverUrl);
        dest.writeString(JSONAdress);
        dest.writeString(site);
        dest.writeTypedList(sections);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * 2 when every section is downloaded, 1 while any section is downloading, else 0 (also for a
     * book without sections).
     */
    public int getDownloadState() {
        // With no sections there is nothing downloaded, so the answer is 0.
        if (sections == null || sections.isEmpty()) {
            return 0;
        }
        boolean allDownloaded = true;
        for (SectionDataRealm section : sections) {
            // One downloading section decides at once, even if later sections are downloaded.
            if (section.getDownloadState() == 1) {
                return 1;
            }
            allDownloaded &= section.getDownloadState() == 2;
        }
        // Sections [2, 2] give 2; [2, 0] give 0, because one section that is not downloaded clears
        // allDownloaded.
        return allDownloaded ? 2 : 0;
    }

    /**
     * Drops bracketed parts such as " (version 2)" from the title.
     */
    public void removeBracketFromTitle() {
        if (title != null) {
            // Each bracketed run is removed along with the whitespace before it, then the ends are
            // trimmed: "Emma (Version 2) " becomes "Emma".
            title = title.replaceAll("\\s*\\([^)]*\\)", "").trim();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Key, title and every other field are ignored. Two books whose identifiers are both null
        // are equal.
        return o instanceof AudiobookDataRealm && Objects.equals(identifier, ((AudiobookDataRealm) o).identifier);
    }

    @Override
    public int hashCode() {
        // Uses the same single field as equals, so hash sets and maps treat books with the same
        // identifier as one.
        return Objects.hashCode(identifier);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getJSONAdress() {
        return JSONAdress;
    }

    public void setJSONAdress(String JSONAdress) {
        this.JSONAdress = JSONAdress;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public RealmList<SectionDataRealm> getSections() {
        return sections;
    }

    public void setSections(RealmList<SectionDataRealm> sections) {
        this.sections = sections;
    }

    /**
     * bookmarkList is not written to the parcel, so a book read from an intent has an empty list.
     */
    public List<BookmarkDataRealm> getBookmarkList() {
        return bookmarkList;
    }
}
