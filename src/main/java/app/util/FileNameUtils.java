package app.util;

import android.text.TextUtils;

import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import app.util2.DateFormatUtils;

import java.io.File;

/**
 * File names made from notes, folders and free text. A note's title is the first non-blank line
 * of its text; a note without one is named by its identifier.
 */
public abstract class FileNameUtils {

    private static final String INVALID_CHARACTERS = "[\\\\/:*?\"<>|\\p{Cntrl}]";
    private static final int MAX_NAME_LENGTH = 64;

    public static String getNoteTitle(NoteEntity note) {
        String text = note.getText();
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        for (String line : text.split("\n")) {
            if (!TextUtils.isEmpty(line.trim())) {
                return line.trim();
            }
        }
        return "";
    }

    public static String getTitle(NoteEntity note) {
        return getNoteTitle(note);
    }

    /** First line of the text, without characters a file name can't hold, at most 64 long. */
    public static String toFileName(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String name = text.trim();
        int lineEnd = name.indexOf('\n');
        if (lineEnd >= 0) {
            name = name.substring(0, lineEnd);
        }
        name = name.replaceAll(INVALID_CHARACTERS, "").trim();
        if (name.length() > MAX_NAME_LENGTH) {
            name = name.substring(0, MAX_NAME_LENGTH).trim();
        }
        return name;
    }

    public static String getBaseName(NoteEntity note) {
        String name = toFileName(getNoteTitle(note));
        return TextUtils.isEmpty(name) ? note.getIdentifier() : name;
    }

    /** "notes.txt" gives "notes". */
    public static String getBaseName(String fileName) {
        return NameUtils.stripExtension(new File(fileName).getName());
    }

    /** "notes.txt" gives "txt"; a name without extension gives "". */
    public static String getExtension(String fileName) {
        String name = new File(fileName).getName();
        int index = name.lastIndexOf('.');
        return index > 0 ? name.substring(index + 1) : "";
    }

    public static String buildFileName(NoteEntity note, String extension) {
        return NameUtils.joinName(getBaseName(note), extension);
    }

    public static String getFileName(FolderEntity folder, String extension) {
        String name = toFileName(folder.getName());
        return NameUtils.joinName(TextUtils.isEmpty(name) ? generateFileName("") : name, extension);
    }

    /** A name from the current time, e.g. "2024-05-01T10-20-30-400.jpeg". */
    public static String generateFileName(String extension) {
        return NameUtils.joinName(DateFormatUtils.formatWithPattern(System.currentTimeMillis(), "yyyy-MM-dd'T'HH-mm-ss-SSS"), extension);
    }

    public static String generateName(String extension) {
        return generateFileName(extension);
    }

    /** The file itself when it doesn't exist yet, else "name-1.ext", "name-2.ext"... */
    public static File makeUnique(File file) {
        File parent = file.getParentFile();
        String baseName = getBaseName(file.getName());
        String extension = getExtension(file.getName());
        File unique = file;
        for (int i = 1; unique.exists(); i++) {
            unique = new File(parent, NameUtils.joinName(baseName + "-" + i, extension));
        }
        return unique;
    }

    /** A zip entry path made distinct by a time suffix before its extension. */
    public static String fixPath(String path) {
        String extension = getExtension(path);
        String stem = TextUtils.isEmpty(extension) ? path : path.substring(0, path.length() - extension.length() - 1);
        return NameUtils.joinName(stem + "-" + System.currentTimeMillis(), extension);
    }
}
