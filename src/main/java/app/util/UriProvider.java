package app.util;

import android.content.Context;
import android.net.Uri;

import com.telvira.android.helper.UriUtils;

import java.io.File;

/** Content Uris for the app's files, through UriUtils' FileProvider. */
public abstract class UriProvider {

    public static Uri getUriForFile(Context context, File file) {
        return UriUtils.getFileUri(context, file);
    }

    public static Uri getUri(Context context, File file) {
        return UriUtils.getFileUri(context, file);
    }
}
