package app.shared.core.manager;

import android.content.Context;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ApplicationVersionSignature;
import com.bumptech.glide.signature.ObjectKey;
import com.telvira.android.application.BaseApplication;

import java.io.File;
import java.util.Arrays;

/**
 * Signatures for the image cache. Cached images are keyed to the app's version, so an update
 * decodes them afresh, and a file's key also holds its last-modified time, so a file written again
 * under the same path is not served from the cache.
 */
public final class ImageCacheManager {

    private ImageCacheManager() {
    }

    public static Key getSignature() {
        return ApplicationVersionSignature.obtain(BaseApplication.getInstance());
    }

    /** The app's version together with the file's last-modified time (0 for a missing file). */
    public static Key getSignature(Context context, String path) {
        return new ObjectKey(Arrays.asList(ApplicationVersionSignature.obtain(context), new File(path).lastModified()));
    }
}
