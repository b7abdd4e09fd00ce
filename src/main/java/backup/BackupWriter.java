package backup;

import com.telvira.android.entity.NoteEntity;
import com.telvira.android.export.TextPackExporter;

import app.archive.ZipCompressor;
import app.note.query.NoteQueryHelper;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Full backup: a zip holding each note's text bundle (text.markdown, info.json with the note, its
 * folder and category, and assets/), the same bundle a synced note carries.
 * NoteImporter.importUri restores it.
 */
public abstract class BackupWriter {

    /**
     * Writing the zip closes out.
     */
    public static void write(OutputStream out) {
        List<File> bundles = new ArrayList<>();
        for (Object note : new NoteQueryHelper().listNotes()) {
            bundles.add(TextPackExporter.writeNoteBundle((NoteEntity) note));
        }
        new ZipCompressor().compressFiles(bundles, out);
    }
}
