package com.telvira.android.service;

import android.content.Intent;

import com.telvira.android.entity.NoteEntity;

import app.cloud.SynchronizeTask;
import app.settings.AppSettings;

import java.util.Iterator;
import java.util.List;

/**
 * Synchronizes the note the editor closed (extra "key_note_entity") with the chosen drive, when
 * automatic synchronization is on. Other notes' tasks are dropped; purges of notes deleted in the
 * cloud still happen, as SynchronizeExecutor.createTasks does them at once.
 */
public class NoteSynchronize extends SynchronizationService {

    @Override
    protected void onHandleIntent(Intent intent) {
        if (AppSettings.isAutomaticallySynchronizeEnabled()) {
            super.onHandleIntent(intent);
        }
    }

    @Override
    protected void selectTasks(List tasks, Intent intent) {
        NoteEntity note = (NoteEntity) intent.getSerializableExtra("key_note_entity");
        for (Iterator iterator = tasks.iterator(); iterator.hasNext(); ) {
            SynchronizeTask task = (SynchronizeTask) iterator.next();
            if (note == null || !note.getIdentifier().equals(task.getIdentifier())) {
                iterator.remove();
            }
        }
    }
}
