/*
 * Robolectric tests of the search screen, opened with the intent that home's search menu item
 * starts. Before each test the database manager singleton is reset and reinitialised, the screen
 * is built through its controller, and notes are stored at noon 0, 1, 5, 10 and 20 days back.
 * Tests type into the search field or pick a date chip from the options dialog, then settle and
 * read the note texts held by the list adapter. The controller field lets a test pause, stop or
 * recreate the same screen.
 */
package com.telvira.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.entity.NoteEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.telvira.android.base.BaseListAdapter;
import app.note.query.GreenDaoManager;
import app.util.PreferenceUtils;

/** The search screen: keyword search with its history, and the date filters of its options. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Kept so that tests can drive lifecycle steps such as pause, stop and recreate on the same
     * screen.
     */
    private ActivityController<SearchActivity> controller;

    private static void settle() throws InterruptedException {
        // A hundred rounds of a main looper idle and a 10 ms sleep, about one real second, with no
        // early exit.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Noon of the day the given number of days ago; the id is also the creation date. */
    private static void note(int daysAgo, String text) {
        Calendar cal = Calendar.getInstance();
        // Setting the hour to noon keeps each date twelve hours from either midnight, so counting
        // days back never lands on a neighbouring date.
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.add(Calendar.DATE, -daysAgo);
        // Every note goes into folder 1.
        GreenDaoManager.insertOrReplaceEntities(new NoteEntity(cal.getTimeInMillis()).setFolderId(1L).setText(text));
    }

    @Before
    public void openSearch() throws Exception {
        // The manager is a process-wide singleton: a fresh one opens this test's own database
        // instead of the one a previous test in this JVM filled.
        Field instance = GreenDaoManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears the static field by reflection, so getInstance builds a new manager and init
        // opens it for this test's application.
        instance.set(null, null);
        GreenDaoManager.getInstance().init(RuntimeEnvironment.getApplication());
        // Opened as the home screen's search action opens it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drops anything home started during setup, so the next started intent is the one from the
        // search item.
        shadowOf(home).clearNextStartedActivities();
        shadowOf(home).clickMenuItem(R.id.action_search);
        // The search screen is built from the exact intent that home started, so its extras match
        // a real launch.
        controller = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().visible();
        note(0, "apple today");
        note(1, "pear yesterday");
        note(5, "apple five days ago");
        note(10, "ten days ago");
        note(20, "twenty days ago");
        settle();
    }

    private List<String> listed() {
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        List<String> texts = new ArrayList<>();
        for (Object note : ((BaseListAdapter) list.getAdapter()).getItems()) {
            texts.add(((NoteEntity) note).getText());
        }
        return texts;
    }

    @Test
    public void aKeywordListsOnlyMatchingNotesAndIsStored() throws Exception {
        EditText search = controller.get().findViewById(R.id.et_search);
        search.setText("apple");
        settle();
        // Two of the five notes contain apple: today's and the one from five days ago.
        assertEquals(2, listed().size());
        for (String text : listed()) {
            assertTrue(text, text.contains("apple"));
        }
        // The keyword is read from preferences right after pause and stop.
        controller.pause().stop();
        assertEquals("apple", PreferenceUtils.getString("key_keywords"));

        // Clearing the field empties the list.
        search.setText("");
        settle();
        assertTrue(listed().isEmpty());
    }

    private List<String> filter(int chip) throws Exception {
        // The recent-searches item opens the dialog that holds the date chips, and each call opens
        // it again.
        shadowOf(controller.get()).clickMenuItem(R.id.action_recent_searches);
        settle();
        ShadowDialog.getLatestDialog().findViewById(chip).performClick();
        settle();
        return listed();
    }

    @Test
    public void eachDateFilterListsTheNotesOfItsDays() throws Exception {
        // With the notes at noon: today holds 1, yesterday 1, the last 7 days hold days 0, 1 and 5
        // for 3, and the last 15 days add day 10 for 4, while day 20 stays out.
        assertEquals(List.of("apple today"), filter(R.id.tv_today));
        assertEquals(List.of("pear yesterday"), filter(R.id.tv_Yesterday));
        assertEquals(3, filter(R.id.tv_last_7_days).size());
        assertEquals(4, filter(R.id.tv_last_15_days).size());
        assertTrue(filter(R.id.tv_last_15_days).containsAll(List.of("apple today", "pear yesterday", "apple five days ago", "ten days ago")));
    }

    // Turning the phone during a search crashes the screen and stacks a second list.
    @Test
    public void aSearchSurvivesRotation() throws Exception {
        ((EditText) controller.get().findViewById(R.id.et_search)).setText("apple");
        settle();
        // recreate runs the destroy and create cycle of a configuration change on the same
        // controller.
        controller.recreate();
        settle();
        // Exactly one child in the fragment container, so the recreated screen has a single list.
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
        assertEquals(2, listed().size());
    }
}
