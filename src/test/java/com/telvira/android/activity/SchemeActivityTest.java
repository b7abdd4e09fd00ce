/*
 * Robolectric test of the link-handling screen. open builds a view intent with a note identifier
 * in its query and shared text as an extra, creates the activity, checks that it is finishing and
 * returns the note passed to the editor it started. A saved note's identifier opens that note with
 * its stored text. An identifier that matches no note yields a new note that carries the shared
 * text.
 */
package com.telvira.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.telvira.android.entity.NoteEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.notes.text.NoteActions;

@RunWith(RobolectricTestRunner.class)
public class SchemeActivityTest {

    private static NoteEntity open(String identifier, String text) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cocoa://notes/open?identifier=" + identifier))
                .putExtra(Intent.EXTRA_TEXT, text);
        // Only create runs, so the screen must start the editor and call finish during onCreate.
        SchemeActivity activity = Robolectric.buildActivity(SchemeActivity.class, link).create().get();
        assertTrue(activity.isFinishing());
        Intent editor = shadowOf(activity).getNextStartedActivity();
        return (NoteEntity) editor.getSerializableExtra("key_note_entity");
    }

    @Test
    public void aLinkOpensItsNoteAndAnUnknownIdentifierStartsANoteFromTheSharedText() {
        NoteEntity stored = new NoteEntity(1000L).setText("Linked note");
        // Saved through the app's note actions, so the note has an id and an identifier that the
        // link can find.
        NoteActions.saveNote(stored);

        NoteEntity opened = open(stored.getIdentifier(), "ignored");
        assertEquals(stored.getId(), opened.getId());
        assertEquals("Linked note", opened.getText());

        NoteEntity created = open("00000000-0000-0000-0000-000000000000", "Shared words");
        assertNotEquals(stored.getId(), created.getId());
        assertEquals("Shared words", created.getText());
    }
}
