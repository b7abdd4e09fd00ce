/*
 * Builds an EPUB book from notes and writes it to a file or stream. exportEpub opens the output
 * file, names the book after the file's base name and hands off to writeEpub. writeEpub fills in
 * the title and creation date, adds the app stylesheet and each note's image attachments as
 * resources, then adds one XHTML section per note before writing the book. Each step catches and
 * logs its own exceptions, so a failing stylesheet, attachment or section is left out and the rest
 * of the book is still written.
 */
package com.telvira.android.export;

import android.content.Context;
import android.text.TextUtils;

import com.telvira.android.attachment.AttachmentUtils;
import com.telvira.android.entity.NoteEntity;

import app.log.AppLog;
import app.util.FileNameUtils;
import app.util.FileUtils;
import app.util2.DateFormatUtils;
import app.util2.MimeTypes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import io.documentnode.epub4j.domain.Book;
import io.documentnode.epub4j.domain.Date;
import io.documentnode.epub4j.domain.Metadata;
import io.documentnode.epub4j.domain.Resource;
import io.documentnode.epub4j.domain.Resources;
import io.documentnode.epub4j.epub.EpubWriter;

public abstract class EpubExporter {

    /**
     * The output file is returned even when writing failed, so it may be missing, empty or
     * incomplete; failures are visible only in the log.
     */
    public static File exportEpub(Context context, File outputFile, NoteEntity... notes) {
        try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            String title = FileUtils.getFileNameWithoutExtension(outputFile);
            writeEpub(context, outputStream, title, notes);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return outputFile;
    }

    public static void writeEpub(Context context, OutputStream outputStream, String title, NoteEntity... notes) {
        Book book = new Book();
        Metadata metadata = book.getMetadata();
        metadata.addTitle(title);
        metadata.addDate(new Date(DateFormatUtils.now(), Date.Event.CREATION));

        Resources assets = book.getResources();
        // The stylesheet resource is named "style.css" to match the href in every section's head;
        // renaming one without the other leaves the sections unstyled.
        try (InputStream stream = context.getAssets().open("www/css/style.css")) {
            Resource cssResource = new Resource(stream, "style.css");
            assets.add(cssResource);
        } catch (Exception e) {
            AppLog.logException(e);
        }

        // Pre-incremented before use, so sections are named "1.html", "2.html" and so on in the
        // order the notes were passed.
        int index = 0;
        for (NoteEntity noteEntity : notes) {
            try {
                // The outer try logs a failure in reading a note's attachment list and still lets
                // that note's section be built.
                for (String filename : noteEntity.getAttachments()) {
                    File file = AttachmentUtils.resolveAttachmentFile(noteEntity, filename);
                    // Only files that exist and fall in the image MIME category are packed; every
                    // other attachment is skipped.
                    if (!file.exists() || !MimeTypes.matchesCategoryFile(context, file , MimeTypes.MimeCategory.IMAGE)) continue;
                    try (FileInputStream stream = new FileInputStream(file)) {
                        // The href keeps only the file name under "assets/", so "photo.png"
                        // becomes "assets/photo.png" whichever note it came from.
                        Resource resource = new Resource(stream, String.join("", "assets", "/", file.getName()));
                        assets.add(resource);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
            // The note title is used twice: HTML-encoded inside the page title, and unchanged as
            // the section's table-of-contents title.
            String noteTitle = FileNameUtils.getNoteTitle(noteEntity);
            StringBuilder html = new StringBuilder();
            html.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">")
                    .append("<head>")
                    .append("<meta charset=\"utf-8\"/>")
                    .append("<link type=\"text/css\" rel=\"stylesheet\" href=\"style.css\" />")
                    .append("<title>").append(TextUtils.htmlEncode(noteTitle)).append("</title>").append("</head>")
                    .append("<body>")
                    .append(NoteHtmlRenderer.renderXhtml(true, noteEntity))
                    .append("</body>")
                    .append("</html>");

            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(html.toString().getBytes())) {
                book.addSection(noteTitle, new Resource(inputStream, String.join(".", Integer.toString(++index), "html")));
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        // Errors from writing the book are logged and not rethrown.
        EpubWriter writer = new EpubWriter();
        try {
            writer.write(book, outputStream);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
