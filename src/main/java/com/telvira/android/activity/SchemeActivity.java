/*
 * Opens a note from a view link whose authority is notes and path is /open, then closes itself at
 * once. The identifier query parameter is looked up in storage: the first stored match is shown,
 * and if there is none a new note is built from any shared text. Either way the note goes to
 * EditorActivity with key_editable set to false, so both branches open the same screen and differ
 * only in where the note comes from.
 */
package com.telvira.android.activity;

import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannedString;
import android.text.TextUtils;

import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.entity.NoteEntity;

import java.util.List;

import app.notes.text.NoteActions;
import app.log.AppLog;
import app.note.query.NoteQueryHelper;

public class SchemeActivity extends ExtendedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        if(Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            AppLog.logMessage(TAG, "uri is " + uri);
            // UriMatcher checks only the authority and path, so any scheme whose host is notes and
            // whose path is /open gives code 0; anything else gives NO_MATCH and nothing opens.
            UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
            matcher.addURI("notes", "/open", 0);
            int matched = matcher.match(uri);
            if(0 == matched) {
                String identifier = uri.getQueryParameter("identifier");
                // When several stored notes share an identifier, only the first in the returned
                // list is opened.
                List<NoteEntity> noteEntities = new NoteQueryHelper().listByIdentifier(identifier);
                if(noteEntities.isEmpty()) {
                    // No stored note with this identifier: open a new one built from the shared text
                    NoteEntity noteEntity = new NoteEntity(System.currentTimeMillis());
                    CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                    if(!TextUtils.isEmpty(text)) {
                        noteEntity.setText(String.valueOf(text));
                        NoteActions.setContent(noteEntity, new SpannedString(text));
                    }
                    Intent editorIntent = new Intent(this, EditorActivity.class);
                    editorIntent.putExtra("key_note_entity", noteEntity);
                    editorIntent.putExtra("key_editable", false);
                    startActivity(editorIntent);
                } else {
                    NoteEntity noteEntity = noteEntities.get(0);
                    Intent editorIntent = new Intent(this, EditorActivity.class);
                    editorIntent.putExtra("key_note_entity", noteEntity);
                    editorIntent.putExtra("key_editable", false);
                    startActivity(editorIntent);
                }
            }
        }

        // Runs on every path, including non-view intents and unmatched links, so this screen never
        // stays on the back stack.
        finish();
    }

}
