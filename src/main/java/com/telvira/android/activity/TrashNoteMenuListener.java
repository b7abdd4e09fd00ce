/*
 * Opens a popup menu with Move and Delete entries when a note's menu icon is tapped. The clicked
 * item is handed to a MenuItemListener, which keeps the note for the dialogs that follow.
 */
package com.telvira.android.activity;

import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.NoteEntity;

import app.notes.text.ThemeUtils;

class TrashNoteMenuListener implements BaseListAdapter.OnItemActionListener {

    final TrashActivity activity;

    TrashNoteMenuListener(TrashActivity trashActivity) {
        activity = trashActivity;
    }

    public void showMenu(View anchor, NoteEntity entity) {
        // Only the iv_menu view opens the popup; an action reported from any other view does
        // nothing.
        if (R.id.iv_menu == anchor.getId())
        {

            PopupMenu popupMenu =
                    new PopupMenu(
                            ThemeUtils.wrapContext(activity, R.style.PopupMenuStyle),
                            anchor,
                            Gravity.BOTTOM);

            popupMenu.setOnMenuItemClickListener(new MenuItemListener(this, entity));

            Menu menu = popupMenu.getMenu();
            // Entries carry no ids, and MenuItemListener identifies them by these exact titles.
            menu.add(activity.getString(R.string.move));
            menu.add(activity.getString(R.string.delete));
            popupMenu.show();

        }
    }

    @Override
    public void onItemAction(View view, Object o) {
        showMenu(view, (NoteEntity) o);
    }

}
