package com.telvira.android.export;

import android.content.Context;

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

import w8.a_2;
import w8.b;
import w8.g_2;
import w8.h_2;
import w8.j_2;
import x8.c_2;

/**
 * Failures are logged, not thrown. The output file is returned even when nothing or only part of
 * it was written, so the return value does not signal success.
 */
public abstract class EpubExporter {

    public static File exportEpub(Context context, File outputFile, NoteEntity... notes) {
        try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            // The book title is the output file name without its extension.
            String title = FileUtils.getFileNameWithoutExtension(outputFile);
            writeEpub(context, outputStream, title, notes);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return outputFile;
    }

    public static void writeEpub(Context context, OutputStream outputStream, String title, NoteEntity... notes) {
        a_2 book = new a_2();
        g_2 metadata = book.e();
        metadata.b(title);
        metadata.a(new b(DateFormatUtils.now(), b.a_2.CREATION));

        j_2 assets = book.f();
        // The stylesheet is stored as "style.css", the name each chapter's link href uses. If the
        // asset is missing, the failure is logged and the book is still written.
        try (InputStream stream = context.getAssets().open("www/css/style.css")) {
            h_2 cssResource = new h_2(stream, "style.css");
            assets.a(cssResource);
        } catch (Exception e) {
            AppLog.logException(e);
        }

        int index = 0;
        for (NoteEntity noteEntity : notes) {
            try {
                // An error while listing attachments only drops that note's images. Its chapter is
                // still added below.
                for (String filename : noteEntity.getAttachments()) {
                    File file = AttachmentUtils.resolveAttachmentFile(noteEntity, filename);
                    // Only files that exist and match the image category are embedded. Everything
                    // else is skipped silently.
                    if (!file.exists() || !MimeTypes.matchesCategoryFile(context, file , MimeTypes.MimeCategory.IMAGE)) continue;
                    try (FileInputStream stream = new FileInputStream(file)) {
                        // Images are stored as "assets/" plus the bare file name. Attachments with
                        // the same name in different notes therefore get the same resource name.
                        h_2 resource = new h_2(stream, String.join("", "assets", "/", file.getName()));
                        assets.a(resource);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
            String noteTitle = FileNameUtils.getNoteTitle(noteEntity);
            StringBuilder html = new StringBuilder();
            html.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">")
                    .append("<head>")
                    .append("<meta charset=\"utf-8\"/>")
                    .append("<link type=\"text/css\" rel=\"stylesheet\" href=\"style.css\" />")
                    .append("<title>").append(noteTitle).append("</title>").append("</head>")
                    .append("<body>")
                    .append(NoteHtmlRenderer.renderXhtml(true, noteEntity))
                    .append("</body>")
                    .append("</html>");

            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(html.toString().getBytes())) {
                // Chapters are numbered from 1 in note order, e.g. "1.html", "2.html".
                book.a(noteTitle, new h_2(inputStream, String.join(".", Integer.toString(++index), "html")));
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        // The book is written once, after every chapter is added. The stream is not closed here,
        // because exportEpub's try-with-resources closes it.
        c_2 writer = new c_2();
        try {
            writer.g(book, outputStream);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
