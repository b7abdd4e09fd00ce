/*
 * A dialog fragment that edits one note. Users can add camera or keyboard-committed attachments
 * and save the note into a chosen folder. They can also switch to a paged list of that folder's
 * notes and prepend or append the current text into another note. setNote must be called before
 * the dialog is shown, and the folder is restored from a saved preference in onCreate. Only one of
 * the content pane (scrollView) and the notes list (notesRecycler) is visible at a time, and the
 * positive button reads save or edit to match. Database and file work runs through
 * AsyncTaskRunner, and its callbacks update the views, post events, and dismiss the dialog.
 */
package app.dialog;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputContentInfo;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.telvira.android.R;
import com.telvira.android.activity.EditorActivity;
import com.telvira.android.attachment.AttachmentDetector;
import com.telvira.android.attachment.AttachmentUtils;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.edit.keyboard.ExtendedInputConnection;
import com.telvira.android.edit.keyboard.FormatKeypad;
import com.telvira.android.edit.style.ExtendedAttachmentSpan;
import com.telvira.android.edit.style.ExtendedDrawableSpan;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.helper.CameraHelper;
import com.telvira.android.view.ExtendedEditText;

import app.adapter.NoteAdapter3;
import app.animation.ExpandArrowDrawable;
import app.base.BaseDialogFragment;
import app.base.BaseModel;
import app.event.MessageEvent;
import app.util.PreferenceUtils;
import app.paint.TextPaintUtils;
import app.log.AppLog;
import app.note.query.NoteQueryHelper;
import app.notes.text.EditorSettings;
import app.notes.text.FolderManager;
import app.notes.text.NoteActions;
import app.notes.text.ThemeUtils;
import app.popup.DoneAnimationPopup;
import app.popup.FolderPopup;
import app.settings.AppSettings;
import app.settings.PermissionHelper;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.editable.EditableFactory;
import app.util.BackgroundHelper;
import app.util.DeviceUtils;
import app.util.KeyboardUtils;
import app.util.NoteFiles;
import app.util.ViewHelper;
import app.util2.EmptyUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

public class NoteEditDialog extends BaseDialogFragment implements PermissionHelper.PermissionCallback, View.OnClickListener {

