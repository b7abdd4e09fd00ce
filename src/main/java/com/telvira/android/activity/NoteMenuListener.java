/*
 * Builds and shows the per-note popup menu when the adapter reports an action on a note's menu
 * icon; actions from any other view are ignored. Each popup gets its own MenuItemClickListener
 * bound to that note. The activity held here is what the menu, folder and keyboard listeners reach
 * through.
 */
package com.telvira.android.activity;

import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.NoteEntity;

import app.notes.text.ThemeUtils;

class NoteMenuListener implements BaseListAdapter.OnItemActionListener {

    final SearchWithCalendarActivity activity;

    NoteMenuListener(SearchWithCalendarActivity activity) {
        this.activity = activity;
    }

    public void showNoteMenu(View view, NoteEntity note) {
        if (R.id.iv_menu == view.getId()) {
            PopupMenu popupMenu = new PopupMenu(ThemeUtils.wrapContext(activity, R.style.PopupMenuStyle), view, Gravity.BOTTOM);
            popupMenu.setOnMenuItemClickListener(new MenuItemClickListener(this, note));
            Menu menu = popupMenu.getMenu();
            menu.add(0, 0, 0, activity.getString(R.string.move));
            menu.add(0, 1, 0, activity.getString(R.string.copy));
            menu.add(0, 2, 0, activity.getString(R.string.share));
            // Group 1 holds the favorite and trash items, set apart by the divider. Exactly one of
            // add and remove favorites is visible, chosen by the note's starred flag.
            menu.add(1, 3, 0, activity.getString(R.string.add_to_favorites)).setVisible(!note.isStarred());
            menu.add(1, 4, 0, activity.getString(R.string.remove_from_favorites)).setVisible(note.isStarred());
            menu.add(1, 5, 0, activity.getString(R.string.move_to_trash));
            MenuCompat.setGroupDividerEnabled(menu, true);
            popupMenu.show();
        }
    }

    @Override
    public void onItemAction(View view, Object object) {
        showNoteMenu(view, (NoteEntity) object);
    }
}
