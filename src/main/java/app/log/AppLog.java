package app.log;

/**
 * Logging calls; both methods do nothing in this build.
 */
public abstract class AppLog {

    /**
     * Arguments are never read, so null is accepted.
     */
    public static void logException(Throwable throwable) {
    }

    public static void logMessage(String classPath, String message) {
    }
}
