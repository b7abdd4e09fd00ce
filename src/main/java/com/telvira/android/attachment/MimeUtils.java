/*
 * Resolves MIME types for URIs and files and sorts them into broad media groups. File and path
 * inputs are turned into URIs and go through getMimeType. matchesCategory then tests that result
 * by its top-level type, or, for ZIP, by exact match.
 */
package com.telvira.android.attachment;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.telvira.android.helper.UriUtils;
import app.log.AppLog;

import java.io.File;

public class MimeUtils {

    /**
     * Compares only the part before the first slash, case-sensitively: "image/png" and
     * "image/jpeg" both give "image" and match. Null, empty or slash-less input returns false.
     */
    public static boolean isSameMimeGroup(String mime1, String mime2) {
        if (TextUtils.isEmpty(mime1) || TextUtils.isEmpty(mime2)) {
            return false;
        }
        if (!mime1.contains("/") || !mime2.contains("/")) {
            return false;
        }
        return mime1.substring(0, mime1.indexOf("/")).equals(mime2.substring(0, mime2.indexOf("/")));
    }


    public static String getMimeType(Context context, Uri uri) {
        String mime;
        try {
            if ("content".equals(uri.getScheme())) {
                mime = context.getContentResolver().getType(uri);
            } else {
                String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            }
        } catch (Exception e) {
            AppLog.logException(e);
            mime = "*/*";
        }
        return mime;
    }

    public static String getMimeType(Context context, File path) {
        return getMimeType(context, UriUtils.getFileUri(context, path));
    }

    public static boolean matchesCategory(Context context, Uri uri, MediaCategory category) {
        String mimeType = getMimeType(context, uri);
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }
        if (MediaCategory.AUDIO == category) {
            return mimeType.startsWith("audio");
        } else if (MediaCategory.IMAGE == category) {
            return mimeType.startsWith("image");
        } else if (MediaCategory.VIDEO == category) {
            return mimeType.startsWith("video");
        } else if (MediaCategory.ZIP == category) {
            return "application/zip".equalsIgnoreCase(mimeType);
        }
        return false;
    }

    public static boolean matchesFileCategory(Context context, File file, MediaCategory category) {
        return matchesCategory(context, UriUtils.getFileUri(context, file), category);
    }

    public static boolean matchesPathCategory(Context context, String path, MediaCategory category) {
        return matchesFileCategory(context, new File(path), category);
    }

    public enum MediaCategory {
        AUDIO, IMAGE, VIDEO, ZIP
    }
}
