/*
 * Imports notes into a given folder from Day One and Journey zip exports, Simplenote backups (zip
 * or bare JSON), plain text files and generic archives. Archive importers copy the input into a
 * fresh temp directory, extract it there and walk the extracted files. For each entry they build a
 * NoteEntity with folder id, pinned flag, tag folders and copied photo attachments, then save it
 * with NoteActions.updateNote and the MarkdownParser result. Text imports store the raw text
 * through GreenDaoManager instead. Entry points return how many notes were saved, and most
 * failures are logged rather than thrown.
 */
package app.importer;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.export.TextFileIo;
import com.telvira.android.migration.entity.DayOneEntity;
import com.telvira.android.migration.entity.JourneyEntity;
import com.telvira.android.migration.entity.SimpleNoteEntity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.internal.bind.util.ISO8601Utils;

import app.archive.ZipExtractor;
import app.log.AppLog;
import app.markdown.MarkdownParser;
import app.note.query.GreenDaoManager;
import app.notes.text.FolderManager2;
import app.notes.text.NoteActions;
import app.util.FileUtils;
import app.util.FileUtils2;
import app.util.NoteFiles;
import app.util2.EmptyUtils;

import java.io.File;
import java.io.IOException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.ParsePosition;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Declared abstract so it cannot be instantiated; every member is static.
 */
public abstract class NoteImporter {

  /**
   * Day One
   */
  public static int importDayOneArchive(Context context, FolderEntity folderEntity, Uri fileUri) {
    // The temp directory holds both the copied zip and its extracted content; the finally block
    // deletes it on every exit from the try, including the early return when nothing was
    // extracted.
    File unZipDir = NoteFiles.newTempDir();
    int ret = 0;
    try (InputStream inputStream = context.getContentResolver().openInputStream(fileUri)) {

      // The zip copy is named by the current millisecond count in hex, so 4096 ms gives the name
      // "1000"; such a name never contains ".json".
      File myZipFile = new File(unZipDir, Long.toHexString(System.currentTimeMillis()));
      FileUtils2.copyStreamToFile(inputStream, myZipFile);
      ZipExtractor zipExtractor = new ZipExtractor();
      zipExtractor.extractZip(myZipFile, unZipDir);
      // Deleting the copy before listing keeps it out of the file loop below.
      FileUtils.deleteRecursively(myZipFile);

      Gson gson = new GsonBuilder().setPrettyPrinting().create();
      // Only top-level entries are scanned; photos in subfolders are reached only through each
      // JSON file's "photos" directory.
      File[] files = unZipDir.listFiles();

      if (EmptyUtils.isEmptyArray(files)) {
        return ret;
      }
      for (File file : files) {
        // step 1. check if is journal json file
        if (!file.getName().contains(".json")) continue;

        // a failure stops this file and moves on to the next one
        try {
          // step 2. read Journal json
          String json = TextFileIo.readFile(file);

          // A file whose top-level object has no "entries" member gives a null array, and the size
          // call then throws into the per-file catch, skipping that file.
          JsonArray entries = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("entries");

          for (int i = 0; i < entries.size(); i++) {
            JsonElement jsonElement = entries.get(i);
            DayOneEntity dayOneEntity = gson.fromJson(jsonElement, DayOneEntity.class);

            // The current time is the fallback creation date when the entry's date is missing or
            // malformed, since parse then throws and tempDate keeps this value.
            Date tempDate = new Date();
            try {
              tempDate = ISO8601Utils.parse(dayOneEntity.getCreationDate(), new ParsePosition(0));
            } catch (Exception e) {
              AppLog.logException(e);
            }

            NoteEntity noteEntity = new NoteEntity(tempDate.getTime());
            noteEntity.setFolderId(folderEntity.getId());
            noteEntity.setPinned(dayOneEntity.isStarred());

            String noteText = dayOneEntity.getText();

            DayOneEntity.Photo[] photos = dayOneEntity.getPhotos();
            if (!EmptyUtils.isEmptyArray(photos)) {
              // copy photos to assets
              File photoDir = new File(file.getParent(), "photos");
              for (DayOneEntity.Photo photo : photos) {
                // The file name is md5 plus "." plus type, so md5 "abc" with type "jpeg" resolves
                // to photos/abc.jpeg.
                File photoFile = new File(photoDir, String.join(".", photo.getMd5(), photo.getType()));
                // Names that resolve outside photoDir, for example through "../", are skipped;
                // such a photo is not attached and its moment link stays in the text.
                if (!isInsideDir(photoDir, photoFile)) {
                  continue;
                }
                File outputFile = new File(NoteFiles.getAttachmentDir(noteEntity), photoFile.getName());
                FileUtils2.copyFile(photoFile, outputFile);

                noteEntity.appendAttachment(outputFile.getName());

                // replace moment text
                if (!TextUtils.isEmpty(noteText)) {
                  String momentRetString = "dayOne-moment://".toLowerCase() + photo.getIdentifier();
                  noteText = noteText.replace(momentRetString, "assets/" + outputFile.getName());
                }
              }
            }

            String[] tags = dayOneEntity.getTags();
            if (!EmptyUtils.isEmptyArray(tags)) {
              FolderManager2 folderBiz = FolderManager2.getInstance();
              for (String tag : tags) {
                if (TextUtils.isEmpty(tag)) {
                  continue;
                }
                // Spaces and semicolons are stripped because the tags string uses ";" as its
                // separator, so tags "my tag" and "a;b" give "mytag;ab;".
                tag = tag.replace(" ", "").replace(";", "");
                if (TextUtils.isEmpty(tag)) {
                  continue;
                }

                // Each tag also gets a folder of the same name, created only if one does not
                // already exist.
                if (!folderBiz.hasFolder(tag)) {
                  folderBiz.createFolder(tag);
                }

                if (TextUtils.isEmpty(noteEntity.getTags())) {
                  noteEntity.setTags(String.join("", tag, ";"));
                } else {
                  noteEntity.setTags(String.join("", noteEntity.getTags(), tag, ";"));
                }
              }
            }

            // Parsing runs after the link rewrite so the parsed content refers to the copied
            // assets paths.
            NoteActions.updateNote(noteEntity, MarkdownParser.parse(noteText, true, noteEntity));

            // The count grows only after the note was saved without an exception.
            ret += 1;
          }
        } catch (Exception e) {
          AppLog.logException(e);
        }
      }

      return ret;
    } catch (Exception e) {
      // Failures to open, copy or extract the archive land here, and the count reached so far is
      // returned.
      AppLog.logException(e);
    } finally {
      FileUtils.deleteRecursively(unZipDir);
    }
    return ret;
  }

