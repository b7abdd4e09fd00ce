/*
 * Reacts to a click in a trashed note's popup menu by matching the item's title against the Move
 * and Delete strings and opening the matching dialog. The dialog callbacks it creates keep this
 * object, and later read its note and listener to reach the activity.
 */
package com.telvira.android.activity;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.telvira.android.R;
import com.telvira.android.entity.NoteEntity;

import app.dialog.ChooseFolderDialog;
import app.dialog.ConfirmDialog;

class MenuItemListener implements PopupMenu.OnMenuItemClickListener
{

    final TrashNoteMenuListener listener;
    final NoteEntity note;

    MenuItemListener(TrashNoteMenuListener noteMenuListener, NoteEntity note1)
    {
        listener = noteMenuListener;
        note = note1;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {

        // Items are matched by their title text because the popup menu adds them by title only,
        // with no ids. These strings must therefore stay identical to the ones used when the menu
        // is built.
        if (listener.activity.getString(R.string.move).equals(item.getTitle()))
        {

            ChooseFolderDialog dialog = new ChooseFolderDialog(listener.activity);
            dialog.setTitle(listener.activity.getString(R.string.move));
            dialog.setMultiSelect(true);
            dialog.setFolderListener(new MoveToFolderCallback(this, dialog));
            dialog.show();

        } else if (listener.activity.getString(R.string.delete).equals(item.getTitle()))
        {

            ConfirmDialog dialog = new ConfirmDialog(listener.activity);
            dialog.setTitle(listener.activity.getString(R.string.delete));
            dialog.setMessage(listener.activity.getString(R.string.delete_confirmation));
            dialog.setPositiveText(listener.activity.getString(R.string.permanently_delete));
            dialog.setListener(new DeleteConfirmCallback(this));
            dialog.show();

        }

        // Reports the click as handled for every item, whether or not it matched either title.
        return true;
    }

}
