/*
 * Tests SynchronizeExecutor against a WebDAV server that is shared by the whole class. createTasks
 * compares a cloud listing with the notes on the device and queues one task per identifier, whose
 * command number chooses the action. The tests then carry out those commands by hand with the
 * drive's own calls, such as download, extract, import, upload and rename, and check the result on
 * the server or in the database. Each test starts from an empty database. Files uploaded by
 * earlier tests stay on the server, so each test looks up its own note's task by identifier.
 */
package app.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.activity.CloudFilesActivity;
import com.telvira.android.entity.DriveEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.export.TextPackExporter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.archive.ZipCompressor;
import app.cloud2.WebDavAccessor;
import app.dav.client.impl.WebDavServer;
import app.importer.ArchiveHelper;
import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.notes.text.DriveManager;
import app.notes.text.NoteActions;
import app.util.FileUtils;
import app.util.NameUtils;
import app.util.NoteFiles;

/** The sync queue built from a cloud listing and the notes on the device, and its tasks against a WebDAV server. */
@RunWith(RobolectricTestRunner.class)
public class SynchronizeExecutorTest {

    @ClassRule
    public static WebDavServer server = new WebDavServer();
    /**
     * One shared executor, so getTasks shows whatever the most recent createTasks call queued.
     */
    private final SynchronizeExecutor executor = SynchronizeExecutor.getInstance();

