/*
 * Opens streams for thumbnail images named by content URIs. openThumbnailStream asks uriQuery for
 * a row and takes its first column as a file path. It then checks through fileHelper that the file
 * exists and is non-empty, and opens it as a file URI with the content resolver. It returns null
 * when any of these steps finds nothing. loadThumbnail instead opens the URI directly and hands
 * the stream, the files list and the array pool to ThumbDecoder.getOrientation, returning -1 on
 * failure.
 */
package app.thumbnail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import app.decoder.ThumbDecoder;
import app.memory.ArrayPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class ThumbStreamOpener {
    /**
     * Shared by every instance built with the four-argument constructor.
     */
    private static final FileHelper DEFAULT_FILE_HELPER = new FileHelper();

    private final FileHelper fileHelper;
    private final UriQuery uriQuery;
    private final ArrayPool arrayPool;
    private final ContentResolver contentResolver;
    private final List files;

    ThumbStreamOpener(List files, UriQuery uriQuery, ArrayPool arrayPool, ContentResolver contentResolver) {
        this(files, DEFAULT_FILE_HELPER, uriQuery, arrayPool, contentResolver);
    }

    ThumbStreamOpener(List files, FileHelper fileHelper, UriQuery uriQuery, ArrayPool arrayPool, ContentResolver contentResolver) {
        this.fileHelper = fileHelper;
        this.uriQuery = uriQuery;
        this.arrayPool = arrayPool;
        this.contentResolver = contentResolver;
        this.files = files;
    }

    @Nullable
    private String queryPath(Uri uri) {
        Cursor cursor = uriQuery.query(uri);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Only the first column of the first row is read; the finally block closes the
                    // cursor both on this return and when there are no rows.
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    private boolean isValidFile(File file) {
        // A zero-length file counts as invalid, so it yields a null stream instead of an empty
        // one.
        return fileHelper.exists(file) && 0 < fileHelper.length(file);
    }

    int loadThumbnail(Uri uri) {
        InputStream is = null;
        int orientation = -1;
        try {
            is = contentResolver.openInputStream(uri);
            orientation = ThumbDecoder.getOrientation(files, is, arrayPool);
        } catch (IOException | NullPointerException e) {
            // Failures are logged only when DEBUG logging is enabled for this tag; otherwise they
            // are swallowed and -1 is returned.
            if (Log.isLoggable("ThumbStreamOpener", Log.DEBUG)) {
                Log.d("ThumbStreamOpener", "Failed to open uri: " + uri, e);
            }
        } finally {
            if (is != null) {
                try {
                    // Close errors are ignored because the orientation has already been decided by
                    // this point.
                    is.close();
                } catch (IOException e) {
                    // Do nothing.
                }
            }
        }
        return orientation;
    }

    public InputStream openThumbnailStream(Uri uri) throws FileNotFoundException {
        String filePath = queryPath(uri);
        // Covers both a null path from queryPath and an empty string.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = fileHelper.get(filePath);
        if (!isValidFile(file)) {
            return null;
        }

        Uri fileUri = Uri.fromFile(file);
        try {
            return contentResolver.openInputStream(fileUri);
        } catch (NullPointerException e) {
            // A NullPointerException from the resolver is rethrown as the declared
            // FileNotFoundException, with the original as cause and both URIs in the message.
            FileNotFoundException fileNotFoundException = (FileNotFoundException) new FileNotFoundException("NPE opening uri: " + uri + " -> " + fileUri).initCause(e);
            throw fileNotFoundException;
        }
    }
}
