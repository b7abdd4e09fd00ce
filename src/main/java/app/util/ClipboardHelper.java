/*
 * Puts an image file or a piece of text on the system primary clipboard, replacing what was there.
 * Missing files and empty text are skipped, and exceptions from the clipboard service are logged.
 */
package app.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import app.log.AppLog;

import java.io.File;

public abstract class ClipboardHelper {

    public static void copyImageToClipboard(Context context, File image) {
        if (image.exists()) {
            ContentValues values = new ContentValues(2);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATA, image.getAbsolutePath());
            try {
                Uri uri = UriProvider.getUri(context, image);
                // The clip holds a content URI from UriProvider rather than a file path, so apps
                // that paste it read the image through the content resolver.
                ClipData clipData = ClipData.newUri(context.getContentResolver(), "URI", uri);
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(clipData);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    public static void copyTextToClipboard(Context context, CharSequence text) {
        // TextUtils.isEmpty treats null and "" alike, so neither one touches the clipboard.
        if (!TextUtils.isEmpty(text)) {
            try {
                ClipData clipData = ClipData.newPlainText("label", text);
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(clipData);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
}
