/*
 * Stores a bookmark under its key with a display name that can be renamed and a link to the
 * history entry that records the position; after construction, only the name can change.
 */
package audiobook.realmdata;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A named bookmark; its history entry holds the book, section and time.
 */
public class BookmarkDataRealm extends RealmObject {

    /**
     * Primary key: each stored bookmark needs its own distinct key.
     */
    @PrimaryKey
    private String key;
    private String name;
    private UserAudiobookDataRealm userAudiobookData;

    public BookmarkDataRealm() {
    }

    public BookmarkDataRealm(String key, String name, UserAudiobookDataRealm userAudiobookData) {
        this.key = key;
        this.name = name;
        this.userAudiobookData = userAudiobookData;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UserAudiobookDataRealm getUserAudiobookData() {
        return userAudiobookData;
    }
}
