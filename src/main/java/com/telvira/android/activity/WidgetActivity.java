/*
 * Runs one shortcut action that creates a new note, then finishes itself with a fade. onCreate
 * builds a NoteEntity from the creation date and resolves the target folder, either from the
 * intent or through a folder picker dialog. It then passes the intent action to handleAction,
 * which asks for camera, audio or storage permission when needed. Permission grants and activity
 * results come back keyed by the same request codes. Each successful path builds the note content
 * as spans, saves it, posts an add_note event and opens EditorActivity. Most outcomes, including
 * denials, cancels and caught errors, end in onBackPressed.
 */
package com.telvira.android.activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.telvira.android.R;
import com.telvira.android.attachment.AttachmentDetector;
import com.telvira.android.attachment.AttachmentUtils;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.edit.style.ExtendedAttachmentSpan;
import com.telvira.android.edit.style.ExtendedDrawableSpan;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.export.TextFileIo;
import com.telvira.android.helper.CameraHelper;

import app.premium.PremiumHelper;

import app.util.StringUtil;
import app.util.NoteFiles;

import app.dialog.RecordAudioDialog;
import app.dialog.ChooseFolderDialog;
import app.dialog.UpgradePremiumDialog;

import app.event.MessageEvent;

import app.shared.core.manager.ImageCacheManager;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.log.AppLog;

import app.notes.text.NoteActions;

import org.apache.commons.lang3.StringUtils;

import app.settings.PermissionHelper;

import app.mediastore.FilePickerHelper;


import com.bumptech.glide.load.Key;

import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.task.AsyncTaskRunner;

import app.util2.EmptyUtils;
import app.util2.MimeTypes;

public class WidgetActivity extends ExtendedActivity implements PermissionHelper.PermissionCallback {
    /**
     * The note under construction, created in onCreate before any action runs; the
     * content-building paths fill and save this one instance.
     */
    private NoteEntity note;
    /**
     * Target folder or tag, taken from the intent or picked in the dialog; it is null until then
     * and is passed along in each add_note event.
     */
    private FolderEntity folder;
    /**
     * Built with the note's own directory; its getSourceFile is read back in onActivityResult
     * after a photo or video request.
     */
    private CameraHelper cameraHelper;
    /**
     * Kept as a field so the folder dialog's callback can dispatch the action after the user picks
     * a folder.
     */
    private String action;
    /**
     * Taken from the intent, defaulting to the current time; the note is constructed from this
     * value.
     */
    private long creationDate;
    /**
     * Forwarded to EditorActivity on most paths; it defaults to true when the intent lacks the
     * extra.
     */
    private boolean animateResult;

    /**
     * Builds note content from one file: a single zero-width-space character carries the span,
     * followed by one line separator, or two for images. For example, a photo gives placeholder,
     * separator, separator, while audio or video gives placeholder, separator. The file name is
     * added to the note's attachments before the content is saved. The add_note event and the
     * editor launch follow.
     */
    private void createNoteWithAttachment(File file, boolean isImage) {
        SpannableStringBuilder builder = new SpannableStringBuilder(AttachmentDetector.ZERO_WIDTH_SPACE);
        if (isImage) {
            // The image span overrides its placeholder to load the picture through Glide, using
            // the cache signature for the path, so the editor shows the actual image.
            builder.setSpan(new ExtendedDrawableSpan(file.getAbsolutePath()) {
                @Override
                public Drawable getPlaceholder() {
                    try {
                        Key signature = ImageCacheManager.getSignature(WidgetActivity.this, path);
                        // submit().get() waits on the calling thread for the load to finish; the
                        // bounds are then set to the intrinsic size, because a Drawable needs
                        // bounds before it can be drawn.
                        Drawable drawable = (Drawable) Glide.with(WidgetActivity.this).asDrawable().signature(signature).load(path).submit().get();
                        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                        return drawable;
                    } catch (Exception e) {
                        AppLog.logException(e);
                        // Any load failure falls back to the span's default placeholder.
                        return super.getPlaceholder();
                    }
                }
            }, 0, builder.length(), 33);
        } else {
            builder.setSpan(new ExtendedAttachmentSpan(file.getAbsolutePath()), 0, builder.length(), 33);
        }
        String separator = StringUtil.lineSeparator;
        builder.append(separator);
        if (isImage) {
            builder.append(separator);
        }
        note.appendAttachment(file.getName());
        NoteActions.updateNote(note, builder);
        postEvent(new MessageEvent("add_note", note, folder));
        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra("key_note_entity", note);
        intent.putExtra("key_animate_result", animateResult);
        intent.putExtra("key_editable", true);
        startActivity(intent);
    }

