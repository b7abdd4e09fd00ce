/*
 * Keeps one user-chosen document-tree Uri across restarts by taking a persistable read/write grant
 * and saving the Uri string under key_persistable_directory_tree_uri. getTreeUri reads that string
 * back, and removeTreeUri releases the grant and blanks the stored value.
 */
package app.mediastore;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.log.AppLog;
import app.util.PreferenceUtils;

public abstract class PersistableUriHelper {
    public static Uri persistTreeUri(@NonNull Context context, @NonNull Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        // Both read and write grants are taken, matching the flags released in removeTreeUri.
        int sourceFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        try {
            contentResolver.takePersistableUriPermission(uri, sourceFlags);
            // Saved only when taking the grant did not throw; either way the given uri is returned
            // unchanged.
            PreferenceUtils.putString("key_persistable_directory_tree_uri", uri.toString());
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return uri;
    }

    /**
     * Only content Uris can be opened as documents; anything else is not a usable location.
     */
    public static boolean isInvalidLocation(Uri uri) {
        return null == uri || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    /**
     * The stored tree Uri, or the Uri.EMPTY constant itself when none is stored.
     */
    public static Uri getTreeUri(@NonNull Context context) {
        String uri = PreferenceUtils.getString("key_persistable_directory_tree_uri", "");
        return uri.isEmpty() ? Uri.EMPTY : Uri.parse(uri);
    }

    public static void removeTreeUri(@NonNull Context context, @NonNull Uri uri) {
        try {
            context.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Runs even if releasing the grant failed, so getTreeUri returns Uri.EMPTY afterwards.
        PreferenceUtils.putString("key_persistable_directory_tree_uri", "");
    }
}
