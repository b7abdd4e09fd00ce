/*
 * Edits a stored note: it loads the note's text into the editor with tag, attachment, code and
 * link spans, then writes edits back into the note entity. Content loads on the first animation
 * frame after creation. A fade animation then reveals the search box and chooses editable or
 * read-only mode. Edits flow back through showLoading, which compares images and text with the
 * note, refreshes the modification time when they differ and hands the text to NoteActions. The
 * periodic task, the back key and tag changes all act on the shared note field.
 */
package com.telvira.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.view.View;
import android.widget.TextView;

import app.event.MessageEvent;
import app.log.AppLog;
import app.notes.text.FolderManager2;
import app.notes.text.NoteActions;
import app.util.KeyboardUtils;
import app.text.span.LinkDetector;
import app.span.tag.TagDetector;
import app.span.tag.TagListener;

import app.settings.AppSettings;
import com.telvira.android.attachment.AttachmentDetector;
import com.telvira.android.attachment.AttachmentUtils;
import com.telvira.android.base.ExtendedActivity;
import app.editor.RepeatingTask;
import com.telvira.android.edit.style.AttachmentSpan;
import com.telvira.android.edit.style.ExtendedCodeSpan;
import com.telvira.android.edit.style.FolderSpan;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.export.TextPackExporter;
import app.util.StringUtil;
import com.telvira.android.service.NoteSynchronize;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Editor for stored notes. Changes are saved periodically (while the autosave setting is on), on
 * back press and through showLoading, and a sync service starts on finish.
 */
public class InternalEditorActivity extends EditorActivity {

    /**
     * Runs the autosave check. It is started in onStart only when the setting is on, stopped in
     * onStop and released in onDestroy, so it does not run while the activity is stopped.
     */
    private RepeatingTask autoSaveTask;
    private FolderManager2 dataManager;
    private TagListener tagListener;

    public InternalEditorActivity(){
        this.autoSaveTask = new RepeatingTask(new Runnable() {
            @Override
            public void run() {
                // Autosave acts only in editing mode; when the editor is read-only, both focus
                // flags are off and the text cannot have been changed.
                if(contentEditText.isFocusable() && contentEditText.isFocusableInTouchMode()){
                    try {
                        // Compares the stored text with the editor contents, so an unchanged note
                        // skips the write entirely.
                        if(StringUtil.equalsIgnoreEmpty(note.getText(), contentEditText.getEditableText())){
                            AppLog.logMessage(ExtendedActivity.TAG, "text not change...");
                        } else {
                            if(!note.isTrashed()){
                                // showLoading first copies the editor state into the note, so the
                                // bundle written next holds the current text; trashed notes are
                                // not written.
                                showLoading();
                                TextPackExporter.writeNoteBundle(note);
                            }
                        }
                    } catch (Exception e1){
                        // A failure in a run is logged and not rethrown.
                        AppLog.logException(e1);
                    }
                }
            }
        }, 3000);
        this.dataManager = FolderManager2.getInstance();
        // Keeps folder membership in step with tag spans typed or deleted in the text, and posts a
        // bus event carrying the note and the folder.
        this.tagListener = new TagListener() {
            @Override
            public void onTagRemoved(FolderSpan span) {
                FolderEntity category = span.getFolder();
                dataManager.removeNoteFromFolder(category, note);
                EventBus.getDefault().post(new MessageEvent("remove_tag", note, category));
            }

            @Override
            public void onTagAdded(FolderSpan span) {
                FolderEntity entity = span.getFolder();
                dataManager.addNoteToFolder(entity, note);
                EventBus.getDefault().post(new MessageEvent("find_tag", note, entity));
            }
        };
    }