    /** A fresh, empty notes database: the app keeps its database open across tests. */
    @Before
    public void emptyDatabase() throws Exception {
        // The cached manager instance is cleared, the database file deleted, and then init run.
        // The upload test also calls this partway through, so that only the server copy of its
        // note is left.
        Field field = GreenDaoManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        RuntimeEnvironment.getApplication().deleteDatabase("notes.db");
        GreenDaoManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private static NoteEntity note(String identifier, long modified) {
        // The stored entity tag is "old", which never equals the listing's hash of "new".
        NoteEntity note = new NoteEntity(modified);
        note.setIdentifier(identifier);
        note.setModificationDate(modified);
        note.setEntityTag("old");
        GreenDaoManager.insertOrReplaceEntities(note);
        return note;
    }

    private static CloudFile cloud(String name, Long modified) {
        CloudFile file = new CloudFile();
        file.setName(name);
        file.setHash("new");
        // A null modified time leaves the cloud file without a revision, which is the "unrevised"
        // case below.
        if (modified != null) {
            CloudFile.Revision revision = new CloudFile.Revision();
            revision.setModified(modified);
            revision.setRevisionId("r");
            file.setRevision(revision);
        }
        return file;
    }

    @Test
    public void createTasksQueuesUploadDownloadAndCompare() throws Exception {
        note("newer", 2000L);
        note("older", 1000L);
        note("unrevised", 3000L);
        note("local", 4000L);

        // Traced: "newer" is newer on the device (2000 against 1500), "older" is newer in the
        // cloud (1000 against 5000), "unrevised" has no cloud time, "remote" exists only in the
        // cloud, and "local" only on the device.
        executor.createTasks(Arrays.asList(cloud("newer.textpack", 1500L), cloud("older.textpack", 5000L),
                cloud("unrevised.textpack", null), cloud("remote.textpack", 100L)));

        Map<String, Integer> commands = new HashMap<>();
        for (Object o : (List<?>) executor.getTasks()) {
            SynchronizeTask task = (SynchronizeTask) o;
            commands.put(task.getIdentifier(), task.getCommand());
        }
        // Five identifiers from four notes and four cloud files: the three shared names plus
        // "remote" and "local".
        assertEquals(5, commands.size());
        assertEquals(2, (int) commands.get("newer"));      // upload over the cloud copy
        assertEquals(1, (int) commands.get("older"));      // download and import
        assertEquals(4, (int) commands.get("unrevised"));  // download and compare
        assertEquals(1, (int) commands.get("remote"));     // only in the cloud
        assertEquals(3, (int) commands.get("local"));      // only on the device: upload new
    }

    /** The WebDAV drive as the add-server dialog adds it, initialized as the sync service does. */
    private static WebDavAccessor webDav() throws Exception {
        // Each call adds the server root as a drive again, using the test account.
        WebDavAccessor drive = new WebDavAccessor(DriveManager.getInstance().addDrive(server.root, "jo", "secret"));
        drive.initialize(RuntimeEnvironment.getApplication());
        return drive;
    }

    /** The task createTasks queued for the note. */
    private SynchronizeTask task(NoteEntity note) {
        for (Object task : executor.getTasks()) {
            // Matches by identifier, because the shared server may still list notes from earlier
            // tests.
            if (note.getIdentifier().equals(((SynchronizeTask) task).getIdentifier())) return (SynchronizeTask) task;
        }
        return null;
    }

    /** synchronize()'s command 3, behind its signing check: the note goes up as its textpack. */
    private static void upload(CloudProvider drive, NoteEntity note) throws Exception {
        // The pack is a temporary file, deleted once prepareUpload has sent it.
        File pack = TextPackExporter.exportNoteToTextPack(note);
        drive.prepareUpload(pack, new CloudFile.Revision());
        FileUtils.deleteRecursively(pack);
    }

    @Test
    public void aNoteUploadedAsTextpackIsListedDownloadedAndImportedWithItsText() throws Exception {
        WebDavAccessor drive = webDav();
        NoteEntity note = NoteActions.saveNote(new NoteEntity(7000L).setText("Groceries\nmilk"));
        executor.createTasks(drive.listFiles());
        // The new note is on the device but not yet on the server, so it is queued as an upload of
        // a new note.
        assertEquals(3, task(note).getCommand());
        upload(drive, task(note).getNote());

        // With the device emptied, the same listing now has the note only in the cloud.
        emptyDatabase();
        executor.createTasks(drive.listFiles());
        SynchronizeTask task = task(note);
        assertEquals(1, task.getCommand());
        // The cloud file name is the note's identifier followed by ".textpack".
        assertEquals(note.getIdentifier() + ".textpack", task.getCloudItem().getName());
        // synchronize()'s command 1: download, unzip and import
        File tmp = NoteFiles.getTempDirectory();
        File pack = new File(tmp, task.getCloudItem().getName());
        // The pack is downloaded into the temporary folder, extracted there, and the whole folder
        // is imported.
        drive.download2(task.getCloudItem(), pack);
        new ZipCompressor().extract(pack, tmp);
        new ArchiveHelper().processImportDirectory(tmp);

        List<?> notes = new NoteQueryHelper().listNotes();
        // Exactly one note, because emptyDatabase left only the imported one.
        assertEquals(1, notes.size());
        assertEquals(note.getIdentifier(), ((NoteEntity) notes.get(0)).getIdentifier());
        assertEquals("Groceries\nmilk", ((NoteEntity) notes.get(0)).getText());
    }

    @Test
    public void aNoteEditedOnTheDeviceIsComparedWithTheServerCopyAndUploadedOverIt() throws Exception {
        WebDavAccessor drive = webDav();
        NoteEntity note = NoteActions.saveNote(new NoteEntity(9000L).setText("Camping\ntent"));
        upload(drive, note);
        // the editor's save: a new date, no entity tag
        note.setModificationDate(9500L).setEntityTag("");
        NoteActions.updateNote(note, new SpannableString("Camping\ntent, lantern"));

        executor.createTasks(drive.listFiles());
        // The note exists on both sides, but changed on the device, so it is queued for download
        // and comparison.
        assertEquals(4, task(note).getCommand());
        // synchronize()'s command 4 queues command 2, which puts the device copy over the server's
        Method compare = SynchronizeExecutor.class.getDeclaredMethod("downloadAndCompare", CloudProvider.class, SynchronizeTask.class);
        compare.setAccessible(true);
        compare.invoke(executor, drive, task(note));
        // The last task in the queue is the one downloadAndCompare just added.
        SynchronizeTask upload = (SynchronizeTask) executor.getTasks().get(executor.getTasks().size() - 1);
        assertEquals(2, upload.getCommand());
        drive.upload2(upload.getCloudItem(), TextPackExporter.exportNoteToTextPack(upload.getNote()));

        File copy = new File(NoteFiles.getTempDirectory(), "copy.textpack");
        drive.download2(upload.getCloudItem(), copy);
        try (ZipFile zip = new ZipFile(copy)) {
            // A text pack stores the note's text at <identifier>.textbundle/text.markdown, so
            // reading this entry shows which version is on the server.
            byte[] text = zip.getInputStream(zip.getEntry(note.getIdentifier() + ".textbundle/text.markdown")).readAllBytes();
            // The edited device text, not the uploaded "Camping\ntent", is what the server holds
            // now.
            assertEquals("Camping\ntent, lantern", new String(text, StandardCharsets.UTF_8));
        }
    }

    /** The drive's files as the sync screen's Open shows them, once the listing has come. */
    private static RecyclerView openDriveBrowser() throws Exception {
        DriveEntity entity = DriveManager.getInstance().addDrive(server.root, "jo", "secret");
        new WebDavAccessor(entity).initialize(RuntimeEnvironment.getApplication());
        // The activity reads the drive to browse from the "key_drive_entity" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudFilesActivity.class).putExtra("key_drive_entity", entity);
        // setup, visible and windowFocusChanged take the activity to the point where its list is
        // laid out and starts loading.
        RecyclerView list = Robolectric.buildActivity(CloudFilesActivity.class, intent).setup().visible()
                .windowFocusChanged(true).get().findViewById(R.id.recycler_view);
        // The rows arrive from a pool thread, so the test waits for the main looper to deliver
        // them.
        idleUntil(() -> list.getChildCount() > 0);
        return list;
    }

    /** The listing is read on a pool thread and posted to the main looper. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds. On a timeout it returns without
        // failing, and the caller's next assertion fails instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The menu button of the first text pack's row on screen, or null. */
    private static ImageView textPackMenu(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by a name ending in ".textpack"; the first such row found wins.
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().endsWith(".textpack")) return row.findViewById(R.id.iv_menu);
        }
        return null;
    }

    /** Each row has its date on the server. */
    @Test
    public void theDriveBrowserShowsEachFilesDateOnTheServer() throws Exception {
        String date = ((TextView) openDriveBrowser().getChildAt(0).findViewById(R.id.tv_last_modify)).getText().toString();
        // Files written by this run carry the current year on the server, so a shown date without
        // it means the server's time was not used. The date is also the assertion's message.
        assertTrue(date, date.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }

    /** A text pack's row has a menu button that shows, and its tap offers the download, the import and the delete. */
    @Test
    public void aFileRowsMenuButtonShowsAndOffersDownloadImportAndDelete() throws Exception {
        // Uploads a note first, so the app's folder holds at least one text pack.
        upload(webDav(), NoteActions.saveNote(new NoteEntity(9900L).setText("Menu")));
        RecyclerView list = openDriveBrowser();
        // Opening the folder loads a new listing, so the test waits again for a pack row.
        list.getChildAt(0).performClick(); // the app's folder, where the packs are
        idleUntil(() -> textPackMenu(list) != null);
        ImageView menu = textPackMenu(list);
        // A size above zero shows the button was laid out, not just present in the row.
        assertTrue(menu.getWidth() > 0 && menu.getHeight() > 0 && menu.getDrawable() != null);
        menu.performClick();
        // The menu opens as a popup window whose content is a ListView; its adapter items give the
        // menu titles.
        ListAdapter items = ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) titles.add(items.getItem(i).toString());
        // All three titles, in this order and nothing more.
        assertEquals(Arrays.asList("Download", "Import text pack", "Delete"), titles);
    }

    @Test
    public void aNoteDeletedOnTheDeviceIsRenamedDeletedOnTheServerThenPurged() throws Exception {
        WebDavAccessor drive = webDav();
        NoteEntity note = NoteActions.saveNote(new NoteEntity(8000L).setText("Old plan"));
        upload(drive, note);
        // Moving the note to the trash keeps it on the device as deleted, while the server still
        // has its pack.
        NoteActions.moveToTrash(note);

        executor.createTasks(drive.listFiles());
        SynchronizeTask task = task(note);
        // A note in the trash whose pack is still on the server is queued for renaming on the
        // server.
        assertEquals(5, task.getCommand());
        // synchronize()'s command 5: the identifier it takes from the cloud name, with "deleted"
        drive.rename(task.getCloudItem(), NameUtils.joinName(task.getIdentifier(), "deleted"));
        List<String> names = new ArrayList<>();
        for (Object file : drive.listFiles()) names.add(((CloudFile) file).getName());
        assertTrue(names.toString(), names.contains(note.getIdentifier() + ".deleted"));
        // The pack is renamed, not copied: the ".textpack" name is gone.
        assertTrue(names.toString(), !names.contains(note.getIdentifier() + ".textpack"));

        executor.createTasks(drive.listFiles());
        // With only the ".deleted" name listed, the second createTasks queues nothing for the note
        // and empties the local trash, as the next line checks.
        assertEquals(null, task(note));
        assertEquals(0, new NoteQueryHelper().listDeleted().size());
    }
}
