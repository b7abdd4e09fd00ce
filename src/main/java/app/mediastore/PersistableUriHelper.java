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
        int sourceFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        try {
            contentResolver.takePersistableUriPermission(uri, sourceFlags);
            PreferenceUtils.putString("key_persistable_directory_tree_uri", uri.toString());
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return uri;
    }
}