    private AnimatorSet createFadeAnimator() {
        // Fades the search box from 0 to 1 only when search keywords exist; with none, alpha stays
        // 0 and the duration below is 0, so the end listener still runs at once and sets the edit
        // mode.
        ObjectAnimator hide = ObjectAnimator.ofFloat(searchEditText, View.ALPHA, 0.f, !TextUtils.isEmpty(searchKeywords) ? 1.f : 0.f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if(!TextUtils.isEmpty(searchKeywords)){
                    searchEditText.setVisibility(View.VISIBLE);
                    searchEditText.setText(searchKeywords, TextView.BufferType.NORMAL);
                    // Places the cursor after the keywords, so keywords of length 4 put it at
                    // index 4.
                    searchEditText.setSelection(searchKeywords.length());
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // An intent asking for edit mode wins over the lock setting, and it also opens the
                // keyboard with the cursor at the end of the text.
                if(getIntent().getBooleanExtra("key_editable", false)){
                    // Make note be editable.
                    fab.hide();
                    contentEditText.setFocusable(true);
                    contentEditText.setFocusableInTouchMode(true);
                    contentEditText.setCursorVisible(true);
                    contentEditText.setSelection(contentEditText.length());
                    KeyboardUtils.showKeyboard(contentEditText);
                } else {
                    // Without that extra, the editor lock setting chooses between read-only with
                    // the button shown, and editable without raising the keyboard.
                    if(AppSettings.isEditorLockEnabled()){
                        // Make note not be editable.
                        fab.show();
                        // Clearing both focus flags also makes autosave and keyboard handling
                        // skip, since both check these flags.
                        contentEditText.setFocusable(false);
                        contentEditText.setFocusableInTouchMode(false);
                        contentEditText.setCursorVisible(false);
                    } else {
                        // Keep in editing mode.
                        fab.hide();
                        contentEditText.setFocusable(true);
                        contentEditText.setFocusableInTouchMode(true);
                        contentEditText.setCursorVisible(true);
                    }
                }
            }
        });
        animatorSet.playTogether(hide);
        return animatorSet.setDuration(TextUtils.isEmpty(searchKeywords) ? 0 : 300);
    }

    @Override
    public void showLoading() {
        // The same Editable is used for every comparison and is passed to NoteActions.updateNote
        // in finally, so the text is stored even if an image or folder step throws.
        Editable newText = contentEditText.getEditableText();
        try {
            // Rebuilds the attachment list from the spans in the current text before comparing it
            // with the note's images.
            attachmentManager.loadFromSpans(newText);
            // Images.
            boolean firstEquals = attachmentManager.hasSameImages(note);
            AppLog.logMessage(ExtendedActivity.TAG, "is attachments equals? " + firstEquals);
            if(!firstEquals){
                note.setImages(attachmentManager.joinNames());
                note.setModificationDate(System.currentTimeMillis());
                note.setEntityTag("");
            }
            String text = String.valueOf(newText);

            // Content.
            if(TextUtils.isEmpty(text)) {
                // Empty text also removes the note from every folder.
                setAnimateResult(false);
                FolderManager2.getInstance().removeNoteFromAllFolders(note);
            }
            // Text is compared separately from images, so either kind of change alone sets the
            // modification time to now and clears the entity tag.
            boolean secondEquals = StringUtil.equalsIgnoreEmpty(text, note.getText());
            AppLog.logMessage(ExtendedActivity.TAG, "is text equals? " + secondEquals);
            if(!secondEquals){
                note.setModificationDate(System.currentTimeMillis());
                note.setEntityTag("");
            }
        } catch (Exception e1){
            AppLog.logException(e1);
        } finally {
            NoteActions.updateNote(note, newText);
        }
    }

    @Override
    public void hideLoading() {
        // Copies the current editor contents into the note without the image and date checks done
        // in showLoading.
        NoteActions.setContent(note, contentEditText.getEditableText());
    }

    @Override
    public void finish() {
        // The sync service gets the note as it stands at this point; the back press path saves it
        // before calling finish.
        super.finish();
        Intent serviceIntent = new Intent(this, NoteSynchronize.class);
        serviceIntent.putExtra("key_note_entity", note);
        startService(serviceIntent);
    }

    @Override
    public void setContent(Editable text) {
        // Empty or null text clears the editor as a plain buffer and skips the tag work; the
        // attachment handling below still runs on the empty editable.
        if(TextUtils.isEmpty(text)){
            contentEditText.setText("", TextView.BufferType.NORMAL);
        } else {
            // Adjust tag span first.
            TagDetector tagDetector = contentEditText.getTagDetector();
            // Tag spans are first made to match the note's stored folders, then detected in the
            // text, and the search keywords are highlighted, all before the text reaches the view.
            tagDetector.syncTagsWithFolders(text, dataManager.getFoldersOfNote(note));
            tagDetector.detectTags(text);
            // Now highlight the search keyword.
            tagDetector.highlightSearch(text, searchKeywords);
            contentEditText.setText(text, TextView.BufferType.EDITABLE);
        }

        // Reads back the view's own Editable, since the span updates below must act on the text
        // being shown.
        Editable editable = contentEditText.getEditableText();

        // Refresh attachment span at first.
        attachmentManager.loadAttachments(note);
        // Names of attachments the note lists but whose spans are absent from the text.
        List<String> imagesLost = attachmentManager.getNamesExcludingSpans(editable);
        AttachmentDetector detector = new AttachmentDetector(note);
        CharacterStyle[] characterStyles = editable.getSpans(0, editable.length(), CharacterStyle.class);
        for(CharacterStyle span : characterStyles){
            AppLog.logMessage(ExtendedActivity.TAG, "current span is " + span.getClass().getName());
            if(span instanceof AttachmentSpan){
                // Existing attachment spans are rebound to this note and view, and code spans
                // receive the editor's current layout.
                detector.updateSpan(contentEditText, (AttachmentSpan) span);
            } else if(span instanceof ExtendedCodeSpan){
                ExtendedCodeSpan codeSpan = (ExtendedCodeSpan) span;
                codeSpan.setLayout(contentEditText.getLayout());
            }
        }

        // Missing attachments are reinserted only when their file still exists; the others are
        // logged and left out.
        for(String path : imagesLost){
            File file = AttachmentUtils.resolveAttachmentFile(note, path);
            boolean exists = file.exists();
            AppLog.logMessage(ExtendedActivity.TAG, "current lost attachment is " + path + ", and exists? " + exists);
            if(exists){
                detector.insertAttachment(contentEditText, file.getAbsolutePath());
            }
        }

        // Links are detected last, after attachment insertion has changed the text.
        LinkDetector.linkify(editable);

        // Set to true when content has been set, so that the note can be saved when exiting.
        isFlagSet = true;
    }

    @Override
    public void updateNote(NoteEntity entity) {
        this.note = entity;
        try {
            // If loading throws, setContent never runs and this call leaves isFlagSet unchanged.
            setContent(NoteActions.loadEditable(entity));
        } catch (Exception e1){
            AppLog.logException(e1);
        }
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        // Acts only in editing mode: the editor is enabled only while the keyboard shows, and tag
        // detection is switched on when the keyboard appears.
        if(contentEditText.isFocusableInTouchMode() && contentEditText.isFocusable()){
            contentEditText.setEnabled(visible);
            keyboardHelper.setKeyboardVisible(visible);

            if(visible){
                contentEditText.getTagDetector().setEnabled(true);
                contentEditText.requestFocus();
                keyboardHelper.onShow();
            } else {
                keyboardHelper.hide();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the back press without saving.
        if(noteDrawer.isDrawerOpen()){
            noteDrawer.closeDrawer();
        } else {
            KeyboardUtils.hideKeyboard(contentEditText);
            // Until setContent has finished at least once, a back press only hides the keyboard;
            // it neither saves nor finishes.
            if(isFlagSet){
                // The note is saved before its state is checked. An empty note goes to the trash
                // (NoteActions.moveToTrash); empty or trashed notes are posted as deleted, and all
                // others as modified.
                showLoading();
                if(note.isEmpty() || note.isTrashed()){
                    if(note.isEmpty()){
                        NoteActions.moveToTrash(note);
                    }
                    EventBus.getDefault().post(new MessageEvent("delete_note", note));
                } else {
                    EventBus.getDefault().post(new MessageEvent("modify_note", note));
                }
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading waits for the next animation frame after the base onCreate. The fade animator
        // starts only after updateNote, so its end listener sets the mode on loaded content.
        contentEditText.postOnAnimation(new Runnable() {
            @Override
            public void run() {
                try {
                    updateNote(note);
                    createFadeAnimator().start();
                } catch (Exception e1){
                    AppLog.logException(e1);
                }
            }
        });

        // Tag span.
        contentEditText.getTagDetector().addListener(tagListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        autoSaveTask.release();
        // Unregisters the tag listener added in onCreate.
        contentEditText.getTagDetector().removeListener(tagListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(AppSettings.isEditorAutomaticallySaveEnabled()){
            // The setting is read at each start, so a change takes effect the next time the
            // activity starts.
            autoSaveTask.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        autoSaveTask.stop();
    }
}
