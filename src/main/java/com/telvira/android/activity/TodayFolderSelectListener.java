/*
 * Receives the folder picked in the move dialog for one note. If it differs from the note's
 * current folder under BaseModel.equals, the dialog closes and the note goes as a one-element list
 * to the activity's moveNotes. Picking the current folder does nothing and leaves the dialog open.
 */
package com.telvira.android.activity;

import android.view.View;

import com.telvira.android.base.BaseListAdapter.OnItemActionListener;
import com.telvira.android.entity.FolderEntity;

import java.util.Collections;

import app.base.BaseModel;

import app.dialog.ChooseFolderDialog;

class TodayFolderSelectListener implements OnItemActionListener {
  final MenuItemClickHandler handler;
  final FolderEntity currentFolder;
  final ChooseFolderDialog dialog;

  TodayFolderSelectListener(MenuItemClickHandler menuItemClickHandler, FolderEntity folderEntity, ChooseFolderDialog chooseFolderDialog) {
    this.handler=menuItemClickHandler;
    this.currentFolder=folderEntity;
    this.dialog=chooseFolderDialog;
  }

  public void onFolderSelected(View view, FolderEntity folderEntity) {
    if (!BaseModel.equals(this.currentFolder, folderEntity)) {
      this.dialog.dismiss();
      MenuItemClickHandler menuItemClickHandler = this.handler;
      menuItemClickHandler.noteMenuListener.activity.moveNotes(Collections.singletonList(menuItemClickHandler.note), folderEntity);
    }
  }

  @Override
  public void onItemAction(View view, Object obj) {
    onFolderSelected(view, (FolderEntity) obj);
  }
}
