package app.importer;

import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.entity.TextBundleEntity;
import com.telvira.android.export.TextFileIo;

import app.json.JsonUtils;
import app.log.AppLog;
import app.markdown.MarkdownParser;
import app.note.query.GreenDaoManager;
import app.notes.text.CategoryManager;
import app.notes.text.FolderManager;
import app.notes.text.NoteActions;
import app.util.FileUtils2;
import app.util.NoteFiles;
import app.util2.EmptyUtils;

import java.io.File;

/**
 * Imports text bundles: folders holding info.json, a text.* Markdown file and attachments (in an
 * assets folder or beside the text file), as written by TextPackExporter and BackupWriter (and
 * by other apps' .textbundle exports).
 */
public class ArchiveHelper {

    /**
     * When set, every imported note goes into this folder; when null, a note keeps the folder its
     * bundle names.
     */
    private FolderEntity folder;

    public void setFolder(FolderEntity folder) {
        this.folder = folder;
    }

    public int importDirectory(File directory) {
        return processImportDirectory(directory);
    }

    /**
     * Imports every bundle found in directory or below it and returns how many were imported. A
     * bundle that fails is logged and not counted.
     */
    public int processImportDirectory(File directory) {
        File[] files = directory.listFiles();
        if (EmptyUtils.isEmptyArray(files)) {
            return 0;
        }
        File infoFile = new File(directory, "info.json");
        if (infoFile.isFile()) {
            try {
                TextBundleEntity textBundleEntity = JsonUtils.fromJson(TextFileIo.readFile(infoFile), TextBundleEntity.class);
                importTextBundle(directory, textBundleEntity);
                return 1;
            } catch (Exception e) {
                AppLog.logException(e);
            }
            return 0;
        }
        int count = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                count += processImportDirectory(file);
            }
        }
        return count;
    }

    /**
     * Saves the bundle's note (a new one when info.json carries none) with the bundle's text and
     * copies its assets into the note's attachment folder. A folder or category the bundle names
     * that this device does not have yet is added.
     */
    public void importTextBundle(File bundleDirectory, TextBundleEntity textBundleEntity) {
        NoteEntity noteEntity = textBundleEntity.getNoteEntity();
        if (EmptyUtils.isNull(noteEntity)) {
            noteEntity = new NoteEntity(System.currentTimeMillis());
        }

        FolderManager folderManager = FolderManager.getInstance();
        FolderEntity bundleFolder = textBundleEntity.getFolderEntity();
        if (EmptyUtils.isNotNull(folder)) {
            noteEntity.setFolderId(folder.getId());
        } else if (EmptyUtils.isNotNull(bundleFolder) && !folderManager.containsFolder(bundleFolder.getId())) {
            CategoryEntity categoryEntity = textBundleEntity.getCategoryEntity();
            if (EmptyUtils.isNotNull(categoryEntity) && EmptyUtils.isNull(CategoryManager.getInstance().getCategoryOfFolder(bundleFolder))) {
                CategoryManager.getInstance().putCategory(categoryEntity);
                GreenDaoManager.insertOrReplaceEntities(categoryEntity);
            }
            folderManager.putFolder(bundleFolder);
            GreenDaoManager.insertOrReplaceEntities(bundleFolder);
        } else if (!folderManager.containsFolder(noteEntity.getFolderId())) {
            noteEntity.setFolderId(folderManager.getDefaultFolder().getId());
        }

        String text = "";
        File[] files = bundleDirectory.listFiles();
        if (!EmptyUtils.isEmptyArray(files)) {
            for (File file : files) {
                // The text file is text.markdown, text.md or another text.* name.
                if (file.isFile() && file.getName().startsWith("text.")) {
                    text = TextFileIo.readFile(file);
                    break;
                }
            }
        }

        // The attachment list is not part of info.json, so it is rebuilt from the assets: those in
        // assets/ and those this app's bundles keep beside info.json and the text file.
        for (File[] assets : new File[][]{new File(bundleDirectory, "assets").listFiles(), files}) {
            if (EmptyUtils.isEmptyArray(assets)) continue;
            File attachmentDirectory = NoteFiles.getAttachmentDir(noteEntity);
            for (File asset : assets) {
                if (!asset.isFile() || asset.getName().equals("info.json") || asset.getName().startsWith("text.")) continue;
                FileUtils2.copyFile(asset, new File(attachmentDirectory, asset.getName()));
                noteEntity.appendAttachment(asset.getName(), true);
            }
        }

        NoteActions.updateNote(noteEntity, MarkdownParser.parse(text, true, noteEntity));
    }
}
