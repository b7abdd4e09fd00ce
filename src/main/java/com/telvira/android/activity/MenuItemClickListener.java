/*
 * Runs the note popup menu's actions for one note, matching the clicked item by its title against
 * the same string resources NoteMenuListener used to build the menu. Move opens a folder dialog
 * wired with DialogShowListener and FolderSelectListener. Copy and share open a share dialog
 * labelled with that action. The two favorite items flip the starred flag, refresh the row, save
 * the note and post an event. Trash goes through the activity's trashNotes.
 */
package com.telvira.android.activity;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.telvira.android.R;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import app.dialog.ChooseFolderDialog;
import app.dialog.NoteShareDialog;
import app.note.query.GreenDaoManager;
import app.notes.text.FolderManager;

import app.event.MessageEvent;

import java.util.Collections;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    final NoteMenuListener noteMenuListener;
    final NoteEntity note;

    MenuItemClickListener(NoteMenuListener noteMenuListener, NoteEntity note) {
        this.noteMenuListener = noteMenuListener;
        this.note = note;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Items are matched by title, not by the ids set in NoteMenuListener, so the strings used
        // there and here must stay identical.
        if (noteMenuListener.activity.getString(R.string.move).equals(item.getTitle())) {
            // 移动到文件夹
            FolderEntity folder = FolderManager.getInstance().getFolderOfNote(note);
            ChooseFolderDialog chooseFolderDialog = new ChooseFolderDialog(noteMenuListener.activity);
            chooseFolderDialog.setTitle(noteMenuListener.activity.getString(R.string.move));
            // The dialog starts on the note's current folder, which FolderSelectListener also
            // keeps so that picking the same folder is ignored.
            chooseFolderDialog.setFolder(folder);
            chooseFolderDialog.setMultiSelect(true);
            chooseFolderDialog.setOnShowListener(new DialogShowListener(this));
            chooseFolderDialog.setFolderListener(new FolderSelectListener(this, folder, chooseFolderDialog));
            chooseFolderDialog.show();
        } else if(noteMenuListener.activity.getString(R.string.copy).equals(item.getTitle())) {
            // 复制笔记
            NoteShareDialog noteShareDialog = new NoteShareDialog(noteMenuListener.activity);
            noteShareDialog.setNote(note);
            noteShareDialog.setActionLabel(noteMenuListener.activity.getString(R.string.copy));
            noteShareDialog.show();
        } else if(noteMenuListener.activity.getString(R.string.share).equals(item.getTitle())) {
            // 分享笔记
            NoteShareDialog noteShareDialog = new NoteShareDialog(noteMenuListener.activity);
            noteShareDialog.setNote(note);
            noteShareDialog.setActionLabel(noteMenuListener.activity.getString(R.string.share));
            noteShareDialog.show();
        } else if (noteMenuListener.activity.getString(R.string.add_to_favorites).equals(item.getTitle())) {
            // 新增至标星
            note.setStarred(true);
            // notifyItemChanged uses the position stored on the note, so that position has to
            // match the note's row in the adapter.
            noteMenuListener.activity.adapter.notifyItemChanged(note.getPosition());
            GreenDaoManager.updateEntities(note);
            noteMenuListener.activity.postEvent(new MessageEvent("add_to_favorites", note));
        } else if (noteMenuListener.activity.getString(R.string.remove_from_favorites).equals(item.getTitle())) {
            // 从标星移除
            note.setStarred(false);
            noteMenuListener.activity.adapter.notifyItemChanged(note.getPosition());
            GreenDaoManager.updateEntities(note);
            noteMenuListener.activity.postEvent(new MessageEvent("remove_from_favorites", note));
        } else if (noteMenuListener.activity.getString(R.string.move_to_trash).equals(item.getTitle())) {
            noteMenuListener.activity.trashNotes(Collections.singletonList(note));
        }
        // Returns true for every item, including a title that matches nothing, so the click always
        // counts as handled.
        return true;
    }
}
