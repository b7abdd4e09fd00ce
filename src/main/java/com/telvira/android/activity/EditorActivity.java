/*
 * Hosts the note editor shared by concrete editor screens: a styled text field, a search bar that
 * highlights matches, a floating button that unlocks editing, and menus for attachments, images,
 * headings, formatting and conversion. Clicks on spans arrive through a listener on the shared
 * SpanMovementMethod and branch on whether the editor is currently editable. Camera, audio and
 * file-picker actions use one request code for both the permission request and the matching result
 * handling, so onPermissionsGranted resumes the same action. The size of attachmentManager gates
 * new attachments for non-premium users. onCreate must read the note before initViews, which
 * builds helpers from it.
 */
package com.telvira.android.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telvira.android.R;
import app.settings.AppSettings;
import app.settings.PermissionHelper;
import app.premium.PremiumHelper;
import com.telvira.android.attachment.AttachmentDetector;
import com.telvira.android.attachment.AttachmentUtils;
import com.telvira.android.attachment.MimeUtils;
import com.telvira.android.base.ExtendedEditorActivity;
import app.base.BaseDialogFragment;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.component.AttachmentPathList;
import com.telvira.android.component.EditableUtils;
import com.telvira.android.component.EditorDialogs;
import app.editor.InformationDrawer;
import app.editor.SearchHighlighter;
import com.telvira.android.edit.style.AttachmentSpan;
import com.telvira.android.edit.style.ExtendedAttachmentSpan;
import com.telvira.android.edit.style.ExtendedDrawableSpan;
import com.telvira.android.edit.style.ExtendedRelativeHeaderSpan;
import com.telvira.android.edit.style.FolderSpan;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.export.PdfGenerator;
import com.telvira.android.helper.AppInfoHelper;
import com.telvira.android.helper.CameraHelper;
import app.util.IntentUtils;
import app.util.FileUtils2;
import com.telvira.android.helper.UriUtils;
import com.telvira.android.view.ExtendedEditText;
import com.telvira.android.view.ExtendedNestedScrollView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import app.adapter.TextItemAdapter;
import app.animation.RevealAnimator;
import app.animation.AnimationUtils;
import app.dialog.PreviewDialog;
import app.dialog.MenuDialog;
import app.dialog.GetPremiumDialog;
import app.dialog.RecordAudioDialog;
import app.dialog.RenameFileDialog;
import app.dialog.SplitTagsDialog;
import app.dialog.TagsDialog;
import app.text.span.SpanMovementMethod;
import app.util.KeyboardUtils;
import app.text.span.Paragraph;
import com.telvira.android.edit.keyboard.KeyboardToolbar;
import com.telvira.android.edit.keyboard.KeyboardVisibilityObserver;
import app.markdown.MarkdownGenerator;
import com.telvira.android.edit.keyboard.MarkdownInserter;
import app.markdown.MarkdownParser;
import app.span.tag.TagDetector;
import editor.span.RelativeSizeWatcher;
import app.importer.NoteComparator;
import app.callback.DialogCallback;
import app.listener.SimpleTextWatcher;
import app.listener.ToggleListener;
import app.log.AppLog;
import app.notes.text.NoteActions;
import app.notes.text.EditorSettings;
import app.notes.text.ThemeUtils;
import app.event.MessageEvent;
import app.mediastore.MediaStoreHelper;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.util.NameUtils;
import app.util.NoteFiles;
import app.util2.EmptyUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subclasses supply setContent, updateNote, showLoading, hideLoading and
 * onKeyboardVisibilityChanged. This class handles clicks on the floating button and on the editor
 * itself, and receives permission outcomes that PermissionHelper routes from
 * onRequestPermissionsResult.
 */
public abstract class EditorActivity extends ExtendedEditorActivity implements View.OnClickListener, PermissionHelper.PermissionCallback {

    // region properties
    protected Toolbar toolbar;
    /**
     * Search field, faded in and out by the search menu item. While it is visible, keyboard
     * toggles are handled for search instead of being passed to onKeyboardVisibilityChanged, and
     * the previous and next menu items may show.
     */
    protected EditText searchEditText;
    /**
     * Floating button that switches the editor into edit mode in onClick and hides itself. Until
     * then, span clicks open links and files instead of showing edit menus.
     */
    protected ExtendedFloatingActionButton fab;
    protected ExtendedNestedScrollView nestedScrollView;
    /**
     * Main editor. Its focusable and focusable-in-touch-mode flags act as the edit-mode switch
     * that every span click branch tests.
     */
    protected ExtendedEditText contentEditText;
    /**
     * Note being edited. It is read from the intent extra key_note_entity in onCreate and replaced
     * from saved state in onRestoreInstanceState. Its directory receives recordings, sketches,
     * crops and camera files.
     */
    protected NoteEntity note;
    /**
     * Query passed in through key_keywords. It is put back into the search field when search opens
     * and reset to an empty string when search closes with no text typed.
     */
    protected String searchKeywords;
    protected KeyboardToolbar keyboardHelper;
    protected InformationDrawer noteDrawer;
    /**
     * Created in initViews over the note directory and saved as a Parcelable in
     * onSaveInstanceState, so its source and output files are still known when a camera or crop
     * result returns after the activity was recreated.
     */
    protected CameraHelper cameraHelper;
    protected boolean isFlagSet;
    /**
     * Paths of attachments added through this screen. Its size is compared with the free limit of
     * 1 in canAddAttachment and handleActivityResult, and isContentEmpty also checks it.
     */
    protected AttachmentPathList attachmentManager = new AttachmentPathList();
    /**
     * Walks the highlight spans left by the search bar to find the first, previous and next match
     * offsets, and whether any match exists.
     */
    protected SearchHighlighter searchHelper = new SearchHighlighter();
    /**
     * Registered on the shared SpanMovementMethod in initViews and removed in onDestroy, so the
     * singleton does not keep calling into a destroyed activity.
     */
    protected SpanMovementMethod.SpanListener spanActionListener = new SpanMovementMethod.SpanListener() {
        @Override
        public void onSpanChanged(CharacterStyle characterStyle, TextView view, Spannable text) {
            // A changed AttachmentSpan drops its path from attachmentManager. This lowers the
            // count that canAddAttachment compares with the free limit. The boolean result is only
            // logged.
            if (characterStyle instanceof AttachmentSpan) {
                AttachmentSpan attachmentSpan = (AttachmentSpan) characterStyle;
                boolean result = attachmentManager.remove(attachmentSpan.getPath());
                AppLog.logMessage(ExtendedActivity.TAG, "remove image, path is " + attachmentSpan.getPath() + ", result is " + result);
            }
        }

        @Override
        public void onSpanClicked(CharacterStyle characterStyle, TextView view, Spannable text) {
            // Each span type has two behaviours. While the editor is editable, the keyboard is
            // hidden and a menu of actions appears. Otherwise the span's target is opened
            // directly.
            if (characterStyle instanceof URLSpan) {
                URLSpan urlSpan = (URLSpan) characterStyle;
                if (contentEditText.isFocusable() && contentEditText.isFocusableInTouchMode()) {
                    KeyboardUtils.hideKeyboard(contentEditText);

                    // show link actions
                    showLinkMenu(EditorActivity.this, text, urlSpan);
                } else {
                    // In read-only mode the link opens directly instead of showing link actions.
                    EditableUtils.openLink(EditorActivity.this, text, urlSpan);
                }
            } else if (characterStyle instanceof ExtendedAttachmentSpan) {
                ExtendedAttachmentSpan attachmentSpan = (ExtendedAttachmentSpan) characterStyle;

                // can edit
                if (contentEditText.isFocusable() && contentEditText.isFocusableInTouchMode()) {
                    KeyboardUtils.hideKeyboard(contentEditText);
                    showAttachmentMenu(attachmentSpan);
                } else {
                    // In read-only mode the attachment file is handed to an external viewer.
                    File file = new File(attachmentSpan.getPath());
                    IntentUtils.viewFile(EditorActivity.this, file);
                }
            } else if (characterStyle instanceof ExtendedDrawableSpan) {
                ExtendedDrawableSpan drawableSpan = (ExtendedDrawableSpan) characterStyle;

                // can edit
                if (contentEditText.isFocusable() && contentEditText.isFocusableInTouchMode()) {
                    KeyboardUtils.hideKeyboard(contentEditText);
                    showImageMenu(drawableSpan);
                } else {
                    // A read-only image opens in the gallery screen, which receives the whole note
                    // and the tapped image path.
                    Intent intent = new Intent(EditorActivity.this, GalleryActivity.class);
                    intent.putExtra("key_note_entity", note);
                    intent.putExtra("key_path", drawableSpan.getPath());
                    startActivity(intent);
                }
            } else if (characterStyle instanceof FolderSpan) {
                FolderSpan folderSpan = (FolderSpan) characterStyle;

                // can edit
                if (contentEditText.isFocusable() && contentEditText.isFocusableInTouchMode()) {
                    KeyboardUtils.hideKeyboard(contentEditText);

                    // show tag menu
                    EditorDialogs.showTagMenu(EditorActivity.this, contentEditText, contentEditText.getTagDetector(), note, folderSpan);
                }
            }
        }
    };
    // endregion

