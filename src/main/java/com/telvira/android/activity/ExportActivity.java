/*
 * Lets the user export a folder's or tag's notes, limited to a creation-date range if one is set
 * and sorted by creation or modification date, as plain text, Markdown, EPUB, PDF or a text pack,
 * per note or merged. The export button runs a background query and format writer that build files
 * in the export directory, zipping several files or attachments, then keeps the result in
 * exportedFile and opens a document picker with request 10025. The picked target receives a copy
 * of exportedFile and the working directory is deleted; request 10023 instead streams the database
 * there. Handlers set up in initViews and showFolderPicker keep folder, date range and sort
 * settings current.
 */
package com.telvira.android.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvira.android.R;
import com.telvira.android.attachment.AttachmentUtils;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.export.EpubExporter;
import com.telvira.android.export.PdfGenerator;
import com.telvira.android.export.TextFileIo;
import com.telvira.android.export.TextPackExporter;
import com.telvira.greendao.NoteEntityDao;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;

import app.util.UriProvider;
import app.util.NoteFiles;
import app.util.NameUtils;
import app.util.FileUtils;
import app.util.FileUtils2;
import app.util.FileNameUtils;
import app.util.StringUtil;
import com.telvira.android.helper.ArrowDrawables;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.ui.SortOrder;
import app.ui.SortField;

import app.notes.text.FolderManager;
import app.notes.text.FolderManager2;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.greendao.query.QueryBuilder;
import org.greenrobot.greendao.query.WhereCondition;

import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;

import app.dialog.ChooseFolderDialog;
import app.dialog.DateRangePickerDialog;
import app.dialog.ExportDialog;
import app.dialog.MenuDialog;

import app.adapter.OptionAdapter2;
import app.settings.AppSettings;
import app.log.AppLog;
import app.premium.PremiumHelper;
import app.mediastore.FilePickerHelper;
import app.util2.EmptyUtils;
import app.util2.DateFormatUtils;
import app.markdown.MarkdownGenerator;
import app.archive.ZipCompressor;
import app.model.OptionItem;
import app.callback.DialogCallback;

public class ExportActivity extends ExtendedActivity {

    /**
     * The folder or tag whose notes are exported; it comes from the intent or the default folder
     * in initViews and is replaced by showFolderPicker. getType() 0 marks a folder.
     */
    private FolderEntity folder;
    private TextView countTextView;
    private TextView sortByTextView;
    private TextView dateRangeTextView;
    private TextView formatTextView;
    private TextView folderTextView;
    private ExtendedFloatingActionButton exportButton;
    private SwitchCompat showDateSwitch;
    private SwitchCompat newestFirstSwitch;
    private SwitchCompat mergeNotesSwitch;

    /**
     * Counts notes for the date-range dialog, so the count line follows the chosen range.
     */
    private NoteQueryHelper noteCounter = new NoteQueryHelper(); 
    /**
     * Sort field and order start from the saved settings and are changed only in these fields by
     * the sort dialog and the newest-first switch; nothing here writes them back.
     */
    private SortField sortType = AppSettings.getSortType();
    private SortOrder sortOrder = AppSettings.getSortOrder();

    /**
     * Creation-date range in epoch milliseconds, each cut to the start of a day by the date
     * dialog; 0 in either bound means no range, and exportSelectedNotes then matches every note.
     */
    private long startDate;
    private long endDate;
    /**
     * Result of the last export, set in the export callback (null when nothing was written) and
     * read by exportNotesArchive once the save target is chosen, so it must be set before the
     * 10025 result arrives.
     */
    private File exportedFile;
    /**
     * Count helpers: getNoteCount is used for folders, countNotes for tags.
     */
    private FolderManager noteDao = FolderManager.getInstance();
    private FolderManager2 tagDao = FolderManager2.getInstance();

