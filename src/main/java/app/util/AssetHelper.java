/*
 * Reads bundled assets. Two methods stream a named zip archive from the assets into NoteImporter
 * for a target folder, and one lists the file names under the assets "fonts" directory. Failures
 * are logged rather than thrown, so callers see nothing beyond an incomplete import or a shorter
 * list.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;

import app.importer.NoteImporter;
import app.log.AppLog;

import com.telvira.android.entity.FolderEntity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class AssetHelper {

    public static void importIntroduction(Context context, FolderEntity folder) {
        AssetManager am = context.getAssets();
        // try-with-resources closes the asset stream whether the import succeeds or throws.
        try (InputStream inputStream = am.open("introduction.zip")) {
            NoteImporter.importArchiveStream(folder, inputStream);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void importWelcome(Context context, FolderEntity folder) {
        AssetManager am = context.getAssets();
        try (InputStream inputStream = am.open("welcome.zip")) {
            NoteImporter.importArchiveStream(folder, inputStream);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Returns an empty list when the fonts directory cannot be read. Entries are names relative to
     * "fonts", not full asset paths.
     */
    public static List listFonts(Context context) {
        List<String> fonts = new ArrayList<>();
        AssetManager am = context.getAssets();
        try {
            String[] list = am.list("fonts");
            for (String name : list) {
                fonts.add(name);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return fonts;
    }
}
