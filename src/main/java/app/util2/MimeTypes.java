/*
 * Resolves a MIME type for a Uri, File or path and tests it against coarse categories. File and
 * path inputs become a Uri through UriProvider and end up in getMimeTypeFromUri. There, content
 * Uris ask the ContentResolver, and other Uris look up the URL's extension in MimeTypeMap.
 * Category checks compare the type's prefix for audio, image, video and text, and compare the
 * exact type for JSON, PDF and ZIP.
 */
package app.util2;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import app.log.AppLog;
import app.util.UriProvider;

import java.io.File;

public abstract class MimeTypes {

    public static String getMimeTypeFromUri(Context context, Uri uri) {
        String mimeType;
        try {
            // Non-content schemes fall through to the extension lookup, where a missing or unknown
            // extension gives null.
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                ContentResolver cr = context.getContentResolver();
                mimeType = cr.getType(uri);
            } else {
                String fileExtension = MimeTypeMap
                        .getFileExtensionFromUrl(uri.toString());
                // Lowercased so an upper-case extension such as "JPG" is looked up as "jpg".
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                        fileExtension.toLowerCase());
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
            // Any failure maps to the wildcard type, which matches no category below because it
            // has none of the prefixes or exact types tested.
            mimeType = "*/*";
        }
        return mimeType;
    }

    public static String getMimeTypeFromFile(Context context, File file) {
        return getMimeTypeFromUri(context,
                UriProvider.getUriForFile(context, file));
    }

    public static String getMimeTypeFromPath(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            // An empty or null path returns the wildcard without building a File or a Uri.
            return "*/*";
        }
        return getMimeTypeFromFile(context, new File(path));
    }

    public static boolean matchesCategoryUri(Context context,Uri uri, MimeCategory type) {
        String mimeType = getMimeTypeFromUri(context,uri);
        // A null type from either lookup path counts as no match.
        if (TextUtils.isEmpty(mimeType))
            return false;
        else {
            // Prefix tests are case-sensitive, unlike the equalsIgnoreCase checks used for JSON,
            // PDF and ZIP.
            if(MimeCategory.AUDIO == type){
                return mimeType.startsWith("audio");
            } else if(MimeCategory.IMAGE == type){
                return mimeType.startsWith("image");
            } else if(MimeCategory.VIDEO == type){
                return mimeType.startsWith("video");
            }
            else if(MimeCategory.TEXT == type){
                return mimeType.startsWith("text");
            }
            else if(MimeCategory.JSON == type){
                return "application/json".equalsIgnoreCase(mimeType);
            }
            else if(MimeCategory.PDF == type){
                return "application/pdf".equalsIgnoreCase(mimeType);
            }
            else if(MimeCategory.ZIP == type){
                return "application/zip".equalsIgnoreCase(mimeType);
            }
        }
        return false;
    }

    public static boolean matchesCategoryFile(Context context, File file, MimeCategory type) {
        return matchesCategoryUri(context,
                UriProvider.getUriForFile(context, file), type);
    }

    public static boolean matchesCategoryPath(Context context, String path, MimeCategory type) {
        // Unlike getMimeTypeFromPath, there is no empty check here, so an empty path still becomes
        // a File and goes through UriProvider.
        return matchesCategoryFile(context,
                new File(path), type);
    }

    public enum MimeCategory {
        AUDIO, IMAGE, VIDEO, JSON, TEXT, PDF, ZIP
    }
}
