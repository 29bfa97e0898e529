package logging;

/**
 * Takes the app's event messages (see core.AppUtils.logEvent).
 */
public interface Logger {
    void log(String message);
}
