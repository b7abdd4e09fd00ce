/*
 * Builds TextPack zip archives from notes. writeNoteBundle writes a note's Markdown as
 * text.markdown, and an info.json holding the note, its folder and its category, into the note's
 * own directory. The single-note and multi-note exports zip those per-note directories.
 * exportFolderToTextPack instead joins all notes into one text.md in a temp directory, collects
 * their attachments into one assets directory and adds an info.json built from an empty
 * TextBundleEntity, then zips these and deletes the temp files. On failure the folder and
 * multi-note exports delete the output and return null, while the single-note export returns its
 * output file in every case.
 */
package com.telvira.android.export;

import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.entity.TextBundleEntity;

import app.archive.ZipCompressor;
import app.json.JsonUtils;
import app.log.AppLog;
import app.markdown.MarkdownGenerator;
import app.notes.text.CategoryManager;
import app.notes.text.FolderManager;
import app.util.FileNameUtils;
import app.util.FileUtils;
import app.util.FileUtils2;
import app.util.NameUtils;
import app.util.NoteFiles;
import app.util2.EmptyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class TextPackExporter {

    /**
     * Returns the note's directory even if writing failed; any exception is only logged.
     */
    public static File writeNoteBundle(NoteEntity noteEntity) {
        File bundleDirectory = NoteFiles.getNoteDir(noteEntity);
        try {
            File markdownFile = new File(bundleDirectory, "text.markdown");
            String markdownContent = MarkdownGenerator.notesToMarkdown(true, noteEntity);
            TextFileIo.writeFile(markdownFile, markdownContent);

            FolderEntity folderEntity = FolderManager.getInstance().getFolderById(noteEntity.getFolderId());
            // The category is looked up through the note's folder, so all three entities end up in
            // the same JSON.
            CategoryEntity categoryEntity = CategoryManager.getInstance().getCategoryOfFolder(folderEntity);
            TextBundleEntity textBundleEntity = new TextBundleEntity();
            textBundleEntity.setCategoryEntity(categoryEntity);
            textBundleEntity.setFolderEntity(folderEntity);
            textBundleEntity.setNoteEntity(noteEntity);
            String metadata = JsonUtils.toJson(textBundleEntity);
            File infoFile = new File(bundleDirectory, "info.json");
            TextFileIo.writeFile(infoFile, metadata);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            // The returned directory is not used; the call is made whether or not writing
            // succeeded.
            NoteFiles.getAttachmentDir(noteEntity);
        }
        return bundleDirectory;
    }

    public static File exportFolderToTextPack(String outputDirectory, FolderEntity folderEntity, NoteEntity... noteEntities) {
        File tempDir = NoteFiles.getTempDir();
        // The archive name comes from the folder and the "textpack" extension.
        File outputFile = new File(outputDirectory, FileNameUtils.getFileName(folderEntity, "textpack"));
        try {
            File markdownFile = new File(tempDir, NameUtils.joinName("text", "md"));
            File attachmentDir = new File(tempDir, "assets");
            attachmentDir.mkdirs();

            for (NoteEntity noteEntity : noteEntities) {
                String markdownContent = MarkdownGenerator.notesToMarkdown(true, noteEntity);
                // Append mode joins the notes in argument order; no separator is added here
                // between one note and the next.
                TextFileIo.writeFile(markdownFile, markdownContent, true);

                File[] files = NoteFiles.getAttachmentDir(noteEntity).listFiles();
                // A note whose attachment listing is null or empty adds nothing to assets.
                if (EmptyUtils.isEmptyArray(files)) continue;
                for (File file : files) {
                    // Attachments are flattened into one assets directory keyed only by file name.
                    FileUtils2.copyFile(file, new File(attachmentDir, file.getName()));
                }
            }

            TextBundleEntity textBundleEntity = new TextBundleEntity();
            File infoFile = new File(tempDir, "info.json");
            TextFileIo.writeFile(infoFile, JsonUtils.toJson(textBundleEntity));

            List<File> files = new ArrayList<>();
            // The archive gets exactly three entries: the joined Markdown, info.json and the
            // assets directory.
            files.add(markdownFile); files.add(infoFile); files.add(attachmentDir);

            ZipCompressor zipCompressor = new ZipCompressor();
            zipCompressor.compressFilesToFile(files, outputFile);
            for (File file : files) {
                FileUtils.deleteRecursively(file);
            }
        } catch (Exception e) {
            AppLog.logException(e);
            outputFile.delete();
            return null;
        } finally {
            // The temp directory is removed on both success and failure, after the catch block has
            // run.
            FileUtils.deleteRecursively(tempDir);
        }
        return outputFile;
    }

    /**
     * Here the folder only names the archive; each note keeps its own bundle directory, with its
     * own info.json, inside the zip.
     */
    public static File exportNotesToTextPack(String outputDirectory, FolderEntity folderEntity, NoteEntity... noteEntities) {
        File outputFile = new File(outputDirectory, FileNameUtils.getFileName(folderEntity, "textpack"));
        try {
            List<File> files = new ArrayList<>();
            for (NoteEntity noteEntity : noteEntities) {
                File file = writeNoteBundle(noteEntity);
                files.add(file);
            }

            ZipCompressor zipCompressor = new ZipCompressor();
            zipCompressor.compressFilesToFile(files, outputFile);
        } catch (Exception e) {
            AppLog.logException(e);
            outputFile.delete();
            return null;
        }
        return outputFile;
    }

    public static File exportNoteToTextPack(NoteEntity noteEntity) {
        File exportDir = NoteFiles.getDirectory("exports");
        // The archive goes in the "exports" directory and is named from the note identifier and
        // "textpack".
        File outputFile = new File(exportDir, NameUtils.joinName(noteEntity.getIdentifier(), "textpack"));
        return exportNoteToTextPackFile(outputFile, noteEntity);
    }

    /**
     * Nothing here catches exceptions, and the output file is returned whatever compressToFile
     * did.
     */
    public static File exportNoteToTextPackFile(File outputFile, NoteEntity noteEntity) {
        File bundleDirectory = writeNoteBundle(noteEntity);
        ZipCompressor zipCompressor = new ZipCompressor();
        zipCompressor.compressToFile(bundleDirectory, outputFile);
        return outputFile;
    }

}
