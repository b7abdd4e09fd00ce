/*
 * Closes the permanent-delete confirmation opened from the note action dialog. Only the positive
 * button acts, passing the note held by the NoteActionCallback to the activity's deleteNotes as a
 * one-item list.
 */
package com.telvira.android.activity;

import java.util.Collections;

import app.callback.DialogCallback;

import app.dialog.ConfirmDialog;

class PermanentDeleteCallback extends DialogCallback<ConfirmDialog> {

    final NoteActionCallback callback;

    PermanentDeleteCallback(NoteActionCallback callback1)
    {
        callback = callback1;
    }

    @Override
    public void onNegative(ConfirmDialog dialog)
    {
        cancel(dialog);
    }

    @Override
    public void onPositive(ConfirmDialog dialog)
    {
        confirmDelete(dialog);
    }

    public void cancel(ConfirmDialog dialog)
    {
        dialog.dismiss();
    }

    public void confirmDelete(ConfirmDialog dialog)
    {
        dialog.dismiss();

        // Do delete.
        callback.listener.activity.deleteNotes(Collections.singletonList(callback.note));
    }

}
