/*
 * Applies note-level operations to NoteEntity objects: trashing and purging, duplicating,
 * inserting a styled fragment, merging two notes, and storing edited content. A note's content
 * lives in two entity fields, the plain text and a byte array of encoded styles; setContent writes
 * both through NoteStyles, and loadEditable reads them back. Attachments are files in the note's
 * directory from NoteFiles, and AttachmentSpan paths in the text point at them. So any operation
 * that moves content between notes copies those files and rewrites the span paths before
 * setContent encodes them. The NoteEntity-returning methods other than duplicateNote hand back an
 * entity they were given; setContent and duplicateNote change entities without writing them to the
 * database.
 */
package app.notes.text;

import android.net.Uri;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import com.telvira.android.entity.NoteEntity;

import com.telvira.android.edit.style.AttachmentSpan;
import app.note.query.GreenDaoManager;
import app.settings.AppSettings;
import app.util.DeviceUtils;
import app.util.FileUtils;
import app.util.FileUtils2;
import app.util.NoteFiles;
import app.util.StringUtil;

import java.io.File;

public abstract class NoteActions {

    /**
     * Removes the note's database rows first, then recursively deletes the directory NoteFiles
     * gives for a deleted note, and returns the same object.
     */
    public static NoteEntity purgeNote(NoteEntity noteEntity) {
        GreenDaoManager.deleteEntities(noteEntity);
        FileUtils.deleteRecursively(NoteFiles.getDeletedNoteDirectory(noteEntity));
        return noteEntity;
    }

    /**
     * Clears tags, entity tag, pin and star, and sets both the trashed and the deleted flag,
     * before choosing how to store the change.
     */
    public static NoteEntity moveToTrash(NoteEntity noteEntity) {
        noteEntity.setTags("");
        noteEntity.setEntityTag("");
        noteEntity.setPinned(false);
        noteEntity.setStarred(false);
        noteEntity.setTrashed(true);
        noteEntity.setDeleted(true);
        // With any of the three synchronization settings on, the row is kept and only updated with
        // the new flags.
        if (AppSettings.isSynchronizeWithGoogleDrive() || AppSettings.isSynchronizeWithDropbox() || AppSettings.isSynchronizeWithOneDrive()) {
            GreenDaoManager.updateEntities(noteEntity);
        } else {
            DriveManager driveManager = DriveManager.getInstance();
            // With no synchronization setting on, the note is purged outright (rows and
            // deleted-note directory) only when DriveManager reports isEmpty; otherwise it is
            // updated just like the synchronized case.
            if (driveManager.isEmpty()) {
                purgeNote(noteEntity);
            } else {
                GreenDaoManager.updateEntities(noteEntity);
            }
        }
        return noteEntity;
    }

    /**
     * Builds a copy from a new entity constructed with the current time in milliseconds, taking
     * the source's folder id, text and image list; nothing here writes the copy to the database.
     */
    public static NoteEntity duplicateNote(NoteEntity noteEntity) {
        NoteEntity newNoteEntity = new NoteEntity(System.currentTimeMillis()).setFolderId(noteEntity.getFolderId()).setText(noteEntity.getText()).setImages(noteEntity.getImages());
        File newDirectory = NoteFiles.getNoteDirectory(newNoteEntity);
        File oldDirectory = NoteFiles.getNoteDirectory(noteEntity);
        // copy attachments
        File[] attachments = oldDirectory.listFiles();
        // listFiles is iterated without a null check, so the source note's directory must exist
        // and be readable or this loop throws.
        for (File attachment : attachments) {
            // only copy files
            if (attachment.isFile()) {
                FileUtils2.copyFile(attachment, new File(newDirectory, attachment.getName()));
            } else if (attachment.isDirectory()) {
                // directories are not copied
            }
        }
        // fix AttachmentSpan paths
        Editable editable = loadEditable(noteEntity);
        // parseEditable builds a new editable on every call, so repointing these spans changes
        // only this loaded copy, not the source entity's stored styles.
        AttachmentSpan[] editableSpans = editable.getSpans(0, editable.length(), AttachmentSpan.class);
        for (AttachmentSpan editableSpan : editableSpans) {
            // Only the file name of each span path is kept and re-rooted, e.g. a span at <old
            // dir>/photo.jpg becomes <new dir>/photo.jpg, matching the name the copy loop used; a
            // span whose file lay elsewhere is pointed into the new directory all the same.
            File attachment = new File(editableSpan.getPath());
            File copiedAttachment = new File(newDirectory, attachment.getName());
            editableSpan.setPath(copiedAttachment.getAbsolutePath());
        }
        // Overwrites the text set in the constructor chain with the same text and encodes the
        // repointed spans as the copy's styles.
        setContent(newNoteEntity, editable);
        return newNoteEntity;
    }

