package app.mediastore;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import app.log.AppLog;

/**
 * Opens the system document picker (storage access framework). The picked or created document
 * comes back to the activity's onActivityResult under the given request code.
 */
public abstract class FilePickerHelper {

    public static void openDocument(Activity activity, int requestCode, boolean multiple, String mimeType) {
        openDocumentOfTypes(activity, requestCode, multiple, new String[]{mimeType});
    }

    /**
     * With more than one type the picker offers any of them.
     */
    public static void openDocumentOfTypes(Activity activity, int requestCode, boolean multiple, String[] mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (mimeTypes.length == 1) {
            intent.setType(mimeTypes[0]);
        } else {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        startPicker(activity, intent, requestCode);
    }

    /**
     * Lets the user choose where a new document named fileName is created.
     */
    public static void createDocument(Activity activity, int requestCode, String mimeType, String fileName) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        startPicker(activity, intent, requestCode);
    }

    /**
     * Sharing a file means saving it to a document the user creates.
     */
    public static void shareFile(Activity activity, int requestCode, String mimeType, String fileName) {
        createDocument(activity, requestCode, mimeType, fileName);
    }

    private static void startPicker(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            AppLog.logException(e);
        }
    }
}