    private View rootView;
    private CameraHelper cameraHelper;
    private TextView titleView;
    private ImageView cameraButton;
    private TextView discardButton;
    private TextView saveButton;
    private NestedScrollView scrollView;
    private ExtendedEditText contentEdit;
    /**
     * Package-visible so the prepend and append callbacks can refresh a changed row.
     */
    NoteAdapter3 notesAdapter;
    private RecyclerView notesRecycler;
    private ExpandArrowDrawable iconHelper;
    private TextView neutralButton;
    private FormatKeypad extendedKeyboard;
    private NoteQueryHelper noteLoader = new NoteQueryHelper();
    /**
     * Starts as the last selected folder and is replaced by the folder popup. A null folder is
     * saved with folder id Long.MAX_VALUE.
     */
    private FolderEntity folder;
    private NoteEntity note;
    private boolean editable;
    /**
     * Zero-based index of the last requested page, reset to 0 whenever the list is reloaded from
     * the top.
     */
    private int pageIndex;
    /**
     * True when the last loaded page was full, so the scroll listener may request the next one.
     */
    private boolean hasMorePages;
    /**
     * Passes each scroll state to the adapter's menu mode and redraws every row once scrolling
     * stops. When the list cannot scroll further down and another page may exist, it requests the
     * next page.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            notesAdapter.setMenuMode(newState);
            if (RecyclerView.SCROLL_STATE_IDLE == newState) {
                notesAdapter.notifyDataSetChanged();
            }
            if (!recyclerView.canScrollVertically(1) && hasMorePages) {
                // Cleared until the requested page arrives, so only one page is requested at a time.
                hasMorePages = false;
                loadNotes(++pageIndex);
            }
        }
    };
    // Copies content committed by the keyboard into the note and inserts it as attachments
    private ExtendedInputConnection.ContentCommitListener inputContentListener = new ExtendedInputConnection.ContentCommitListener() {
        @Override
        public void onCommitContent(InputContentInfo contentInfo, int flags, Bundle opts) {
            // The import runs off the main thread and yields a map whose values are file paths
            // inside the note's storage.
            AsyncTaskRunner.execute(new BackgroundTask() {
                @Override
                public Map doInBackground() {
                    return AttachmentUtils.importAttachments(context, note, contentInfo.getContentUri());
                }
            }, new TaskCallback() {
                @Override
                public void onError() {
                    // Failures inside the permission request are only logged so the commit
                    // callback never throws.
                    try {
                        contentInfo.requestPermission();
                    } catch (Exception exception) {
                        AppLog.logException(exception);
                    }
                }

                @Override
                public void onSuccess(Object o) {
                    insertAttachments((Map) o);
                }

                public void insertAttachments(Map map) {
                    try {
                        AttachmentDetector attachmentDetector = new AttachmentDetector(note);
                        // A path is recorded in the note's attachment list and inserted at the
                        // editor only if its file exists, so missing entries are skipped silently.
                        for (Object key : map.keySet()) {
                            String path = (String) map.get(key);
                            File file = new File(path);
                            if (file.exists()) {
                                note.appendAttachment(file.getName());
                                attachmentDetector.insertAttachment(contentEdit, path);
                            }
                        }
                    } catch (Exception exception) {
                        AppLog.logException(exception);
                    } finally {
                        // The content permission is released in finally, after every path has been
                        // tried, even if an insertion threw.
                        try {
                            contentInfo.releasePermission();
                        } catch (Exception exception) {
                            AppLog.logException(exception);
                        }
                    }
                }
            });
        }
    };

    /**
     * Loads one page of the folder's unpinned notes in the background. Page 0 also places every
     * pinned note in front, so pins appear once at the top.
     */
    private void loadNotes(int page) {
        AsyncTaskRunner.execute(new BackgroundTask() {
            @Override
            public List doInBackground() {
                List list = noteLoader.listUnpinnedPage(folder, page);
                if (page == 0) {
                    List pins = noteLoader.listPinnedInFolder(folder);
                    if (pins.size() > 0) {
                        list.addAll(0, pins);
                    }
                }
                return list;
            }
        }, new TaskCallback() {
            // With nothing done here, hasMorePages stays false after a failed load, so paging
            // stops until the list is reloaded from page 0.
            @Override
            public void onError() {

            }

            @Override
            public void onSuccess(Object o) {
                showNotes((List) o);
            }

            // Page 0 replaces the adapter contents. Later pages are appended, and the list scrolls
            // just past the old end: with 30 rows loaded and 30 more arriving, it scrolls to
            // position 31.
            public void showNotes(List list) {
                if (page == 0) {
                    notesAdapter.replaceAll(list);
                    if (list.size() > 0) {
                        notesRecycler.scrollToPosition(0);
                    }
                } else {
                    int itemCount = notesAdapter.getItemCount();
                    notesAdapter.addAll(list);
                    if (list.size() > 0) {
                        notesRecycler.scrollToPosition(itemCount + 1);
                    }
                }
                // A full page of 30 means another may follow: 30 rows sets true, 29 sets false and
                // ends paging.
                hasMorePages = 30 <= list.size();
                BackgroundHelper.applyEmptyBackground(notesRecycler, notesAdapter.isEmpty());
            }
        });
    }

    /**
     * The menu items get no ids, so NoteMenuListener tells prepend from append by comparing
     * titles. The spannable is a copy of the editor taken when the row was tapped.
     */
    private void showNoteMenu(View anchor, NoteEntity targetNote, NoteEntity currentNote, Spannable originalSpannable) {
        PopupMenu popupMenu = new PopupMenu(ThemeUtils.wrapContext(context, R.style.PopupMenuStyle), anchor, Gravity.CENTER);
        popupMenu.setOnMenuItemClickListener(new NoteMenuListener(this, targetNote, originalSpannable, currentNote));
        popupMenu.getMenu().add(R.string.prepend);
        popupMenu.getMenu().add(R.string.append);
        popupMenu.show();
    }