  /**
   * single or multi plain text.
   */
  public static int importTextUris(Context context, FolderEntity folderEntity, Uri... fileUris) {
    int ret = 0;
    // A null or empty argument imports nothing.
    if (EmptyUtils.isEmptyArray(fileUris)) {
      return ret;
    }
    ContentResolver contentResolver = context.getContentResolver();

    for (Uri fileUri : fileUris) {
      NoteEntity noteEntity = new NoteEntity(System.currentTimeMillis());
      noteEntity.setFolderId(folderEntity.getId());

      String mimeType = contentResolver.getType(fileUri);
      // Only MIME types starting with "text", in any case, are accepted, so "text/plain" passes
      // while "application/json" or an unknown null type is skipped.
      if (TextUtils.isEmpty(mimeType) || !StringUtils.startsWithIgnoreCase(mimeType, "text")) {
        continue;
      }

      try (InputStream inputStream = contentResolver.openInputStream(fileUri)) {
        String noteText = TextFileIo.readStreamWithCharset(inputStream);
        // An empty file still yields a saved note, just without text set.
        if (!TextUtils.isEmpty(noteText)) {
          noteEntity.setText(noteText);
        }

        // The text is stored directly, without the markdown parsing that the archive importers
        // apply.
        GreenDaoManager.insertOrReplaceEntities(noteEntity);
        ret += 1;
      } catch (Exception e) {
        AppLog.logException(e);
      }
    }

    return ret;
  }

