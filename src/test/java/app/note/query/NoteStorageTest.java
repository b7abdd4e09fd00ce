/*
 * Robolectric tests of NoteQueryHelper against the GreenDao notes database. They cover field round
 * trips, old relation rows turned into tags, pinned and paged folder listing, trash, date ranges,
 * search, and an upgrade from a version 1 file. open() discards the GreenDaoManager singleton and
 * initialises a new one. Calling it again after writing forces reads to come from SQLite. note()
 * inserts straight into folder 5 and returns the entity, so tests can change it and call
 * updateEntities.
 */
package app.note.query;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.notes.text.FolderManager2;

import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.entity.RelationEntity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notes database opened as AppInitializer opens it, with the queries the screens run. */
@RunWith(RobolectricTestRunner.class)
public class NoteStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final FolderEntity folder = new FolderEntity(5L, "Work");

    /** A fresh manager and session, so rows are read from SQLite and not from the identity scope. */
    private NoteQueryHelper open() throws Exception {
        // Same reflection reset as in the other database tests, but the file is kept, so rows
        // written earlier in the test survive.
        Field field = GreenDaoManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
        GreenDaoManager.getInstance().init(context);
        return new NoteQueryHelper();
    }

    /** One millisecond past midnight, the given number of days ago. */
    private static long daysAgo(int days) {
        // Uses the default time zone. Setting the time to 00:00:00.001 and then stepping back
        // whole days means daysAgo(1) is yesterday one millisecond after midnight, never exactly
        // on a day boundary.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 1);
        cal.add(Calendar.DATE, -days);
        return cal.getTimeInMillis();
    }

    private static Calendar at(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return cal;
    }

    private static NoteEntity note(long id, String text) {
        // Folder 5 is the id of the folder field, so these notes belong to "Work".
        NoteEntity note = new NoteEntity(id).setFolderId(5L).setText(text);
        GreenDaoManager.insertOrReplaceEntities(note);
        return note;
    }

    @Test
    public void noteComesBackWithFolderTagsAndStylesAndLegacyRelationsBecomeTags() throws Exception {
        open();
        FolderEntity tag = new FolderEntity(7L, "old");
        tag.setType(FolderEntity.TYPE_TAG);
        // A tag-type folder 7 named "old", plus a relation row linking note 1000 to it, in the
        // older relation form.
        GreenDaoManager.insertOrReplaceEntities(folder, tag, new RelationEntity(null, 1000L, 7L));
        NoteEntity saved = new NoteEntity(1000L).setFolderId(5L).setText("hello").setStyles(new byte[] {1, 2, 3});
        // Two tags stored on the note itself, plus the star flag.
        saved.addTag("a").addTag("b").setStarred(true);
        GreenDaoManager.insertOrReplaceEntities(saved);
        // After this load the test expects the relation to have become the note's tag "old" and
        // the relation table to be empty.
        FolderManager2.getInstance().loadFromDatabase();

        // Reopens so the checks below see what SQLite holds.
        NoteQueryHelper helper = open();
        NoteEntity read = (NoteEntity) helper.listInFolder(folder).get(0);
        assertEquals("hello", read.getText());
        assertArrayEquals(new byte[] {1, 2, 3}, read.getStyles());
        // The note's own tags come first and the tag taken from the relation follows.
        assertEquals(Arrays.asList("a", "b", "old"), read.listTags());
        assertTrue(read.isStarred());
        // Tag folder 8 is never stored. Listing it is expected to match notes by the tag name "b".
        FolderEntity tagB = new FolderEntity(8L, "b");
        tagB.setType(FolderEntity.TYPE_TAG);
        assertEquals(1, helper.listInFolder(tagB).size());
        assertTrue(helper.listRelations().isEmpty());
    }

    @Test
    public void folderListsPinnedNotesApartAndPagesTheRestNewestFirst() throws Exception {
        NoteQueryHelper helper = open();
        // Ids 1 to 31, unpinned, in folder 5.
        for (long id = 1; id <= 31; id++) note(id, "n" + id);
        GreenDaoManager.updateEntities(note(40L, "pinned").setPinned(true));
        // A note in folder 6 must not show up in any folder-5 result.
        GreenDaoManager.insertOrReplaceEntities(new NoteEntity(41L).setFolderId(6L));

        assertEquals("pinned", ((NoteEntity) helper.queryPinnedNotes(folder).get(0)).getText());
        // Pages hold 30 notes. Page 0 is expected to run n31 down to n2, which leaves only n1 on
        // page 1, so the pinned note 40 is not in the pages.
        List first = helper.queryNotes(folder, 0);
        assertEquals(30, first.size());
        assertEquals("n31", ((NoteEntity) first.get(0)).getText());
        assertEquals("n1", ((NoteEntity) helper.queryNotes(folder, 1).get(0)).getText());
        // 31 unpinned notes plus the pinned one. The folder-6 note is left out.
        assertEquals(32, helper.countInFolder(folder));
    }

    @Test
    public void trashedNotesLeaveTheFolderComeBackOnRestoreAndPurgeRemovesThem() throws Exception {
        NoteQueryHelper helper = open();
        NoteEntity note = note(1L, "x");
        note.setTrashed(true);
        GreenDaoManager.updateEntities(note);
        assertTrue(helper.listInFolder(folder).isEmpty());
        assertEquals(1, helper.listTrashed().size());

        note.setTrashed(false);
        GreenDaoManager.updateEntities(note);
        assertEquals(1, helper.listInFolder(folder).size());

        GreenDaoManager.deleteEntities(note);
        // A fresh session confirms the row is gone from SQLite, not only from the session cache.
        assertTrue(open().listById(1L).isEmpty());
    }

    @Test
    public void dateQueriesAndSearchPickTheRightNotes() throws Exception {
        NoteQueryHelper helper = open();
        // daysAgo values double as note ids here. The note from ten days ago mentions hello but is
        // trashed.
        note(daysAgo(0), "today hello");
        note(daysAgo(1), "yesterday");
        // "hello" appears only in the image name, so search must look at attachments too.
        GreenDaoManager.updateEntities(note(daysAgo(3), "three days ago").setImages("hello.png"));
        NoteEntity trashed = note(daysAgo(10), "ten days ago hello");
        trashed.setTrashed(true);
        GreenDaoManager.updateEntities(trashed);

        assertEquals(1, helper.listToday().size());
        assertEquals("yesterday", ((NoteEntity) helper.listYesterday().get(0)).getText());
        // Today, yesterday and three days ago. Ten days ago lies outside the range and is trashed
        // anyway.
        assertEquals(3, helper.listLastDays(7).size());
        // Any moment inside a day selects that whole day, here five seconds after its start.
        assertEquals("three days ago", ((NoteEntity) helper.listAllForDay(at(daysAgo(3) + 5000)).get(0)).getText());
        // The range runs from four days ago to five seconds into yesterday, which takes in the
        // notes from three days ago and from yesterday.
        assertEquals(2, helper.listBetweenDates(folder, at(daysAgo(4)), at(daysAgo(1) + 5000)).size());
        // Text or attachment names match; the trashed note does not.
        assertEquals(2, helper.search("hello").size());
        // A query of only spaces returns nothing.
        assertTrue(helper.search("  ").isEmpty());
    }

    @Test
    public void schemaUpgradeKeepsRowsAndAddsTheNewColumns() throws Exception {
        // The application opened the current schema at start: begin from a version 1 file.
        context.deleteDatabase("notes.db");
        // Builds the file at version 1. The table lacks whatever columns later versions add, and
        // it holds one row: id 9 in folder 5, text "kept", PINNED 1, TRASHED 0.
        SQLiteOpenHelper old = new SQLiteOpenHelper(context, "notes.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE NOTE_ENTITY (_id INTEGER PRIMARY KEY, FOLDER_ID INTEGER NOT NULL, CREATION_DATE INTEGER NOT NULL,"
                        + " MODIFICATION_DATE INTEGER NOT NULL, IDENTIFIER TEXT, TEXT TEXT, IMAGES TEXT, DEVICE TEXT, ENTITY_TAG TEXT,"
                        + " STYLES BLOB, PINNED INTEGER NOT NULL, TRASHED INTEGER NOT NULL, DELETED INTEGER NOT NULL, TYPOGRAPHY INTEGER NOT NULL)");
                db.execSQL("INSERT INTO NOTE_ENTITY VALUES (9, 5, 9, 9, 'id9', 'kept', NULL, NULL, NULL, NULL, 1, 0, 0, 1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        // Opening it runs onCreate and writes the version 1 file to disk.
        old.getWritableDatabase().close();

        // open() opens the file at the current version, so the upgrade runs before this read.
        NoteEntity note = (NoteEntity) open().listById(9L).get(0);
        assertEquals("kept", note.getText());
        assertTrue(note.isPinned());
        // The star value did not exist in version 1, so after the upgrade it reads as false.
        assertFalse(note.isStarred());
        GreenDaoManager.insertOrReplaceEntities(folder);
        // The folder table works after the upgrade and returns the one folder just inserted.
        assertEquals(1, new NoteQueryHelper().listFolders().size());
    }
}
