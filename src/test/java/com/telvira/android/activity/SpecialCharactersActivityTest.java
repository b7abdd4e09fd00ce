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

import java.util.List;

import store.SpecialCharacterStore;

/** Added characters outlive the screen; reset brings the defaults back. */
@RunWith(RobolectricTestRunner.class)
public class SpecialCharactersActivityTest {

    private static List<?> shown(SpecialCharactersActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        return ((BaseListAdapter) list.getAdapter()).getItems();
    }

    @Test
    public void anAddedCharacterPersistsAndResetRestoresTheDefaults() {
        ActivityController<SpecialCharactersActivity> controller = Robolectric.buildActivity(SpecialCharactersActivity.class).setup().visible();
        controller.get().findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText("¤");
        dialog.findViewById(R.id.button_positive).performClick();
        controller.pause().stop();

        ActivityController<SpecialCharactersActivity> again = Robolectric.buildActivity(SpecialCharactersActivity.class).setup().visible();
        List<?> items = shown(again.get());
        assertEquals("¤", items.get(items.size() - 1));
        assertEquals(SpecialCharacterStore.loadDefaults().size() + 1, items.size());

        shadowOf(again.get()).clickMenuItem(R.id.action_reset);
        again.pause().stop();

        assertEquals(SpecialCharacterStore.loadDefaults(), shown(Robolectric.buildActivity(SpecialCharactersActivity.class).setup().get()));
        assertFalse(dialog.isShowing());
    }
}
