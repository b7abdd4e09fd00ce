/*
 * Robolectric tests of the launcher and of the home screen's folder tabs. Each test builds its
 * activity through the full start-up, visible and focused lifecycle, then advances the main looper
 * so that posted work runs before any assertion. The add-button test reads the current tab's note
 * list before and after a click. The pinning test first stores a folder in the category whose id
 * is 0, then starts home and finds that folder's drawer row by walking the view tree for a
 * matching checked text. Tab counts are read again from the pager's adapter at each check.
 */
package com.telvira.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.telvira.android.R;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.base.ItemPagerAdapter;
import app.note.query.GreenDaoManager;
import app.notes.text.CategoryManager;
import app.notes.ui.NavigationFragment;
import app.notes.ui.NoteListFragment2;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Runs everything due on the main looper within one simulated second; work posted for later
     * than that stays queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static HomeActivity startHome() {
        // setup drives create, start and resume; visible attaches the window and
        // windowFocusChanged(true) reports focus, so views that wait for layout or focus are ready
        // before the idle.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().windowFocusChanged(true).get();
        idle();
        return home;
    }

    private static ItemPagerAdapter tabs(HomeActivity home) {
        // The adapter is cast to the app's pager adapter so that getItem, getCount and
        // getPageTitle can be asked about the fragments behind the tabs.
        return (ItemPagerAdapter) ((ViewPager) home.findViewById(R.id.view_pager)).getAdapter();
    }

    @Test
    public void theLauncherOpensTheMainScreenAndCloses() {
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Robolectric records activity starts instead of running them, so the next started intent
        // names the screen the launcher chose.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The launcher must have called finish, so it does not stay behind the screen it opened.
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void theAddButtonStartsANoteInTheCurrentTabsFolder() {
        // At first start the default folder is the one pinned folder, so it is the one tab.
        HomeActivity home = startHome();
        ViewPager pager = home.findViewById(R.id.view_pager);
        // Fetches the fragment of the visible tab by the pager's current index; the cast fails if
        // that tab is not a note list.
        NoteListFragment2 tab = (NoteListFragment2) tabs(home).getItem(pager.getCurrentItem());
        RecyclerView list = tab.getView().findViewById(R.id.recycler_view);
        // Counted before the click, so the later check expects exactly one more row.
        int notes = list.getAdapter().getItemCount();

        home.findViewById(R.id.iv_add).performClick();

        // The click starts the editor, and the new note is read back from the intent extra that
        // the editor receives.
        NoteEntity note = (NoteEntity) shadowOf(home).getNextStartedActivity().getSerializableExtra("key_note_entity");
        assertEquals(tab.getFolder().getId().longValue(), note.getFolderId());
        // No idle runs between the click and this check, so the row must already be in the adapter
        // when performClick returns.
        assertEquals(notes + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void pinningAFolderInTheDrawerAddsItsTabAndUnpinningRemovesIt() throws Exception {
        CategoryManager categories = CategoryManager.getInstance();
        CategoryEntity category = null;
        // Keeps the category whose id is 0; if none matches, category stays null and the next line
        // throws.
        for (Object o : categories.getCategoriesSortedByOrder()) {
            if (((CategoryEntity) o).getId() == 0L) {
                category = (CategoryEntity) o;
            }
        }
        // The expanded flag is stored before home starts, so the drawer built at start can show
        // this category's folders, including the new one.
        category.setExpanded(true);
        GreenDaoManager.updateEntities(category);
        // Created before home starts; the first tap below adds a tab for it, so count does not
        // include it yet.
        categories.createFolder(category, "Work", false);
        HomeActivity home = startHome();
        int count = tabs(home).getCount();

        View row = folderRow(home, "Work");
        row.performClick();
        idle();
        // The first tap adds one tab, and getPageTitle(0) shows that it is placed first.
        assertEquals(count + 1, tabs(home).getCount());
        assertEquals("Work", tabs(home).getPageTitle(0));

        // The drawer ignores a second tap on a row within 500 ms.
        Thread.sleep(600);
        // The same row view is tapped again after the delay; this time the tab count drops back to
        // its starting value.
        row.performClick();
        idle();
        assertEquals(count, tabs(home).getCount());
    }

    /**
     * Returns the parent of the text showing the name, which is the row that takes the tap; throws
     * AssertionError if no drawer fragment is attached, and fails with a null pointer if the
     * drawer has no such text.
     */
    private static View folderRow(HomeActivity home, String name) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NavigationFragment) {
                View nameView = find((ViewGroup) fragment.getView(), name);
                return (View) nameView.getParent();
            }
        }
        throw new AssertionError("no drawer");
    }

    /**
     * Depth-first search in child order: returns the first CheckedTextView whose text equals name
     * exactly, or null if none exists anywhere below group.
     */
    private static View find(ViewGroup group, String name) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CheckedTextView && name.contentEquals(((CheckedTextView) child).getText())) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = find((ViewGroup) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