    public static Uri getOpenUri(NoteEntity noteEntity) {
        return new Uri.Builder()
                .scheme("cocoa")
                .authority("notes")
                .path("open")
                .appendQueryParameter("identifier", noteEntity.getIdentifier())
                .build();
    }

    public static Editable loadEditable(NoteEntity noteEntity) {
        return NoteStyles.loadEditable(noteEntity);
    }

    /**
     * Adds a styled fragment before or after a note's existing content and persists the note; null
     * or empty input returns the entity untouched and writes nothing.
     */
    public static NoteEntity insertText(NoteEntity noteEntity, Spanned spanned, boolean append) {
        if (!TextUtils.isEmpty(spanned)) {
            File noteDirectory = NoteFiles.getNoteDirectory(noteEntity);
            // find attachment spans, fix their paths and save them as attachments
            AttachmentSpan[] editableSpans = spanned.getSpans(0, spanned.length(), AttachmentSpan.class);
            // Each span is repointed at the File that copyFile returns, and that file's name is
            // recorded, so the stored styles reference this note's own files. The spans belong to
            // the caller's Spanned and are changed in place, so the caller sees the new paths as
            // well.
            for (AttachmentSpan editableSpan : editableSpans) {
                File attachment = new File(editableSpan.getPath());
                File targetAttachment = new File(noteDirectory, attachment.getName());
                targetAttachment = FileUtils2.copyFile(attachment, targetAttachment);
                editableSpan.setPath(targetAttachment.getAbsolutePath());
                // Appended fragments add names at the end of the attachment list and prepended
                // ones at the front; with several spans prepended one by one, the last span's name
                // ends up first.
                if (append) {
                    noteEntity.appendAttachment(targetAttachment.getName());
                } else {
                    noteEntity.prependAttachment(targetAttachment.getName());
                }
            }
            // build the spanned
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // Attachments are handled before the content is built, so the spans copied into the
            // builder already carry their new paths when setContent encodes them.
            Editable editable = loadEditable(noteEntity);
            if (append) {
                spannableStringBuilder.append(editable);
                appendBlankLine(spannableStringBuilder);
                spannableStringBuilder.append(spanned);
            } else {
                spannableStringBuilder.append(spanned);
                // Same spacing rule, but here the inserted text comes first.
                appendBlankLine(spannableStringBuilder);
                spannableStringBuilder.append(editable);
            }
            // Appending to a SpannableStringBuilder shifts the spans of each later part by the
            // length before it, so the encoded offsets match the combined text.
            setContent(noteEntity, spannableStringBuilder);
            // update modification date and device name
            noteEntity.setModificationDate(System.currentTimeMillis());
            noteEntity.setDevice(DeviceUtils.getDeviceName());
            noteEntity.setEntityTag("");
            GreenDaoManager.updateEntities(noteEntity);
        }
        return noteEntity;
    }

    /**
     * Leaves exactly one blank line after the text: one separator if it already ends with
     * LINE_SEPARATOR_CHAR, otherwise two. Empty text gets no separator.
     */
    private static void appendBlankLine(SpannableStringBuilder builder) {
        if (builder.length() > 0) {
            char lineSeparatorChar = builder.charAt(builder.length() - 1);
            if (StringUtil.LINE_SEPARATOR_CHAR == lineSeparatorChar) {
                builder.append(StringUtil.LINE_SEPARATOR);
            } else {
                builder.append(StringUtil.LINE_SEPARATOR);
                builder.append(StringUtil.LINE_SEPARATOR);
            }
        }
    }

