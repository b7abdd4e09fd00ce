/*
 * Tests the special characters screen across instances. Each test changes the list in one
 * instance, pauses and stops it, and then checks the list of a newly built instance, so only
 * changes that reach the store pass. Expected lists are built from the store's defaults: the
 * defaults plus one added character, the defaults after reset, or the defaults with one entry
 * moved.
 */
package com.telvira.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import app.util.DragHelper;

import store.SpecialCharacterStore;

/** Added characters outlive the screen; reset brings the defaults back. */
@RunWith(RobolectricTestRunner.class)
public class SpecialCharactersActivityTest {

    /**
     * Reads the items held by the screen's adapter through BaseListAdapter, so the assertions
     * compare data and not laid-out rows.
     */
    private static List<?> shown(SpecialCharactersActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return ((BaseListAdapter) list.getAdapter()).getItems();
    }

    @Test
    public void anAddedCharacterPersistsAndResetRestoresTheDefaults() {
        ActivityController<SpecialCharactersActivity> controller = Robolectric.buildActivity(SpecialCharactersActivity.class).setup().visible();
        // The fab opens the input dialog; idling lets it show before it is fetched as the latest
        // dialog.
        controller.get().findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText("¤");
        dialog.findViewById(R.id.button_positive).performClick();
        // The pause and stop run before the next instance is built, so anything the screen saves
        // in those steps is in place for it.
        controller.pause().stop();

        ActivityController<SpecialCharactersActivity> again = Robolectric.buildActivity(SpecialCharactersActivity.class).setup().visible();
        List<?> items = shown(again.get());
        assertEquals("¤", items.get(items.size() - 1));
        // Defaults plus one: with 30 defaults, for example, the new screen must list 31 characters
        // with the new one last.
        assertEquals(SpecialCharacterStore.loadDefaults().size() + 1, items.size());

        shadowOf(again.get()).clickMenuItem(R.id.action_reset);
        again.pause().stop();

        assertEquals(SpecialCharacterStore.loadDefaults(), shown(Robolectric.buildActivity(SpecialCharactersActivity.class).setup().get()));
        // The add dialog must have been closed by its positive button.
        assertFalse(dialog.isShowing());
    }

    // Dragging a character up one row showed it shifted in, but the reopened screen had two characters swapped.
    @Test
    public void draggingACharacterUpOneRowKeepsTheShownOrder() throws Exception {
        // visible() lays out the list so that view holders exist at positions 2 and 7;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        ActivityController<SpecialCharactersActivity> controller = Robolectric.buildActivity(SpecialCharactersActivity.class).setup().visible();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        // touchHelper is private, so reflection reads it to call onMove directly instead of
        // simulating a drag gesture.
        Field field = SpecialCharactersActivity.class.getDeclaredField("touchHelper");
        field.setAccessible(true);
        ((DragHelper) field.get(controller.get())).onMove(list, list.findViewHolderForAdapterPosition(7), list.findViewHolderForAdapterPosition(2));
        controller.pause().stop();

        List<String> expected = SpecialCharacterStore.loadDefaults();
        // Removing index 7 and inserting it at 2 moves the eighth character to third place and
        // shifts the five between them down by one, which differs from swapping positions 2 and 7.
        expected.add(2, expected.remove(7));
        assertEquals(expected, shown(Robolectric.buildActivity(SpecialCharactersActivity.class).setup().get()));
    }
}
