/*
 * Creates a new note in a translucent activity and fills it from the action in the launching
 * intent: a photo, a video, an audio recording, a sketch, picked files, or nothing. onCreate
 * builds the note from a creation date and resolves its folder, either from an extra or by asking
 * through ChooseFolderDialog, before handleIntent dispatches on the action. An action that needs a
 * permission either starts at once or requests it. onPermissionsGranted repeats the start under
 * the same request code, and onActivityResult receives the captured file. Captured content becomes
 * zero-width-space spans written into the note, a create_note event is posted, EditorActivity is
 * opened, and the activity finishes.
 */
package com.telvira.android.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;

import app.dialog.RecordAudioDialog;
import app.dialog.UpgradePremiumDialog;
import app.dialog.ChooseFolderDialog;
import app.event.MessageEvent;
import app.log.AppLog;
import app.shared.core.manager.ImageCacheManager;
import app.notes.text.FolderManager2;
import app.notes.text.NoteActions;
import app.util2.EmptyUtils;
import app.util2.MimeTypes;
import app.glide.GlideOptionsGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.telvira.android.R;
import app.settings.PermissionHelper;
import com.telvira.android.attachment.AttachmentUtils;
import com.telvira.android.attachment.AttachmentDetector;
import com.telvira.android.base.ExtendedActivity;
import app.base.BaseDialogFragment;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.edit.style.ExtendedAttachmentSpan;
import com.telvira.android.edit.style.ExtendedDrawableSpan;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import app.util.NoteFiles;
import com.telvira.android.helper.CameraHelper;
import app.util.StringUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WidgetPrepareActivity extends ExtendedActivity implements PermissionHelper.PermissionCallback {

    /**
     * Null when the launching intent has no folder extra. onCreate then asks the user to pick one.
     */
    private FolderEntity folder;
    /**
     * Defaults to the current time when the extra is absent, and is the only value used to build
     * the note.
     */
    private long creationDate;
    /**
     * Defaults to true and is passed on unchanged to EditorActivity.
     */
    private boolean animateResult;

    /**
     * Created in onCreate before any handler runs. Every capture path writes into this one
     * instance.
     */
    private NoteEntity note;

    /**
     * Built on the note's directory. onActivityResult reads its getSourceFile after a photo or
     * video.
     */
    private CameraHelper cameraHelper;

    /**
     * Builds a body made of one zero-width space that carries the attachment span, followed by one
     * line separator, or two for an image. The body replaces the note text through updateNote.
     * Then the create_note event is posted and the editor is opened. Any exception is only logged,
     * so the editor is not opened, but callers still finish the activity.
     */
    private void insertAttachment(File attachment, boolean isImage) {
        SpannableStringBuilder builder = new SpannableStringBuilder(AttachmentDetector.ZERO_WIDTH_SPACE);
        if (isImage) {
            builder.setSpan(new ExtendedDrawableSpan(attachment.getAbsolutePath()) {
                @Override
                public Drawable getPlaceholder() {
                    try {
                        RequestOptions signature = GlideOptionsGenerator.create(ImageCacheManager.getSignature(), path);
                        Drawable picture = Glide.with(WidgetPrepareActivity.this).asDrawable().apply(signature).load(path).submit().get();
                        picture.setBounds(0, 0, picture.getIntrinsicWidth(), picture.getIntrinsicHeight());
                        return picture;
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                    return super.getPlaceholder();
                }
            }, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            builder.setSpan(new ExtendedAttachmentSpan(attachment.getAbsolutePath()), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        try {
            // An image gets an extra blank line after it.
            builder.append(StringUtil.lineSeparator);
            if (isImage) {
                builder.append(StringUtil.lineSeparator);
            }
            note.appendAttachment(attachment.getName());
            NoteActions.updateNote(note, builder);

            EventBus.getDefault().post(new MessageEvent("create_note", note, folder));

            Intent intent = new Intent(this, EditorActivity.class);
            intent.putExtra("key_note_entity", note);
            intent.putExtra("key_animate_result", animateResult);
            intent.putExtra("key_editable", true);
            startActivity(intent);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Copies the uris into the note's storage through importAttachments, then walks the resulting
     * destinations. Each one that exists on disk adds a zero-width space carrying a drawable span
     * for an image or an attachment span otherwise, followed by two line separators. Missing files
     * are skipped without a message. Image paths are also gathered into a semicolon-separated list
     * stored on the note. Failures anywhere are logged and the editor is not opened.
     */
    private void handleUris(Uri... uris) {
        try {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            StringBuilder images = new StringBuilder();
            Map<Uri, String> destinations = AttachmentUtils.importAttachments(this, note, uris);
            for (Uri uri : destinations.keySet()) {
                String destination = destinations.get(uri);
                AppLog.logMessage(WidgetPrepareActivity.TAG, "current destination is " + destination);

                File file = new File(destination);
                if (file.exists()) {
                    boolean isImage = MimeTypes.matchesCategoryFile(this, file, MimeTypes.MimeCategory.IMAGE);
                    if (isImage) {
                        images.append(destination).append(";");
                    }

                    // The span covers only the zero-width space just appended, so each attachment
                    // keeps its own range within the shared builder.
                    int start = builder.length();
                    builder.append(AttachmentDetector.ZERO_WIDTH_SPACE);
                    if (isImage) {
                        builder.setSpan(new ExtendedDrawableSpan(destination), start,
                                start + AttachmentDetector.ZERO_WIDTH_SPACE.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        builder.setSpan(new ExtendedAttachmentSpan(destination), start,
                                start + AttachmentDetector.ZERO_WIDTH_SPACE.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    builder.append(StringUtil.lineSeparator);
                    builder.append(StringUtil.lineSeparator);
                }
            }

            // Drops the trailing separator. Example: "a.jpg;b.png;" becomes "a.jpg;b.png". With no
            // images the stored value is an empty string.
            if (images.length() > 0) {
                images.deleteCharAt(images.length() - 1);
            }
            note.setImages(images.toString());
            NoteActions.updateNote(note, builder);

            EventBus.getDefault().post(new MessageEvent("create_note", note, folder));

            Intent intent = new Intent(this, EditorActivity.class);
            intent.putExtra("key_note_entity", note);
            intent.putExtra("key_animate_result", animateResult);
            intent.putExtra("key_editable", true);
            startActivity(intent);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Request codes are 10022 for a photo, 10023 for a video, 10024 for audio, 10021 for a sketch
     * and 10001 for files. onPermissionsGranted and onActivityResult match the same numbers, so
     * all three places must stay in step. An unknown action just finishes.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if ("action.TAKE_PHOTO".equals(action)) {
            if (PermissionHelper.hasPermissions(this, Manifest.permission.CAMERA)) {
                cameraHelper.takePhoto(this, 10022);
            } else {
                PermissionHelper.requestPermissions(this, getString(R.string.permission_request_hint), 10022, Manifest.permission.CAMERA);
            }
        } else if ("action.TAKE_VIDEO".equals(action)) {
            if (PermissionHelper.hasPermissions(this, Manifest.permission.CAMERA)) {
                cameraHelper.recordVideo(this, 10023);
            } else {
                PermissionHelper.requestPermissions(this, getString(R.string.permission_request_hint), 10023, Manifest.permission.CAMERA);
            }
        } else if ("action.RECORD_AUDIO".equals(action)) {
            if (PermissionHelper.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                recordAudio();
            } else {
                PermissionHelper.requestPermissions(this, getString(R.string.permission_request_hint), 10024, Manifest.permission.RECORD_AUDIO);
            }
        } else if ("action.ADD_SKETCH".equals(action)) {
            // The sketch screen gets the note's directory. Its saved path comes back in
            // onActivityResult under 10021.
            Intent sketch = new Intent(this, SketchActivity.class);
            sketch.putExtra("key_path", NoteFiles.getDirectory(note).getAbsolutePath());
            startActivityForResult(sketch, 10021, ActivityOptionsCompat.makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out).toBundle());
        } else if ("action.CREATE_NOTE".equals(action)) {
            EventBus.getDefault().post(new MessageEvent("create_note", note, folder));

            Intent create = new Intent(this, EditorActivity.class);
            create.putExtra("key_note_entity", note);
            create.putExtra("key_animate_result", animateResult);
            create.putExtra("key_editable", true);
            startActivity(create);

            // CREATE_NOTE needs no result, so the activity ends right after starting the editor.
            finish();
        } else if ("action.SELECT_FILES".equals(action)) {
            if (PermissionHelper.hasPermissions(this, PermissionHelper.getStoragePermissions())) {
                pickFiles();
            } else {
                PermissionHelper.requestPermissions(this, getString(R.string.permission_request_hint), 10001, PermissionHelper.getStoragePermissions());
            }
        } else {
            finish();
        }

        // Runs after the dispatch above, whichever action was taken. Reflection errors, such as a
        // missing method, are caught and only logged.
        boolean collapseStatusBar = intent.getBooleanExtra("key_collapse_status_bar", false);
        if (collapseStatusBar) {
            // collapse the notification shade through the hidden status bar service
            try {
                Object service = getSystemService("statusbar");
                Method method = service.getClass().getMethod("collapsePanels");
                method.invoke(service);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * Records into the note's directory. onRecordSave adds the file name to the note and saves it.
     * onRecordFinish inserts the file as a non-image attachment. Calling finish first does not
     * stop the code after it, because finish only schedules the activity's end.
     */
    private void recordAudio() {
        RecordAudioDialog dialog = new RecordAudioDialog();
        dialog.setDirectory(NoteFiles.getDirectory(note).getAbsolutePath());
        dialog.setCallback(new RecordAudioDialog.Callback() {
            @Override
            public void onRecordStart(File input) {

            }

            @Override
            public void onRecordFinish(File input) {
                finish();
                insertAttachment(input, false);
            }

            @Override
            public void onRecordSave(File output) {
                note.appendAttachment(output.getName());
                NoteActions.saveNote(note);
            }
        });
        dialog.show(getSupportFragmentManager(), BaseDialogFragment.className);
    }

    /**
     * Asks for any MIME type, allows several files and limits the choice to local content. The
     * result returns under 10001.
     */
    private void pickFiles() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, 10001);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
        // Any denied request ends the activity, whatever it was for.
        finish();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions) {
        // Repeats the action that was waiting for the permission, using the request code to pick
        // it.
        if (10022 == requestCode) {
            cameraHelper.takePhoto(this, 10022);
        } else if (10023 == requestCode) {
            cameraHelper.recordVideo(this, 10023);
        } else if (10024 == requestCode) {
            recordAudio();
        } else if (10001 == requestCode) {
            pickFiles();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (10022 == requestCode) {
            // take photo
            File file = cameraHelper.getSourceFile();
            AppLog.logMessage(WidgetPrepareActivity.TAG, "file is " + file);
            if (file.exists() && file.length() > 0) {
                try {
                    insertAttachment(file, true);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        } else if (10023 == requestCode) {
            // take video
            File file = cameraHelper.getSourceFile();
            AppLog.logMessage(WidgetPrepareActivity.TAG, "file is " + file);
            if (file.exists() && file.length() > 0) {
                try {
                    insertAttachment(file, false);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        } else if (10021 == requestCode) {
            String path = data.getStringExtra("key_path");
            AppLog.logMessage(WidgetPrepareActivity.TAG, "path is " + path);

            // An empty or missing path means no sketch was kept, so the new note is discarded.
            // Otherwise a non-empty file is inserted as an image.
            if (TextUtils.isEmpty(path)) {
                NoteActions.discardNote(note);
            } else {
                File file = new File(path);
                if (file.exists() && file.length() > 0) {
                    try {
                        insertAttachment(file, true);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        } else if ((10001 == requestCode) && (Activity.RESULT_OK == resultCode)) {
            // select files
            List<Uri> uris = new ArrayList<>();
            // A multi-selection arrives as ClipData. A single pick may arrive only through
            // getData, so that is the fallback.
            ClipData clipData = data.getClipData();
            if (EmptyUtils.isNull(clipData)) {
                uris.add(data.getData());
            } else {
                int size = clipData.getItemCount();
                // A failing item is logged and skipped, so the rest of the selection is still
                // collected.
                for (int i = 0; i < size; i++) {
                    try {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }

            if (!uris.isEmpty()) {
                try {
                    Uri[] uriArray = uris.toArray(new Uri[uris.size()]);
                    // Only a single file is imported. Example: picking three files gives three
                    // uris and opens the upgrade dialog instead. The return keeps the finish below
                    // from running, and the dialog's dismiss listener finishes instead.
                    if (uriArray.length == 1) {
                        handleUris(uriArray);
                    } else {
                        UpgradePremiumDialog dialog = new UpgradePremiumDialog(this);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                        dialog.show();
                        return;
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
        // Reached by every branch except the multi-file one, so the translucent activity ends once
        // the result has been handled.
        finish();
    }

    /**
     * Reads the extras and creates the note first, because the camera helper needs the note's
     * directory. With no folder, handleIntent waits until the user picks one, and cancelling the
     * chooser ends the activity.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        makeTranslucent();
        Intent intent = getIntent();
        folder = (FolderEntity) intent.getSerializableExtra("key_folder_entity");
        creationDate = intent.getLongExtra("key_creation_date", System.currentTimeMillis());
        animateResult = intent.getBooleanExtra("key_animate_result", true);

        note = new NoteEntity(creationDate);
        cameraHelper = new CameraHelper(NoteFiles.getDirectory(note).getAbsolutePath());
        if (EmptyUtils.isNull(folder)) {
            final ChooseFolderDialog dialog = new ChooseFolderDialog(this);
            dialog.setTitle(getString(R.string.create_note));
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    finish();
                }
            });
            dialog.setOnItemChildClickListener(new BaseListAdapter.OnItemChildClickListener<FolderEntity>() {
                @Override
                public void onItemChildClick(View child, FolderEntity item) {
                    dialog.dismiss();
                    // The chosen folder id is set before handleIntent runs, so every capture path
                    // writes into a note that already has its folder.
                    note.setFolderId(item.getId());
                    handleIntent(intent);
                }
            });
            dialog.show();
        } else {
            // A tag folder is not stored as the note's folder id. The note gets Long.MAX_VALUE and
            // is linked to the tag through FolderManager2.
            if (folder.isTag()) {
                note.setFolderId(Long.MAX_VALUE);
                FolderManager2.getInstance().addNoteToFolder(folder, note);
            } else {
                note.setFolderId(folder.getId());
            }
            handleIntent(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the results to PermissionHelper with this activity as the PermissionCallback.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

}
