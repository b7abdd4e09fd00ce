/*
 * Handles the confirmation dialog opened from the Delete item of a note's popup menu. The negative
 * button only dismisses it. The positive button dismisses it and passes that menu's single note to
 * the activity's deleteNotes, reached through the MenuItemListener and TrashNoteMenuListener
 * chain.
 */
package com.telvira.android.activity;

import java.util.Collections;

import app.callback.DialogCallback;

import app.dialog.ConfirmDialog;

class DeleteConfirmCallback extends DialogCallback<ConfirmDialog>
{

    final MenuItemListener parent;

    DeleteConfirmCallback(MenuItemListener parent1)
    {
        parent = parent1;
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
        parent.listener.activity.deleteNotes(Collections.singletonList(parent.note));
    }

}
