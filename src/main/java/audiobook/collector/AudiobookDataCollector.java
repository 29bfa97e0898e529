package audiobook.collector;

import audiobook.realmdata.AudiobookDataRealm;
import audiobook.realmdata.SectionDataRealm;

/**
 * Base of the collectors: each book found goes to the found callback, the end of a collection to
 * the complete callback and a failure to the error callback. Once stopped, a collector reports
 * nothing more.
 */
public abstract class AudiobookDataCollector {

    public interface ErrorCollectingCallback {
        void onError(Exception error);
    }

    private BookFoundCallback bookFoundCallback;
    private Runnable collectingCompleteCallback;
    private ErrorCollectingCallback errorCollectingCallback;
    private volatile boolean collectingStopped;

    public void setOnBookFoundCallback(BookFoundCallback callback) {
        bookFoundCallback = callback;
    }

    public void setOnCollectingCompleteCallback(Runnable callback) {
        collectingCompleteCallback = callback;
    }

    public void setErrorCollectingCallback(ErrorCollectingCallback callback) {
        errorCollectingCallback = callback;
    }

    public void stopCollecting() {
        collectingStopped = true;
    }

    public boolean isCollectingStopped() {
        return collectingStopped;
    }

    protected void reportBook(AudiobookDataRealm book) {
        BookFoundCallback callback = bookFoundCallback;
        if (!collectingStopped && callback != null) {
            callback.onBookFound(book);
        }
    }

    protected void reportComplete() {
        Runnable callback = collectingCompleteCallback;
        if (!collectingStopped && callback != null) {
            callback.run();
        }
    }

    protected void reportError(Exception error) {
        ErrorCollectingCallback callback = errorCollectingCallback;
        if (!collectingStopped && callback != null) {
            callback.onError(error);
        }
    }

    /**
     * A section of a book: the file name is the last part of its audio URL, and the play time in
     * seconds is read from a length such as "1:02:03", "51:20" or "3079.5".
     */
    protected static SectionDataRealm newSection(String title, String audioUrl, String length) {
        SectionDataRealm section = new SectionDataRealm();
        section.setTitle(title);
        section.setAudioUrl(audioUrl);
        section.setFilename(audioUrl.substring(audioUrl.lastIndexOf('/') + 1));
        int seconds = 0;
        if (length != null) {
            for (String part : length.split(":")) {
                seconds = seconds * 60 + (int) Double.parseDouble(part);
            }
        }
        section.setPlaytime(seconds);
        return section;
    }
}
