/*
 * Robolectric tests of NoteImporter for three inputs: a backup zip written by BackupWriter, plain
 * text files in two encodings, and a zip holding a Journal.json. Every test starts from an emptied
 * database. The backup tests call the same reset again after writing the backup, so the import has
 * to rebuild the notes from the zip alone. Results are read back through NoteQueryHelper, and the
 * first test compares them as sorted "identifier|text" strings.
 */
package app.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.markdown.MarkdownParser;
import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.notes.text.FolderManager;
import app.notes.text.NoteActions;
import app.util.FileUtils;
import app.util.NoteFiles;
import app.util.UriProvider;
import backup.BackupWriter;

@RunWith(RobolectricTestRunner.class)
public class NoteImporterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final FolderEntity folder = new FolderEntity(5L, "Work");

    /** A fresh, empty notes database: the app keeps its database open across tests. */
    @Before
    public void emptyDatabase() throws Exception {
        // Clearing the static singleton through reflection makes getInstance build a new manager.
        // Without this, the old session and its cached entities would outlive the deleted file.
        Field field = GreenDaoManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        // The target is null because the field is static.
        field.set(null, null);
        // The file is deleted after the reference is dropped, so init below creates an empty
        // schema.
        RuntimeEnvironment.getApplication().deleteDatabase("notes.db");
        GreenDaoManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    /** Identifier and text of every stored note, in identifier order. */
    private static List<String> notes() {
        List<String> rows = new ArrayList<>();
        for (Object note : new NoteQueryHelper().listNotes()) {
            rows.add(((NoteEntity) note).getIdentifier() + "|" + ((NoteEntity) note).getText());
        }
        // A null comparator means natural String order, which is lexicographic. For example,
        // "1000|…" sorts before "2000|…".
        rows.sort(null);
        return rows;
    }

    private Uri file(String name, byte[] content, String mimeType) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        // The extension is the text after the last dot, for example "a.txt" gives "txt". It is
        // registered with the shadow MimeTypeMap, so a lookup for that extension returns the given
        // type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(name.substring(name.lastIndexOf('.') + 1), mimeType);
        return UriProvider.getUri(context, file);
    }

    @Test
    public void aBackupRestoredIntoAnEmptyDatabaseGivesTheSameNotes() throws Exception {
        // The folder goes both into the database and into FolderManager's in-memory list before
        // notes are saved in it.
        GreenDaoManager.insertOrReplaceEntities(folder);
        FolderManager.getInstance().putFolder(folder);
        NoteActions.saveNote(new NoteEntity(1000L).setFolderId(5L).setText("Groceries\nmilk"));
        NoteActions.saveNote(new NoteEntity(2000L).setFolderId(5L).setText("Plans for May"));
        // This snapshot is the expected result after the restore.
        List<String> before = notes();

        File backup = new File(context.getCacheDir(), "backup.zip");
        BackupWriter.write(new FileOutputStream(backup));
        emptyDatabase();
        // Checks that the wipe worked, so the equality below can only come from the import.
        assertEquals(0, notes().size());

        // importUri returns how many notes it imported, here with a null folder argument.
        assertEquals(before.size(), NoteImporter.importUri(context, null, Uri.fromFile(backup)));
        assertEquals(before, notes());
    }

    @Test
    public void aRestoredBackupKeepsANotesPhoto() throws Exception {
        // The note names its attachment before the markdown that links the image is parsed.
        NoteEntity note = new NoteEntity(3000L).appendAttachment("photo.jpg");
        File photo = new File(context.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40×30 bitmap compressed to JPEG gives the file real image bytes.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        NoteActions.updateNote(note, MarkdownParser.parse("Holiday\n![](" + photo + ")", true, note));
        File backup = new File(context.getCacheDir(), "backup.zip");
        BackupWriter.write(new FileOutputStream(backup));
        emptyDatabase();
        // Removing the notes directory means the restored photo can only come from the backup zip.
        FileUtils.deleteRecursively(NoteFiles.getNotesDir());

        assertEquals(1, NoteImporter.importUri(context, null, Uri.fromFile(backup)));
        NoteEntity restored = (NoteEntity) new NoteQueryHelper().listNotes().get(0);
        assertEquals(Collections.singletonList("photo.jpg"), restored.getAttachments());
        // Equal length is the check that the restored photo matches the original file.
        assertEquals(photo.length(), new File(NoteFiles.getNoteDir(restored), "photo.jpg").length());
    }

    @Test
    public void utf8AndGbkTextFilesBecomeNotesInTheChosenFolder() throws Exception {
        // Written as GBK bytes below, while the other file is UTF-8. The assertion needs both
        // decoded back exactly.
        String chinese = "今天的会议记录：我们讨论了新产品的设计方案，大家一致同意下周开始测试。";
        Uri utf8 = file("a.txt", "Ünïcödé notes ✓".getBytes(StandardCharsets.UTF_8), "text/plain");
        Uri gbk = file("b.txt", chinese.getBytes(Charset.forName("GBK")), "text/plain");

        assertEquals(2, NoteImporter.importTextUris(context, folder, utf8, gbk));
        List<String> texts = new ArrayList<>();
        for (Object note : new NoteQueryHelper().listInFolder(folder)) {
            texts.add(((NoteEntity) note).getText());
        }
        // The list of texts is the failure message, so a wrongly decoded text shows up in the
        // report.
        assertTrue(texts.toString(), texts.contains("Ünïcödé notes ✓") && texts.contains(chinese));
    }

    @Test
    public void aDayOneArchiveImportsItsEntriesWithTagsAndStar() throws Exception {
        // One entry with a UTC timestamp, the starred flag, a tag containing a space, and text.
        String json = "{\"entries\":[{\"creationDate\":\"2021-03-04T05:06:07Z\",\"starred\":true,"
                + "\"tags\":[\"trip 2021\"],\"text\":\"Arrived in Lisbon\",\"uuid\":\"A1\"}]}";
        File archive = new File(context.getCacheDir(), "dayone.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("Journal.json"));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }

        assertEquals(1, NoteImporter.importDayOneArchive(context, folder, Uri.fromFile(archive)));
        NoteEntity note = (NoteEntity) new NoteQueryHelper().listInFolder(folder).get(0);
        assertEquals("Arrived in Lisbon", note.getText());
        // 2021-03-04T05:06:07Z is 18690 days plus 18367 seconds after the epoch. That makes
        // 1614834367 s, or 1614834367000 ms, so the date is read as UTC.
        assertEquals(1614834367000L, note.getCreationDate());
        // The entry's "starred" flag is expected as pinned.
        assertTrue(note.isPinned());
        // The tag "trip 2021" is stored without its space, and each tag is followed by a
        // semicolon.
        assertEquals("trip2021;", note.getTags());
    }
}
