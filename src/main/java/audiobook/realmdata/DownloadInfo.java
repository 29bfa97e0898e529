/*
 * Ties a DownloadManager reference to the section being downloaded, along with a try count and a
 * flag for whether the file belongs on the SD card; callers fill both of these through setters
 * after construction.
 */
package audiobook.realmdata;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A section queued with the system DownloadManager, stored by the manager's download reference.
 */
public class DownloadInfo extends RealmObject {

    @PrimaryKey
    private long downloadReference;
    private SectionDataRealm section;
    private int tries;
    private boolean shouldBeOnSD;

    public DownloadInfo() {
    }

    /**
     * Leaves tries at 0 and shouldBeOnSD false until their setters run.
     */
    public DownloadInfo(SectionDataRealm section, long downloadReference) {
        this.section = section;
        this.downloadReference = downloadReference;
    }

    public long getDownloadReference() {
        return downloadReference;
    }

    public SectionDataRealm getSection() {
        return section;
    }

    public void setTries(int tries) {
        this.tries = tries;
    }

    public void setShouldBeOnSD(boolean shouldBeOnSD) {
        this.shouldBeOnSD = shouldBeOnSD;
    }
}
