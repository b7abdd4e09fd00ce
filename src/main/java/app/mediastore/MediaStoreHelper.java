/*
 * Copies files or bitmaps into the shared MediaStore collections through the ContentResolver and
 * returns the new content Uri. Each save inserts a row of ContentValues, opens an output stream on
 * the returned Uri and writes the data; saveFile serves both images and videos. Exceptions are
 * logged rather than thrown, so callers must handle a null result.
 */
package app.mediastore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;

import app.log.AppLog;
import app.util.FileUtils2;
import app.util2.DateFormatUtils;
import app.util2.MimeTypes;

import java.io.File;
import java.io.OutputStream;

public abstract class MediaStoreHelper {

    /**
     * Asks DocumentFile for the name behind a single-document Uri.
     */
    public static String getDisplayName(@NonNull Context context, @NonNull Uri uri) {
        return DocumentFile.fromSingleUri(context, uri).getName();
    }

    /**
     * Returns null if the copy fails, since the inserted row is then deleted. If insert or the
     * final update throws, the Uri is returned as it stood, possibly null.
     */
    public static Uri saveFileToDownloads(@NonNull Context context, @NonNull File file) {
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypes.getMimeTypeFromFile(context, file));
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // IS_PENDING 1 hides the entry from other apps while bytes are written; the update
            // after the copy resets it to 0.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            ContentResolver contentResolver = context.getContentResolver();
            // On API level Q (29) and up the row goes into MediaStore.Downloads; below that
            // RELATIVE_PATH is set and the generic Files collection is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = contentResolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
            } else {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                uri = contentResolver.insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
            }
            try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                FileUtils2.copyFileToStream(file, outputStream);
            } catch (Exception e) {
                AppLog.logException(e);
                contentResolver.delete(uri, null, null);
                return null;
            }
            // Clears the earlier columns so the update changes only IS_PENDING.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            contentResolver.update(uri, values, null, null);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return uri;
    }

    public static Uri saveBitmapToImages(@NonNull Context context, @NonNull Bitmap src) {
        Uri uri = null;
        try {
            // Names the image by a millisecond timestamp plus the lower-cased format name, giving
            // a title ending in .jpeg.
            StringBuilder builder = new StringBuilder(DateFormatUtils.formatWithPattern(System.currentTimeMillis(), "yyyy-MM-dd'T'HH-mm-ss-SSS"));
            builder.append(".").append(Bitmap.CompressFormat.JPEG.toString().toLowerCase());
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, builder.toString());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            ContentResolver contentResolver = context.getContentResolver();
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            AppLog.logMessage("MediaStoreHelper", "uri is " + uri + ", values is " + values);
            // Writes JPEG at quality 100. A write failure is only logged and the inserted Uri is
            // still returned.
            try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                src.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return uri;
    }

    public static Uri saveFileToImages(@NonNull Context context, @NonNull File file) {
        return saveFile(context, file, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Shared by saveFileToImages and saveFileToVideos. A failed copy deletes the inserted row and
     * returns null; a failure before that returns whatever Uri was obtained.
     */
    private static Uri saveFile(@NonNull Context context, @NonNull File file, @NonNull Uri collection) {
        Uri uri = null;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypes.getMimeTypeFromFile(context, file));
            ContentResolver contentResolver = context.getContentResolver();
            uri = contentResolver.insert(collection, values);
            AppLog.logMessage("MediaStoreHelper", "uri is " + uri + ", values is " + values);
            try (OutputStream outputStream = contentResolver.openOutputStream(uri)) {
                FileUtils2.copyFileToStream(file, outputStream);
            } catch (Exception e) {
                AppLog.logException(e);
                contentResolver.delete(uri, null, null);
                return null;
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return uri;
    }

    public static Uri saveFileToVideos(@NonNull Context context, @NonNull File file) {
        return saveFile(context, file, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }
}
