package app.util;

import android.content.Context;

import com.telvira.android.application.BaseApplication;
import com.telvira.android.entity.NoteEntity;

import java.io.File;

/**
 * Where the app keeps its files. Each note has one directory, named by its identifier with
 * ".textbundle" under "notes", that holds its attachments and its text bundle files; other named
 * directories ("log", "assets", "exports") sit beside "notes". Temp directories are new for each
 * call and under the cache directory; callers delete them.
 */
public abstract class NoteFiles {

    private static final String REMOTE_FOLDER = "Notes";

    private static File ensure(File directory) {
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    public static File getDirectory(String name) {
        return ensure(new File(BaseApplication.getInstance().getFilesDir(), name));
    }

    public static File getFile(String name) {
        return getDirectory(name);
    }

    public static File ensureDirectory(String path) {
        return ensure(new File(path));
    }

    public static File getNotesDir() {
        return getDirectory("notes");
    }

    public static File getDatabaseDir() {
        return BaseApplication.getInstance().getDatabasePath("notes.db").getParentFile();
    }

    public static File getCacheDir() {
        return BaseApplication.getInstance().getCacheDir();
    }

    public static File getExportDir() {
        return getDirectory("exports");
    }

    public static File getNoteDirectory(NoteEntity note) {
        return ensure(getDeletedNoteDirectory(note));
    }

    public static File getDirectory(NoteEntity note) {
        return getNoteDirectory(note);
    }

    public static File getNoteDir(NoteEntity note) {
        return getNoteDirectory(note);
    }

    public static File getNoteFile(NoteEntity note) {
        return getNoteDirectory(note);
    }

    /** Attachments lie flat in the note's directory. */
    public static File getAttachmentDirectory(NoteEntity note) {
        return getNoteDirectory(note);
    }

    public static File getAttachmentDir(NoteEntity note) {
        return getNoteDirectory(note);
    }

    /** Bundle paths such as "assets/a.png" are resolved against the note's directory. */
    public static File getAssetDirectory(NoteEntity note) {
        return getNoteDirectory(note);
    }

    /** The note's directory, without creating it: a deleted note's may be gone. */
    public static File getDeletedNoteDirectory(NoteEntity note) {
        return new File(getNotesDir(), NameUtils.joinName(note.getIdentifier(), "textbundle"));
    }

    public static File getTempDirectory() {
        Context context = BaseApplication.getInstance();
        File directory = new File(new File(context.getCacheDir(), "temp"), Long.toHexString(System.nanoTime()));
        return ensure(directory);
    }

    public static File getTempDir() {
        return getTempDirectory();
    }

    public static File newTempDir() {
        return getTempDirectory();
    }

    /** Deletes what the directory holds and keeps the directory. */
    public static void clearDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            FileUtils.deleteRecursively(file);
        }
    }

    /** The app's folder on a remote drive, with its leading slash. */
    public static String getRemoteFolder() {
        return "/" + REMOTE_FOLDER;
    }
}
