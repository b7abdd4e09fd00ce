package app.util;

import android.net.Uri;
import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Web addresses in text, and the file name a web address points at.
 */
public abstract class FileNameResolver {

    /** A web address (http, https or a bare domain). */
    public static final Pattern URL_PATTERN = Patterns.WEB_URL;
    public static final Pattern pattern = URL_PATTERN;

    /**
     * The last segment of the address's path, e.g. "a.png" for "https://x.org/img/a.png?s=1";
     * null when the path has none.
     */
    public static String resolveFileName(String path) {
        return Uri.parse(path).getLastPathSegment();
    }
}