    /**
     * Writes each note as Markdown and returns the one file to hand to the user. Attachment files
     * of every note are collected and zipped under an assets root together with the Markdown.
     * Example: merged, three notes without attachments gives just the folder's .md file; per note,
     * one note without attachments gives its own .md file, while two notes give the folder's .zip.
     */
    private File exportMarkdown(FolderEntity folder, boolean exportAttachments, boolean mergeNote, List<NoteEntity> noteEntities)
    {
        File zipFile;
        List<File> noteFiles = new ArrayList<>();
        List<File> inputFiles = new ArrayList<>();
        // All writers in this class place their files here; exportNotesArchive later deletes the
        // directory holding the exported file.
        File exportDir = NoteFiles.getExportDir();
        if (mergeNote)
        {
            File mergedFile = new File(exportDir, NameUtils.joinName(folder.getName(), "md"));
            // The merged file is appended to note by note, so a file left by an earlier export
            // under the same name is removed first; otherwise its old content would stay at the
            // head.
            mergedFile.delete();
            for (int index = 0, length = noteEntities.size(); index < length; index++)
            {
                NoteEntity noteEntity = noteEntities.get(index);
                String markdown = MarkdownGenerator.notesToMarkdown(true, noteEntity);
                TextFileIo.writeFile(mergedFile, markdown + StringUtil.lineSeparator, true);
                inputFiles.addAll(AttachmentUtils.getFilesFromNotes(noteEntity));
            }

            // Without attachments the merged file is returned as is; with any, it goes into a zip
            // whose assets root holds the attachments.
            if (inputFiles.isEmpty())
            {
                zipFile = mergedFile;
            }
            else
            {
                noteFiles.add(mergedFile);
                zipFile = new File(exportDir, NameUtils.joinName(folder.getName(), "zip"));
                ZipCompressor zipUtil = new ZipCompressor();
                zipUtil.compressFilesToFileWithRoot(noteFiles, inputFiles, zipFile, "assets");
            }
        }
        else
        {
            // One file per note, named by FileNameUtils from the note and written with the append
            // flag false, unlike the merged loop.
            for (int index = 0, length = noteEntities.size(); index < length; index++)
            {
                NoteEntity noteEntity = noteEntities.get(index);
                File noteFile = new File(exportDir, FileNameUtils.buildFileName(noteEntity, "md"));
                String markdown = MarkdownGenerator.notesToMarkdown(true, noteEntity);
                TextFileIo.writeFile(noteFile, markdown + StringUtil.lineSeparator, false);
                noteFiles.add(noteFile);
                inputFiles.addAll(AttachmentUtils.getFilesFromNotes(noteEntity));
            }

            // A lone note with no attachments is returned directly; two or more notes, or any
            // attachment, produce the zip.
            if (inputFiles.isEmpty() && 1 == noteFiles.size())
            {
                zipFile = noteFiles.get(0);
            }
            else
            {
                zipFile = new File(exportDir, NameUtils.joinName(folder.getName(), "zip"));
                ZipCompressor zipUtil = new ZipCompressor();
                zipUtil.compressFilesToFileWithRoot(noteFiles, inputFiles, zipFile, "assets");
            }
        }

        return zipFile;
    }

    /**
     * Builds PDFs through PdfGenerator, whose returned File is what gets zipped or returned, not
     * necessarily the path passed in. sortType is forwarded to the generator, and
     * exportSelectedNotes passes SortField.NONE when the show-date switch is off. Attachments are
     * added only when exportAttachments is true, and an early return skips the zip for a merged
     * PDF without them.
     */
    private File exportPdf(FolderEntity folder, boolean exportAttachments, boolean mergeNote, SortField sortType, List<NoteEntity> noteEntities)
    {
        File zipFile;
        List<File> noteFiles = new ArrayList<>();
        List<File> inputFiles = new ArrayList<>();
        File exportDir = NoteFiles.getExportDir();
        if (mergeNote)
        {
            File mergedFile;
            mergedFile = new File(exportDir, NameUtils.joinName(folder.getName(), "pdf"));
            // The merged PDF is titled with the folder name and receives all notes in list order,
            // which is the query's sort order.
            mergedFile = PdfGenerator.exportToPdf(this, mergedFile, true, folder.getName(), sortType, noteEntities.toArray(new NoteEntity[noteEntities.size()]));
            if (!exportAttachments)
            {
                return mergedFile;
            }

            // All notes' attachments are gathered in one call; this zip uses an Attachments root,
            // unlike the Markdown export's assets.
            inputFiles.addAll(AttachmentUtils.getFilesFromNotes(noteEntities.toArray(new NoteEntity[noteEntities.size()])));
            if (inputFiles.isEmpty())
            {
                zipFile = mergedFile;
            }
            else
            {
                noteFiles.add(mergedFile);
                zipFile = new File(exportDir, NameUtils.joinName(folder.getName(), "zip"));
                ZipCompressor zipUtil = new ZipCompressor();
                zipUtil.compressFilesToFileWithRoot(noteFiles, inputFiles, zipFile, "Attachments");
            }
        }
        else
        {
            for (int index = 0, length = noteEntities.size(); index < length; index++) 
            {
                NoteEntity noteEntity = noteEntities.get(index);
                File noteFile = new File(exportDir, FileNameUtils.buildFileName(noteEntity, "pdf"));
                // Each note's PDF is titled with its identifier, and the generator's returned file
                // is stored rather than noteFile.
                noteFiles.add(PdfGenerator.exportToPdf(this, noteFile, false, noteEntity.getIdentifier(), sortType, noteEntity));
                if (exportAttachments)
                {
                    inputFiles.addAll(AttachmentUtils.getFilesFromNotes(noteEntity));
                }
            }

            if (inputFiles.isEmpty() && 1 == noteFiles.size())
            {
                zipFile = noteFiles.get(0);
            }
            else
            {
                zipFile = new File(exportDir, NameUtils.joinName(folder.getName(), "zip"));
                ZipCompressor zipUtil = new ZipCompressor();
                zipUtil.compressFilesToFileWithRoot(noteFiles, inputFiles, zipFile, "Attachments");
            }
        }

        return zipFile;
    }

