package com.telvira.android.activity;

import android.os.Bundle;

import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;

import app.notes.ui.ImageAttachmentFragment;

/**
 * The drawer's Attachments screen: every note's attachments by date, in ImageAttachmentFragment.
 * A tap opens the note that owns the attachment.
 */
public class AttachmentsActivity extends ExtendedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachments);
        initToolbar(R.string.attachments);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new ImageAttachmentFragment())
                    .commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment's views exist after onStart; a null folder lists every note with attachments.
        ((ImageAttachmentFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).loadFolder(null);
    }
}
