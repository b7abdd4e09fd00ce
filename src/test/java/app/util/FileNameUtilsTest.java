/*
 * Checks how note export files are named, from a note's first text line or its identifier, and how
 * a taken file name gets a numbered suffix.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import com.telvira.android.entity.NoteEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileNameUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void noteFileIsNamedByItsFirstTextLineWithoutCharactersFilesCannotHold() {
        NoteEntity note = new NoteEntity();
        note.setIdentifier("abc123");
        note.setText("\n  Plans: a/b <draft>?  \nsecond line");
        assertEquals("Plans ab draft.md", FileNameUtils.buildFileName(note, "md"));
    }

    @Test
    public void noteWithoutTitleIsNamedByItsIdentifier() {
        NoteEntity note = new NoteEntity();
        note.setIdentifier("abc123");
        note.setText("  \n/:*\n");
        // Every line is blank or becomes empty once the disallowed characters are removed, so the
        // identifier names the file.
        assertEquals("abc123.pdf", FileNameUtils.buildFileName(note, "pdf"));
    }

    @Test
    public void takenNamesGetTheNextFreeNumber() throws Exception {
        folder.newFile("photo.jpg");
        folder.newFile("photo-1.jpg");
        File unique = FileNameUtils.makeUnique(new File(folder.getRoot(), "photo.jpg"));
        // photo.jpg and photo-1.jpg already exist, so the number goes before the extension and
        // counts on to 2.
        assertEquals("photo-2.jpg", unique.getName());
    }
}