  /**
   * journey
   */
  public static int importJourneyArchive(Context context, FolderEntity folderEntity, Uri fileUri) {
    File unZipDir = NoteFiles.newTempDir();
    int ret = 0;
    try (InputStream inputStream = context.getContentResolver().openInputStream(fileUri)) {

      File myZipFile = new File(unZipDir, Long.toHexString(System.currentTimeMillis()));
      FileUtils2.copyStreamToFile(inputStream, myZipFile);
      ZipExtractor zipExtractor = new ZipExtractor();
      zipExtractor.extractZip(myZipFile, unZipDir);
      FileUtils.deleteRecursively(myZipFile);

      Gson gson = new GsonBuilder().setPrettyPrinting().create();
      File[] files = unZipDir.listFiles();
      if (EmptyUtils.isEmptyArray(files)) {
        return ret;
      }
      for (File file : files) {
        // Logs each top-level entry name before filtering.
        AppLog.logMessage("NoteImporter", "one is " + file.getName());

        // step 1. check if is journal json file
        if (!file.getName().contains(".json")) continue;

        // a failure skips this file and moves on to the next one
        try {
          // step 2. read Journal json
          String json = TextFileIo.readFile(file);

          // Each JSON file maps to exactly one note.
          JourneyEntity journeyEntity = gson.fromJson(JsonParser.parseString(json), JourneyEntity.class);
          // The journal date is passed to the note constructor, and the modification date is
          // copied separately.
          NoteEntity noteEntity = new NoteEntity(journeyEntity.getDateJournal());
          noteEntity.setFolderId(folderEntity.getId());
          noteEntity.setModificationDate(journeyEntity.getDateModified());
          noteEntity.setPinned(journeyEntity.isFavourite());

          String[] photos = journeyEntity.getPhotos();
          if (!EmptyUtils.isEmptyArray(photos)) {
            // copy photos to assets
            for (String path : photos) {
              // Photo paths are relative to the JSON file's directory, and paths that resolve
              // outside it are skipped.
              File photoFile = new File(file.getParent(), path);
              if (!isInsideDir(file.getParentFile(), photoFile)) {
                continue;
              }
              // Subfolders are flattened to the bare file name, so two photos with the same name
              // in different folders write the same output file while both names are appended.
              File outputFile = new File(NoteFiles.getAttachmentDir(noteEntity), photoFile.getName());
              FileUtils2.copyFile(photoFile, outputFile);
              noteEntity.appendAttachment(outputFile.getName());
            }
          }

          String[] tags = journeyEntity.getTags();
          if (!EmptyUtils.isEmptyArray(tags)) {
            FolderManager2 folderBiz = FolderManager2.getInstance();
            for (String tag : tags) {
              if (TextUtils.isEmpty(tag)) {
                continue;
              }
              tag = tag.replace(" ", "").replace(";", "");
              if (TextUtils.isEmpty(tag)) {
                continue;
              }

              if (!folderBiz.hasFolder(tag)) {
                folderBiz.createFolder(tag);
              }

              if (TextUtils.isEmpty(noteEntity.getTags())) {
                noteEntity.setTags(String.join("", tag, ";"));
              } else {
                noteEntity.setTags(String.join("", noteEntity.getTags(), tag, ";"));
              }
            }
          }

          // Defaults to an empty string so parsing never receives null, even when the text is
          // missing or the HTML conversion throws.
          String noteText = "";
          try {
            if (!TextUtils.isEmpty(journeyEntity.getText())) {
              if ("html".equalsIgnoreCase(journeyEntity.getType())) {
                // Entries typed "html" are converted with legacy mode and String.valueOf keeps
                // only the plain text, dropping markup.
                noteText = String.valueOf(Html.fromHtml(journeyEntity.getText(), Html.FROM_HTML_MODE_LEGACY));
              } else {
                noteText = journeyEntity.getText();
              }
            }
          } catch (Exception e) {
            AppLog.logException(e);
          }

          NoteActions.updateNote(noteEntity, MarkdownParser.parse(noteText, true, noteEntity));

          ret += 1;
        } catch (Exception e) {
          AppLog.logException(e);
        }
      }

      return ret;
    } catch (Exception e) {
      AppLog.logException(e);
    } finally {
      FileUtils.deleteRecursively(unZipDir);
    }
    return ret;
  }

