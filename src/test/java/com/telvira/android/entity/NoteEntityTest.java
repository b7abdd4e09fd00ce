/*
 * Checks that appendAttachment adds at the tail when its flag is true and at the head when it is
 * false, skips an empty name, and that the joined string and the list both show that order.
 */
package com.telvira.android.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NoteEntityTest {

    @Test
    public void attachmentsJoinAtTheTailOrTheHeadAndEmptyOnesAreSkipped() {
        NoteEntity note = new NoteEntity();
        note.appendAttachment("b.png", true);
        note.appendAttachment("c.mp3", true);
        note.appendAttachment("a.jpg", false);
        note.appendAttachment("", true);
        assertEquals("a.jpg;b.png;c.mp3", note.getImages());
        assertEquals(Arrays.asList("a.jpg", "b.png", "c.mp3"), note.getAttachments());
    }
}