    /**
     * Copies the picked URIs into the note through importAttachments. For each destination that
     * exists on disk, it appends a zero-width-space placeholder with an image or attachment span,
     * followed by two line separators. Image paths are also gathered into the note's images field.
     * Destinations missing from disk are skipped without any message to the user.
     */
    private void createNoteWithFiles(Uri... uris) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        StringBuilder images = new StringBuilder();
        Map map = AttachmentUtils.importAttachments(this, note, uris);
        // The map is raw; only its values are used, each cast to a destination path String.
        for (Object key : map.keySet()) {
            String destination = (String) map.get(key);
            AppLog.logMessage(ExtendedActivity.TAG, "current destination is " + destination);
            File file = new File(destination);
            if (file.exists()) {
                boolean isImage = MimeTypes.matchesCategoryFile(this, file, MimeTypes.MimeCategory.IMAGE);
                if (isImage) {
                    images.append(destination);
                    images.append(";");
                }
                // The span covers exactly the placeholder just appended, from the old length to
                // the old length plus the placeholder's length.
                int length = builder.length();
                String placeholder = AttachmentDetector.ZERO_WIDTH_SPACE;
                builder.append(placeholder);
                builder.setSpan(isImage ? new ExtendedDrawableSpan(destination) : new ExtendedAttachmentSpan(destination), length,
                        placeholder.length() + length, 33);
                String separator = StringUtil.lineSeparator;
                builder.append(separator);
                builder.append(separator);
            }
        }
        // drop the trailing ";"
        if (images.length() > 0) {
            images.deleteCharAt(images.length() - 1);
        }
        // With no images this stores an empty string; two images give "/d/a.jpg;/d/b.jpg".
        note.setImages(images.toString());
        NoteActions.updateNote(note, builder);
        postEvent(new MessageEvent("add_note", note, folder));
        Intent intent = new Intent(this, EditorActivity.class);
        intent.putExtra("key_note_entity", note);
        intent.putExtra("key_animate_result", animateResult);
        intent.putExtra("key_editable", true);
        startActivity(intent);
    }

    /**
     * Reads the file on a background task and, once the result arrives, sets it as the note text,
     * saves the note, posts add_note and opens the editor. Only content whose MIME type starts
     * with "text", in any letter case, is read. Any other type, or a read error, yields an empty
     * string, so an empty note is still created.
     */
    private void createNoteFromTextFile(Uri uri) {
        AsyncTaskRunner.execute(new BackgroundTask() {
            @Override
            public String doInBackground() {
                ContentResolver contentResolver = WidgetActivity.this.getContentResolver();
                // startsWithIgnoreCase returns false for a null type, so content with an unknown
                // type counts as non-text.
                if (StringUtils.startsWithIgnoreCase(contentResolver.getType(uri), "text")) {
                    try {
                        // try-with-resources closes the stream even when reading throws.
                        try (InputStream stream = contentResolver.openInputStream(uri)) {
                            return TextFileIo.readStream(stream);
                        }
                    } catch (Exception e) {
                        AppLog.logException(e);
                        return "";
                    }
                }
                return "";
            }
        }, new TaskCallback() {
            @Override
            public void onStart() {
                WidgetActivity.this.showProgress();
            }

            @Override
            public void onResult(Object result) {
                onTextLoaded((String) result);
            }

            // Called from onResult after the background work; it hides the progress shown in
            // onStart before touching the note.
            public void onTextLoaded(String text) {
                WidgetActivity.this.hideProgress();
                WidgetActivity.this.note.setText(text);
                NoteActions.saveNote(WidgetActivity.this.note);
                WidgetActivity activity = WidgetActivity.this;
                activity.postEvent(new MessageEvent("add_note", activity.note, WidgetActivity.this.folder));
                Intent intent = new Intent(WidgetActivity.this, EditorActivity.class);
                intent.putExtra("key_note_entity", WidgetActivity.this.note);
                WidgetActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Dispatches the intent action. Camera, audio and file actions start right away when the
     * permission is held; otherwise they request it with the same request code, so
     * onPermissionsGranted can resume the same step. The sketch action needs no permission and
     * starts SketchActivity for a result. Unrecognized actions finish the activity, while the
     * text-recognition action matches no branch and does nothing here.
     */
    private void handleAction(String action) {
        if ("action.TAKE_VIDEO".equals(action)) {
            if (PermissionHelper.hasPermissions(this, "android.permission.CAMERA")) {
                cameraHelper.recordVideo(this, 10024);
            } else {
                PermissionHelper.requestPermissions(this, 10024, "android.permission.CAMERA");
            }
        } else if ("action.TAKE_PHOTO".equals(action)) {
            if (PermissionHelper.hasPermissions(this, "android.permission.CAMERA")) {
                cameraHelper.takePhoto(this, 10023);
            } else {
                PermissionHelper.requestPermissions(this, 10023, "android.permission.CAMERA");
            }
        } else if ("action.RECORD_AUDIO".equals(action)) {
            if (PermissionHelper.hasPermissions(this, "android.permission.RECORD_AUDIO")) {
                showAudioRecorder();
            } else {
                PermissionHelper.requestPermissions(this, 10025, "android.permission.RECORD_AUDIO");
            }
        } else if ("action.ADD_SKETCH".equals(action)) {
            Intent intent = new Intent(this, SketchActivity.class);
            // SketchActivity gets the note's directory to save into; the saved path comes back in
            // the key_path extra.
            intent.putExtra("key_path", NoteFiles.getDirectory(note).getAbsolutePath());
            ActivityCompat.startActivityForResult(this, intent, 10020,
                    ActivityOptionsCompat.makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out).toBundle());
        } else if ("action.CREATE_NOTE".equals(action)) {
            postEvent(new MessageEvent("add_note", note, folder));
            Intent intent = new Intent(this, EditorActivity.class);
            intent.putExtra("key_note_entity", note);
            intent.putExtra("key_animate_result", animateResult);
            intent.putExtra("key_editable", true);
            startActivity(intent);
            // Opens the editor with the still-empty note, then finishes this activity at once.
            onBackPressed();
        } else if ("action.SELECT_FILES".equals(action)) {
            if (PermissionHelper.hasPermissions(this, PermissionHelper.getStoragePermissions())) {
                // The result for this request code is read both from ClipData and from getData, so
                // one or several picked files are handled.
                FilePickerHelper.openDocument(this, 10001, true, "*/*");
            } else {
                PermissionHelper.requestPermissions(this, 10001, PermissionHelper.getStoragePermissions());
            }
        } else if ("action.OPEN_FILE".equals(action)) {
            if (PermissionHelper.hasPermissions(this, PermissionHelper.getStoragePermissions())) {
                // Only text MIME types are offered; the chosen URI is read by
                // createNoteFromTextFile.
                FilePickerHelper.openDocument(this, 10018, false, "text/*");
            } else {
                PermissionHelper.requestPermissions(this, 10018, PermissionHelper.getStoragePermissions());
            }
        } else if (!"action.RECOGNIZE_TEXT".equals(action)) {
            onBackPressed();
        }
    }

    /**
     * Records into the note's directory. A finished recording becomes a non-image attachment note,
     * and the activity finishes whether or not note creation threw. The start and cancel callbacks
     * do nothing.
     */
    private void showAudioRecorder() {
        RecordAudioDialog recordDialog = new RecordAudioDialog(this);
        recordDialog.setDirectory(NoteFiles.getDirectory(note).getAbsolutePath());
        recordDialog.setRecordListener(new RecordAudioDialog.RecordListener() {
            @Override
            public void onStarted(File file) {}

            @Override
            public void onRecorded(File file) {
                try {
                    WidgetActivity.this.createNoteWithAttachment(file, false);
                } catch (Exception e) {
                    AppLog.logException(e);
                } finally {
                    WidgetActivity.this.onBackPressed();
                }
            }

            @Override
            public void onCancelled(File file) {}
        });
        recordDialog.show();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List list) {
        // A denial for any request code ends the activity.
        onBackPressed();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List list) {
        // Resumes the step handleAction would have taken had the permission already been held;
        // request codes not listed here do nothing.
        if (10024 == requestCode) {
            cameraHelper.recordVideo(this, 10024);
        } else if (10023 == requestCode) {
            cameraHelper.takePhoto(this, 10023);
        } else if (10025 == requestCode) {
            showAudioRecorder();
        } else if (10001 == requestCode) {
            FilePickerHelper.openDocument(this, 10001, true, "*/*");
        } else if (10018 == requestCode) {
            FilePickerHelper.openDocument(this, 10018, false, "text/*");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // -1 is RESULT_OK; only that result creates a note, and any other result code finishes at
        // once.
        if (-1 == resultCode) {
            // Attachment limit for non-premium users; premium raises it to 127.
            int defaultLimit = 1;
            if (10023 == requestCode) {
                File file = cameraHelper.getSourceFile();
                AppLog.logMessage(ExtendedActivity.TAG, "file is " + file);
                // Camera output must exist and be non-empty; a null, missing or zero-length file
                // finishes without creating a note.
                if (!EmptyUtils.isNull(file) && file.exists() && file.length() > 0L) {
                    try {
                        createNoteWithAttachment(file, true);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    } finally {
                        // The finally block ends the activity even if building the note throws.
                        onBackPressed();
                    }
                } else {
                    onBackPressed();
                }
            } else {
                int index = 0;
                if (10024 == requestCode) {
                    File file = cameraHelper.getSourceFile();
                    AppLog.logMessage(ExtendedActivity.TAG, "file is " + file);
                    if (!EmptyUtils.isNull(file) && file.exists() && file.length() > 0L) {
                        try {
                            createNoteWithAttachment(file, false);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        } finally {
                            onBackPressed();
                        }
                    } else {
                        onBackPressed();
                    }
                } else if (10020 == requestCode) {
                    String stringExtra = intent.getStringExtra("key_path");
                    AppLog.logMessage(ExtendedActivity.TAG, "path is " + stringExtra);
                    // An empty returned path discards the prepared note before finishing.
                    if (TextUtils.isEmpty(stringExtra)) {
                        NoteActions.discardNote(note);
                        onBackPressed();
                    } else {
                        File file = new File(stringExtra);
                        if (file.exists() && file.length() > 0L) {
                            try {
                                createNoteWithAttachment(file, true);
                            } catch (Exception e) {
                                AppLog.logException(e);
                            } finally {
                                onBackPressed();
                            }
                        } else {
                            onBackPressed();
                        }
                    }
                } else if (10001 == requestCode) {
                    List list = new ArrayList<>();
                    ClipData clipData = intent.getClipData();
                    // A single pick arrives in getData with no ClipData. Multiple picks arrive as
                    // ClipData items, each read separately, so a failing item is logged and
                    // skipped.
                    if (EmptyUtils.isNull(clipData)) {
                        list.add(intent.getData());
                    } else {
                        int itemCount = clipData.getItemCount();
                        for (; index < itemCount; index++) {
                            try {
                                list.add(intent.getClipData().getItemAt(index).getUri());
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    }
                    if (list.isEmpty()) {
                        onBackPressed();
                    } else {
                        // Example: a non-premium user who picks 2 files exceeds the limit of 1, so
                        // the upgrade dialog shows and dismissing it finishes the activity;
                        // picking 1 file imports it.
                        Uri[] uris = (Uri[]) list.toArray(new Uri[list.size()]);
                        // subscribers may attach up to 127 files at once, others only one
                        if ((PremiumHelper.isPremium() ? 127 : defaultLimit) < uris.length) {
                            Dialog dialog = new UpgradePremiumDialog(this);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    WidgetActivity.this.onBackPressed();
                                }
                            });
                            dialog.show();
                        } else {
                            try {
                                createNoteWithFiles(uris);
                            } catch (Exception e) {
                                AppLog.logException(e);
                            } finally {
                                onBackPressed();
                            }
                        }
                    }
                } else if (10018 == requestCode) {
                    // The URI from getData is passed on as is; createNoteFromTextFile decides by
                    // its MIME type whether to read it.
                    Uri data = intent.getData();
                    try {
                        createNoteFromTextFile(data);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    } finally {
                        onBackPressed();
                    }
                } else {
                    // Result codes not handled above finish without creating a note.
                    onBackPressed();
                }
            }
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Fade for the entry transition, matching the exit in onBackPressed.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        Intent intent = getIntent();
        action = intent.getAction();
        AppLog.logMessage(ExtendedActivity.TAG, "start widget activity, action is " + action);
        this.folder = (FolderEntity) intent.getSerializableExtra("key_folder_entity");
        animateResult = intent.getBooleanExtra("key_animate_result", true);
        // Stores the date in the field and uses the same value to construct the note.
        long date = this.creationDate = intent.getLongExtra("key_creation_date", System.currentTimeMillis());
        note = new NoteEntity(Long.valueOf(date));
        // Created before any action runs, so camera output lands in the note's directory.
        cameraHelper = new CameraHelper(NoteFiles.getDirectory(note).getAbsolutePath());
        if (EmptyUtils.isNull(this.folder)) {
            // no folder given: let the user pick one first
            ChooseFolderDialog folderDialog = new ChooseFolderDialog(this);
            folderDialog.setTitle(getString(R.string.new_note));
            folderDialog.setTagsEnabled(true);
            folderDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    WidgetActivity.this.onBackPressed();
                }
            });
            folderDialog.setOnItemClickListener(new BaseListAdapter.OnItemClickListener() {
                public void onFolderSelected(View view, FolderEntity selected) {
                    folderDialog.dismiss();
                    WidgetActivity.this.folder = selected;
                    // Picking a folder sets the note's folder id and only then runs the pending
                    // action; cancelling the dialog finishes without running it.
                    WidgetActivity.this.note.setFolderId(selected.getId());
                    WidgetActivity activity = WidgetActivity.this;
                    activity.handleAction(activity.action);
                }

                @Override
                public void onItemClick(View view, Object item) {
                    onFolderSelected(view, (FolderEntity) item);
                }
            });
            folderDialog.show();
        } else {
            // A tag entry is stored as folder id Long.MAX_VALUE plus the tag's name on the note; a
            // real folder uses its own id.
            if (this.folder.isTag()) {
                note.setFolderId(Long.MAX_VALUE);
                note.addTag(this.folder.getName());
            } else {
                note.setFolderId(this.folder.getId());
            }
            handleAction(action);
        }
        // Runs after the action is dispatched or the folder dialog is shown. It calls
        // collapsePanels on the "statusbar" service through reflection; any failure is only logged
        // and does not stop the action.
        if (intent.getBooleanExtra("key_collapse_status_bar", false)) {
            try {
                Object systemService = getSystemService("statusbar");
                systemService.getClass().getMethod("collapsePanels").invoke(systemService);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes this activity as the callback, which is how onPermissionsGranted and
        // onPermissionsDenied receive the original request code.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
