/*
 * Static helpers for a note's attachment files. They copy content URIs into the note's attachment
 * directory, name new media files by timestamp, find a file's position in a list, and collect
 * files referenced by attachment spans in note text. They also map stored attachment paths onto
 * the note's directory. resolveAttachmentFile is the central lookup: it looks for the file name
 * inside the directory first, then for the original path, copying that file into the directory
 * when it lies elsewhere. getAttachmentFiles, getImageFiles and getAttachmentPath all go through
 * it.
 */
package com.telvira.android.attachment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;

import com.telvira.android.entity.MediaEntity;
import com.telvira.android.entity.NoteEntity;

import app.util2.EmptyUtils;
import app.util2.DateFormatUtils;
import app.util2.FileTypeDetector;
import app.util2.MimeTypes;
import com.telvira.android.edit.style.AttachmentSpan;
import app.log.AppLog;
import app.mediastore.MediaStoreHelper;
import app.notes.text.NoteActions;
import app.util.FileUtils2;
import app.util.FileNameUtils;
import app.util.NoteFiles;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class AttachmentUtils {

  /**
   * Returns a map from each URI to the absolute path of its copy, in input order. A URI whose copy
   * throws is logged and left out of the map, so the map can be smaller than the input. An empty
   * array yields an empty map.
   */
  public static Map importAttachments(Context context, NoteEntity note, Uri... uris) {
    Map map = new LinkedHashMap<>();
    if (EmptyUtils.isEmptyArray(uris)) {
      return map;
    }
    String directory = NoteFiles.getAttachmentDirectory(note).getAbsolutePath();
    for (Uri uri : uris) {
      try {
        String displayName = MediaStoreHelper.getDisplayName(context, uri);
        AppLog.logMessage("Attachments", "uri is " + uri + ", name is " + displayName);
        String fileName;
        if (TextUtils.isEmpty(displayName)) {
          fileName = FileNameUtils.generateName("");
        } else {
          // Removes brackets, spaces, slashes, punctuation and similar characters from the display
          // name. Example: "my photo (1).jpg" becomes "myphoto1.jpg".
          fileName = displayName.replaceAll("[(){}\\[\\] <>|/,:*;'!?]", "");
        }
        // The copy is written to whatever path makeUnique returns for the cleaned name in the
        // note's directory.
        File file = FileNameUtils.makeUnique(new File(directory, fileName));
        // try-with-resources closes the stream even when the copy throws.
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
          FileUtils2.copyStreamToFile(stream, file);
        }
        // Add an extension detected from the content when the name has none
        if (fileName.indexOf(".") < 0) {
          String extension = FileTypeDetector.detectFileType(file);
          if (TextUtils.isEmpty(extension)) {
            map.put(uri, file.getAbsolutePath());
          } else {
            File renamed = new File(file.getParent(), fileName + "." + extension);
            boolean renameTo = file.renameTo(renamed);
            AppLog.logMessage("Attachments", "rename to " + renamed.getName() + " is ok? " + renameTo);
            if (renameTo) {
              map.put(uri, renamed.getAbsolutePath());
            } else {
              map.put(uri, file.getAbsolutePath());
            }
          }
        } else {
          map.put(uri, file.getAbsolutePath());
        }
      } catch (Exception exception) {
        AppLog.logException(exception);
      }
    }
    return map;
  }

  public static File createAudioFile(String directory) {
    NoteFiles.ensureDirectory(directory);
    // The name is the current time in the pattern yyyy-MM-dd'T'HH-mm-ss-SSS, using hyphens instead
    // of colons and including milliseconds. Two calls in the same millisecond give the same name.
    StringBuilder builder =
        new StringBuilder(DateFormatUtils.formatWithPattern(System.currentTimeMillis(), "yyyy-MM-dd'T'HH-mm-ss-SSS"))
            .append(".mp3");
    return new File(directory, builder.toString());
  }

  public static File createImageFile(String directory) {
    NoteFiles.ensureDirectory(directory);
    StringBuilder builder =
        new StringBuilder(DateFormatUtils.formatWithPattern(System.currentTimeMillis(), "yyyy-MM-dd'T'HH-mm-ss-SSS"))
            .append(".")
            .append(Bitmap.CompressFormat.JPEG.toString().toLowerCase());
    return new File(directory, builder.toString());
  }

  public static File createVideoFile(String directory) {
    NoteFiles.ensureDirectory(directory);
    StringBuilder builder =
        new StringBuilder(DateFormatUtils.formatWithPattern(System.currentTimeMillis(), "yyyy-MM-dd'T'HH-mm-ss-SSS"))
            .append(".mp4");
    return new File(directory, builder.toString());
  }

  /** Returns Integer.MIN_VALUE when the file is not in the list. */
  public static int indexOfFile(List files, File file) {
    // Compares absolute paths ignoring case and returns the first match; since Integer.MIN_VALUE
    // is negative, a check for a negative result catches the miss.
    for (int i = 0; i < files.size(); i++) {
      if (StringUtils.equalsIgnoreCase(((File) files.get(i)).getAbsolutePath(), file.getAbsolutePath())) {
        return i;
      }
    }
    return Integer.MIN_VALUE;
  }

  /** Returns Integer.MIN_VALUE when the path is not in the list. */
  public static int indexOfPath(List files, String path) {
    for (int i = 0; i < files.size(); i++) {
      if (StringUtils.equalsIgnoreCase(((File) files.get(i)).getAbsolutePath(), path)) {
        return i;
      }
    }
    return Integer.MIN_VALUE;
  }

  /**
   * Treats each attachment span's text as a path and keeps only files that exist. A file
   * referenced by several spans appears several times. A failure on one span is logged and
   * skipped.
   */
  public static List getFilesFromEditable(Editable editable) {
    List list = new ArrayList<>();
    if (!TextUtils.isEmpty(editable)) {
      int length = editable.length();
      for (AttachmentSpan span : editable.getSpans(0, length, AttachmentSpan.class)) {
        try {
          File file = new File(span.getText());
          if (file.exists()) {
            list.add(file);
          }
        } catch (Exception exception) {
          AppLog.logException(exception);
        }
      }
    }
    return list;
  }

  /**
   * Unlike getFilesFromEditable, these lookups have no per-span try block, so an exception ends
   * the whole call.
   */
  public static List getFilesFromNotes(NoteEntity... notes) {
    List list = new ArrayList<>();
    for (NoteEntity note : notes) {
      Editable editable = NoteActions.loadEditable(note);
      if (!TextUtils.isEmpty(editable)) {
        for (AttachmentSpan span : editable.getSpans(0, editable.length(), AttachmentSpan.class)) {
          File file = new File(span.getText());
          if (file.exists()) {
            list.add(file);
          }
        }
      }
    }
    return list;
  }

  /**
   * Example: "/a/b/x.png" with attachment directory D first checks D/x.png. If that is absent and
   * /a/b/x.png exists outside D, the file is copied to D/x.png and the copy is returned. If
   * neither exists, the nonexistent original is returned, so callers must test exists().
   */
  public static File resolveAttachmentFile(NoteEntity note, String path) {
    String original = path;
    // Keep only the file name part
    int lastIndexOf = path.lastIndexOf(File.separatorChar);
    // Only a separator after index 0 causes stripping, so a bare name is kept unchanged.
    if (lastIndexOf > 0) {
      lastIndexOf++;
      path = path.substring(lastIndexOf);
    }
    String directory = NoteFiles.getAttachmentDirectory(note).getAbsolutePath();
    File file = new File(directory, path);
    if (file.exists()) {
      return file;
    }
    File source = new File(original);
    if (source.exists()) {
      if (directory.equals(source.getParentFile().getAbsolutePath())) {
        return source;
      }
      File copy = new File(directory, source.getName());
      FileUtils2.copyFile(source, copy);
      return copy;
    }
    return source;
  }

  public static List getAttachmentFiles(NoteEntity note) {
    List list = new ArrayList<>();
    // Entries that resolve to no existing file are skipped.
    for (String path : note.getAttachments()) {
      File file = resolveAttachmentFile(note, path);
      if (file.exists()) {
        list.add(file);
      }
    }
    return list;
  }

  public static List getImageFiles(Context context, NoteEntity note) {
    List list = new ArrayList<>();
    for (String path : note.getAttachments()) {
      File file = resolveAttachmentFile(note, path);
      // Unlike getAttachmentFiles, this does not test exists(); it keeps every resolved file whose
      // MIME type starts with "image", ignoring case, such as "image/png".
      if (StringUtils.startsWithIgnoreCase(MimeTypes.getMimeTypeFromFile(context, file), "image")) {
        list.add(file);
      }
    }
    return list;
  }

  public static List getImageFilesFromMedia(List media) {
    List list = new ArrayList<>();
    // The raw list is cast to MediaEntity elements, and a different element type fails here.
    for (MediaEntity entity : (List<MediaEntity>) media) {
      if (StringUtils.startsWithIgnoreCase(entity.getMimeType(), "image")) {
        list.add(entity.getFile());
      }
    }
    return list;
  }

  public static String getAttachmentPath(NoteEntity note, String path) {
    // The path is reduced to its bare name before resolving, so resolveAttachmentFile's
    // original-path fallback sees only that name. Example: "/old/dir/a.jpg" returns D/a.jpg's
    // absolute path if that file exists, and otherwise the bare "a.jpg".
    int lastIndexOf = path.lastIndexOf(File.separatorChar);
    if (lastIndexOf > 0) {
      lastIndexOf++;
      path = path.substring(lastIndexOf);
    }
    File file = resolveAttachmentFile(note, path);
    if (file.exists()) {
      return file.getAbsolutePath();
    }
    return path;
  }
}