    /**
     * Exports each note's getText() as plain text. In the per-note case notes with empty text get
     * no file at all, so there can be fewer .txt files than notes. Example: two notes, one empty,
     * no attachments gives one .txt file, returned directly rather than zipped.
     */
    private File exportPlainText(FolderEntity folder, boolean exportAttachments, boolean mergeNote, List<NoteEntity> noteEntities)
    {
        File zipFile;
        List<File> noteFiles = new ArrayList<>();
        List<File> inputFiles = new ArrayList<>();
        File exportDir = NoteFiles.getExportDir();
        if (mergeNote)
        {
            File mergedFile = new File(exportDir, NameUtils.joinName(folder.getName(), "txt"));
            // Removed first for the same reason as in the Markdown export: the loop below appends.
            mergedFile.delete();
            for (int index = 0, length = noteEntities.size(); index < length; index++)
            {
                NoteEntity noteEntity = noteEntities.get(index);
                String text = noteEntity.getText();
                // Empty texts add nothing to the merged file, not even a line separator.
                if (!TextUtils.isEmpty(text))
                {
                    TextFileIo.writeFile(mergedFile, text + StringUtil.lineSeparator, true);
                }

                if (exportAttachments)
                {
                    inputFiles.addAll(AttachmentUtils.getFilesFromNotes(noteEntity));
                }
            }

            if (inputFiles.isEmpty())
            {
                zipFile = mergedFile;
            }
            else
            {
                noteFiles.add(mergedFile);
                zipFile = new File(exportDir, NameUtils.joinName(folder.getName(), "zip"));
                ZipCompressor zipUtil = new ZipCompressor();
                zipUtil.compressFilesToFileWithRoot(noteFiles, inputFiles, zipFile, "Attachments");
            }
        }
        else
        {
            for (int index = 0, length = noteEntities.size(); index < length; index++)
            {
                NoteEntity noteEntity = noteEntities.get(index);
                String text = noteEntity.getText();
                if (!TextUtils.isEmpty(text))
                {
                    File noteFile = new File(exportDir, FileNameUtils.buildFileName(noteEntity, "txt"));
                    TextFileIo.writeFile(noteFile, text + StringUtil.lineSeparator, false);
                    noteFiles.add(noteFile);
                }
                if (exportAttachments)
                {
                    inputFiles.addAll(AttachmentUtils.getFilesFromNotes(noteEntity));
                }
            }

            // When every text is empty and there are no attachments, noteFiles is empty and the
            // zip branch is taken with two empty lists.
            if (inputFiles.isEmpty() && 1 == noteFiles.size())
            {
                zipFile = noteFiles.get(0);
            }
            else
            {
                zipFile = new File(exportDir, NameUtils.joinName(folder.getName(), "zip"));
                ZipCompressor zipUtil = new ZipCompressor();
                zipUtil.compressFilesToFileWithRoot(noteFiles, inputFiles, zipFile, "Attachments");
            }
        }

        return zipFile;
    }

    /**
     * Text-pack export, reached for any format string other than the four named ones.
     * TextPackExporter writes under the export directory's absolute path and decides the file
     * layout; merged uses the folder variant, otherwise the per-note one. There is no attachments
     * flag and no zipping here.
     */
    private File exportNoteFiles(FolderEntity folder, boolean mergeNote, List<NoteEntity> noteEntities) {
        NoteEntity[] notes = noteEntities.toArray(new NoteEntity[noteEntities.size()]);
        File exportDir = NoteFiles.getExportDir();
        if (mergeNote)
        {
            return TextPackExporter.exportFolderToTextPack(exportDir.getAbsolutePath(), folder, notes);
        }
        else
        {
            return TextPackExporter.exportNotesToTextPack(exportDir.getAbsolutePath(), folder, notes);
        }
    }

