package app.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.log.AppLog;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionHelper {
    /**
     * Used below Android 13. From API 33 (TIRAMISU) the granular media permissions replace these.
     */
    public final static String[] READ_STORAGE_PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public final static String[] MEDIA_PERMISSIONS = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO};

    /**
     * Callback interface.
     */
    public interface PermissionCallback extends ActivityCompat.OnRequestPermissionsResultCallback {
        /**
         * On permission granted.
         *
         * @param requestCode request code.
         * @param permissions permissions granted.
         */
        void onPermissionsGranted(int requestCode, @NonNull List<String> permissions);

        /**
         * On permission denied.
         *
         * @param requestCode request code.
         * @param permissions permissions denied.
         */
        void onPermissionsDenied(int requestCode, @NonNull List<String> permissions);
    }

    public static String[] getStoragePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? MEDIA_PERMISSIONS : READ_STORAGE_PERMISSIONS;
    }

    /**
     * Check if all the specified permissions are granted.
     *
     * @param context     context.
     * @param permissions permissions ex:{@link Manifest.permission#READ_EXTERNAL_STORAGE}
     * @return true if all the specified permissions are granted, false otherwise.
     */
    public static boolean hasPermissions(@NonNull Context context, @NonNull String... permissions) {
        // An empty permission list returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Dispatch the granted and denied permissions to the callbacks.
     *
     * @param requestCode        request code.
     * @param permissions        permissions, ex:{@link Manifest.permission#READ_EXTERNAL_STORAGE}.
     * @param grantResults       grant results, ex:{@link PackageManager#PERMISSION_GRANTED}.
     * @param permissionCallback permission callback.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, @NonNull int[] grantResults, @NonNull Object... permissionCallback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();

        try {
            // Assumes grantResults runs parallel to permissions. A shorter grantResults or a null
            // permissions array throws, and the catch below logs it without invoking any callback.
            // An empty result invokes neither callback.
            for (int i = 0; i < permissions.length; i++) {
                String perm = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(perm);
                } else {
                    denied.add(perm);
                }
            }

            // Arguments that are not PermissionCallback are skipped. For a mixed result, each
            // callback gets onPermissionsGranted and then onPermissionsDenied. All callbacks share
            // the same two list instances.
            for (Object object : permissionCallback) {
                if (!granted.isEmpty()) {
                    if (object instanceof PermissionCallback) {
                        ((PermissionCallback) object).onPermissionsGranted(requestCode, granted);
                    }
                }
                if (!denied.isEmpty()) {
                    if (object instanceof PermissionCallback) {
                        ((PermissionCallback) object).onPermissionsDenied(requestCode, denied);
                    }
                }
            }
        } catch (Exception exception) {
            // Also catches exceptions thrown by a callback. Callbacks after the one that threw are
            // not invoked.
            AppLog.logException(exception);
        }
    }

    /**
     * Request permissions.
     *
     * @param activity    activity.
     * @param requestCode request code.
     * @param permissions permissions, ex:{@link Manifest.permission#READ_EXTERNAL_STORAGE}.
     */
    public static void requestPermissions(@NonNull Activity activity, int requestCode, @NonNull String... permissions) {
        try {
            // The outcome arrives later through the activity's permission result callback, not
            // from this call.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } catch (Exception exception) {
            // Failures are logged only and not rethrown, so the caller gets no signal that the
            // request was not made.
            AppLog.logException(exception);
        }
    }

    /**
     * True when storage access is granted; otherwise asks for it and returns false.
     */
    public static boolean checkPermissions(@NonNull Activity activity) {
        if (hasPermissions(activity, getStoragePermissions())) {
            return true;
        }
        requestPermissions(activity, 10025, getStoragePermissions());
        return false;
    }

    /**
     * Shows the rationale, then requests as requestPermissions(activity, requestCode, permissions).
     */
    public static void requestPermissions(@NonNull Activity activity, String rationale, int requestCode, @NonNull String... permissions) {
        Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
        requestPermissions(activity, requestCode, permissions);
    }
}
