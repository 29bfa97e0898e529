package callbacks;

/**
 * Called once when a step, such as opening a book or showing an ad, is done.
 */
public interface Callback {
    void onComplete();
}
