/*
 * Holds an ordered list of attachment paths for a note, filled from a note entity's stored
 * attachments, from attachment spans in edited text, or one at a time, and exposes the file names
 * derived from those paths. loadAttachments and loadFromSpans clear the list first, so each
 * replaces the content, while addFile and addPath append. joinNames builds the semicolon-separated
 * name string that hasSameImages compares with the entity's images field. getNamesExcludingSpans
 * lists the names that no attachment span in the text refers to.
 */
package com.telvira.android.component;

import android.text.Spannable;
import android.text.TextUtils;

import com.telvira.android.attachment.AttachmentUtils;
import com.telvira.android.edit.style.AttachmentSpan;
import com.telvira.android.entity.NoteEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.log.AppLog;

public class AttachmentPathList {

    /**
     * Paths are kept in insertion order, and duplicates are allowed because nothing checks before
     * adding.
     */
    private List<String> paths;

    public AttachmentPathList() {
        // The 24 only presizes the backing array; the list grows past it as needed.
        paths = new ArrayList<>(24);
    }

    public void addFile(File attachment) {
        // Missing files are skipped without notice, so size() can be smaller than the number of
        // calls.
        if (attachment.exists()) {
            paths.add(attachment.getAbsolutePath());
        }
    }

    public void addPath(String path) {
        // Null and empty strings are ignored; any other path is stored as given, without checking
        // that the file exists.
        if (!TextUtils.isEmpty(path)) {
            paths.add(path);
        }
    }

    public void clear() {
        paths.clear();
    }

    public boolean hasSameImages(NoteEntity entity) {
        // A null or empty images field counts as "", which is what joinNames returns for an empty
        // list, so an empty list and an entity without images compare equal.
        String oldImages = !TextUtils.isEmpty(entity.getImages()) ?
                entity.getImages() : "";
        String newImages = joinNames();
        // The comparison is exact and depends on order, so "a.jpg;b.jpg" does not equal
        // "b.jpg;a.jpg".
        return newImages.equals(oldImages);
    }

    public void loadAttachments(NoteEntity entity) {
        paths.clear();
        for (String path : entity.getAttachments()) {
            // Each stored name is resolved to a file relative to the entity, and only files that
            // exist on disk are kept.
            File file = AttachmentUtils.resolveAttachmentFile(entity, path);
            if (file.exists()) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    public List<String> getNamesExcludingSpans(Spannable spannable) {
        List<String> names = getNames();
        // List.remove(Object) drops only the first matching name per span, so if two paths share a
        // name and only one span refers to it, one copy remains.
        for (AttachmentSpan span : spannable.getSpans(0, spannable.length(), AttachmentSpan.class)) {
            try {
                names.remove(span.getFileName());
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return names;
    }

    public boolean isEmpty() {
        return paths.isEmpty();
    }

    public List<String> getNames() {
        List<String> names = new ArrayList<>();
        for (String path : paths) {
            names.add(new File(path).getName());
        }
        return names;
    }

    public String joinNames() {
        StringBuilder builder = new StringBuilder();
        for (String path : paths) {
            // Only the last path segment is used, so "/data/x/photo.png" contributes "photo.png".
            builder.append(new File(path).getName());
            builder.append(";");
        }
        if (builder.length() > 0) {
            // This drops the trailing separator: two paths give "a.png;b.png", and an empty list
            // gives "".
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    public boolean remove(String path) {
        // Matches against the full stored path, not the file name, and returns false when the path
        // is not present.
        return paths.remove(path);
    }

    public void loadFromSpans(Spannable spannable) {
        paths.clear();
        if (!TextUtils.isEmpty(spannable)) {
            AttachmentSpan[] spans = spannable.getSpans(0, spannable.length(), AttachmentSpan.class);
            if (spans.length > 0) {
                // Sorting by start offset puts the paths in the order their spans appear in the
                // text.
                Arrays.sort(spans, new Comparator<AttachmentSpan>() {
                    @Override
                    public int compare(AttachmentSpan o1, AttachmentSpan o2) {
                        int start1 = spannable.getSpanStart(o1);
                        int start2 = spannable.getSpanStart(o2);
                        if (start1 > start2) {
                            return 1;
                        } else if (start1 < start2) {
                            return -1;
                        } else {
                            // Spans with equal starts compare as 0, and Arrays.sort is stable for
                            // objects, so such spans keep the order getSpans gave them.
                            return 0;
                        }
                    }
                });
                for (AttachmentSpan span : spans) {
                    // addPath skips spans whose path is null or empty, and unlike loadAttachments
                    // it does not check that the file exists.
                    addPath(span.getPath());
                }
            }
        }
    }

    public int size() {
        return paths.size();
    }


}
