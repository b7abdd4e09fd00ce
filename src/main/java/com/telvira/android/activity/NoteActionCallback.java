/*
 * Drives the action dialog shown when a trashed note is clicked. The positive button moves the
 * note into the folder the dialog reports. The negative button swaps the dialog for a
 * permanent-delete confirmation, whose callback reads this object's note and listener to reach the
 * activity.
 */
package com.telvira.android.activity;

import com.telvira.android.R;
import com.telvira.android.entity.NoteEntity;

import java.util.Collections;

import app.callback.DialogCallback;

import app.dialog.ConfirmDialog;
import app.dialog.NoteActionDialog;

class NoteActionCallback extends DialogCallback<NoteActionDialog>
{
    final NoteActionListener listener;
    final NoteEntity note;

    NoteActionCallback(NoteActionListener activity, NoteEntity note1)
    {
        listener = activity;
        note = note1;
    }

    @Override
    public void onNegative(NoteActionDialog dialog)
    {
        showDeleteConfirm(dialog);
    }

    @Override
    public void onPositive(NoteActionDialog dialog)
    {
        moveNote(dialog);
    }

    public void showDeleteConfirm(NoteActionDialog dialog)
    {
        // The action dialog is dismissed before the confirmation opens, so only one dialog is on
        // screen at a time. Cancelling the confirmation does not bring the action dialog back.
        dialog.dismiss();

        ConfirmDialog dialog1 = new ConfirmDialog(listener.activity);
        dialog1.setTitle(listener.activity.getString(R.string.delete));
        dialog1.setMessage(listener.activity.getString(R.string.delete_confirmation));
        dialog1.setPositiveText(listener.activity.getString(R.string.permanently_delete));
        dialog1.setListener(new PermanentDeleteCallback(this));
        dialog1.show();
    }

    public void moveNote(NoteActionDialog dialog)
    {
        dialog.dismiss();
        listener.activity.moveNotes(Collections.singletonList(note), dialog.getFolder());
    }

}
