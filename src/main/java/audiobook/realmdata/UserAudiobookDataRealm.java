package audiobook.realmdata;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A listening history entry: where the book was left (section and time in it), when it was last
 * used and how much of it is done.
 */
public class UserAudiobookDataRealm extends RealmObject {

    @PrimaryKey
    private String key;
    private AudiobookDataRealm audiobookData;
    private int sectionNum;
    private long time;
    private long usedDate;
    private int completePercentage;

    public UserAudiobookDataRealm() {
    }

    public UserAudiobookDataRealm(String key, AudiobookDataRealm audiobookData, int sectionNum, long time,
            long usedDate, int completePercentage) {
        this.key = key;
        this.audiobookData = audiobookData;
        this.sectionNum = sectionNum;
        this.time = time;
        this.usedDate = usedDate;
        this.completePercentage = completePercentage;
    }

    public String getKey() {
        return key;
    }

    public AudiobookDataRealm getAudiobookData() {
        return audiobookData;
    }

    public int getSectionNum() {
        return sectionNum;
    }

    public long getTime() {
        return time;
    }

    public int getCompletePercentage() {
        return completePercentage;
    }
}
