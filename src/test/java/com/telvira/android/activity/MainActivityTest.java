/*
 * Robolectric tests of the bottom navigation screen, which the launcher opens once the bottom
 * navigation preference is on. setUp turns that preference on before each test. start then builds
 * MainActivity, idles for two simulated seconds and keeps the pager and the bottom bar in fields
 * for later steps. Selecting a bottom item moves the pager, and page asks the pager adapter for
 * the fragment at the current index. The calendar test stores a note for today before start, so
 * the month view is built with that note.
 */
package com.telvira.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.squareup.timessquare.CalendarCellView;
import com.telvira.android.R;
import com.telvira.android.entity.NoteEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.base.ItemPagerAdapter;
import app.dialog.TodayDialog;
import app.note.query.GreenDaoManager;
import app.notes.text.FolderManager;
import app.notes.ui.CalendarFragment;
import app.notes.ui.ImageAttachmentFragment;
import app.notes.ui.NoteListFragment2;
import app.notes.ui.NoteListFragment3;
import app.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity main;
    private ViewPager pager;
    private BottomNavigationView tabs;

    /**
     * Runs two simulated seconds of main looper work; anything scheduled further out stays queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** AsyncTaskRunner works on a pool thread and posts its result to the main looper. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls for up to ten real seconds: each pass runs what the main looper holds, then sleeps
        // 20 ms so the pool thread can post. It returns early once done holds, and on timeout it
        // returns without failing, leaving the assertion after it to report.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() {
        // Runs before each test, so both the launcher test and start see bottom navigation mode
        // on.
        AppSettings.setBottomNavigationMode(true);
    }

    private void start() {
        // The fields are filled here, so pager, tabs and page() are usable only after start.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().windowFocusChanged(true).get();
        idle();
        pager = main.findViewById(R.id.view_pager);
        tabs = main.findViewById(R.id.bottom_navigation_view);
    }

    private Object page() {
        // Reads the fragment behind the tab shown now; in the tab test it reflects
        // setSelectedItemId with no idle in between.
        return ((ItemPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    @Test
    public void withThePreferenceOnTheLauncherOpensTheBottomNavigationScreen() {
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void eachBottomTabShowsItsFragment() {
        start();
        tabs.setSelectedItemId(R.id.item_media);
        assertTrue(page() instanceof ImageAttachmentFragment);
        tabs.setSelectedItemId(R.id.item_calendar);
        assertTrue(page() instanceof CalendarFragment);
        tabs.setSelectedItemId(R.id.item_search);
        assertTrue(page() instanceof NoteListFragment3);
        // The search tab also makes the activity's search field visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.et_search).getVisibility());
        tabs.setSelectedItemId(R.id.item_timeline);
        assertTrue(page() instanceof NoteListFragment2);
    }

    @Test
    public void theFabCreatesANoteInTheTimelinesFolder() {
        start();
        // The page shown right after start must be the timeline list, or the cast fails.
        NoteListFragment2 timeline = (NoteListFragment2) page();
        RecyclerView list = timeline.getView().findViewById(R.id.recycler_view);
        int notes = list.getAdapter().getItemCount();

        main.findViewById(R.id.fab).performClick();

        // The FAB click starts the editor; its intent carries the new note.
        Intent editor = shadowOf(main).getNextStartedActivity();
        NoteEntity note = (NoteEntity) editor.getSerializableExtra("key_note_entity");
        // The new note is filed in the folder the timeline shows, and the list gains its row with
        // no idle in between.
        assertEquals(timeline.getFolder().getId().longValue(), note.getFolderId());
        assertEquals(notes + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void theCalendarMarksDaysWithNotesAndATapListsThatDaysNotes() throws Exception {
        // Created now, so the note falls on the calendar cell marked as today.
        NoteEntity note = new NoteEntity(System.currentTimeMillis());
        note.setFolderId(FolderManager.getInstance().getDefaultFolder().getId());
        note.setText("written today");
        GreenDaoManager.insertOrReplaceEntities(note);
        start();
        tabs.setSelectedItemId(R.id.item_calendar);
        idle();
        // Walks the calendar fragment's views for the cell that reports itself as today; this
        // gives null if the month shown does not contain today.
        CalendarCellView today = findToday((ViewGroup) ((CalendarFragment) page()).getView());

        // Robolectric records which resource created a drawable, so the check is that the day's
        // background came from the focus-day selector.
        assertEquals(R.drawable.selector_calendar_day_focus, shadowOf(today.getBackground()).getCreatedFromResId());
        today.performClick();
        idle();
        // The tap opens a dialog, and the latest dialog must be the day dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TodayDialog);
        RecyclerView list = dialog.findViewById(R.id.recycler_view);
        // The dialog fills its list in the background, so the test waits for the first row instead
        // of using a fixed idle.
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        // Exactly one row: the note stored at the start of this test.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /**
     * Depth-first, in child order; returns the first cell whose isToday is true, or null.
     */
    private static CalendarCellView findToday(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CalendarCellView && ((CalendarCellView) child).isToday()) {
                return (CalendarCellView) child;
            }
            if (child instanceof ViewGroup) {
                CalendarCellView found = findToday((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