    /**
     * Streams the whole database to the picked URI on a background task; the content resolver
     * opens the target and try-with-resources closes it even when the copy throws. Failures are
     * logged and turned into null.
     */
    private void exportDatabase(Uri fileUri)
    {
        AsyncTaskRunner.run(new BackgroundTask()
            {
                @Override
                public Uri execute() {
                    ContentResolver contentResolver = getContentResolver(); 
                    try (OutputStream outputStream = contentResolver.openOutputStream(fileUri))
                    {
                        GreenDaoManager.exportDatabase(ExportActivity.this, outputStream);
                    }
                    catch (Exception e)
                    {
                        AppLog.logException(e);
                        return null;
                    }
                    // The URI is returned only when writing succeeded. The callback shows the
                    // export dialog only then.
                    return fileUri;
                }
            }, new TaskCallback()
            {   
                @Override
                public void onSuccess(Object object) {
                    Uri uri = (Uri) object;
                    // Progress is hidden before the null check so a failed export does not leave
                    // the indicator showing.
                    hideProgress();
                    if (uri == null)
                    {
                        return;
                    }
                    ExportDialog dialog = new ExportDialog(ExportActivity.this);
                    dialog.setTitle(getString(R.string.export_database));
                    dialog.setUri(uri);
                    dialog.show();
                }

                @Override
                public void onStart() {
                    showProgress();
                }
            });
    }

    /**
     * Copies the file built by the last export to the URI the document picker returned, then
     * deletes the exported file's parent directory recursively. For the files the writers above
     * build directly in the export directory, that parent is the export directory, so every
     * intermediate per-note file goes with it.
     */
    private void exportNotesArchive(final Uri fileUri)
    {
        AsyncTaskRunner.run(new BackgroundTask()
            {
                @Override
                public Uri execute() {
                    ContentResolver contentResolver = getContentResolver();
                    try (OutputStream outputStream = contentResolver.openOutputStream(fileUri))
                    {
                        FileUtils2.copyFileToStream(exportedFile, outputStream);
                        // Deletion runs only after a successful copy; if copying throws, the
                        // working files stay in place.
                        FileUtils.deleteRecursively(exportedFile.getParentFile());
                    }
                    catch (Exception e)
                    {
                        AppLog.logException(e);
                        return null;
                    }
                    
                    return fileUri;
                }
            }, new TaskCallback()
            {   
                @Override
                public void onSuccess(Object object) {
                    hideProgress();
                    // Any non-null result means success; the dialog shows the captured fileUri.
                    if (object == null)
                    {
                        return;
                    }
                    ExportDialog dialog = new ExportDialog(ExportActivity.this);
                    dialog.setTitle(getString(R.string.export_notes));
                    dialog.setUri(fileUri);
                    dialog.show();
                }

                @Override
                public void onStart() {
                    showProgress();
                }
            });
    }

    /**
     * EPUB export: merged writes one book holding all notes, otherwise one book per note. As with
     * PDF, the merged book is returned directly when attachments are off, and a single per-note
     * book is returned directly when there are no attachments; otherwise everything goes into the
     * folder's .zip with an Attachments root.
     */
    private File exportEpub(FolderEntity folder, boolean exportAttachments, boolean mergeNote, List<NoteEntity> noteEntities)
    {
        File zipFile;
        List<File> noteFiles = new ArrayList<>();
        List<File> inputFiles = new ArrayList<>();
        File exportDir = NoteFiles.getExportDir();
        if (mergeNote)
        {
            File mergedFile;
            mergedFile = new File(exportDir, NameUtils.joinName(folder.getName(), "epub"));
            // The book is written to mergedFile, which is what is returned or zipped.
            EpubExporter.exportEpub(this, mergedFile, noteEntities.toArray(new NoteEntity[noteEntities.size()]));
            if (!exportAttachments)
            {
                return mergedFile;
            }

            inputFiles.addAll(AttachmentUtils.getFilesFromNotes(noteEntities.toArray(new NoteEntity[noteEntities.size()])));

            if (inputFiles.isEmpty())
            {
                zipFile = mergedFile;
            }
            else
            {
                noteFiles.add(mergedFile);
                zipFile = new File(exportDir, NameUtils.joinName(folder.getName(), "zip"));
                ZipCompressor zipUtil = new ZipCompressor();
                zipUtil.compressFilesToFileWithRoot(noteFiles, inputFiles, zipFile, "Attachments");
            }
        }
        else
        {
            for (int index = 0, length = noteEntities.size(); index < length; index++) 
            {
                NoteEntity noteEntity = noteEntities.get(index);
                File noteFile = new File(exportDir, FileNameUtils.buildFileName(noteEntity, "epub"));
                EpubExporter.exportEpub(this, noteFile, noteEntity);
                noteFiles.add(noteFile);
                if (exportAttachments)
                {
                    inputFiles.addAll(AttachmentUtils.getFilesFromNotes(noteEntity));
                }
            }

            if (inputFiles.isEmpty() && 1 == noteFiles.size())
            {
                zipFile = noteFiles.get(0);
            }
            else
            {
                zipFile = new File(exportDir, NameUtils.joinName(folder.getName(), "zip"));
                ZipCompressor zipUtil = new ZipCompressor();
                zipUtil.compressFilesToFileWithRoot(noteFiles, inputFiles, zipFile, "Attachments");
            }
        }

        return zipFile;
    }

