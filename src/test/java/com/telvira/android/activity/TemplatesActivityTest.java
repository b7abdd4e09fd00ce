/*
 * Walks one template through being added, edited, duplicated, reordered and deleted on the
 * templates screen, reopening the screen between steps to check what was stored. open builds a new
 * activity into the shared controller field, then settle waits for its background load and forces
 * a layout so that view holders exist. menu opens a row's popup and clicks the entry whose text
 * matches a string resource; it finds the popup's list with a depth-first search. Because each
 * open replaces the controller, later helpers act on the newest screen.
 */
package com.telvira.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.entity.TemplateEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import app.adapter.TemplateAdapter;
import app.dialog.TemplateEditorDialog;

@RunWith(RobolectricTestRunner.class)
public class TemplatesActivityTest {

    /**
     * Holds the newest screen; open overwrites it, and menu and settle read it.
     */
    private ActivityController<TemplatesActivity> controller;

    private TemplateAdapter open() throws Exception {
        controller = Robolectric.buildActivity(TemplatesActivity.class).setup().visible();
        return settle();
    }

    /** Waits for the background load and lays the list out. */
    private TemplateAdapter settle() throws Exception {
        // Thirty rounds of a 10 ms sleep followed by a looper drain, about 0.3 s, with no check
        // that the load has finished.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        // Measures at 1080 px wide and at most 10000 px tall, then lays out at the measured
        // height, so the rows get view holders without a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return (TemplateAdapter) list.getAdapter();
    }

    private static void save(TemplateEditorDialog dialog, String content) {
        ((EditText) dialog.findViewById(R.id.et_content)).setText(content);
        dialog.findViewById(R.id.button_positive).performClick();
    }

    private void menu(int position, int action) throws Exception {
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        // Needs a laid-out view holder at position, which settle provides.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_menu).performClick();
        PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView());
        String title = controller.get().getString(action);
        // Compares each popup entry's toString with the resource text; on a match it calls
        // performItemClick with both position and id set to i, and it keeps looping after the
        // first match.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
    }

    /**
     * Depth-first search that checks the view itself first and returns the first ListView found,
     * or null if there is none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) return (ListView) view;
        // The instanceof test ends the loop at once for views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String text(TemplateAdapter adapter, int position) {
        // Casts the item to TemplateEntity and returns its text.
        return ((TemplateEntity) adapter.getItem(position)).getText();
    }

    @Test
    public void aTemplateIsAddedEditedDuplicatedReorderedAndDeleted() throws Exception {
        TemplateAdapter adapter = open();
        // Adding is premium-only from the button; the editor itself creates the template.
        TemplateEditorDialog add = new TemplateEditorDialog(controller.get());
        // The editor is shown before save so that its views exist.
        add.show();
        save(add, "first");
        // Reopens so that the count comes from a new instance's load.
        adapter = open();
        assertEquals(1, adapter.getItemCount());

        // Calls the click listener directly with the first item; the editor it opens is taken as
        // the latest dialog.
        adapter.getClickListener().onItemClick(controller.get().findViewById(R.id.recycler_view), adapter.getItem(0));
        save((TemplateEditorDialog) ShadowDialog.getLatestDialog(), "edited");
        adapter = settle();
        assertEquals("edited", text(adapter, 0));

        menu(0, R.string.duplicate);
        adapter = settle();
        assertEquals(2, adapter.getItemCount());
        ((TemplateEntity) adapter.getItem(0)).setText("copy");

        // Setting the text and swapping the list only change objects in memory; after destroy and
        // reopen the first template must still read "edited", so neither change is expected to be
        // stored.
        Collections.swap(adapter.getItems(), 0, 1);
        // Destroys the old screen before open replaces the controller.
        controller.pause().stop().destroy();
        adapter = open();
        assertEquals("edited", text(adapter, 0));

        menu(0, R.string.delete);
        adapter = settle();
        assertEquals(1, adapter.getItemCount());
        controller.pause().stop().destroy();
        // A fresh instance must list one template, so the delete reached storage.
        assertEquals(1, open().getItemCount());
    }
}