  /**
   * simplenote
   */
  public static int importBackupUri(Context context, FolderEntity folderEntity, Uri uri) {
    ContentResolver contentResolver = context.getContentResolver();

    String mimeType = contentResolver.getType(uri);
    // A null MIME type makes containsIgnoreCase return false, so such input is read as bare JSON.
    if (StringUtils.containsIgnoreCase(mimeType, "zip")) {
      // import backup archive
      File unZipDir = NoteFiles.newTempDir();
      try (InputStream inputStream = contentResolver.openInputStream(uri)) {
        File myZipFile = new File(unZipDir, Long.toHexString(System.currentTimeMillis()));
        FileUtils2.copyStreamToFile(inputStream, myZipFile);
        ZipExtractor zipExtractor = new ZipExtractor();
        zipExtractor.extractZip(myZipFile, unZipDir);
        FileUtils.deleteRecursively(myZipFile);

        // The archive must contain source/notes.json, otherwise nothing is imported.
        File sourceFolder = new File(unZipDir, "source");
        if (!sourceFolder.exists() || !sourceFolder.isDirectory()) {
          return 0;
        }

        File json = new File(sourceFolder, "notes.json");
        if (!json.exists() || !json.isFile()) {
          return 0;
        }

        String jsonString = TextFileIo.readFile(json);
        // An empty notes.json falls through the finally block to the final return of 0.
        if (!TextUtils.isEmpty(jsonString)) {
          return importSimpleNotesJson(folderEntity, jsonString);
        }
      } catch (Exception e) {
        AppLog.logException(e);
      } finally {
        FileUtils.deleteRecursively(unZipDir);
      }

    } else {
      // import json backup
      try (InputStream inputStream = contentResolver.openInputStream(uri)) {
        String jsonString = TextFileIo.readStream(inputStream);
        if (!TextUtils.isEmpty(jsonString)) {
          return importSimpleNotesJson(folderEntity, jsonString);
        }
      } catch (Exception e) {
        AppLog.logException(e);
      }
    }

    return 0;
  }

  public static int importUri(Context context, FolderEntity folderEntity, Uri uri) {
    ContentResolver contentResolver = context.getContentResolver();
    try (InputStream inputStream = contentResolver.openInputStream(uri)) {
      // The stream is closed by the try-with-resources only after the archive import has finished
      // reading it.
      return importArchiveStream(folderEntity, inputStream);
    } catch (Exception e) {
      AppLog.logException(e);
    }
    return 0;
  }

  /**
   * Extracts the archive into a temporary folder and imports its content into the folder.
   */
  public static int importArchiveStream(FolderEntity folderEntity, InputStream inputStream) {
    File unZipDir = NoteFiles.newTempDir();
    ZipExtractor zipExtractor = new ZipExtractor();
    // Extraction reads the stream completely into the temp directory before the archive helper
    // runs; this method does not close the stream, its callers do.
    zipExtractor.extractZipStream(inputStream, unZipDir);

    // The helper receives the target folder first, then walks the extracted tree, and its return
    // value becomes the import count.
    ArchiveHelper archiveHelper = new ArchiveHelper();
    archiveHelper.setFolder(folderEntity);

    try {
      return archiveHelper.importDirectory(unZipDir);
    } catch (Exception e) {
      AppLog.logException(e);
    } finally {
      FileUtils.deleteRecursively(unZipDir);
    }
    return 0;
  }

