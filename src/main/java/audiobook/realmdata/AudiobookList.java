/*
 * Realm-stored list of books under a unique name; Realm uses the no-argument constructor, the
 * other keeps the given list as is, and callers read the books through getAudiobooks.
 */
package audiobook.realmdata;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A named list of books kept between starts, such as "RECOMMENDED".
 */
public class AudiobookList extends RealmObject {

    @PrimaryKey
    private String name;
    /**
     * Starts empty, so a row made without a list has no null book list.
     */
    private RealmList<AudiobookDataRealm> audiobooks = new RealmList<>();

    public AudiobookList() {
    }

    public AudiobookList(String name, RealmList<AudiobookDataRealm> audiobooks) {
        this.name = name;
        this.audiobooks = audiobooks;
    }

    public RealmList<AudiobookDataRealm> getAudiobooks() {
        return audiobooks;
    }
}