    /**
     * Runs the note query and the chosen writer off the main thread and hands the result to the
     * callback. The format is matched against the same localized strings the format dialog lists,
     * so it must be passed as that label text. Each writer call below passes false for
     * exportAttachments, so PDF, EPUB and plain-text exports zip only when there are several note
     * files.
     */
    private void exportSelectedNotes(FolderEntity folder, String fileFormat, SortOrder sortOrder, SortField sortType, long startDate, long endDate)
    {     
        AsyncTaskRunner.run(new BackgroundTask()
            {
                @Override
                public File execute() {
                    // This local shadows the field; the field is assigned only in onSuccess on the
                    // callback side.
                    File exportedFile = null;
                    try 
                    {
                        WhereCondition whereCondition; 
                        // Either bound being 0 disables the range. With a range, between matches
                        // creation dates from start to end inclusive, the end already moved to the
                        // following midnight by the export button.
                        if (startDate == 0 || endDate == 0)
                        {
                            whereCondition = NoteEntityDao.Properties.CreationDate.isNotNull();
                        }
                        else
                        {
                            Date start = new Date(startDate);
                            Date end = new Date(endDate);
                            whereCondition = NoteEntityDao.Properties.CreationDate.between(start.getTime(), end.getTime());
                        }
                        
                        // Deleted and trashed notes are excluded in both the folder and the tag
                        // query.
                        WhereCondition deletedCondition = NoteEntityDao.Properties.Deleted.eq(false);
                        WhereCondition trashedCondition = NoteEntityDao.Properties.Trashed.eq(false);
                        List<NoteEntity> list;
                        // type 0 is a folder, anything else is matched as a tag
                        if (folder.getType() == 0)
                        {
                            QueryBuilder<NoteEntity> builder = GreenDaoManager.queryBuilderFor(NoteEntity.class);
                            builder.where(NoteEntityDao.Properties.FolderId.eq(folder.getId()), trashedCondition, deletedCondition, whereCondition);
                            // CREATION orders by creation date; every other field, including NONE,
                            // orders by modification date. Ascending only for SortOrder.ASCENDING,
                            // descending otherwise.
                            if (SortField.CREATION == sortType)
                            {
                                builder = SortOrder.ASCENDING == sortOrder ? builder.orderAsc(NoteEntityDao.Properties.CreationDate) : builder.orderDesc(NoteEntityDao.Properties.CreationDate);
                            }
                            else
                            {
                                builder = SortOrder.ASCENDING == sortOrder ? builder.orderAsc(NoteEntityDao.Properties.ModificationDate) : builder.orderDesc(NoteEntityDao.Properties.ModificationDate);
                            }
                            list = builder.list();
                        }
                        else
                        {
                            // Tags is matched with ";" after the name, like NoteQueryHelper's tag
                            // filters, so the export holds the notes that the tag's list shows.
                            WhereCondition whereTag = NoteEntityDao.Properties.Tags.like(StringUtils.join("%", folder.getName(), ";", "%"));
                            QueryBuilder<NoteEntity> builder2 = GreenDaoManager.queryBuilderFor(NoteEntity.class);
                            builder2.where(trashedCondition, deletedCondition, whereTag, whereCondition);
                            if (SortField.CREATION == sortType)
                            {
                                builder2 = SortOrder.ASCENDING == sortOrder ? builder2.orderAsc(NoteEntityDao.Properties.CreationDate) : builder2.orderDesc(NoteEntityDao.Properties.CreationDate);
                            }
                            else
                            {
                                builder2 = SortOrder.ASCENDING == sortOrder ? builder2.orderAsc(NoteEntityDao.Properties.ModificationDate) : builder2.orderDesc(NoteEntityDao.Properties.ModificationDate);
                            }
                            list = builder2.list();
                        }
                
                        AppLog.logMessage(TAG, "list size is " + list.size());
                        // An empty result shows a zero count and returns null, so the callback
                        // opens no picker.
                        if (list.isEmpty())
                        {
                            showMessage(String.format(getString(R.string.note_count), 0));
                        }
                        else
                        {
                            if (getString(R.string.plain_text).equals(fileFormat))
                            {
                                // The merge switch is read here, when the task runs, not when the
                                // button was tapped.
                                exportedFile = exportPlainText(folder, false, mergeNotesSwitch.isChecked(), list);
                            }
                            else if (getString(R.string.pdf).equals(fileFormat))
                            {
                                // The show-date switch becomes the generator's sort field: on
                                // passes the activity's current sortType, off passes
                                // SortField.NONE.
                                exportedFile = exportPdf(folder, false, mergeNotesSwitch.isChecked(), showDateSwitch.isChecked() ? ExportActivity.this.sortType : SortField.NONE, list);
                            }
                            else if (getString(R.string.electronic_publication).equals(fileFormat))
                            {
                                exportedFile = exportEpub(folder, false, mergeNotesSwitch.isChecked(), list);
                            }
                            else if (getString(R.string.markdown).equals(fileFormat))
                            {
                                exportedFile = exportMarkdown(folder, false, mergeNotesSwitch.isChecked(), list);
                            }
                            else
                            {
                                exportedFile = exportNoteFiles(folder, mergeNotesSwitch.isChecked(), list);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure leaves the local result null, which the callback treats as
                        // nothing exported.
                        AppLog.logException(e);
                    }
                    return exportedFile;
                }
            }, new TaskCallback()
            {
                @Override
                public void onStart() {
                    showProgress();
                }

                @Override
                public void onSuccess(Object object) {
                    File file = (File) object;
                    hideProgress();
                    // Re-enables the button disabled in its click handler, for both successful and
                    // empty exports.
                    exportButton.setClickable(true);
                    exportedFile = file;
                    // nothing was exported (no notes or an error)
                    if (file == null)
                    {
                        return;
                    }
                    // The MIME type is looked up from the file's content URI so the document
                    // picker gets a matching type, and the file's name is offered as the suggested
                    // name; the picked target arrives in onActivityResult with request 10025.
                    Uri fileUri = UriProvider.getUri(ExportActivity.this, file);
                    String mimeType = getContentResolver().getType(fileUri);
                    FilePickerHelper.createDocument(ExportActivity.this, 10025, mimeType, file.getName());
                }
            });
    }

    /**
     * Binds every row of the screen to the fields above and is called once from onCreate. Each
     * picker updates its own field and label; the export button reads them all.
     */
    private void initViews()
    {
        setToolbarTitle(R.string.export_notes);
        // A FolderEntity passed as a serializable extra selects the starting folder; without one
        // the default folder is used.
        folder = (FolderEntity) getIntent().getSerializableExtra("key_folder_entity");
        if (EmptyUtils.isNull(folder))
        {
            folder = noteDao.getFolderById(Long.MAX_VALUE);
            folder = noteDao.getDefaultFolder();
        }

        folderTextView = (TextView) findViewById(R.id.tv_folder);
        folderTextView.append(folder.getName());
        findViewById(R.id.layout_folder).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showFolderPicker();
                }
            });

