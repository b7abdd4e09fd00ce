/*
 * Tracks an ordered list of attachment paths for a note being edited. The list is filled from a
 * note entity, from attachment spans in the text, or one path at a time. Readers derive file
 * names, image files or a single joined name string from that list, and most of them re-check the
 * disk, so files deleted since being added drop out. hasSameImages compares the joined names with
 * the entity's stored images string to tell whether the attachments changed.
 */
package app.editor;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;

import com.telvira.android.edit.style.AttachmentSpan;

import app.log.AppLog;

import app.util2.MimeTypes;

import com.telvira.android.attachment.AttachmentUtils;
import com.telvira.android.entity.NoteEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AttachmentTracker {

    /**
     * Insertion order is kept and duplicates are allowed; entries are absolute paths or span paths
     * as given.
     */
    private List<String> paths = new ArrayList<>(24);

    public void addExistingFile(File file) {
        if (file.exists()) {
            paths.add(file.getAbsolutePath());
        }
    }

    public void addPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            paths.add(path);
        }
    }

    public void clear() {
        paths.clear();
    }

    /**
     * A null or empty images string counts as "", so an empty tracker matches it. Unlike
     * getFileNames, the joined string still includes paths whose files no longer exist.
     */
    public boolean hasSameImages(NoteEntity entity) {
        String string = entity.getImages();
        return joinFileNames().equals(TextUtils.isEmpty(string) ? "" : string);
    }

    public void loadAttachments(NoteEntity entity) {
        this.paths.clear();
        for (String attachment : entity.getAttachments()) {
            File file = AttachmentUtils.resolveAttachmentFile(entity, attachment);
            if (file.exists()) {
                paths.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * List.remove(Object) drops only the first equal name, so two spans with the same file name
     * remove two entries and a third copy stays.
     */
    public List getNamesExcludingSpans(Spannable sb) {
        final List names = getFileNames();
        int len = sb.length();
        AttachmentSpan[] result = sb.getSpans(0, len, AttachmentSpan.class);
        for (AttachmentSpan span : result) {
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

    public List getImageFiles(Context context) {
        List list = new ArrayList<>();
        for (String path : paths) {
            File file = new File(path);
            if (!file.exists()) {
                continue;
            }
            String mimeType = MimeTypes.getMimeTypeFromFile(context, file);
            // Case-insensitive prefix test; a null MIME type yields false, so files of unknown
            // type are skipped.
            if (StringUtils.startsWithIgnoreCase(mimeType, "image")) {
                list.add(file);
            }
        }
        return list;
    }

    public List getFileNames() {
        List list = new ArrayList<>();
        File file;
        for (String path : paths) {
            file = new File(path);
            if (!file.exists()) {
                continue;
            }
            list.add(file.getName());
        }
        return list;
    }

    /**
     * Example: paths /a/x.png and /b/y.jpg give "x.png;y.jpg", and no paths give "".
     */
    public String joinFileNames() {
        StringBuilder sb = new StringBuilder();
        File file;
        for (String path : paths) {
            file = new File(path);
            sb.append(file.getName());
            sb.append(";");
        }
        // Removes the separator appended after the last name.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Needs the exact string that was added; only the first equal entry is removed.
     */
    public boolean remove(String path) {
        return paths.remove(path);
    }

    public void collectFromSpans(Spannable sb) {
        this.paths.clear();
        if (!TextUtils.isEmpty(sb)) {
            int length = sb.length();
            AttachmentSpan[] spans = sb.getSpans(0, length, AttachmentSpan.class);
            if (spans.length > 0) {
                // keep the order in which the spans appear in the text
                Arrays.sort(spans, new Comparator<AttachmentSpan>() {

                    public int compare(AttachmentSpan a1, AttachmentSpan a2) {
                        int start1 = sb.getSpanStart(a1);
                        int start2 = sb.getSpanStart(a2);
                        if (start1 > start2) {
                            return 1;
                        } else if (start1 < start2) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });
                // addPath skips empty span paths and adds the rest without checking the disk.
                for (AttachmentSpan span : spans) {
                    addPath(span.getPath());
                }
            }
        }
    }

    public int size() {
        return paths.size();
    }

}
