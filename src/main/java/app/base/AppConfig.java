package app.base;

/**
 * App-wide constants.
 */
public class AppConfig {

    /**
     * Log tag of the app's shared code.
     */
    public static final String TAG = "Notes";
}
