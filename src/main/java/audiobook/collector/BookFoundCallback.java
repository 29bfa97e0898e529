package audiobook.collector;

import audiobook.realmdata.AudiobookDataRealm;

/**
 * Hears of each book that a collector finds.
 */
public interface BookFoundCallback {
    void onBookFound(AudiobookDataRealm book);
}
