/*
 * Runs the home screen under Robolectric and drives the note tab that its pager shows. Each test
 * starts with two fresh notes, A and B, in that tab's folder. It then acts through a note's popup
 * menu, the multi-select bar, the note card dialog or the sort setting. Each result is checked
 * twice: in the stored rows, read back through a query helper, and in the adapter's in-memory
 * list, read in display order. Saving and loading run off the main thread and post back to the
 * main looper, so every step that changes data is followed by settle() before anything is
 * asserted.
 */
package app.notes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.viewpager.widget.ViewPager;

import com.telvira.android.R;
import com.telvira.android.activity.HomeActivity;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.base.ItemPagerAdapter;
import app.dialog.NoteCardDialog;
import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.notes.text.CategoryManager;
import app.settings.AppSettings;
import app.settings.PermissionHelper;
import app.ui.SortOrder;

/** The note jobs of a home screen tab: its popup menu, multi-select bar, card and order. */
@RunWith(RobolectricTestRunner.class)
public class NoteListTest {

    /**
     * These are rebuilt in openTabWithTwoNotes before every test, so no test sees another's notes
     * or selection.
     */
    private ActivityController<HomeActivity> controller;
    private NoteListFragment2 tab;
    private NoteEntity a;
    private NoteEntity b;

    /** Lets the worker threads finish and the main looper run what they posted. */
    private static void settle() throws InterruptedException {
        // This gives about one second of sleeping in 10 ms steps, idling the main looper after
        // each. A background load that posts in the middle is still run by a later pass.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Before
    public void openTabWithTwoNotes() throws Exception {
        // Window focus is sent by hand because Robolectric does not deliver it itself, as the
        // dialog comment further down also shows.
        controller = Robolectric.buildActivity(HomeActivity.class).setup().visible().windowFocusChanged(true);
        settle();
        ViewPager pager = controller.get().findViewById(R.id.view_pager);
        // The tab under test is whichever fragment the pager adapter holds at the current page
        // index.
        tab = (NoteListFragment2) ((ItemPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        // B is older, so the default newest-first order lists A before B.
        b = new NoteEntity(1000L).setFolderId(tab.getFolder().getId()).setText("text of B");
        a = new NoteEntity(2000L).setFolderId(tab.getFolder().getId()).setText("text of A");
        // Both notes are stored in one call. reloadNotes then reads them into the adapter, and
        // settle() waits for that load to finish.
        GreenDaoManager.insertOrReplaceEntities(a, b);
        tab.reloadNotes();
        settle();
    }

    /**
     * Ids are returned in the adapter's display order, so comparing indexOf values compares
     * on-screen positions; an absent id gives -1.
     */
    private List<Long> listedIds() {
        List<Long> ids = new ArrayList<>();
        for (Object note : tab.noteAdapter.getItems()) {
            ids.add(((NoteEntity) note).getId());
        }
        return ids;
    }

    /**
     * Returns the adapter's own instance rather than the test's copy, so setChecked marks the item
     * the tab reads.
     */
    private NoteEntity listed(NoteEntity note) {
        return (NoteEntity) tab.noteAdapter.getItem(tab.noteAdapter.indexOfId(note.getId()));
    }

    /**
     * Reads the row back fresh from storage. get(0) assumes a row with that id still exists.
     */
    private static NoteEntity stored(NoteEntity note) {
        return (NoteEntity) new NoteQueryHelper().listById(note.getId()).get(0);
    }

    private void menu(NoteEntity note, int title) throws Exception {
        // The fake menu item carries only a title string, so that string is what selects the
        // action here.
        new NoteMenuListener(tab, listed(note)).onMenuItemClick(new RoboMenuItem().setTitle(tab.getString(title)));
        settle();
    }

    @Test
    public void aPinnedNoteIsListedFirst() throws Exception {
        assertTrue(listedIds().indexOf(a.getId()) < listedIds().indexOf(b.getId()));
        menu(b, R.string.pin);
        tab.reloadNotes();
        settle();
        // Checks the stored flag as well as the order, so a pin that changed only the on-screen
        // list would still fail.
        assertTrue(stored(b).isPinned());
        assertTrue(listedIds().indexOf(b.getId()) < listedIds().indexOf(a.getId()));
    }

    @Test
    public void duplicatingGivesASecondNoteWithTheSameText() throws Exception {
        int count = listedIds().size();
        menu(a, R.string.duplicate);
        // The adapter's count tells that the copy is listed in the tab. The folder query below
        // tells that it was stored.
        assertEquals(count + 1, listedIds().size());
        int copies = 0;
        for (Object note : new NoteQueryHelper().listInFolder(tab.getFolder())) {
            copies += "text of A".equals(((NoteEntity) note).getText()) ? 1 : 0;
        }
        // Exactly two stored notes must carry A's text: the original and its one copy.
        assertEquals(2, copies);
    }

    @Test
    public void mergingTheSelectionAppendsBToAAndBLeaves() throws Exception {
        // The select action puts the tab into multi-select with A checked. B is then checked
        // directly on the adapter's instance.
        menu(a, R.string.select);
        listed(b).setChecked(true);
        tab.getView().findViewById(R.id.tv_merge).performClick();
        settle();
        // The merge dialog lists the selection in list order; its done button merges into the first.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_primary_button).performClick();
        settle();
        String text = stored(a).getText();
        // The text is shown in the failure message. Only A's start and B's end are checked, so any
        // separator between them is allowed.
        assertTrue(text, text.startsWith("text of A") && text.endsWith("text of B"));
        // Without cloud sync the merged note is purged.
        assertTrue(new NoteQueryHelper().listById(b.getId()).isEmpty());
        assertFalse(listedIds().contains(b.getId()));
    }

    @Test
    public void movingChangesTheFolderAndTheTabsList() throws Exception {
        CategoryEntity category = (CategoryEntity) CategoryManager.getInstance().getOrderedNonTagCategories().get(0);
        // The new folder goes into the first ordered non-tag category, so the move dialog has a
        // target besides the current folder.
        FolderEntity work = CategoryManager.getInstance().createFolder(category, "Work", false);
        menu(a, R.string.move);
        // Robolectric gives a shown dialog no window focus; the dialog fills its list on gaining it.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().dispatchWindowFocusChanged(true);
        settle();
        // find() returns the CheckedTextView that shows the folder's name. Its parent row is the
        // view that takes the click.
        View row = (View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Work").getParent();
        row.performClick();
        settle();
        assertEquals(work.getId().longValue(), stored(a).getFolderId());
        // Once A belongs to the other folder, it must drop out of this tab's list.
        assertFalse(listedIds().contains(a.getId()));
    }

    @Test
    public void trashingHidesTheNote() throws Exception {
        menu(a, R.string.move_to_trash);
        assertTrue(stored(a).isTrashed());
        assertFalse(listedIds().contains(a.getId()));
    }

    @Test
    public void trashingASelectionOfTwoHidesBoth() throws Exception {
        menu(a, R.string.select);
        listed(b).setChecked(true);
        tab.getView().findViewById(R.id.tv_delete).performClick();
        settle();
        // Both notes are checked in storage as well as in the list, since one bar click has to act
        // on the whole selection.
        assertTrue(stored(a).isTrashed() && stored(b).isTrashed());
        assertFalse(listedIds().contains(a.getId()) || listedIds().contains(b.getId()));
    }

    @Test
    public void theCardIsSavedAsAJpeg() throws Exception {
        // Storage permissions are granted first, so saving the card goes on to write the image.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.getStoragePermissions());
        NoteCardDialog card = new NoteCardDialog(controller.get());
        card.setNote(a);
        card.show();
        settle();
        card.findViewById(R.id.iv_primary_button).performClick();
        settle();
        // Robolectric's media provider keeps the inserted image row and the file written to it.
        Cursor row = controller.get().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null, null);
        // Exactly one media row must exist, so a second save or a missing insert both fail here.
        assertEquals(1, row.getCount());
        row.moveToFirst();
        byte[] bytes = Files.readAllBytes(Paths.get(row.getString(0)));
        row.close();
        // 0xFF 0xD8 is the JPEG start-of-image marker. The length test keeps both index reads
        // inside the array.
        assertTrue(bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8);
        // The snapshot is the card alone: its zeroed margins are laid out before it is drawn.
        assertEquals(card.findViewById(R.id.card_view).getHeight(), BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getHeight());
    }

    @Test
    public void aSortChangeReordersTheList() throws Exception {
        assertTrue(listedIds().indexOf(a.getId()) < listedIds().indexOf(b.getId()));
        // Ascending order puts the older note B first, the reverse of the default order checked in
        // the line above.
        AppSettings.setSortOrder(SortOrder.ASCENDING);
        // The tab reads the sort settings again when the screen comes back.
        controller.pause().stop().restart().start().resume();
        settle();
        assertTrue(listedIds().indexOf(b.getId()) < listedIds().indexOf(a.getId()));
    }

    /**
     * Depth-first search in child order over the view tree. It returns the first CheckedTextView
     * whose text equals the given string, or null if none does. contentEquals compares against any
     * CharSequence, such as styled text.
     */
    private static View find(View view, String text) {
        if (view instanceof CheckedTextView && text.contentEquals(((CheckedTextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
