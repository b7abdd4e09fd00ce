/*
 * Seeds content from bundled assets: an introduction note parsed from markdown, an archive
 * imported into a folder, and the list of bundled font file names. Each method logs and swallows
 * its own exceptions, so a missing or unreadable asset only produces a log entry.
 */
package com.telvira.android.helper;

import android.content.Context;
import android.text.TextUtils;

import app.importer.NoteImporter;
import app.log.AppLog;
import app.notes.text.NoteActions;
import app.markdown.MarkdownParser;

import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.export.TextFileIo;

import java.util.ArrayList;
import java.util.List;

/**
 * onboarding helper
 *
 */
public class OnboardingHelper {

    public static void addIntroductionNote(Context context, FolderEntity folder) {
        try {
            // read introduction note
            String markdown = TextFileIo.readStream(context.getResources().getAssets().open("introduction.md"));
            // An empty or null asset text creates no note.
            if (!TextUtils.isEmpty(markdown)) {
                // create the note from the parsed markdown content
                NoteEntity note = new NoteEntity(System.currentTimeMillis());
                note.setFolderId(folder.getId());
                NoteActions.updateNote(note, MarkdownParser.parse(markdown, false, note));
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static void importWebsite(Context context, FolderEntity folder) {
        try {
            // The file name is "website" plus the pack extension, and the asset stream goes
            // straight to NoteImporter.
            String fileName = FileExtensionUtils.appendExtension("website", FileExtensionUtils.PACK_EXTENSION);
            NoteImporter.importArchiveStream(folder, context.getResources().getAssets().open(fileName));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public static List<String> listFonts(Context context) {
        List<String> fonts = new ArrayList<>();
        try {
            String[] fontFiles = context.getResources().getAssets().list("fonts");
            // Collects only the names directly under the assets "fonts" folder. If listing fails,
            // the returned list is empty.
            for (String fontFile:fontFiles) {
                fonts.add(fontFile);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return fonts;
    }
}
