/*
 * Receives the folder picked in the Move dialog, closes that dialog, and moves the menu's single
 * note into the folder through the activity's moveNotes.
 */
package com.telvira.android.activity;

import android.view.View;

import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;

import java.util.Collections;

import app.dialog.ChooseFolderDialog;

class MoveToFolderCallback implements BaseListAdapter.OnItemActionListener
{

    final MenuItemListener parent;
    final ChooseFolderDialog dialog;

    MoveToFolderCallback(MenuItemListener parent1, ChooseFolderDialog chooseFolderDialog)
    {
        parent = parent1;
        dialog = chooseFolderDialog;
    }

    public void onFolderSelected(View view, FolderEntity folderEntity) {
        dialog.dismiss();
        parent.listener.activity.moveNotes(Collections.singletonList(parent.note), folderEntity);
    }

    @Override
    public void onItemAction(View view, Object o) {
        // The adapter hands items over as Object, so this cast expects the folder chooser's items
        // to be FolderEntity values; any other type throws ClassCastException.
        onFolderSelected(view, (FolderEntity)o);
    }

}
