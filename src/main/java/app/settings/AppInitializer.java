/*
 * Sets up the app's data at start-up. On the calling thread it loads the font, initialises the
 * GreenDao database manager, then has the folder, second folder, category and drive managers load
 * their data in that order, and logs completion. First-launch work then goes to a background task.
 * While the key_first_start flag is still set, that task clears the flag and imports the welcome
 * notes into the default folder, plus an introduction for Chinese locales. Once the import
 * returns, it posts a refresh_preview_list event on the default EventBus.
 */
package app.settings;

import android.content.Context;

import androidx.annotation.NonNull;

import com.telvira.android.entity.FolderEntity;

import java.util.Locale;

import app.notes.text.CategoryManager;
import app.notes.text.DriveManager;
import app.notes.text.FolderManager;
import app.notes.text.FolderManager2;
import app.notes.text.FontManager;
import app.log.AppLog;
import app.note.query.GreenDaoManager;
import app.util.AssetHelper;
import app.event.MessageEvent;
import org.greenrobot.eventbus.EventBus;
import app.task.AsyncTaskRunner;
import app.util.PreferenceUtils;

public abstract class AppInitializer {

    private static void initializeFolder(@NonNull Context context, @NonNull FolderEntity folderEntity) {
        AssetHelper.importWelcome(context, folderEntity);
        // Load the introduction only for Chinese display languages.
        Locale locale = Locale.getDefault();
        // Only the language part of each locale is compared, so zh with any region, e.g. zh_HK,
        // matches; all other languages get the welcome notes alone.
        if (Locale.SIMPLIFIED_CHINESE.getDisplayLanguage().equals(locale.getDisplayLanguage()) ||
                Locale.TRADITIONAL_CHINESE.getDisplayLanguage().equals(locale.getDisplayLanguage())) {
            AssetHelper.importIntroduction(context, folderEntity);
        }
    }

    public static void initialize(@NonNull final Context context) {
        // Load font first.
        FontManager.loadFont(context);
        GreenDaoManager.getInstance().init(context);

        // Try to parse folders.
        final FolderManager folderManager = FolderManager.getInstance();
        folderManager.loadFolders();
        // Try to parse folders.
        FolderManager2 folderManager2 = FolderManager2.getInstance();
        folderManager2.loadFromDatabase();
        // Try to parse categories.
        CategoryManager categoryManager = CategoryManager.getInstance();
        categoryManager.loadCategories();
        // Try to parse drives.
        DriveManager driveManager = DriveManager.getInstance();
        driveManager.loadDrives();

        // Log info.
        AppLog.logMessage("Initializer", "initialize is ok...");

        // Doing other tasks in the background thread.
        AsyncTaskRunner.execute((Runnable) () -> {
            // Initialize welcome note if necessary.
            if (PreferenceUtils.getBoolean("key_first_start", true)) {
                // The flag is cleared before importing, so if the import throws, the next start
                // does not retry it and no refresh event is posted.
                PreferenceUtils.putBoolean("key_first_start", false);
                // loadFolders returned on the calling thread before this task was queued, so the
                // default folder is read only after the folders have been loaded.
                initializeFolder(context, folderManager.getDefaultFolder());
                // Post message.
                EventBus.getDefault().post(new MessageEvent("refresh_preview_list"));
            }
        });
    }
}