    // region private

    private void revealEditor() {
        // Circular reveal centred on the editor's horizontal middle at its top edge, with the
        // radius growing from 0 to the full width. For a view with left 0 and right 1080, the
        // centre x is 540. When it ends, RevealAnimator runs a second 500 ms reveal on the same
        // view.
        Animator animator = ViewAnimationUtils.createCircularReveal(contentEditText, (contentEditText.getLeft() + contentEditText.getRight()) / 2, contentEditText.getTop(), 0, contentEditText.getWidth());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation, boolean isReverse) {
                RevealAnimator.reveal(contentEditText, 500, new AnimatorListenerAdapter() {
                });
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        animator.setDuration(500).start();
    }

    /**
     * Offers two conversions, each run in the background behind a progress dialog and finished by
     * revealEditor. RTF parses the current markdown text into styled content and stores it in the
     * note before calling setContent. Markdown turns the styled text into markdown and sets it as
     * editor text without touching the note.
     */
    private void showConvertMenu() {
        final MenuDialog menuDialog = new MenuDialog(this);
        menuDialog.setTitle(getString(R.string.convert));
        BaseListAdapter adapter = new TextItemAdapter(this, R.layout.item_menu);
        adapter.add(getString(R.string.rtf));
        adapter.add(getString(R.string.markdown));
        adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClick(View view, String s) {
                if (getString(R.string.rtf).equalsIgnoreCase(s)) {
                    AsyncTaskRunner.executeTask(new BackgroundTask<Editable>() {
                        @Override
                        public Editable doInBackground() {
                            return MarkdownParser.parse(contentEditText.getEditableText(), true, note);
                        }
                    }, new TaskCallback<Editable>() {
                        @Override
                        public void onStart() {
                            menuDialog.dismiss();
                            showProgressDialog();
                        }

                        @Override
                        public void onResult(Editable editable) {
                            // A failure while storing or showing the parsed text is only logged;
                            // the progress dialog is still dismissed and the editor still
                            // revealed.
                            try {
                                NoteActions.setContent(note, editable);
                                setContent(editable);
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                            dismissProgressDialog();

                            // show editor
                            revealEditor();
                        }
                    });
                } else if (getString(R.string.markdown).equalsIgnoreCase(s)) {
                    AsyncTaskRunner.executeTask(new BackgroundTask<Editable>() {
                        @Override
                        public Editable doInBackground() {
                            return MarkdownGenerator.toMarkdown(contentEditText.getEditableText());
                        }
                    }, new TaskCallback<Editable>() {
                        @Override
                        public void onStart() {
                            menuDialog.dismiss();
                            showProgressDialog();
                        }

                        @Override
                        public void onResult(Editable editable) {
                            // BufferType.NORMAL sets the generated markdown as it is. Unlike the
                            // RTF branch, the note content is not updated here.
                            contentEditText.setText(editable, TextView.BufferType.NORMAL);
                            dismissProgressDialog();

                            // show editor
                            revealEditor();
                        }
                    });
                }
            }
        });
        menuDialog.setAdapter(adapter);
        menuDialog.show();
    }

    /**
     * Action menu for a non-image attachment span. Rename and the shift actions work on the span
     * in the editor; save copies the file into the shared Downloads collection.
     */
    private void showAttachmentMenu(final ExtendedAttachmentSpan attachmentSpan) {
        final MenuDialog menuDialog = new MenuDialog(this);
        menuDialog.setTitle(getString(R.string.actions));
        BaseListAdapter adapter = new TextItemAdapter(this, R.layout.item_menu);
        adapter.add(getString(R.string.open));
        adapter.add(getString(R.string.share));
        adapter.add(getString(R.string.rename));
        adapter.add(getString(R.string.save_to_download));
        adapter.add(getString(R.string.shift_up));
        adapter.add(getString(R.string.shift_down));
        adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClick(View view, String actionName) {
                // The menu closes before any action runs, so a dialog opened by an action does not
                // appear over it.
                menuDialog.dismiss();
                if (getString(R.string.open).equalsIgnoreCase(actionName)) {
                    File file = new File(attachmentSpan.getPath());
                    IntentUtils.viewFile(EditorActivity.this, file);
                } else if (getString(R.string.share).equalsIgnoreCase(actionName)) {
                    File file = new File(attachmentSpan.getPath());
                    IntentUtils.shareFilePath(EditorActivity.this, file.getAbsolutePath());
                } else if (getString(R.string.rename).equalsIgnoreCase(actionName)) {
                    final RenameFileDialog renameDialog = new RenameFileDialog(EditorActivity.this);
                    renameDialog.setInitialName(attachmentSpan.getPath());
                    renameDialog.setListener(new DialogCallback<RenameFileDialog>() {
                        @Override
                        public void onStart(RenameFileDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onChange(RenameFileDialog dialog) {
                            // The new file stays in the old file's directory and takes the entered
                            // name joined with the dialog's extension. An empty name is ignored
                            // and the dialog stays open. An existing target is accepted only when
                            // it is the same file, so confirming an unchanged name just closes the
                            // dialog. A different existing file, or a failed renameTo, shows the
                            // file-already-exists message.
                            CharSequence newName = dialog.getName();
                            if (TextUtils.isEmpty(newName)) {
                                return;
                            }
                            File oldFile = new File(attachmentSpan.getPath());
                            File newFile = new File(oldFile.getParent(), NameUtils.joinName(String.valueOf(newName), String.valueOf(dialog.getExtension())));
                            if (newFile.exists()) {
                                if (oldFile.getAbsolutePath().equals(newFile.getAbsolutePath())) {
                                    dialog.dismiss();
                                } else {
                                    dialog.showMessage(getString(R.string.file_already_exist));
                                }
                            } else {
                                boolean result = oldFile.renameTo(newFile);
                                if (result) {
                                    dialog.dismiss();

                                    // update path
                                    attachmentSpan.setPath(newFile.getAbsolutePath());
                                    Editable editable = contentEditText.getEditableText();
                                    int start = editable.getSpanStart(attachmentSpan);
                                    int end = editable.getSpanEnd(attachmentSpan);
                                    editable.setSpan(attachmentSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    dialog.showMessage(getString(R.string.file_already_exist));
                                }
                            }
                        }
                    });
                    renameDialog.show();
                } else if (getString(R.string.save_to_download).equalsIgnoreCase(actionName)) {
                    AsyncTaskRunner.executeTask(new BackgroundTask<Uri>() {
                        @Override
                        public Uri doInBackground() {
                            File file = new File(attachmentSpan.getPath());
                            // From Android 10 the file goes through MediaStore. Older versions
                            // copy it into the public Downloads directory under the span's file
                            // name and return a Uri for the copy, or null when the copy fails.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                return MediaStoreHelper.saveFileToDownloads(EditorActivity.this, file);
                            } else {
                                File targetFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), attachmentSpan.getFileName());
                                if (FileUtils2.copyFile(file, targetFile) == null) {
                                    return null;
                                }
                                return UriUtils.getFileUri(EditorActivity.this, targetFile);
                            }
                        }
                    }, new TaskCallback<Uri>() {
                        @Override
                        public void onStart() {
                            showProgressDialog();
                        }

                        @Override
                        public void onResult(Uri uri) {
                            dismissProgressDialog();
                            // A null Uri means the save failed, and no message is shown.
                            if (!EmptyUtils.isNull(uri)) {
                                showMessage(getString(R.string.save_completed));
                            }
                        }
                    });
                } else if (getString(R.string.shift_up).equalsIgnoreCase(actionName)) {
                    // Shift up is refused with a long vibration when the span ends on the first
                    // layout line. Otherwise the cursor is placed at the span's end and
                    // moveParagraph is called with argument 1.
                    Editable editable = contentEditText.getEditableText();
                    int offset = editable.getSpanEnd(attachmentSpan);
                    Layout layout = contentEditText.getLayout();
                    if (layout.getLineForOffset(offset) == 0) {
                        AppInfoHelper.vibrate(AppInfoHelper.longVibrateMillis);
                        return;
                    }

                    contentEditText.setSelection(offset);
                    Paragraph.moveParagraph(contentEditText, 1);
                } else if (getString(R.string.shift_down).equalsIgnoreCase(actionName)) {
                    Editable editable = contentEditText.getEditableText();
                    int offset = editable.getSpanEnd(attachmentSpan);
                    Layout layout = contentEditText.getLayout();
                    int lineCount = contentEditText.getLineCount();
                    if (layout.getLineForOffset(offset) == lineCount - 1) {
                        AppInfoHelper.vibrate(AppInfoHelper.longVibrateMillis);
                        return;
                    }

                    contentEditText.setSelection(offset);
                    Paragraph.moveParagraph(contentEditText, 3);
                }
            }
        });
        menuDialog.setAdapter(adapter);
        menuDialog.show();
    }

    /**
     * Same pattern as the attachment menu, for image spans, with crop and save-to-gallery in place
     * of save-to-download.
     */
    private void showImageMenu(final ExtendedDrawableSpan drawableSpan) {
        final MenuDialog menuDialog = new MenuDialog(this);
        menuDialog.setTitle(getString(R.string.actions));
        BaseListAdapter adapter = new TextItemAdapter(this, R.layout.item_menu);
        adapter.add(getString(R.string.open));
        adapter.add(getString(R.string.share));
        adapter.add(getString(R.string.crop));
        adapter.add(getString(R.string.rename));
        adapter.add(getString(R.string.save_to_gallery));
        adapter.add(getString(R.string.shift_up));
        adapter.add(getString(R.string.shift_down));
        adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClick(View view, String actionName) {
                menuDialog.dismiss();
                if (getString(R.string.open).equalsIgnoreCase(actionName)) {
                    File file = new File(drawableSpan.getPath());
                    IntentUtils.viewFilePath(EditorActivity.this, file.getAbsolutePath());
                } else if (getString(R.string.share).equalsIgnoreCase(actionName)) {
                    File file = new File(drawableSpan.getPath());
                    IntentUtils.shareFile(EditorActivity.this, file);
                } else if (getString(R.string.crop).equalsIgnoreCase(actionName)) {
                    // Crop writes to a new image file in the note directory. Request code 10027
                    // brings the result back to handleActivityResult, which swaps the cropped file
                    // into the matching span. A failure to start the crop is only logged.
                    String directoryPath = NoteFiles.getNoteDirectory(note).getAbsolutePath();
                    File file = AttachmentUtils.createImageFile(directoryPath);
                    AppLog.logMessage(ExtendedActivity.TAG, "crop destination is " + file);
                    try {
                        cameraHelper.cropImage(new File(drawableSpan.getPath()), file, EditorActivity.this, 10027);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                } else if (getString(R.string.rename).equalsIgnoreCase(actionName)) {
                    final RenameFileDialog renameDialog = new RenameFileDialog(EditorActivity.this);
                    renameDialog.setInitialName(drawableSpan.getPath());
                    renameDialog.setListener(new DialogCallback<RenameFileDialog>() {
                        @Override
                        public void onStart(RenameFileDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onChange(RenameFileDialog dialog) {
                            CharSequence newName = dialog.getName();
                            if (TextUtils.isEmpty(newName)) {
                                return;
                            }
                            File oldFile = new File(drawableSpan.getPath());
                            File newFile = new File(oldFile.getParent(), NameUtils.joinName(String.valueOf(newName), String.valueOf(dialog.getExtension())));
                            if (newFile.exists()) {
                                if (oldFile.getAbsolutePath().equals(newFile.getAbsolutePath())) {
                                    dialog.dismiss();
                                } else {
                                    dialog.showMessage(getString(R.string.file_already_exist));
                                }
                            } else {
                                boolean result = oldFile.renameTo(newFile);
                                if (result) {
                                    dialog.dismiss();

                                    // update path
                                    drawableSpan.setPath(newFile.getAbsolutePath());
                                    Editable editable = contentEditText.getEditableText();
                                    int start = editable.getSpanStart(drawableSpan);
                                    int end = editable.getSpanEnd(drawableSpan);
                                    editable.setSpan(drawableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    dialog.showMessage(getString(R.string.file_already_exist));
                                }
                            }
                        }
                    });
                    renameDialog.show();
                } else if (getString(R.string.shift_up).equalsIgnoreCase(actionName)) {
                    Editable editable = contentEditText.getEditableText();
                    int offset = editable.getSpanEnd(drawableSpan);
                    Layout layout = contentEditText.getLayout();
                    if (layout.getLineForOffset(offset) == 0) {
                        AppInfoHelper.vibrate(AppInfoHelper.longVibrateMillis);
                        return;
                    }

                    contentEditText.setSelection(editable.getSpanEnd(drawableSpan));
                    Paragraph.moveParagraph(contentEditText, 1);
                } else if (getString(R.string.shift_down).equalsIgnoreCase(actionName)) {
                    Editable editable = contentEditText.getEditableText();
                    int offset = editable.getSpanEnd(drawableSpan);
                    Layout layout = contentEditText.getLayout();
                    int lineCount = contentEditText.getLineCount();
                    if (layout.getLineForOffset(offset) == lineCount - 1) {
                        AppInfoHelper.vibrate(AppInfoHelper.longVibrateMillis);
                        return;
                    }

                    contentEditText.setSelection(offset);
                    Paragraph.moveParagraph(contentEditText, 3);
                } else if (getString(R.string.save_to_gallery).equalsIgnoreCase(actionName)) {
                    // Saving to the gallery goes through MediaStore on every Android version,
                    // unlike save-to-download.
                    AsyncTaskRunner.executeTask(new BackgroundTask<Uri>() {
                        @Override
                        public Uri doInBackground() {
                            File file = new File(drawableSpan.getPath());
                            return MediaStoreHelper.saveFileToImages(EditorActivity.this, file);
                        }
                    }, new TaskCallback<Uri>() {
                        @Override
                        public void onStart() {
                            showProgressDialog();
                        }

                        @Override
                        public void onResult(Uri uri) {
                            dismissProgressDialog();
                            if (!EmptyUtils.isNull(uri)) {
                                showMessage(getString(R.string.save_completed));
                            }
                        }
                    });
                }
            }
        });
        menuDialog.setAdapter(adapter);
        menuDialog.show();
    }

    /**
     * Recording writes into the note directory. The file is inserted as an attachment once
     * onRecordStart reports that it exists. Progress and stop events re-run the editor layout so
     * the inserted span is laid out again as recording goes on.
     */
    private void startAudioRecording() {
        final RecordAudioDialog dialog = new RecordAudioDialog();
        dialog.setPath(NoteFiles.getNoteDirectory(note).getAbsolutePath());
        dialog.setListener(new RecordAudioDialog.RecordListener() {
            @Override
            public void onRecordProgress(File file) {
                contentEditText.resetLayout();
            }

            @Override
            public void onRecordStop(File file) {
                contentEditText.resetLayout();
            }

            @Override
            public void onRecordStart(File file) {
                if (file.exists()) {
                    // Adding the file to attachmentManager counts the recording against the free
                    // limit.
                    attachmentManager.addFile(file);
                    new AttachmentDetector(note).insertAttachment(contentEditText, file.getAbsolutePath());
                }
            }
        });
        dialog.show(getSupportFragmentManager(), BaseDialogFragment.className);
    }
    // endregion

    // region public
    public void showInsertMenu() {
        // Nothing is shown when canAddAttachment refuses, because it has already opened the
        // premium dialog.
        if (canAddAttachment()) {
            final MenuDialog menuDialog = new MenuDialog(this);
            menuDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the menu refreshes editor styles; picking an item dismisses the
                    // menu instead, so this listener does not run then.
                    contentEditText.refreshStyles();
                }
            });
            BaseListAdapter adapter = new TextItemAdapter(this, R.layout.item_menu);
            adapter.add(getString(R.string.take_photo));
            adapter.add(getString(R.string.take_video));
            adapter.add(getString(R.string.record_audio));
            adapter.add(getString(R.string.add_sketch));
            adapter.add(getString(R.string.choose_files));
            adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<String>() {
                @Override
                public void onItemClick(View view, String s) {
                    menuDialog.dismiss();
                    // Each item checks its permission first. Without it, the permission request
                    // uses the same code that onPermissionsGranted matches to resume the action:
                    // photo 10022, video 10023, audio 10024, files 10001. The sketch screen needs
                    // no permission and returns through request code 1007.
                    if (getString(R.string.take_photo).equalsIgnoreCase(s)) {
                        if (PermissionHelper.hasPermissions(EditorActivity.this, Manifest.permission.CAMERA)) {
                            cameraHelper.takePhoto(EditorActivity.this, 10022);
                        } else {
                            PermissionHelper.requestPermissions(EditorActivity.this, 10022,
                                    Manifest.permission.CAMERA);
                        }
                    } else if (getString(R.string.take_video).equalsIgnoreCase(s)) {
                        if (PermissionHelper.hasPermissions(EditorActivity.this, Manifest.permission.CAMERA)) {
                            cameraHelper.recordVideo(EditorActivity.this, 10023);
                        } else {
                            PermissionHelper.requestPermissions(EditorActivity.this, 10023,
                                    Manifest.permission.CAMERA);
                        }
                    } else if (getString(R.string.record_audio).equalsIgnoreCase(s)) {
                        if (PermissionHelper.hasPermissions(EditorActivity.this, Manifest.permission.RECORD_AUDIO)) {
                            startAudioRecording();
                        } else {
                            PermissionHelper.requestPermissions(EditorActivity.this, 10024,
                                    Manifest.permission.RECORD_AUDIO);
                        }
                    } else if (getString(R.string.add_sketch).equalsIgnoreCase(s)) {
                        Intent intent = new Intent(EditorActivity.this, SketchActivity.class);
                        intent.putExtra("key_path", NoteFiles.getNoteDirectory(note).getAbsolutePath());
                        startActivityForResult(intent, 1007);
                    } else if (getString(R.string.choose_files).equalsIgnoreCase(s)) {
                        if (PermissionHelper.hasPermissions(EditorActivity.this, PermissionHelper.getStoragePermissions())) {
                            openFilePicker();
                        } else {
                            PermissionHelper.requestPermissions(EditorActivity.this, 10001,
                                    PermissionHelper.getStoragePermissions());
                        }
                    }
                }
            });
            menuDialog.setTitle(getString(R.string.insert_attachments));
            menuDialog.setAdapter(adapter);
            menuDialog.show();
        }
    }

    /**
     * Opens the system picker for any openable, local file type with multiple selection allowed.
     * Request code 1008 routes the choice to handleActivityResult, which reads several picks from
     * ClipData and a single pick from getData.
     */
    public void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, 1008);
    }

    /**
     * Imports the URIs into the note in the background. Then, on the main thread, it inserts each
     * destination path as an image or attachment span, adds it to attachmentManager and refreshes
     * styles after each insertion. Any failure stops the loop and is logged. The progress dialog
     * is always dismissed in finally. If showPurchase is set, because a selection was cut to the
     * free limit, the premium dialog opens afterwards.
     */
    public void insertAttachments(final Uri[] uris, final boolean showPurchase) {
        AsyncTaskRunner.executeTask(new BackgroundTask<Map<Uri, String>>() {
            @Override
            public Map<Uri, String> doInBackground() {
                return AttachmentUtils.importAttachments(EditorActivity.this, note, uris);
            }
        }, new TaskCallback<Map<Uri, String>>() {
            @Override
            public void onStart() {
                showProgressDialog();
            }

            @Override
            public void onResult(Map<Uri, String> result) {
                try {
                    AttachmentDetector attachmentHelper = new AttachmentDetector(note);
                    for (Uri k : result.keySet()) {
                        String v = result.get(k);
                        AppLog.logMessage(ExtendedActivity.TAG, "destination is " + v);
                        // Image files become drawable spans through insertImage; every other type
                        // becomes an attachment span.
                        if (MimeUtils.matchesPathCategory(EditorActivity.this, v, MimeUtils.MediaCategory.IMAGE)) {
                            attachmentHelper.insertImage(contentEditText, v);
                        } else {
                            attachmentHelper.insertAttachment(contentEditText, v);
                        }
                        attachmentManager.addPath(v);
                        contentEditText.refreshStyles();
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                } finally {
                    dismissProgressDialog();
                }

                // show upgrade dialog if it is free version
                if (showPurchase) {
                    PremiumHelper.showPremiumDialog(EditorActivity.this);
                }
            }
        });
    }

    /**
     * Items are matched with case-sensitive equals, unlike the case-insensitive matching in the
     * other menus. Each item maps to one editor method.
     */
    public void showFormatMenu() {
        final MenuDialog menuDialog = new MenuDialog(this);
        menuDialog.setTitle(getString(R.string.format_text));
        BaseListAdapter adapter = new TextItemAdapter(this, R.layout.item_menu);
        adapter.add(getString(R.string.add_paragraph_indention));
        adapter.add(getString(R.string.clear_all_indents));
        adapter.add(getString(R.string.insert_space_between_paragraphs));
        adapter.add(getString(R.string.remove_all_space));
        adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClick(View view, String s) {
                menuDialog.dismiss();
                if (getString(R.string.add_paragraph_indention).equals(s)) {
                    contentEditText.indentLines();
                } else if (getString(R.string.clear_all_indents).equals(s)) {
                    contentEditText.removeLeadingWhitespace();
                } else if (getString(R.string.insert_space_between_paragraphs).equals(s)) {
                    contentEditText.insertLineBreaks();
                } else if (getString(R.string.remove_all_space).equals(s)) {
                    contentEditText.removeEmptyLines();
                }
            }
        });
        menuDialog.setAdapter(adapter);
        menuDialog.show();
    }

    /**
     * Sets the heading level of the paragraph that holds the selection start. Both cancel and
     * dismiss refresh styles, so closing the menu either way leaves the styles up to date.
     */
    public void showTitleMenu() {
        final MenuDialog menuDialog = new MenuDialog(this);
        menuDialog.setTitle(getString(R.string.title));
        menuDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                contentEditText.refreshStyles();
            }
        });
        menuDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                contentEditText.refreshStyles();
            }
        });
        BaseListAdapter adapter = new TextItemAdapter(this, R.layout.item_menu);
        adapter.add("H1");
        adapter.add("H2");
        adapter.add("H3");
        adapter.add(getString(R.string.body));
        adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClick(View view, String s) {
                menuDialog.dismiss();
                Editable editable = contentEditText.getEditableText();
                // The paragraph is looked up at the selection start. An invalid paragraph skips
                // the span changes but still updates the size watcher.
                Paragraph paragraph = Paragraph.findParagraph(editable, contentEditText.getSelectionStart());
                RelativeSizeWatcher sizeWatcher = contentEditText.getRelativeSizeWatcher();
                // In markdown mode, a heading is written as markup through MarkdownInserter with
                // levels 1 to 3. Otherwise the size watcher is set and enabled, and a header span
                // with the same factor replaces the paragraph's existing spans: H1 1.75, H2 1.5,
                // H3 1.25.
                if ("H1".equals(s)) {
                    if (AppSettings.isMarkdownModeEnabled()) {
                        MarkdownInserter.setHeading(contentEditText, 1);
                    } else {
                        sizeWatcher.setSize(1.75f);
                        sizeWatcher.setEnabled(true);
                        if (!paragraph.isInvalid()) {
                            EditableUtils.replaceSpans(
                                    editable,
                                    new ExtendedRelativeHeaderSpan(1.75f),
                                    paragraph.getStart(),
                                    paragraph.getEnd(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                } else if ("H2".equals(s)) {
                    if (AppSettings.isMarkdownModeEnabled()) {
                        MarkdownInserter.setHeading(contentEditText, 2);
                    } else {
                        sizeWatcher.setSize(1.5f);
                        sizeWatcher.setEnabled(true);
                        if (!paragraph.isInvalid()) {
                            EditableUtils.replaceSpans(
                                    editable,
                                    new ExtendedRelativeHeaderSpan(1.5f),
                                    paragraph.getStart(),
                                    paragraph.getEnd(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                } else if ("H3".equals(s)) {
                    if (AppSettings.isMarkdownModeEnabled()) {
                        MarkdownInserter.setHeading(contentEditText, 3);
                    } else {
                        sizeWatcher.setSize(1.25f);
                        sizeWatcher.setEnabled(true);
                        if (!paragraph.isInvalid()) {
                            EditableUtils.replaceSpans(
                                    editable,
                                    new ExtendedRelativeHeaderSpan(1.25f),
                                    paragraph.getStart(),
                                    paragraph.getEnd(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                } else if (getString(R.string.body).equals(s)) {
                    // Body only acts outside markdown mode: it disables the size watcher and
                    // removes metric spans from the paragraph. In markdown mode it leaves the text
                    // alone, and only the relayout below runs.
                    if (!AppSettings.isMarkdownModeEnabled()) {
                        sizeWatcher.setEnabled(false);
                        if (!paragraph.isInvalid()) {
                            EditableUtils.removeMetricSpans(editable, paragraph.getStart(), paragraph.getEnd());
                        }
                    }
                }
                // The layout is reset and styles refreshed for every choice, so changed sizes take
                // effect.
                contentEditText.resetLayout();
                contentEditText.refreshStyles();
            }
        });
        menuDialog.setAdapter(adapter);
        menuDialog.show();
    }

    /**
     * Counts files found in the editor text itself. This can differ from attachmentManager, whose
     * count is used for the free limit.
     */
    public int getAttachmentCount() {
        return AttachmentUtils.getFilesFromEditable(contentEditText.getEditableText()).size();
    }

    public Editable getContent() {
        return contentEditText.getEditableText();
    }

    public abstract void setContent(Editable editable);

    /**
     * Returns 0 before the editor has been laid out.
     */
    public int getLayoutLineCount() {
        Layout layout = contentEditText.getLayout();
        return EmptyUtils.isNull(layout) ? 0 : layout.getLineCount();
    }

    public NoteEntity getNote() {
        return note;
    }

    public abstract void updateNote(NoteEntity note);

    /**
     * Dispatches successful results by request code; onActivityResult calls it only for RESULT_OK
     * and catches its exceptions. Code 1011 refreshes the keyboard toolbar, 10028 replaces the
     * text with a non-empty key_text, 1008 and 1005 insert picked files, 10022 and 10023 insert
     * camera output, 1007 inserts a sketch, and 10027 swaps in a cropped image.
     */
    public void handleActivityResult(int requestCode, @Nullable Intent data) {
        if (1011 == requestCode) {
            keyboardHelper.refresh();
        } else if (10028 == requestCode) {
            String text = data.getStringExtra("key_text");
            if (!TextUtils.isEmpty(text)) {
                contentEditText.setText(text);
            }
        } else if (1008 == requestCode || 1005 == requestCode) {
            if (canAddAttachment()) {
                List<Uri> uriList = new ArrayList<>();
                // attachmentSize follows the number of picked items and is lowered whenever a
                // limit below cuts the list.
                int attachmentSize;
                boolean showDialog = false;
                // Several picks arrive in ClipData. A single pick leaves ClipData null and comes
                // in getData.
                ClipData clipData = data.getClipData();
                if (EmptyUtils.isNull(clipData)) {
                    attachmentSize = 1;
                    uriList.add(data.getData());
                } else {
                    attachmentSize = clipData.getItemCount();
                    for (int i = 0; i < attachmentSize; ++i) {
                        uriList.add(data.getClipData().getItemAt(i).getUri());
                    }
                }

                // choose up to 10 attachments
                if (10 < uriList.size()) {
                    // A pick of 12 shows the limit message and keeps the first 10.
                    showMessageDialog(String.format(getString(R.string.multiple_choose_limit), 10), getString(R.string.got_it));
                    uriList = uriList.subList(0, 10);
                    attachmentSize = 10;
                }

                // check limit
                int availableCount = (PremiumHelper.isPremium() ? Integer.MAX_VALUE : 1)
                        - attachmentManager.size();
                // availableCount is the free limit minus the tracked attachments. A free user with
                // 0 attachments who picks 3 files gets 1 - 0 = 1, so the list is cut to its first
                // URI, and showDialog makes insertAttachments open the premium dialog afterwards.
                // For premium users the limit starts at Integer.MAX_VALUE.
                if (attachmentSize > availableCount) {
                    for (int i = 0; i < availableCount; ++i) {
                        uriList = uriList.subList(0, availableCount);
                    }
                    showDialog = true;
                }

                try {
                    insertAttachments(uriList.toArray(new Uri[uriList.size()]), showDialog);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        } else if (10023 == requestCode) {
            if (canAddAttachment()) {
                // Only an existing capture file is counted and inserted, as a generic attachment
                // for video.
                final File cameraFile = cameraHelper.getSourceFile();
                boolean exists = cameraFile.exists();
                AppLog.logMessage(ExtendedActivity.TAG, "camera file is " + cameraFile + ", exists? " + exists);
                if (exists) {
                    attachmentManager.addFile(cameraFile);
                    new AttachmentDetector(note).insertAttachment(contentEditText, cameraFile.getAbsolutePath());
                    // With gallery saving enabled and storage permission held, the video is also
                    // copied to MediaStore on a background runnable, while the note keeps its own
                    // file.
                    if (AppSettings.isSavePhotoVideoToGalleryEnabled()
                            && PermissionHelper.hasPermissions(EditorActivity.this, PermissionHelper.getStoragePermissions())) {
                        AsyncTaskRunner.executeRunnable(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreHelper.saveFileToVideos(EditorActivity.this, cameraFile);
                            }
                        });
                    }
                }
            }
        } else if (10022 == requestCode) {
            if (canAddAttachment()) {
                final File cameraFile = cameraHelper.getSourceFile();
                boolean exists = cameraFile.exists();
                AppLog.logMessage(ExtendedActivity.TAG, "camera file is " + cameraFile + ", exists? " + exists);
                if (exists) {
                    attachmentManager.addFile(cameraFile);
                    // Photos become image spans and styles are refreshed. The gallery copy follows
                    // the same rule as for videos.
                    new AttachmentDetector(note).insertImage(contentEditText, cameraFile.getAbsolutePath());
                    contentEditText.refreshStyles();

                    if (AppSettings.isSavePhotoVideoToGalleryEnabled()
                            && PermissionHelper.hasPermissions(EditorActivity.this, PermissionHelper.getStoragePermissions())) {
                        AsyncTaskRunner.executeRunnable(new Runnable() {
                            @Override
                            public void run() {
                                MediaStoreHelper.saveFileToImages(EditorActivity.this, cameraFile);
                            }
                        });
                    }
                }
            }
        } else if (1007 == requestCode) {
            // The sketch screen returns the saved file path in key_path. Only an existing file is
            // counted and inserted as an image.
            String path = data.getStringExtra("key_path");
            File file = new File(path);
            boolean exists = file.exists();
            AppLog.logMessage(ExtendedActivity.TAG, "path is " + file.getAbsolutePath() + ", exists? " + exists);
            if (exists) {
                attachmentManager.addFile(file);
                new AttachmentDetector(note).insertImage(contentEditText, path);
            }
        } else if (10027 == requestCode) {
            // From Android 11, the cropped output is first copied from the helper's output Uri
            // into its output file, before the existence check.
            File file = cameraHelper.getOutputFile();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                cameraHelper.copyUriToFile(this, cameraHelper.getOutputUri(), file);
            }
            AppLog.logMessage(ExtendedActivity.TAG, "crop destination file is " + file.getAbsolutePath());
            if (file.exists()) {
                AttachmentDetector attachmentDetector = new AttachmentDetector(note);
                Spannable spannable = SpannableStringBuilder.valueOf(contentEditText.getEditableText());
                // SpannableStringBuilder.valueOf returns the same object when the editable already
                // is one, so the spans found are the editor's own. The first image span whose path
                // equals the crop source is pointed at the cropped file, gets its position and
                // padding from its span start and end, and is reloaded. Any later span with the
                // same path keeps the old path.
                ExtendedDrawableSpan[] drawableSpans = spannable.getSpans(0, spannable.length(), ExtendedDrawableSpan.class);

                // find in ranges
                for (ExtendedDrawableSpan drawableSpan : drawableSpans) {
                    if (drawableSpan.getPath().equals(cameraHelper.getSourceFile().getAbsolutePath())) {
                        drawableSpan.setPath(file.getAbsolutePath());
                        drawableSpan.setPosition(spannable.getSpanStart(drawableSpan));
                        drawableSpan.setPadding(spannable.getSpanEnd(drawableSpan));
                        attachmentDetector.loadImageSpan(contentEditText, drawableSpan);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Binds views and helpers. The note must already be set, because the drawer and camera helper
     * are built from it. onCreate calls this once and logs any failure.
     */
    public void initViews() {
        toolbar = setupToolbar("");
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);

        // search
        searchEditText = findViewById(R.id.edit_text);
        // Each query change clears earlier tag spans, highlights the new query, scrolls to the
        // first match and invalidates the menu so onPrepareOptionsMenu can show the previous and
        // next items. An empty query only clears.
        searchEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Editable spannable = SpannableStringBuilder.valueOf(contentEditText.getEditableText());
                TagDetector tagDetector = contentEditText.getTagDetector();
                tagDetector.clearTagSpans(spannable);
                if (!TextUtils.isEmpty(charSequence)) {
                    tagDetector.highlightSearch(spannable, String.valueOf(charSequence));
                    int offset = searchHelper.firstHighlight(spannable);
                    scrollToOffset(offset);
                }
                contentEditText.resetLayout();
                keyboardHelper.setTracking(true);

                // show search menu
                supportInvalidateOptionsMenu();
            }
        });

        nestedScrollView = findViewById(R.id.nested_scroll_view);
        contentEditText = findViewById(R.id.et_content);
        contentEditText.setPadding(EditorSettings.getLinePadding(), contentEditText.getPaddingTop(), EditorSettings.getLinePadding(), contentEditText.getPaddingBottom());
        // setFilters replaces the whole filter array, so any earlier filter, such as a length
        // limit from the layout, gives way to a limit of Integer.MAX_VALUE.
        contentEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});
        contentEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, EditorSettings.getTextSize(this));
        contentEditText.setLineSpacing(EditorSettings.getLineSpacing(), contentEditText.getLineSpacingMultiplier());
        contentEditText.setOnClickListener(this);
        // Runs once, because the listener removes itself first. It sets the editor's minimum
        // height to the scroll view height minus the theme's action bar size. A 1800 px scroll
        // view with a 168 px bar gives 1632 px, so the editor is at least that tall even when
        // empty.
        contentEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentEditText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int toolbarHeight = ThemeUtils.getThemeDimenPixelSize(EditorActivity.this, R.attr.actionBarSize);
                contentEditText.setMinimumHeight(nestedScrollView.getHeight() - toolbarHeight);
            }
        });

        // init keyboard view
        keyboardHelper = new KeyboardToolbar(this, findViewById(R.id.scroll_view_keyboard), contentEditText);
        noteDrawer = new InformationDrawer(this, (DrawerLayout) findViewById(R.id.drawer_layout), note);
        cameraHelper = new CameraHelper(NoteFiles.getNoteDirectory(note).getAbsolutePath());

        // set span action listeners
        SpanMovementMethod.getInstance().addListener(spanActionListener);

        // While the search bar is visible, keyboard toggles belong to search. Showing the keyboard
        // refreshes the keyboard toolbar. Hiding it with an empty query resets searchKeywords and
        // fades the bar out, hiding the toolbar as the fade starts and invalidating the menu when
        // it ends. A hide with text still in the bar keeps the bar. When the bar is not visible,
        // the toggle goes to onKeyboardVisibilityChanged.
        KeyboardVisibilityObserver.getInstance().attachTo(this, new ToggleListener() {
            @Override
            public void onToggle(boolean visible) {
                AppLog.logMessage(ExtendedActivity.TAG, "is keyboard visible? " + visible);
                if (EditorActivity.this.searchEditText.getVisibility() == View.VISIBLE) {
                    if (visible) {
                        keyboardHelper.onShow();
                    } else {
                        if (TextUtils.isEmpty(searchEditText.getText())) {
                            searchKeywords = "";
                            AnimationUtils.fadeOut(searchEditText, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    searchEditText.setVisibility(View.GONE);
                                    supportInvalidateOptionsMenu();
                                }

                                @Override
                                public void onAnimationStart(Animator animation) {
                                    keyboardHelper.hide();
                                }
                            });
                        }
                    }
                } else {
                    onKeyboardVisibilityChanged(visible);
                }
            }
        });
    }

    // region information drawer
    /** Saves the note now (the concrete editor's save). */
    public void saveContent() {
        showLoading();
    }

    public Editable getContentText() {
        return contentEditText.getEditableText();
    }

    /**
     * getSupportActionBar returns null when no action bar is set, and nothing happens then.
     */
    public void setTitleVisible(boolean visible) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(visible);
        }
    }

    /**
     * Insets are null before the decor view is attached, and 0 is returned then; otherwise this is
     * the top inset of the status bars.
     */
    public int getStatusBarHeight() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
        return insets == null ? 0 : insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
    }

    /**
     * Same as getStatusBarHeight, but for the bottom inset of the navigation bars.
     */
    public int getNavigationBarHeight() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
        return insets == null ? 0 : insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
    }
    // endregion

    // region keyboard row
    /** Puts "#word " at the cursor; the tag detector then tags the note with it. */
    public void addTag(CharSequence word) {
        Editable editable = contentEditText.getEditableText();
        // A selection start of -1, when the editor has no selection, is clamped to 0. The word
        // loses all whitespace and '#' characters, so "my #tag" is inserted as "#mytag " with a
        // trailing space.
        int start = Math.max(0, contentEditText.getSelectionStart());
        editable.insert(start, "#" + String.valueOf(word).replaceAll("\\s+", "").replace("#", "") + " ");
    }

    /** Lets the user pick which of the selected words become tags. */
    public void showTagPicker(java.util.Set words) {
        SplitTagsDialog dialog = new SplitTagsDialog(this);
        // Each picked word is inserted at the cursor through addTag.
        dialog.setTags(words);
        dialog.setItemClickListener(new BaseListAdapter.OnItemClickListener<CharSequence>() {
            @Override
            public void onItemClick(@NonNull View view, @NonNull CharSequence tag) {
                addTag(tag);
            }
        });
        dialog.show();
    }

    /** Lets the user pick one of the existing tags. */
    public void showTagsDialog() {
        TagsDialog dialog = new TagsDialog(this);
        dialog.setOnTagClickListener(new BaseListAdapter.OnItemClickListener<CharSequence>() {
            @Override
            public void onItemClick(@NonNull View view, @NonNull CharSequence tag) {
                // This dialog is dismissed before the tag is inserted, so only one existing tag is
                // added per opening.
                dialog.dismiss();
                addTag(tag);
            }
        });
        dialog.show();
    }

    /**
     * Keyboard-row entry point that opens the insert menu, which applies the attachment limit.
     */
    public void selectAttachments(View view) {
        showInsertMenu();
    }

    /** Puts the current date and time in place of the selection. */
    public void insertDateTime(View view) {
        Editable editable = contentEditText.getEditableText();
        // Start and end are ordered and clamped to 0. A backwards selection from 10 to 4 replaces
        // 4 to 10, and a collapsed cursor at 7 inserts at 7. The text uses the default locale's
        // date-time format.
        int start = Math.max(0, Math.min(contentEditText.getSelectionStart(), contentEditText.getSelectionEnd()));
        int end = Math.max(0, Math.max(contentEditText.getSelectionStart(), contentEditText.getSelectionEnd()));
        editable.replace(start, end, java.text.DateFormat.getDateTimeInstance().format(new java.util.Date()));
    }

    /**
     * Both link entry points delegate to methods inherited from the base editor activity, passing
     * this activity and the editor; the note link also passes the current note.
     */
    public void createWebLink(View view) {
        editSelectedLink(this, contentEditText);
    }

    public void createNoteLink(View view) {
        insertLink(this, contentEditText, note);
    }
    // endregion

    public boolean canAddAttachment() {
        // Non-premium users may hold 1 tracked attachment. With 0, the check 1 > 0 passes; with 1
        // it fails, and the premium dialog opens before false is returned. Premium users are
        // compared with Integer.MAX_VALUE.
        int freeLimit = PremiumHelper.isPremium() ? Integer.MAX_VALUE : 1;
        boolean result = freeLimit > attachmentManager.size();
        if (!result) {
            new GetPremiumDialog(this).show();
        }
        return result;
    }

    public boolean isContentEmpty() {
        // The note is empty only when the editor text is empty and no attachment is tracked.
        // Convert, format, share and print do nothing for an empty note.
        return TextUtils.isEmpty(contentEditText.getEditableText()) && attachmentManager.isEmpty();
    }

    public abstract void onKeyboardVisibilityChanged(boolean visible);

    /**
     * Scrolls so the line holding the offset sits at the top. Offsets at or past the text length
     * are ignored. The editor must already have a layout.
     */
    public void scrollToOffset(int offset) {
        if (offset < contentEditText.length()) {
            Layout layout = contentEditText.getLayout();
            int line = layout.getLineForOffset(offset);
            int y = layout.getLineTop(line);
            nestedScrollView.scrollTo(0, y);
        }
    }

    public abstract void showLoading();

    public abstract void hideLoading();
    // endregion

    // region override

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Resumes the action that asked for the permission, matching the codes used in
        // showInsertMenu. Code 10026 opens the sketch screen with the note directory, as the
        // insert menu does.
        if (10022 == requestCode) {
            cameraHelper.takePhoto(this, 10022);
        } else if (10023 == requestCode) {
            cameraHelper.recordVideo(this, 10023);
        } else if (10024 == requestCode) {
            startAudioRecording();
        } else if (10026 == requestCode) {
            Intent intent = new Intent(this, SketchActivity.class);
            intent.putExtra("key_path", NoteFiles.getNoteDirectory(note).getAbsolutePath());
            startActivityForResult(intent, 1007);
        } else if (10001 == requestCode) {
            openFilePicker();
        }
    }

    /**
     * A denial is ignored and no message is shown.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        AppLog.logMessage(ExtendedActivity.TAG, "activity result, requestCode is " + requestCode + ", resultCode is " + resultCode);
        // Only RESULT_OK results are handled, so cancelling the camera or picker changes nothing.
        // Code 10025 hands the chosen Uri to the drawer's export. Every other code goes to
        // handleActivityResult, whose failures are logged instead of thrown.
        if (Activity.RESULT_OK == resultCode) {
            if (10025 == requestCode) {
                Uri fileUri = data.getData();
                if (!EmptyUtils.isNull(fileUri)) {
                    noteDrawer.exportNote(fileUri);
                }
            } else {
                try {
                    handleActivityResult(requestCode, data);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The floating button switches the editor into edit mode by making it focusable, showing
        // the cursor and enabling links. Span clicks test these same focus flags.
        if (v == fab) {
            AppSettings.performHapticFeedback(v);
            fab.hide();
            contentEditText.setFocusable(true);
            contentEditText.setFocusableInTouchMode(true);
            contentEditText.setCursorVisible(true);
            contentEditText.setLinksClickable(true);
        } else if (v == contentEditText) {
            // On API levels below 26, a tap on the editor refreshes styles.
            if (Build.VERSION.SDK_INT < 26) {
                contentEditText.refreshStyles();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init views
        View mainView = LayoutInflater.from(this).inflate(R.layout.activity_editor, null);
        // note must be read before initViews, which builds the drawer and camera helper from its
        // directory. initViews failures are logged, so the screen still opens.
        setContentView(mainView);

        // init data
        note = (NoteEntity) getIntent().getSerializableExtra("key_note_entity");
        searchKeywords = getIntent().getStringExtra("key_keywords");
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        // register event bus
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_editor, menu);
        setupMenuItems(menu.findItem(R.id.action_scroll_previous),
                menu.findItem(R.id.action_scroll_next),
                menu.findItem(R.id.action_preview),
                menu.findItem(R.id.action_share));
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The keyboard toolbar and attachment list are cleared. Then the event bus registration
        // from onCreate and the span listener on the shared SpanMovementMethod are removed.
        keyboardHelper.clear();
        attachmentManager.clear();

        // remove listeners
        EventBus.getDefault().unregister(this);
        SpanMovementMethod.getInstance().removeListener(spanActionListener);

    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Opening the overflow menu hides the keyboard first.
        KeyboardUtils.hideKeyboard(this);
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Runs on the main thread. Only "modify_note" events about the same note, as judged by
     * NoteComparator, reach updateNote.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent ref) {
        if ("modify_note".equals(ref.getName())) {
            NoteEntity updatedNote = ref.getNote();
            if (NoteComparator.isSameNote(updatedNote, note)) {
                updateNote(updatedNote);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (R.id.action_scroll_previous == id) {
            // Previous and next ask the search helper for the neighbouring highlight and scroll to
            // it.
            int newOffset = searchHelper.previousHighlight(contentEditText.getEditableText());
            scrollToOffset(newOffset);
        } else if (R.id.action_scroll_next == id) {
            int newOffset = searchHelper.nextHighlight(contentEditText.getEditableText());
            scrollToOffset(newOffset);
        } else if (R.id.action_preview == id) {
            AsyncTaskRunner.executeTask(new BackgroundTask<NoteEntity>() {
                @Override
                public NoteEntity doInBackground() {
                    // The field's own note object receives the editor content, not a copy, before
                    // it is shown in the PreviewDialog.
                    NoteEntity noteEntity = note;
                    NoteActions.setContent(noteEntity, contentEditText.getEditableText());
                    return noteEntity;
                }
            }, new TaskCallback<NoteEntity>() {
                @Override
                public void onStart() {
                    showProgressDialog();
                }

                @Override
                public void onResult(NoteEntity result) {
                    dismissProgressDialog();
                    PreviewDialog markedPreviewDialog = new PreviewDialog(EditorActivity.this, 0);
                    markedPreviewDialog.setNote(result);
                    markedPreviewDialog.show();
                }
            });
        } else if (R.id.action_information == id) {
            noteDrawer.openDrawer();
        } else if (R.id.action_extended_keyboard == id) {
            startActivityForResult(new Intent(this, ExtendedKeyboardActivity.class), 1011);
        } else if (R.id.action_convert == id) {
            if (PremiumHelper.isPremium()) {
                if (!isContentEmpty()) {
                    showConvertMenu();
                }
            } else {
                PremiumHelper.showPremiumDialog(this);
            }
        } else if (R.id.action_format == id) {
            if (!isContentEmpty()) {
                showFormatMenu();
            }
        } else if (R.id.action_trash == id) {
            // Trash marks the note and leaves the screen through onBackPressed.
            note.setTrashed(true);
            onBackPressed();
        } else if (R.id.action_search == id) {
            // Search toggles the bar. Closing fades it out. Opening makes it visible with the
            // saved keywords, puts the cursor at their end and shows the keyboard once the fade
            // ends.
            if (searchEditText.getVisibility() == View.VISIBLE) {
                AnimationUtils.fadeOut(searchEditText, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        searchEditText.setVisibility(View.GONE);
                    }
                });
            } else {
                AnimationUtils.fadeIn(searchEditText, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        KeyboardUtils.showKeyboard(searchEditText);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        searchEditText.setVisibility(View.VISIBLE);
                        searchEditText.setText(searchKeywords);
                        searchEditText.setSelection(TextUtils.isEmpty(searchKeywords) ? 0 : searchKeywords.length());
                    }
                });
            }
        } else if (R.id.action_share == id) {
            if (!isContentEmpty()) {
                // Share records the editor width in EditorSettings before sharing.
                EditorSettings.setEditorWidth(contentEditText.getWidth());
                EditorDialogs.shareNote(this, note);
            }
        } else if (R.id.action_print == id) {
            // Print, like convert, needs premium; otherwise the premium dialog opens. Print calls
            // showLoading before generating the PDF.
            if (PremiumHelper.isPremium()) {
                if (!isContentEmpty()) {
                    showLoading();
                    PdfGenerator.printNote(this, note);
                }
            } else {
                PremiumHelper.showPremiumDialog(this);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Preview shows only in markdown mode. Previous and next show only while the search bar is
        // visible and highlights exist. onStart and the search watcher invalidate the menu so this
        // runs again.
        menu.findItem(R.id.action_preview).setVisible(AppSettings.isMarkdownModeEnabled());
        if (searchEditText.getVisibility() == View.VISIBLE) {
            boolean hasSpans = searchHelper.hasHighlights(contentEditText.getEditableText());
            menu.findItem(R.id.action_scroll_previous).setVisible(hasSpans);
            menu.findItem(R.id.action_scroll_next).setVisible(hasSpans);
        } else {
            menu.findItem(R.id.action_scroll_previous).setVisible(false);
            menu.findItem(R.id.action_scroll_next).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper turns the raw result into onPermissionsGranted or onPermissionsDenied
        // on this activity.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (!EmptyUtils.isNull(savedInstanceState)) {
            if (savedInstanceState.containsKey("key_camera_helper")) {
                // The restored cameraHelper replaces the one built in initViews. It keeps the
                // source and output files of a capture or crop that started before the activity
                // was recreated.
                cameraHelper = savedInstanceState.getParcelable("key_camera_helper");
            }
            if (savedInstanceState.containsKey("key_note_entity")) {
                updateNote((NoteEntity) savedInstanceState.getSerializable("key_note_entity"));
                if (savedInstanceState.containsKey("key_selection_start") && savedInstanceState.containsKey("key_selection_end")) {
                    final int start = savedInstanceState.getInt("key_selection_start");
                    final int end = savedInstanceState.getInt("key_selection_end");
                    // The selection is restored from an idle handler once the main queue is idle.
                    // The handler removes itself, so it runs once. A bad range is logged. When
                    // both offsets are above 0, the keyboard and its toolbar reopen, so a saved
                    // cursor at 0 leaves the keyboard closed.
                    Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            Looper.getMainLooper().getQueue().removeIdleHandler(this);
                            try {
                                contentEditText.setSelection(start, end);
                            } catch (Exception e) {
                                AppLog.logException(e);
                            } finally {
                                if (start > 0 && end > 0) {
                                    keyboardHelper.onShow();
                                    KeyboardUtils.showKeyboard(contentEditText);
                                }
                            }
                            return true;
                        }
                    });
                }
            }
            // The bundle is emptied after its values have been read.
            savedInstanceState.clear();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the note, camera helper and selection that onRestoreInstanceState reads back.
        outState.putSerializable("key_note_entity", note);
        outState.putParcelable("key_camera_helper", cameraHelper);
        outState.putInt("key_selection_start", contentEditText.getSelectionStart());
        outState.putInt("key_selection_end", contentEditText.getSelectionEnd());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes menu item visibility each time the screen starts.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The drawer updates its layout whenever window focus changes.
        noteDrawer.updateLayout();
    }
    // endregion
}
