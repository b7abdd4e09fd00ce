/*
 * Turns a click on a trashed note into a NoteActionDialog for that note, with a NoteActionCallback
 * bound to this listener so the dialog's buttons can reach the activity.
 */
package com.telvira.android.activity;

import android.view.View;

import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.NoteEntity;

import app.dialog.NoteActionDialog;

class NoteActionListener implements BaseListAdapter.OnItemClickListener {

    final TrashActivity activity;

    NoteActionListener(TrashActivity trashActivity) {
        activity = trashActivity;
    }

    public void showActions(View view, NoteEntity note) {

        NoteActionDialog dialog = new NoteActionDialog(activity);
        dialog.setNote(note);
        dialog.setListener(new NoteActionCallback(this, note));
        dialog.show();

    }

    @Override
    public void onItemClick(View view, Object o) {
        // The cast expects every item the adapter reports to be a NoteEntity.
        showActions(view, (NoteEntity) o);
    }

}
