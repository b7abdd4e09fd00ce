/*
 * Robolectric tests of ExportActivity exporting the notes of a folder. Before each test the
 * database singleton is reset so that the test starts on an empty notes database. exportAs chooses
 * a format, presses the action button, waits for the create-document picker, answers it with a
 * file in the cache directory and waits until bytes arrive there. It then unzips the result into
 * one string of entry names, each followed by its content, with EPUB entries reduced to their
 * single spine page. The tests look for each note's text right after its file's extension.
 */
package com.telvira.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.telvira.android.R;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.export.PdfRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.documentnode.epub4j.domain.Book;
import io.documentnode.epub4j.epub.EpubReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.markdown.MarkdownParser;
import app.note.query.GreenDaoManager;
import app.notes.text.FolderManager;
import app.notes.text.NoteActions;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    /** A fresh, empty notes database: the app keeps its database open across tests. */
    @Before
    public void emptyDatabase() throws Exception {
        // Clears the private static instance so that getInstance builds a new manager. The file is
        // then deleted and opened empty through init.
        Field field = GreenDaoManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        RuntimeEnvironment.getApplication().deleteDatabase("notes.db");
        GreenDaoManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /** Runs the screen's background export and its main-thread callbacks until the picker opens. */
    private static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
        // Up to 1000 rounds of 10 ms. The queue is peeked first so that an intent is only taken
        // off it when one is waiting.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(activity).getNextStartedActivityForResult().intent;
            if (next != null) {
                return next;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no document picker");
    }

    /** The entries of the zip the user saved, by name. */
    private static Map<String, byte[]> unzip(File file) throws Exception {
        // A linked map keeps the entries in zip order.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(file.toPath()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Reads only the current entry, up to its end, before the loop moves on.
                zip.transferTo(out);
                entries.put(entry.getName(), out.toByteArray());
            }
        }
        return entries;
    }

    private static String exportAs(int format, FolderEntity folder) throws Exception {
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class,
                new Intent().putExtra("key_folder_entity", folder)).setup().get();
        ((TextView) activity.findViewById(R.id.tv_format)).setText(activity.getString(format));
        activity.findViewById(R.id.fab).performClick();
        Intent picker = awaitStartedActivity(activity);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());

        // The file name carries the format's resource id, so each format's export lands in its own
        // file.
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved-" + format);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // The export is written after the result arrives. This waits up to 500 rounds, about five
        // seconds, for the target to stop being empty.
        for (int i = 0; i < 500 && target.length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        StringBuilder all = new StringBuilder();
        for (Map.Entry<String, byte[]> entry : unzip(target).entrySet()) {
            all.append(entry.getKey()).append('\n');
            if (format == R.string.electronic_publication) {
                // Each entry is a whole EPUB. It must have one spine page, and that page's bytes
                // are decoded as the entry's text.
                Book book = new EpubReader().readEpub(new java.io.ByteArrayInputStream(entry.getValue()));
                assertEquals(1, book.getSpine().size());
                all.append(new String(book.getSpine().getResource(0).getData(), StandardCharsets.UTF_8));
            } else {
                all.append(new String(entry.getValue(), StandardCharsets.UTF_8));
            }
        }
        return all.toString();
    }

    /**
     * Two notes of a folder, without merging (premium), give a zip of one file per note in each
     * format, copied to the document the user picked; each file holds its note.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {PdfRecorder.ShadowPdfDocument.class, PdfRecorder.ShadowTextCanvas.class})
    public void twoNotesOfAFolderExportAsTextMarkdownEpubAndPdf() throws Exception {
        FolderEntity folder = new FolderEntity(5L, "Work");
        GreenDaoManager.insertOrReplaceEntities(folder);
        FolderManager.getInstance().putFolder(folder);
        for (String text : new String[] {"First export note", "Second export note"}) {
            NoteEntity note = new NoteEntity(System.currentTimeMillis()).setFolderId(folder.getId()).setText(text);
            NoteActions.saveNote(note);
            // A 2 ms pause makes sure the next id, taken from the current time, differs from this
            // one.
            Thread.sleep(2);
        }

        String text = exportAs(R.string.plain_text, folder);
        assertTrue(text, text.contains(".txt\nFirst export note") && text.contains(".txt\nSecond export note"));
        String markdown = exportAs(R.string.markdown, folder);
        assertTrue(markdown, markdown.contains(".md\nFirst export note") && markdown.contains(".md\nSecond export note"));
        String epub = exportAs(R.string.electronic_publication, folder);
        assertTrue(epub, epub.contains("<p>First export note</p>") && epub.contains("<p>Second export note</p>"));
        String pdf = exportAs(R.string.pdf, folder);
        // Under the recording shadows a PDF entry reads as its page count, a form feed, then its
        // drawn text, so "pages 1" shows that each note fits on one page.
        assertTrue(pdf, pdf.contains(".pdf\npages 1\fFirst export note") && pdf.contains(".pdf\npages 1\fSecond export note"));
    }

    // A bold heading came out of the Markdown export as `**# Trip**` instead of `# **Trip**`.
    @Test
    public void aBoldHeadingKeepsItsMarkerOutsideTheBoldInMarkdown() throws Exception {
        FolderEntity folder = new FolderEntity(6L, "Travel");
        GreenDaoManager.insertOrReplaceEntities(folder);
        FolderManager.getInstance().putFolder(folder);
        NoteEntity note = new NoteEntity(System.currentTimeMillis()).setFolderId(folder.getId());
        // Parses Markdown whose heading is in bold and stores the parsed result on the note, so
        // the export has a bold heading to write.
        NoteActions.updateNote(note, MarkdownParser.parse("# **Trip**\nPack light", true, note));
        // A second note, so the export is a zip of one file per note.
        NoteActions.saveNote(new NoteEntity(System.currentTimeMillis() + 1).setFolderId(folder.getId()).setText("Tickets"));

        String markdown = exportAs(R.string.markdown, folder);
        // The heading marker must stay outside the bold, and the line under it must follow
        // unchanged.
        assertTrue(markdown, markdown.contains(".md\n# **Trip**\nPack light"));
    }
}