        countTextView = (TextView) findViewById(R.id.tv_count);
        // Each tappable row shows an arrow drawable at its end.
        countTextView.setCompoundDrawablesRelative(null, null, ArrowDrawables.create(this), null);
        if (folder.isTag())
        {
            // Tags and folders are counted by different helpers.
            countTextView.setText(String.format(getString(R.string.note_count), tagDao.countNotes(folder)));
        }
        else
        {
            countTextView.setText(String.format(getString(R.string.note_count), noteDao.getNoteCount(folder)));
        }
        
        dateRangeTextView = (TextView) findViewById(R.id.tv_date_range);
        dateRangeTextView.setCompoundDrawablesRelative(null, null, ArrowDrawables.create(this), null);
        findViewById(R.id.layout_date_range).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final DateRangePickerDialog dialog = new DateRangePickerDialog(ExportActivity.this);
                    dialog.setStartTime(startDate);
                    dialog.setEndTime(endDate);
                    dialog.setCallback(new DialogCallback()
                        {
                            @Override
                            public void onPositive(Object object)
                            {
                                DateRangePickerDialog pickerDialog = (DateRangePickerDialog) object;
                                pickerDialog.dismiss();
                                // The count uses the dialog's raw times, before they are cut to
                                // midnight below.
                                long nodeCount = noteCounter.countInDateRange(folder, dialog.getStartTime(), dialog.getEndTime());
                                countTextView.setText(String.format(getString(R.string.note_count), nodeCount));
                                Calendar calendar = Calendar.getInstance();
                                // Both ends are set to 00:00:00 of their day; milliseconds are
                                // left as they were. The export button later moves the end to the
                                // next midnight, so a range of a single day covers that whole day.
                                calendar.setTimeInMillis(dialog.getStartTime());
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                startDate = calendar.getTimeInMillis();
                                calendar.setTimeInMillis(dialog.getEndTime());
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                endDate = calendar.getTimeInMillis();
                                // an inverted range falls back to all notes
                                if (startDate > endDate)
                                {
                                    startDate = 0;
                                    endDate = 0;
                                    dateRangeTextView.setText(getString(R.string.all_notes));
                                }
                                else
                                {
                                    dateRangeTextView.setText(DateFormatUtils.formatWithPattern(startDate, "yyyy/MM/dd"));
                                    dateRangeTextView.append(" ~ ");
                                    dateRangeTextView.append(DateFormatUtils.formatWithPattern(endDate, "yyyy/MM/dd"));
                                }
                            }

                            @Override
                            public void onNegative(Object object)
                            {
                                DateRangePickerDialog pickerDialog = (DateRangePickerDialog) object;
                                pickerDialog.dismiss();
                                // Cancelling clears the range, and the count is redone with 0 and
                                // 0, meaning all notes.
                                startDate = 0;
                                endDate = 0;

                                long nodeCount = noteCounter.countInDateRange(folder, startDate, endDate); 
                                countTextView.setText(String.format(getString(R.string.note_count), nodeCount));
                                dateRangeTextView.setText(getString(R.string.all_notes));
                            }
                        });
                    dialog.show();
                }
            });

        sortByTextView = (TextView) findViewById(R.id.tv_sort_by);
        // The label follows the saved sort field: CREATION shows creation date, anything else
        // modification date.
        sortByTextView.setText(getString(SortField.CREATION == sortType ? R.string.creation_date : R.string.modification_date));
        sortByTextView.setCompoundDrawablesRelative(null, null, ArrowDrawables.create(this), null);
        findViewById(R.id.layout_sort_by).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) 
                {
                    final MenuDialog menuDialog = new MenuDialog(ExportActivity.this);
                    menuDialog.setTitle(getString(R.string.sort_by));
                    OptionAdapter2 optionAdapter = new OptionAdapter2(ExportActivity.this, R.layout.item_option);
                    // Option values are enum names so the click handler can turn them back with
                    // valueOf; the current field gets the radio mark.
                    optionAdapter.add(OptionItem.create(getString(R.string.creation_date), SortField.CREATION.name(), SortField.CREATION == sortType));
                    optionAdapter.add(OptionItem.create(getString(R.string.modification_date), SortField.MODIFICATION.name(), SortField.MODIFICATION == sortType));
                    optionAdapter.setShowRadio(true);
                    optionAdapter.setClickListener(new BaseListAdapter.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(View v, Object object)
                            {
                                OptionItem optionItem = (OptionItem) object;
                                menuDialog.dismiss();
                                try {
                                    // A value that is not a SortField name is logged and leaves
                                    // sortType as it was.
                                    sortType = SortField.valueOf(optionItem.getValue());
                                } catch (Exception e) {
                                    AppLog.logException(e);
                                }
                                sortByTextView.setText(optionItem.getTitle());
                            }
                        });
                    menuDialog.setAdapter(optionAdapter);
                    menuDialog.show();
                }
            });
        
        newestFirstSwitch = (SwitchCompat) findViewById(R.id.switch_newest_first);
        // Checked means DESCENDING, newest first; the listener writes sortOrder at once.
        newestFirstSwitch.setChecked(SortOrder.DESCENDING == sortOrder);
        newestFirstSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    sortOrder = isChecked ? SortOrder.DESCENDING : SortOrder.ASCENDING;
                }
            });
        
        formatTextView = (TextView) findViewById(R.id.tv_format);
        formatTextView.setCompoundDrawablesRelative(null, null, ArrowDrawables.create(this), null);
        findViewById(R.id.layout_format).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) 
                {
                    final MenuDialog menuDialog = new MenuDialog(ExportActivity.this);
                    OptionAdapter2 optionAdapter = new OptionAdapter2(ExportActivity.this, R.layout.item_option);
                    // createSelected compares each title with the current label, marking the
                    // format now shown.
                    optionAdapter.add(OptionItem.createSelected(getString(R.string.plain_text), formatTextView.getText()));
                    optionAdapter.add(OptionItem.createSelected(getString(R.string.markdown), formatTextView.getText()));
                    optionAdapter.add(OptionItem.createSelected(getString(R.string.electronic_publication), formatTextView.getText()));
                    optionAdapter.add(OptionItem.createSelected(getString(R.string.pdf), formatTextView.getText()));
                    optionAdapter.setShowRadio(true);
                    optionAdapter.setClickListener(new BaseListAdapter.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(View v, Object object)
                            {
                                OptionItem optionItem = (OptionItem) object;
                                menuDialog.dismiss();
                                formatTextView.setText(optionItem.getTitle());
                                // the date option only applies to PDF output
                                showDateSwitch.setEnabled(StringUtils.equalsIgnoreCase(getString(R.string.pdf), optionItem.getTitle()));
                                // Checked follows enabled: choosing PDF turns date display on, any
                                // other format turns it off and greys it out.
                                showDateSwitch.setChecked(showDateSwitch.isEnabled());
                            }
                        });
                    menuDialog.setTitle(getString(R.string.file_format));
                    menuDialog.setAdapter(optionAdapter);
                    menuDialog.show();
                }
            });

        // Assigned after the format listener that uses it is set; that listener only runs on a
        // later tap, by which time this field is set. Its starting enabled state follows the
        // initial format label.
        showDateSwitch = (SwitchCompat) findViewById(R.id.switch_show_date);
        showDateSwitch.setEnabled(StringUtils.equalsIgnoreCase(getString(R.string.pdf), formatTextView.getText()));

        mergeNotesSwitch = (SwitchCompat) findViewById(R.id.switch_merge_notes);
        mergeNotesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
                {
                    // merging notes is a premium feature
                    if (!PremiumHelper.isPremium() && isChecked)
                    {
                        // The revert is posted with zero delay instead of done inside this
                        // callback, so it runs after the current change event; the callback it
                        // triggers with isChecked false does nothing.
                        runDelayed(new Runnable()
                            {
                                @Override
                                public void run() 
                                {
                                    PremiumHelper.showActivationDialog(ExportActivity.this);
                                    mergeNotesSwitch.setChecked(false);
                                }
                            }, 0L);
                    }
                }
            });

        exportButton = (ExtendedFloatingActionButton) findViewById(R.id.fab);
        exportButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Prevents a second export while one runs; the export task's onSuccess makes
                    // the button clickable again.
                    exportButton.setClickable(false);

                    // include the whole last day of the range
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(endDate);
                    // HOUR_OF_DAY 24 rolls the lenient Calendar to 00:00 of the following day.
                    // Example: an endDate at the midnight starting day D becomes the midnight
                    // starting day D+1. When no range is set both fields are 0, and the zero start
                    // still disables the range although the computed end is not 0.
                    calendar.set(Calendar.HOUR_OF_DAY, 24);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    exportSelectedNotes(folder, String.valueOf(formatTextView.getText()), sortOrder, sortType, startDate, calendar.getTimeInMillis());
                }
            });
    }

    /**
     * Opens the folder-and-tag picker with all folders shown and no add button; choosing one
     * replaces folder, refreshes the count and clears the date range.
     */
    private void showFolderPicker() 
    {
        final ChooseFolderDialog folderDialog = new ChooseFolderDialog(this);
        folderDialog.setTitle(getString(R.string.export_notes));
        folderDialog.setSubtitle(getString(R.string.select_folder_or_tag));
        folderDialog.setFolder(folder);
        folderDialog.setHideAddButton(true);
        folderDialog.setShowAllFolders(true);
        folderDialog.setFolderListener(new BaseListAdapter.OnItemActionListener()
            {
                @Override
                public void onItemAction(View v, Object object)
                {
                    FolderEntity folderEntity = (FolderEntity) object;
                    folderDialog.dismiss();
                    folder = folderEntity;
                    folderTextView.setText(folderEntity.getName());
                    // Type 0 is counted as a folder and type 1 as a tag; for any other type the
                    // count line keeps its previous text.
                    if (folderEntity.getType() == 0)
                    {
                        countTextView.setText(String.format(getString(R.string.note_count), noteDao.getNoteCount(folder)));
                    }
                    else
                    {
                        if (1 == folderEntity.getType())
                        {
                            countTextView.setText(String.format(getString(R.string.note_count), tagDao.countNotes(folder)));
                        }
                    }
                    
                    // A new folder starts without a date range, matching the count above, which
                    // ignores dates.
                    startDate = 0;
                    endDate = 0;
                    dateRangeTextView.setText(getString(R.string.all));
                }
            });
        folderDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Cancelled pickers do nothing here; the superclass still receives every result.
        if ( RESULT_OK == resultCode) 
        {
            // The document the user created in the picker; 10025 results come from the picker
            // opened after a note export.
            Uri fileUri = data.getData();
            // 10023: database backup target, 10025: exported notes target
            if (10023 == requestCode)
            {
                exportDatabase(fileUri);
            }
            else if (10025 == requestCode)
            {
                exportNotesArchive(fileUri);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    

    @Override
    public void onBackPressed()
    {
        // Back closes the screen directly with finish().
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);

        // A failure while binding views is logged instead of crashing, and the screen may then be
        // only partly set up.
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