    /**
     * Folds mainNote's content and attachments into childNote and saves childNote only; mainNote's
     * row and files are left in place. With append, childNote's text comes first and mainNote's
     * follows; otherwise mainNote's text comes first.
     */
    public static NoteEntity mergeNotes(NoteEntity mainNote, NoteEntity childNote, boolean append) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        Editable mainNoteEditable = loadEditable(mainNote);
        Editable childNoteEditable = loadEditable(childNote);

        // copy attachments of main note
        File targetDirectory = NoteFiles.getNoteDirectory(childNote);
        File sourceDirectory = NoteFiles.getNoteDirectory(mainNote);
        File[] attachments = sourceDirectory.listFiles();
        // listFiles is iterated without a null check, so mainNote's directory must exist and be
        // readable.
        for (File attachment : attachments) {
            if (attachment.isFile()) {
                FileUtils2.copyFile(attachment, new File(targetDirectory, attachment.getName()));
            } else if (attachment.isDirectory()) {
                // directories are not copied
            }
        }

        // find attachment spans, fix their paths and save these attachments in child note
        AttachmentSpan[] editableSpans = mainNoteEditable.getSpans(0, mainNoteEditable.length(), AttachmentSpan.class);
        // Unlike insertText, the spans are only repointed by file name, relying on the copy loop
        // above having placed each file; every span's name is also recorded on childNote, with the
        // same front-or-back rule as insertText.
        for (AttachmentSpan editableSpan : editableSpans) {
            File attachment = new File(editableSpan.getPath());
            File targetAttachment = new File(targetDirectory, attachment.getName());
            editableSpan.setPath(targetAttachment.getAbsolutePath());
            if (append) {
                childNote.appendAttachment(targetAttachment.getName());
            } else {
                childNote.prependAttachment(targetAttachment.getName());
            }
        }

        if (append) {
            stringBuilder.append(childNoteEditable);
            appendBlankLine(stringBuilder);
            stringBuilder.append(mainNoteEditable);
        } else {
            stringBuilder.append(mainNoteEditable);
            appendBlankLine(stringBuilder);
            stringBuilder.append(childNoteEditable);
        }
        // Styles are encoded from the merged builder, so the repointed mainNote spans end up in
        // childNote's stored styles.
        setContent(childNote, stringBuilder);
        // update modification date and device name
        childNote.setModificationDate(System.currentTimeMillis());
        childNote.setDevice(DeviceUtils.getDeviceName());
        childNote.setEntityTag("");
        GreenDaoManager.updateEntities(childNote);
        return childNote;
    }

    /**
     * For empty text, encodeStyles leaves the previous styles bytes on the entity; parseEditable
     * ignores styles whenever the text is empty, so those bytes are never applied.
     */
    public static NoteEntity setContent(NoteEntity noteEntity, Spanned spanned) {
        // store text and encode styles
        noteEntity.setText(String.valueOf(spanned));
        noteEntity = NoteStyles.saveStyles(noteEntity, spanned);
        return noteEntity;
    }

    /**
     * Inserts the entity or replaces its existing row, without touching dates, device or content.
     */
    public static NoteEntity saveNote(NoteEntity noteEntity) {
        GreenDaoManager.insertOrReplaceEntities(noteEntity);
        return noteEntity;
    }

    /**
     * Same as setContent followed by saveNote; unlike insertText and mergeNotes, it does not
     * refresh the modification date or device name.
     */
    public static NoteEntity updateNote(NoteEntity noteEntity, Spanned spanned) {
        noteEntity.setText(String.valueOf(spanned));
        NoteStyles.saveStyles(noteEntity, spanned);
        GreenDaoManager.insertOrReplaceEntities(noteEntity);
        return noteEntity;
    }

    /**
     * Trashes the note without setting the deleted flag that moveToTrash sets, and always keeps
     * and updates the row whatever the synchronization settings; the modification date and device
     * name are refreshed.
     */
    public static NoteEntity discardNote(NoteEntity noteEntity) {
        noteEntity.setPinned(false);
        noteEntity.setStarred(false);
        noteEntity.setTrashed(true);
        noteEntity.setTags("");
        noteEntity.setEntityTag("");
        noteEntity.setModificationDate(System.currentTimeMillis());
        noteEntity.setDevice(DeviceUtils.getDeviceName());
        GreenDaoManager.updateEntities(noteEntity);
        return noteEntity;
    }
}
