/*
 * Handles a pick in the folder dialog opened from a note's popup menu. Picking a folder that
 * BaseModel.equals finds equal to the note's current folder does nothing and leaves the dialog
 * open. Any other folder closes the dialog and asks the activity to move that single note there.
 */
package com.telvira.android.activity;

import android.view.View;

import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;

import app.base.BaseModel;
import app.dialog.ChooseFolderDialog;

import java.util.Collections;

class FolderSelectListener implements BaseListAdapter.OnItemActionListener {

    final MenuItemClickListener menuItemClickListener;
    final FolderEntity folder;
    final ChooseFolderDialog dialog;

    FolderSelectListener(MenuItemClickListener menuItemClickListener, FolderEntity folder, ChooseFolderDialog chooseFolderDialog) {
        this.menuItemClickListener = menuItemClickListener;
        this.folder = folder;
        this.dialog = chooseFolderDialog;
    }

    public void onFolderSelected(View item, FolderEntity toFolder) {
        if (!BaseModel.equals(folder, toFolder)) {
            dialog.dismiss();
            menuItemClickListener.noteMenuListener.activity.moveNotes(Collections.singletonList(menuItemClickListener.note), toFolder);
        }
    }

    @Override
    public void onItemAction(View view, Object object) {
        // The adapter hands over a plain Object, and this cast expects the dialog's list to hold
        // folders.
        onFolderSelected(view, (FolderEntity) object);
    }
}
