/*
 * Hides the soft keyboard when the note's folder-choice dialog appears, reaching the activity
 * through the menu listener that created this listener.
 */
package com.telvira.android.activity;

import android.content.DialogInterface;

import app.util.KeyboardUtils;

class DialogShowListener implements DialogInterface.OnShowListener {

    final MenuItemClickListener menuItemClickListener;

    DialogShowListener(MenuItemClickListener menuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        KeyboardUtils.hideSoftInput(menuItemClickListener.noteMenuListener.activity);
    }
}