    /**
     * Shows the folder picker under the title. Picking a different folder dismisses the popup, and
     * the dismiss listener then restores the arrow, retitles the dialog, and reloads page 0 if the
     * list is showing.
     */
    private void showFolderPopup() {
        final FolderPopup folderPopup = new FolderPopup(context, contentEdit.getWidth());
        folderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The title changes when the arrow animation starts, so the new folder name
                // appears together with the arrow.
                iconHelper.animateDownArrow(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        titleView.setText(folder.getName());
                        titleView.setCompoundDrawablesRelative(null, null, iconHelper.getDownArrow(), null);
                        if (notesRecycler.getVisibility() == View.VISIBLE) {
                            loadNotes(pageIndex = 0);
                        }
                    }
                });
            }
        });
        folderPopup.setItemListener(new BaseListAdapter.OnItemActionListener<FolderEntity>() {
            @Override
            public void onItemAction(View view, FolderEntity item) {
                selectFolder(view, item);
            }

            // Choosing the current folder returns early and leaves the popup open. Any other
            // choice is saved as the last selected folder before the popup is dismissed.
            public void selectFolder(View view, FolderEntity item) {
                if (BaseModel.equals(folder, item)) {
                    return;
                }
                PreferenceUtils.putLong("key_last_selected_folder_id", item.getId());
                folder = item;
                folderPopup.dismiss();
            }
        });
        folderPopup.showAsDropDown(titleView, 0, getResources().getDimensionPixelSize(R.dimen.dp_8));
        folderPopup.updateFolder(folder, true);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setNote(NoteEntity note) {
        this.note = note;
    }

    /**
     * Plays the done animation and dismisses the dialog 300 ms after it ends. The save path and
     * the prepend and append callbacks all finish through here.
     */
    final void showSavedAnimation() {
        DoneAnimationPopup animationPopup = new DoneAnimationPopup(context);
        animationPopup.setAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                contentEdit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissAllowingStateLoss();
                    }
                }, 300);
            }
        });
        animationPopup.showAtLocation(contentEdit, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onPermissionsDenied(int i, List<String> list) {

    }

    /**
     * The codes match those passed when permission was requested: 10024 resumes video recording
     * and 10023 resumes photo capture.
     */
    @Override
    public void onPermissionsGranted(int i, List<String> list) {
        if (10024 == i) {
            cameraHelper.recordVideo(getActivity(), 10024);
        } else if (10023 == i){
            cameraHelper.takePhoto(getActivity(), 10023);
        }
    }

    /**
     * Gives the window a rounded surface-colored background inset from the edges, with a vertical
     * inset of twice the elevation.
     */
    @Override
    public void applyInsetBackground(View windowBackground) {
        int colorAccent = ThemeUtils.getThemeValue(context, R.attr.colorSurface);
        int elevation = getResources().getDimensionPixelSize(R.dimen.dialog_elevation);
        int radius = getResources().getDimensionPixelSize(R.dimen.dialog_radius);
        windowBackground.setClipToOutline(true);
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // In landscape the side inset is half the width-height difference: on a 2400 by 1080
            // display each side is inset 660 px.
            int inset = Math.abs(displayMetrics.widthPixels - displayMetrics.heightPixels) / 2;
            windowBackground.setBackground(new InsetDrawable(createRoundedDrawable(colorAccent, radius), inset, elevation * 2, inset, elevation * 2));
        } else {
            // Integer division happens first, so an elevation of 10 gives a 15 px side inset,
            // while 5 gives 6, not 7.5.
            windowBackground.setBackground(new InsetDrawable(createRoundedDrawable(colorAccent, radius), elevation / 2 * 3, elevation * 2, elevation / 2 * 3, elevation * 2));
        }
        ViewCompat.setElevation(windowBackground, elevation);
    }

    /**
     * A dialog without a note is dismissed at once. Otherwise the camera helper is set up to write
     * into that note's directory, and the camera and result handlers rely on it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (EmptyUtils.isNull(note)) {
            dismissAllowingStateLoss();
        } else {
            cameraHelper = new CameraHelper(NoteFiles.getNoteDirectory(note).getAbsolutePath());
        }
    }

    /**
     * Only successful results are handled, and super is called only for them. The captured file is
     * attached only if it exists: video goes in as an attachment, a photo as an image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            if (10024 == requestCode) {
                File file = cameraHelper.getSourceFile();
                AppLog.logMessage(className, "camera file is " + file);
                if (file.exists()) {
                    note.appendAttachment(file.getName());
                    AttachmentDetector attachmentDetector = new AttachmentDetector(note);
                    attachmentDetector.insertAttachment(contentEdit, file.getAbsolutePath());
                }
            } else if (10023 == requestCode) {
                File file = cameraHelper.getSourceFile();
                AppLog.logMessage(className, "camera file is " + file);
                if (file.exists()) {
                    note.appendAttachment(file.getName());
                    AttachmentDetector attachmentDetector = new AttachmentDetector(note);
                    attachmentDetector.insertImage(contentEdit, file.getAbsolutePath());
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Creates the arrow drawables here because onCreateView already needs them for the title and
     * the neutral button.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        iconHelper = new ExpandArrowDrawable(context);
    }

    /**
     * Dispatches every click on the dialog's views, each identified by reference.
     */
    @Override
    public void onClick(View view) {
        if (view == titleView) {
            // The popup opens when the arrow animation starts, not when it ends, so it appears
            // without delay.
            iconHelper.animateRightArrow(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    titleView.setCompoundDrawablesRelative(null, null, iconHelper.getRightArrow(), null);
                    showFolderPopup();
                }
            });
        } else if (view == cameraButton) {
            PopupMenu popupMenu = new PopupMenu(ThemeUtils.wrapContext(context, R.style.PopupMenuStyle), cameraButton, Gravity.BOTTOM);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Item ids 0 and 1 are assigned when the menu is built below. Without camera
                    // permission the request is made with the same code, and onPermissionsGranted
                    // then starts the capture.
                    if (item.getItemId() == 0) {
                        // record video
                        KeyboardUtils.hideKeyboard(contentEdit);
                        FragmentActivity activity = getActivity();
                        if (PermissionHelper.hasPermissions(activity, Manifest.permission.CAMERA)) {
                            cameraHelper.recordVideo(getActivity(), 10024);
                        } else {
                            PermissionHelper.requestPermissions(activity, 10024, Manifest.permission.CAMERA);
                        }
                    } else if (item.getItemId() == 1) {
                        // take photo
                        KeyboardUtils.hideKeyboard(contentEdit);
                        FragmentActivity activity = getActivity();
                        if (PermissionHelper.hasPermissions(activity, Manifest.permission.CAMERA)) {
                            cameraHelper.takePhoto(getActivity(), 10023);
                        } else {
                            PermissionHelper.requestPermissions(activity, 10023, Manifest.permission.CAMERA);
                        }
                    }
                    return true;
                }
            });
            Menu menu = popupMenu.getMenu();
            menu.add(0, 0, 0, R.string.take_video);
            menu.add(0, 1, 0, R.string.take_photo);
            popupMenu.show();
        } else if (view == contentEdit) {
            KeyboardUtils.showKeyboard(contentEdit);
        } else if (view == neutralButton) {
            PopupMenu popupMenu = new PopupMenu(ThemeUtils.wrapContext(context, R.style.PopupMenuStyle), neutralButton, Gravity.TOP);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Item 0 is added hidden, so it is never picked.
                    if (item.getItemId() == 0) {
                        // extended keyboard
                    } else if (item.getItemId() == 1) {
                        // open
                        final SpannableStringBuilder openContent = new SpannableStringBuilder(contentEdit.getEditableText());
                        AsyncTaskRunner.execute(new BackgroundTask() {
                            @Override
                            public NoteEntity doInBackground() {
                                // Long.MAX_VALUE is the folder id stored when no folder is
                                // selected.
                                note.setFolderId(EmptyUtils.isNull(folder) ? Long.MAX_VALUE : folder.getId());
                                NoteEntity noteEntity = NoteActions.updateNote(note, openContent);
                                return noteEntity;
                            }
                        }, new TaskCallback() {
                            @Override
                            public void onError() {

                            }

                            @Override
                            public void onSuccess(Object o) {
                                openEditor((NoteEntity) o);
                            }

                            // The intent carries the dialog's own note, not the returned entity.
                            // The dialog is dismissed in finally even if the activity fails to
                            // start.
                            public void openEditor(NoteEntity noteEntity) {
                                try {
                                    Intent intent = new Intent(context, EditorActivity.class);
                                    intent.putExtra("key_note_entity", note);
                                    intent.putExtra("key_editable", true);
                                    intent.putExtra("key_animate_result", true);
                                    startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_out).toBundle());
                                } catch (Exception exception) {
                                    AppLog.logException(exception);
                                } finally {
                                    dismissAllowingStateLoss();
                                }
                            }
                        });
                    } else if (item.getItemId() == 2) {
                        // merge
                        int visibility = notesRecycler.getVisibility();
                        // Merge switches to the notes list only if it is hidden, loading page 0
                        // and relabeling the positive button so it returns to the editor.
                        if (View.INVISIBLE == visibility || View.GONE == visibility) {
                            loadNotes(pageIndex = 0);
                            scrollView.setVisibility(View.GONE);
                            notesRecycler.setVisibility(View.VISIBLE);
                            saveButton.setText(getString(R.string.edit));
                            extendedKeyboard.onInit();
                        }
                    }
                    return true;
                }
            });
            // Turns the arrow back when the menu closes, pairing with the collapse done when it
            // opens.
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    neutralButton.setCompoundDrawablesRelative(iconHelper.getCollapsedToExpanded(), null, null, null);
                    iconHelper.expand();
                }
            });
            Menu menu = popupMenu.getMenu();
            menu.add(0, 0, 0, R.string.extended_keyboard).setVisible(false);
            // Open is enabled only while the editor pane is showing, and merge only when the
            // editor has text.
            menu.add(1, 1, 0, R.string.open).setEnabled(scrollView.getVisibility() == View.VISIBLE);
            menu.add(1, 2, 0, R.string.merge).setEnabled(!TextUtils.isEmpty(contentEdit.getText()));
            MenuCompat.setGroupDividerEnabled(menu, true);
            popupMenu.show();
            neutralButton.setCompoundDrawablesRelative(iconHelper.getExpandedToCollapsed(), null, null, null);
            iconHelper.collapse();
        } else if (view == saveButton) {
            // While the list is showing, the positive button acts as edit and simply returns to
            // the editor pane.
            if (notesRecycler.getVisibility() == View.VISIBLE) {
                notesRecycler.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                saveButton.setText(getString(R.string.save));
                extendedKeyboard.refresh();
            } else {
                String text = String.valueOf(contentEdit.getText());
                if (TextUtils.isEmpty(text)) {
                    // Empty text is never saved; the editor shakes instead.
                    ViewHelper.shakeView(contentEdit);
                } else {
                    // Clicks are blocked until the save finishes so the note is not stored twice.
                    // They are re-enabled only on error, since success dismisses the dialog.
                    saveButton.setClickable(false);
                    note.setFolderId(EmptyUtils.isNull(folder) ? Long.MAX_VALUE : folder.getId());
                    note.setText(text);
                    note.setModificationDate(System.currentTimeMillis());
                    note.setDevice(DeviceUtils.getDeviceName());
                    final SpannableStringBuilder saveContent = new SpannableStringBuilder(contentEdit.getEditableText());
                    AsyncTaskRunner.execute(new BackgroundTask() {
                        @Override
                        public NoteEntity doInBackground() {
                            NoteEntity noteEntity = NoteActions.updateNote(note, saveContent);
                            return noteEntity;
                        }
                    }, new TaskCallback() {
                        @Override
                        public void onError() {
                            saveButton.setClickable(true);
                        }

                        @Override
                        public void onSuccess(Object o) {
                            handleNoteSaved((NoteEntity) o);
                        }

                        public void handleNoteSaved(NoteEntity noteEntity) {
                            // Posts the dialog's own note and folder rather than the returned
                            // entity.
                            postEvent(new MessageEvent("add_note", note, folder));
                            showSavedAnimation();
                        }
                    });
                }
            }
        } else if (view == discardButton) {
            // The note is purged on the main thread, and a second click is blocked while the
            // dialog closes.
            discardButton.setClickable(false);
            NoteActions.purgeNote(note);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View root = getView();
        // Waits for the next layout so the new orientation's display metrics are used. The
        // listener removes itself, so the background is reapplied only once per change.
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                root.removeOnLayoutChangeListener(this);
                applyInsetBackground(root);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the last chosen folder, defaulting the stored id to Long.MAX_VALUE when none
        // was saved.
        folder = FolderManager.getInstance().getFolderOrDefault(PreferenceUtils.getLong("key_last_selected_folder_id", Long.MAX_VALUE));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_editor, container, false);
        titleView = rootView.findViewById(R.id.tv_title);
        // iconHelper was created in onAttach. The folder must be non-null here because its name is
        // read.
        titleView.setCompoundDrawablesRelative(null, null, iconHelper.getRightArrow(), null);
        titleView.setText(folder.getName());
        titleView.setOnClickListener(this);

        cameraButton = rootView.findViewById(R.id.iv_primary_button);
        cameraButton.setImageResource(R.drawable.ic_take_photo);
        cameraButton.setVisibility(View.VISIBLE);
        cameraButton.setOnClickListener(this);

        neutralButton = rootView.findViewById(R.id.button_neutral);
        neutralButton.setCompoundDrawablesRelative(iconHelper.getExpandedToCollapsed(), null, null, null);
        neutralButton.setVisibility(View.VISIBLE);
        neutralButton.setOnClickListener(this);

        discardButton = rootView.findViewById(R.id.button_negative);
        discardButton.setText(R.string.discard);
        discardButton.setOnClickListener(this);

        saveButton = rootView.findViewById(R.id.button_positive);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(this);

        scrollView = rootView.findViewById(R.id.nested_scroll_view);

        contentEdit = rootView.findViewById(R.id.et_content);
        contentEdit.setOnClickListener(this);
        contentEdit.setEnabled(true);
        contentEdit.setFocusable(true);
        contentEdit.setFocusableInTouchMode(true);
        contentEdit.setLinksClickable(true);
        contentEdit.setLineSpacing(EditorSettings.getLineSpacing(), contentEdit.getLineSpacingMultiplier());
        contentEdit.setInputContentListener(inputContentListener);
        contentEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, EditorSettings.getTextSize(context));
        // Loads the note's stored text as an editable buffer so spans and keyboard edits can be
        // applied to it.
        contentEdit.setText(NoteActions.loadEditable(note), TextView.BufferType.EDITABLE);

        notesAdapter = new NoteAdapter3(context, R.layout.item_note_list);
        notesAdapter.setDateMode(0);
        notesAdapter.setCoverMode(AppSettings.getPreviewListImageStyle());
        notesAdapter.setSort(noteLoader.getSortField(), noteLoader.getSortOrder());
        notesAdapter.setHideMenu(true);
        notesAdapter.setClickListener(new BaseListAdapter.OnItemClickListener<NoteEntity>() {
            @Override
            public void onItemClick(View view, NoteEntity item) {
                showMenu(view, item);
            }

            public void showMenu(View view, NoteEntity item) {
                // Copies the current editor text when a row is tapped, so the menu action works on
                // what was shown at that moment.
                SpannableStringBuilder spannableString = new SpannableStringBuilder(contentEdit.getEditableText());
                showNoteMenu(view.findViewById(R.id.tv_date), item, note, spannableString);
            }
        });

        notesRecycler = rootView.findViewById(R.id.recycler_view_notes);
        notesRecycler.addOnScrollListener(scrollListener);
        notesRecycler.setItemAnimator(ViewHelper.createItemAnimator());
        notesRecycler.setLayoutManager(ViewHelper.createLinearLayoutManager(context));
        notesRecycler.setAdapter(notesAdapter);

        // The format keypad is bound to the editor. Merge and edit call onInit and refresh on it
        // when switching panes.
        extendedKeyboard = new FormatKeypad(context, rootView.findViewById(R.id.layout_extended_keyboard), contentEdit);
        extendedKeyboard.setTracking(true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clears the adapter before the view is torn down.
        notesAdapter.clear2();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] ints) {
        super.onRequestPermissionsResult(i, strings, ints);
        // Passes this dialog as the callback, so granted codes reach onPermissionsGranted above.
        PermissionHelper.onRequestPermissionsResult(i, strings, ints, this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextPaintUtils.configure(contentEdit.getPaint());
        // Sets the dialog height ratio to 0.65.
        setHeightRatio(0.65f);
        try {
            int margin = getResources().getDimensionPixelSize(R.dimen.item_margin);
            notesRecycler.setPaddingRelative(margin, margin, margin, margin);
        } catch (Exception exception) {
            AppLog.logException(exception);
        }
        // Posted so it runs after layout, when the scroll view's measured height is known. The
        // editor is given at least that height.
        contentEdit.post(new Runnable() {
            @Override
            public void run() {
                contentEdit.setMinimumHeight(scrollView.getMeasuredHeight());
                SpannableStringBuilder editable = EditableFactory.getInstance().newEditable();
                try {
                    editable.append(contentEdit.getEditableText());
                    AttachmentDetector attachmentDetector = new AttachmentDetector(note);
                    // Each image or attachment span gets its current start and end before being
                    // loaded, so the detector can place it in the live editor.
                    ReplacementSpan[] spans = editable.getSpans(0, editable.length(), ReplacementSpan.class);
                    for (ReplacementSpan span : spans) {
                        if (span instanceof ExtendedDrawableSpan) {
                            ExtendedDrawableSpan imageSpan = (ExtendedDrawableSpan) span;
                            imageSpan.setStart(editable.getSpanStart(imageSpan));
                            imageSpan.setEnd(editable.getSpanEnd(imageSpan));
                            attachmentDetector.loadImageSpan(contentEdit, imageSpan);
                        } else if (span instanceof ExtendedAttachmentSpan) {
                            ExtendedAttachmentSpan attachmentSpan = (ExtendedAttachmentSpan) span;
                            attachmentSpan.setStart(editable.getSpanStart(attachmentSpan));
                            attachmentSpan.setEnd(editable.getSpanEnd(attachmentSpan));
                            attachmentDetector.applyAttachmentSpan(contentEdit, attachmentSpan);
                        }
                    }
                } catch (Exception exception) {
                    AppLog.logException(exception);
                } finally {
                    // Runs even if loading a span threw: an empty note puts the caret at 0 and
                    // opens the keyboard.
                    if (TextUtils.isEmpty(editable)) {
                        Selection.setSelection(contentEdit.getText(), 0, 0);
                        KeyboardUtils.showKeyboard(contentEdit);
                    }
                }
            }
        });
    }
}
