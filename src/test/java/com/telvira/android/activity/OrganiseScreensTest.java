/*
 * Robolectric tests of the Today, Favorites and Trash screens, with notes written straight to the
 * database. Each test first deletes all notes, stores the notes it needs through note, starts a
 * screen with start and reads the listed ids from the list adapter. Menu actions run by building
 * the app's click handlers around a fake menu item that carries only a title, and confirm taps the
 * positive button of the latest dialog. settle gives background loads time to post their results
 * between steps.
 */
package com.telvira.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.dialog.ChooseFolderDialog;
import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.notes.text.FolderManager;

/** Today, Favorites and Trash: what each lists and what their note menus do. */
@RunWith(RobolectricTestRunner.class)
public class OrganiseScreensTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** No notes left by earlier tests: the app keeps its database open across tests. */
    @Before
    public void noNotes() {
        // Removes every note row with a single delete query.
        GreenDaoManager.queryBuilderFor(NoteEntity.class).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    private static void settle() throws InterruptedException {
        // Thirty rounds of a 10 ms sleep followed by a main looper idle, about 300 real ms, with
        // no early exit.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Stores a note in the default folder with the given creation time, text and trash flag, and
     * returns that object; assertions compare its getId with the listed ids.
     */
    private static NoteEntity note(long created, String text, boolean trashed) {
        NoteEntity note = new NoteEntity(created);
        note.setFolderId(FolderManager.getInstance().getDefaultFolder().getId());
        note.setText(text);
        note.setTrashed(trashed);
        GreenDaoManager.insertOrReplaceEntities(note);
        return note;
    }

    private static <T extends android.app.Activity> T start(Class<T> type) throws InterruptedException {
        // Full lifecycle with focus, then settle so the screen's first list load has time to post.
        T activity = Robolectric.buildActivity(type).setup().visible().windowFocusChanged(true).get();
        settle();
        return activity;
    }

    private static List<Long> listed(android.app.Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Reads the adapter's item list, so the check sees every note the screen holds, in its
        // order, even rows not laid out.
        return ids(((BaseListAdapter) list.getAdapter()).getItems());
    }

    private static List<Long> ids(List<?> notes) {
        List<Long> ids = new ArrayList<>();
        for (Object o : notes) {
            ids.add(((NoteEntity) o).getId());
        }
        return ids;
    }

    /**
     * Only the title is set, from the string resource, so the listener under test must act on the
     * title alone.
     */
    private static MenuItem item(int title) {
        RoboMenuItem item = new RoboMenuItem();
        item.setTitle(org.robolectric.RuntimeEnvironment.getApplication().getString(title));
        return item;
    }

    private static void confirm() throws InterruptedException {
        // Taps the positive button of the most recent dialog, then settles so the confirmed
        // action's background work can finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        settle();
    }

    @Test
    public void todayListsOnlyTheNotesOfThatDay() throws Exception {
        long now = System.currentTimeMillis();
        NoteEntity today = note(now, "today", false);
        // Two days before and two days after now lie outside today at any time of day, so only the
        // first note should be listed.
        note(now - 2 * DAY, "before", false);
        note(now + 2 * DAY, "after", false);

        TodayActivity activity = start(TodayActivity.class);

        assertEquals(List.of(today.getId()), listed(activity));
    }

    @Test
    public void todaysCalendarPutsEachDayUnderItsOwnWeekday() throws Exception {
        // A fixed date keeps the expected weekday label the same whatever day the test runs.
        CalendarDay day = CalendarDay.from(2026, Calendar.DECEMBER, 16);
        MaterialCalendarView calendar = start(TodayActivity.class).findViewById(R.id.calendar_view);
        calendar.setCurrentDate(day);
        settle();
        assertEquals("Wed", labelAbove(calendar, day));
    }

    /** A month page holds seven week-day labels, then its days row by row. */
    private static String labelAbove(ViewGroup group, CalendarDay day) throws Exception {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CheckedTextView) {
                // getDate is called by reflection on the day view's own class; setAccessible lets
                // the call through even if that class is not public.
                Method date = child.getClass().getMethod("getDate");
                date.setAccessible(true);
                if (day.equals(date.invoke(child))) {
                    // For a day at child index i = 16, (16 − 7) % 7 = 2, so the label at index 2
                    // of the same parent, the third weekday heading, is returned.
                    return ((TextView) group.getChildAt((i - 7) % 7)).getText().toString();
                }
            } else if (child instanceof ViewGroup) {
                // Recurses into nested groups and returns the first label found, or null when no
                // descendant shows the day.
                String label = labelAbove((ViewGroup) child, day);
                if (label != null) {
                    return label;
                }
            }
        }
        return null;
    }

    @Test
    public void aNoteStarredFromTodayIsListedInFavorites() throws Exception {
        NoteEntity note = note(System.currentTimeMillis(), "star me", false);
        TodayActivity today = start(TodayActivity.class);

        // The click handler is built directly around today's menu listener and the note, so the
        // add-to-favorites path runs without a real popup menu.
        new MenuItemClickHandler(new TodayNoteMenuListener(today), note).onMenuItemClick(item(R.string.add_to_favorites));
        settle();

        // A freshly started Favorites screen loads from the database, which shows that the star
        // was stored.
        assertTrue(listed(start(FavoritesActivity.class)).contains(note.getId()));
    }

    @Test
    public void aTrashedNoteIsRestoredIntoAFolderAndAnotherDeletedForGood() throws Exception {
        // Ten ms older than the second note, so the two notes' creation times differ.
        NoteEntity restored = note(System.currentTimeMillis() - 10, "restore", true);
        NoteEntity deleted = note(System.currentTimeMillis(), "delete", true);
        FolderEntity folder = FolderManager.getInstance().getDefaultFolder();
        TrashActivity trash = start(TrashActivity.class);

        MenuItemListener move = new MenuItemListener(new TrashNoteMenuListener(trash), restored);
        move.onMenuItemClick(item(R.string.move));
        // Choosing move opens the folder chooser, which is taken as the latest dialog.
        ChooseFolderDialog chooser = (ChooseFolderDialog) ShadowDialog.getLatestDialog();
        // The folder choice is delivered by calling the chooser's callback with the default
        // folder, passing the trash list as the view.
        new MoveToFolderCallback(move, chooser).onItemAction(trash.findViewById(R.id.recycler_view), folder);
        settle();
        // Delete asks for confirmation, so confirm taps the dialog's positive button.
        new MenuItemListener(new TrashNoteMenuListener(trash), deleted).onMenuItemClick(item(R.string.delete));
        confirm();

        // Both notes leave the trash list and the trashed query; the restored note sits in the
        // folder and the deleted one does not.
        assertTrue(listed(trash).isEmpty());
        NoteQueryHelper notes = new NoteQueryHelper();
        assertTrue(notes.listTrashed().isEmpty());
        assertTrue(ids(notes.listInFolder(folder)).contains(restored.getId()));
        assertFalse(ids(notes.listInFolder(folder)).contains(deleted.getId()));
    }

    @Test
    public void emptyingTheTrashDeletesEveryTrashedNote() throws Exception {
        note(System.currentTimeMillis() - 10, "one", true);
        note(System.currentTimeMillis(), "two", true);
        TrashActivity trash = start(TrashActivity.class);
        // Both trashed notes are listed before emptying.
        assertEquals(2, listed(trash).size());

        // The options handler is called directly with a fake item that carries the empty-trash id.
        trash.onOptionsItemSelected(new RoboMenuItem(R.id.action_empty_trash));
        confirm();

        assertTrue(listed(trash).isEmpty());
        assertTrue(new NoteQueryHelper().listTrashed().isEmpty());
    }
}
