/*
 * Runs the import, export, backup and restore screen. Most rows open the system document picker or
 * document creator under a request code, and onActivityResult routes the returned URI by that
 * code. Import codes first show a folder chooser, then pass the chosen folder and URI to one of
 * the import methods; code 10027 goes to exportBackup and 10028 to restoreBackup. Each of these
 * runs its work as a BackgroundTask through AsyncTaskRunner, shows progress before it starts, then
 * dismisses the progress and shows a result dialog. A code sent to the picker gets a result only
 * if onActivityResult has a branch for it; otherwise the result is ignored.
 */
package com.telvira.android.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.entity.FolderEntity;

import backup.BackupWriter;
import app.util2.EmptyUtils;
import app.dialog.ChooseFolderDialog;
import app.dialog.DoneDialog;
import app.dialog.ExportDialog;
import app.event.MessageEvent;
import app.importer.NoteImporter;
import app.log.AppLog;
import app.mediastore.FilePickerHelper;
import app.mediastore.PersistableUriHelper;
import app.settings.AppSettings;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import com.telvira.android.helper.ArrowDrawables;
import app.util.NameUtils;
import app.util.StringUtil;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImportExportActivity extends ExtendedActivity {

    /**
     * Row containers that take the clicks; the export entry listens on its text view instead.
     */
    private View importFilesLayout, backupNowLayout, restoreBackupLayout;
    /**
     * Labels that each get an end-side arrow drawable in initViews.
     */
    private TextView importFilesText, exportNotesText, backupNowText, restoreBackupText;

    // Opens the system document picker with the mime types that belong to the request code.
    private void requestFilePicker(int requestCode) {

        // When the storage-access setting is off, nothing opens, so the import-files and restore
        // rows do nothing on click.
        if (!AppSettings.isStorageAccessFrameworkEnabled()) {
            return;
        }

        // Each code picks its own mime filter and flag, and a code with no branch opens nothing;
        // the flag is true for codes 9, 10 and 15 and false for the rest.
        if (9 == requestCode) {
            FilePickerHelper.openDocument(this, requestCode, true, "text/*");
        } else if (10028 == requestCode) {
            FilePickerHelper.openDocument(this, requestCode, false, "application/zip");
        } else if (10 == requestCode) {
            FilePickerHelper.openDocument(this, requestCode, true, "application/zip");
        } else if (17 == requestCode || 18 == requestCode) {
            FilePickerHelper.openDocument(this, requestCode, false, "application/zip");
        } else if (15 == requestCode) {
            // Codes 15 and 16 pass two accepted mime types instead of one.
            FilePickerHelper.openDocumentOfTypes(this, requestCode, true,
                    new String[]{"application/octet-stream", "application/zip"});
        } else if (16 == requestCode) {
            FilePickerHelper.openDocumentOfTypes(this, requestCode, false,
                    new String[]{"application/json", "application/zip"});
        }
    }

    /**
     * Must run after setContentView, since every findViewById reads the inflated layout; each
     * row's click starts a flow whose result comes back to onActivityResult, except export, which
     * starts ExportActivity directly.
     */
    private void initViews() {
        setupToolbar(R.string.import_and_export);

        importFilesText = (TextView) findViewById(R.id.tv_import_files);
        importFilesText.setCompoundDrawablesRelative(null, null, ArrowDrawables.create(this), null);
        importFilesLayout = findViewById(R.id.layout_import_files);
        importFilesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 9 is the text import; its result opens the folder chooser and then
                // importFiles with every picked URI.
                requestFilePicker(9);
            }
        });

        exportNotesText = (TextView) findViewById(R.id.tv_export_notes);
        exportNotesText.setCompoundDrawablesRelative(null, null, ArrowDrawables.create(this), null);

        // The listener is on the text view rather than a row layout, unlike the other three
        // entries.
        exportNotesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ImportExportActivity.this, ExportActivity.class);
                startActivity(intent);
            }
        });

        backupNowText = (TextView) findViewById(R.id.tv_backup_now);
        backupNowText.setCompoundDrawablesRelative(null, null, ArrowDrawables.create(this), null);
        backupNowLayout = findViewById(R.id.layout_backup_now);
        backupNowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The suggested file name joins the localized backup label with the zip extension.
                String backupFileName = NameUtils.joinName(getString(R.string.backup), "zip");
                // This skips requestFilePicker, so creating a backup is not gated by the
                // storage-access setting; the created URI comes back under code 10027 and goes to
                // exportBackup.
                FilePickerHelper.createDocument(ImportExportActivity.this,
                        10027, "application/zip", backupFileName);
            }
        });

        restoreBackupText = (TextView) findViewById(R.id.tv_restore_backup);
        restoreBackupText.setCompoundDrawablesRelative(null, null, ArrowDrawables.create(this), null);
        restoreBackupLayout = findViewById(R.id.layout_restore_backup);
        restoreBackupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 10028 returns straight to restoreBackup with no folder chooser.
                requestFilePicker(10028);
            }
        });
    }

    /**
     * Imports one URI into the given folder with NoteImporter.importUri on a background thread and
     * reports the returned note count; codes 10 and 15 both use it and differ only in the dialog
     * title.
     */
    private void importZipNotes(final CharSequence title, final FolderEntity currentFolder, final Uri uri) {

        BackgroundTask backgroundTask = new BackgroundTask<Integer>() {

            @Override
            public Integer doInBackground() {
                return NoteImporter.importUri(ImportExportActivity.this, currentFolder, uri);
            }
        };

        AsyncTaskRunner.execute(backgroundTask, new TaskCallback<Integer>() {

            @Override
            public void onPreExecute() {
                showProgress();
            }

            @Override
            public void onPostExecute(Integer result) {
                showResult(result);
            }

            private void showResult(Integer count) {
                // The refresh event is posted before the dialog so list screens reload with the
                // new notes; the count fills the note_count format, so a result of 12 puts 12 into
                // that string.
                postEvent(new MessageEvent("refresh_preview_list"));
                dismissProgress();
                DoneDialog dialog = new DoneDialog(ImportExportActivity.this);
                dialog.setTitle(title);
                dialog.setMessage(String.format(getString(R.string.note_count), count));
                dialog.show();
            }
        });
    }

    /**
     * Same flow as importZipNotes, but the background work is NoteImporter.importDayOneArchive;
     * reached from code 17.
     */
    private void importMarkdownNotes(final CharSequence title, final FolderEntity currentFolder, final Uri uri) {

        BackgroundTask backgroundTask = new BackgroundTask<Integer>() {

            @Override
            public Integer doInBackground() {
                return NoteImporter.importDayOneArchive(ImportExportActivity.this, currentFolder, uri);
            }
        };

        AsyncTaskRunner.execute(backgroundTask, new TaskCallback<Integer>() {

            @Override
            public void onPreExecute() {
                showProgress();
            }

            @Override
            public void onPostExecute(Integer result) {
                showResult(result);
            }

            private void showResult(Integer count) {
                postEvent(new MessageEvent("refresh_preview_list"));
                dismissProgress();
                DoneDialog dialog = new DoneDialog(ImportExportActivity.this);
                dialog.setTitle(title);
                dialog.setMessage(String.format(getString(R.string.note_count), count));
                dialog.show();
            }
        });
    }

    /**
     * Same flow with NoteImporter.importJourneyArchive as the background work; reached from code
     * 18.
     */
    private void importTextNotes(final CharSequence title, final FolderEntity currentFolder, final Uri uri) {

        BackgroundTask backgroundTask = new BackgroundTask<Integer>() {

            @Override
            public Integer doInBackground() {
                return NoteImporter.importJourneyArchive(ImportExportActivity.this, currentFolder, uri);
            }
        };

        AsyncTaskRunner.execute(backgroundTask, new TaskCallback<Integer>() {

            @Override
            public void onPreExecute() {
                showProgress();
            }

            @Override
            public void onPostExecute(Integer result) {
                showResult(result);
            }

            private void showResult(Integer count) {
                postEvent(new MessageEvent("refresh_preview_list"));
                dismissProgress();
                DoneDialog dialog = new DoneDialog(ImportExportActivity.this);
                dialog.setTitle(title);
                dialog.setMessage(String.format(getString(R.string.note_count), count));
                dialog.show();
            }
        });
    }

    /**
     * Same flow with NoteImporter.importBackupUri as the background work; reached from code 16.
     */
    private void importJsonNotes(final CharSequence title, final FolderEntity currentFolder, final Uri uri) {

        BackgroundTask backgroundTask = new BackgroundTask<Integer>() {

            @Override
            public Integer doInBackground() {
                return NoteImporter.importBackupUri(ImportExportActivity.this, currentFolder, uri);
            }
        };

        AsyncTaskRunner.execute(backgroundTask, new TaskCallback<Integer>() {

            @Override
            public void onPreExecute() {
                showProgress();
            }

            @Override
            public void onPostExecute(Integer result) {
                showResult(result);
            }

            private void showResult(Integer count) {
                postEvent(new MessageEvent("refresh_preview_list"));
                dismissProgress();
                DoneDialog dialog = new DoneDialog(ImportExportActivity.this);
                dialog.setTitle(title);
                dialog.setMessage(String.format(getString(R.string.note_count), count));
                dialog.show();
            }
        });
    }

    /**
     * All URIs go into one folder through a single importTextUris call, so the dialog shows one
     * combined count for every picked file.
     */
    private void importFiles(final CharSequence title, final FolderEntity currentFolder, final Uri... uris) {
        BackgroundTask backgroundTask = new BackgroundTask<Integer>() {

            @Override
            public Integer doInBackground() {
                return NoteImporter.importTextUris(ImportExportActivity.this, currentFolder, uris);
            }
        };

        AsyncTaskRunner.execute(backgroundTask, new TaskCallback<Integer>() {

            @Override
            public void onPreExecute() {
                showProgress();
            }

            @Override
            public void onPostExecute(Integer result) {
                showResult(result);
            }

            private void showResult(Integer count) {
                postEvent(new MessageEvent("refresh_preview_list"));
                dismissProgress();
                DoneDialog dialog = new DoneDialog(ImportExportActivity.this);
                dialog.setTitle(title);
                dialog.setMessage(String.format(getString(R.string.note_count), count));
                dialog.show();
            }
        });
    }

    /**
     * Writes a backup into a URI the user created under code 10027; the background step returns
     * that URI on success and null on failure, and the callback uses this to decide whether to
     * show the export dialog.
     */
    private void exportBackup(final CharSequence title, final Uri uri) {
        BackgroundTask task = new BackgroundTask<Uri>() {

            @Override
            public Uri doInBackground() {
                ContentResolver cr = getContentResolver();
                // try-with-resources closes the stream after the write or when an exception is
                // thrown, before the null return.
                try (OutputStream os = cr.openOutputStream(uri)) {
                    BackupWriter.write(os);
                } catch (Exception e) {
                    // A write failure is logged and no uri is returned, so no result dialog is
                    // shown.
                    AppLog.logException(e);
                    return null;
                }
                return uri;
            }
        };

        AsyncTaskRunner.execute(task, new TaskCallback<Uri>() {

            @Override
            public void onPreExecute() {
                showProgress();
            }

            @Override
            public void onPostExecute(Uri result) {
                showResult(result);
            }

            private void showResult(Uri uri) {
                // Progress is dismissed before the null check, so a failed write still clears the
                // progress and then shows nothing.
                dismissProgress();
                if (uri == null) {
                    return;
                }
                ExportDialog dialog = new ExportDialog(ImportExportActivity.this);
                dialog.setTitle(title);
                dialog.setUri(uri);
                dialog.show();
            }
        });
    }

    /**
     * Makes the same importUri call as importZipNotes but with a null folder, so NoteImporter
     * decides where the notes go; no folder chooser comes before it.
     */
    private void restoreBackup(final CharSequence title, final Uri uri) {

        BackgroundTask backgroundTask = new BackgroundTask<Integer>() {

            @Override
            public Integer doInBackground() {
                return NoteImporter.importUri(ImportExportActivity.this, null, uri);
            }
        };

        AsyncTaskRunner.execute(backgroundTask, new TaskCallback<Integer>() {

            @Override
            public void onPreExecute() {
                showProgress();
            }

            @Override
            public void onPostExecute(Integer result) {
                showResult(result);
            }

            private void showResult(Integer count) {
                postEvent(new MessageEvent("refresh_preview_list"));
                dismissProgress();
                DoneDialog dialog = new DoneDialog(ImportExportActivity.this);
                dialog.setTitle(title);
                dialog.setMessage(String.format(getString(R.string.note_count), count));
                dialog.show();
            }
        });
    }

    /**
     * Only RESULT_OK results are handled; a cancelled picker or creator runs nothing. Each branch
     * matches the request code the picker or creator was launched with.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (Activity.RESULT_OK == resultCode) {
            if (10002 == requestCode) {
                Uri uri = intent.getData();
                AppLog.logMessage(TAG, "uri is " + uri);
                PersistableUriHelper.persistTreeUri(this, uri);
                StringBuilder builder = new StringBuilder(getString(R.string.backup));
                // Any exception while appending the directory line, for example from a URI with no
                // path segment, is logged, and the message still shows the text appended so far.
                try {
                    builder.append(StringUtil.lineSeparator);
                    builder.append(getString(R.string.storage_directory));
                    builder.append(" ");
                    builder.append(Uri.decode(uri.getLastPathSegment()));
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                showMessage(builder.toString(), getString(R.string.got_it));
            } else if (10027 == requestCode) {
                exportBackup(getString(R.string.backup), intent.getData());
            } else if (10028 == requestCode) {
                restoreBackup(getString(R.string.restore_backup), intent.getData());
            } else if (9 == requestCode) {
                // The import does not start here; it starts only from the folder listener once the
                // user picks a folder, and the dialog is dismissed first.
                final ChooseFolderDialog chooseFolderDialog = new ChooseFolderDialog(this);
                chooseFolderDialog.setTitle(getString(R.string.import_files));
                chooseFolderDialog.setMultiSelect(true);
                chooseFolderDialog.setFolderListener(new BaseListAdapter.OnItemActionListener<FolderEntity>() {
                    @Override
                    public void onItemAction(View v, FolderEntity item) {
                        chooseFolderDialog.dismiss();
                        List<Uri> uriList = new ArrayList<>();
                        ClipData clipData = intent.getClipData();
                        // A single pick comes back in getData with no clip data, and a multi-pick
                        // fills ClipData; a failing item is logged and skipped, so three picks
                        // with one failure give a two-URI array.
                        if (EmptyUtils.isNull(clipData)) {
                            uriList.add(intent.getData());
                        } else {
                            int count = clipData.getItemCount();
                            // Collect URIs for multiple files.
                            for (int i = 0; i < count; i++) {
                                try {
                                    uriList.add(intent.getClipData().getItemAt(i).getUri());
                                } catch (Exception e) {
                                    AppLog.logException(e);
                                }
                            }
                        }
                        // toArray with an array of the list's size fills that array in list order.
                        Uri[] uris = uriList.toArray(new Uri[uriList.size()]);
                        importFiles(getString(R.string.import_files), item, uris);
                    }
                });
                chooseFolderDialog.show();
            } else if (15 == requestCode
                    || 17 == requestCode
                    || 18 == requestCode
                    || 10 == requestCode
                    || 16 == requestCode) {
                // Codes 10, 15, 16, 17 and 18 share one chooser, and the listener then picks the
                // import method by the captured requestCode, reading the URI from the captured
                // intent.
                final ChooseFolderDialog chooseFolderDialog = new ChooseFolderDialog(this);
                chooseFolderDialog.setTitle(getString(R.string.import_notes));
                chooseFolderDialog.setMultiSelect(true);
                chooseFolderDialog.setFolderListener(new BaseListAdapter.OnItemActionListener<FolderEntity>() {
                    @Override
                    public void onItemAction(View v, FolderEntity item) {
                        chooseFolderDialog.dismiss();
                        if (10 == requestCode) {
                            importZipNotes(getString(R.string.import_backup), item, intent.getData());
                        } else if (17 == requestCode) {
                            importMarkdownNotes(getString(R.string.import_external_notes), item, intent.getData());
                        } else if (18 == requestCode) {
                            importTextNotes(getString(R.string.import_external_notes), item, intent.getData());
                        }
                        // The two if chains test different codes, so at most one import starts per
                        // folder pick.
                        if (15 == requestCode) {
                            importZipNotes(getString(R.string.import_external_notes), item, intent.getData());
                        } else if (16 == requestCode) {
                            importJsonNotes(getString(R.string.import_external_notes), item, intent.getData());
                        }
                    }
                });
                chooseFolderDialog.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_export);
        // An exception during view setup is logged instead of crashing, and the screen keeps
        // whatever views were set up before it.
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