  public static int importSimpleNotesJson(FolderEntity folderEntity, String json) {
    // Only the "activeNotes" array is read; a parse error here is not caught in this method and
    // reaches the caller, which in importBackupUri logs it and returns 0.
    JsonArray jsonArray = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("activeNotes");
    Gson gson = new GsonBuilder().setPrettyPrinting().create();
    int ret = 0;

    for (int i = 0; i < jsonArray.size(); i++) {
      try {
        SimpleNoteEntity simpleNoteEntity = gson.fromJson(jsonArray.get(i), SimpleNoteEntity.class);
        String noteText = simpleNoteEntity.getContent();
        // Notes with empty content are skipped and not counted.
        if (TextUtils.isEmpty(noteText)) {
          continue;
        }

        Date creationDate = new Date();
        Date modified = new Date();
        // Both dates share one try, so if the creation date fails the modified date also stays at
        // now, while a failure on only the modified date keeps the parsed creation date.
        try {
          creationDate = ISO8601Utils.parse(simpleNoteEntity.getCreationDate(), new ParsePosition(0));
          modified = ISO8601Utils.parse(simpleNoteEntity.getLastModified(), new ParsePosition(0));
        } catch (Exception e) {
          AppLog.logException(e);
        }

        // The current time given here is replaced right after by the backup's creation date.
        NoteEntity noteEntity = new NoteEntity(System.currentTimeMillis());
        noteEntity.setFolderId(folderEntity.getId());
        noteEntity.setCreationDate(creationDate.getTime());
        noteEntity.setModificationDate(modified.getTime());
        noteEntity.setText(noteText);

        String[] tags = simpleNoteEntity.getTags();
        if (!EmptyUtils.isEmptyArray(tags)) {

          FolderManager2 folderBiz = FolderManager2.getInstance();
          for (String tag : tags) {
            if (TextUtils.isEmpty(tag)) {
              continue;
            }
            // Tags are normalised and joined with ";" exactly as in the Day One import.
            tag = tag.replace(" ", "").replace(";", "");
            if (TextUtils.isEmpty(tag)) {
              continue;
            }

            if (!folderBiz.hasFolder(tag)) {
              folderBiz.createFolder(tag);
            }

            if (TextUtils.isEmpty(noteEntity.getTags())) {
              noteEntity.setTags(String.join("", tag, ";"));
            } else {
              noteEntity.setTags(String.join("", noteEntity.getTags(), tag, ";"));
            }
          }
        }

        NoteActions.updateNote(noteEntity, MarkdownParser.parse(noteText, true, noteEntity));

        ret += 1;

      } catch (Exception e) {
        AppLog.logException(e);
      }
    }

    return ret;
  }

  /**
   * Canonical paths resolve ".." and symlinks before comparing, and an IOException from resolving
   * them propagates to the caller's per-file catch.
   */
  private static boolean isInsideDir(File baseDir, File file) throws IOException {
    String basePath = baseDir.getCanonicalPath();
    // The trailing separator stops a sibling sharing the prefix from matching, so base /tmp/photos
    // rejects /tmp/photos2/x; the base directory itself is not counted as inside.
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    return file.getCanonicalPath().startsWith(basePath);
  }

  /**
   * A downloaded text file becomes one note in the folder.
   */
  public static int importTextFromFile(File file, FolderEntity folderEntity) {
    // No MIME or extension check is made; any readable file becomes one note, and 1 or 0 reports
    // success.
    NoteEntity noteEntity = new NoteEntity(System.currentTimeMillis());
    noteEntity.setFolderId(folderEntity.getId());
    try (InputStream inputStream = new FileInputStream(file)) {
      noteEntity.setText(TextFileIo.readStreamWithCharset(inputStream));
      GreenDaoManager.insertOrReplaceEntities(noteEntity);
      return 1;
    } catch (Exception e) {
      AppLog.logException(e);
    }
    return 0;
  }

  public static int importArchiveFromFile(File file, FolderEntity folderEntity) {
    // Opening the file here lets the try-with-resources close the stream after the archive import
    // returns.
    try (InputStream inputStream = new FileInputStream(file)) {
      return importArchiveStream(folderEntity, inputStream);
    } catch (Exception e) {
      AppLog.logException(e);
    }
    return 0;
  }
}
