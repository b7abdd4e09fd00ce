/*
 * Builds the editor's two pop-up menus, each a MenuDialog filled through a TextItemAdapter with
 * localized labels. Each click listener first dismisses the dialog, then compares the clicked
 * label with the same string resources to pick an action. The tag menu either starts HomeActivity
 * with the span's folder as an extra, or cuts the span's text out of the editor and rescans the
 * tags. The share menu either hands the note text to a share intent, or renders the note to a JPEG
 * in a background task and shares the resulting file from the callback.
 */
package com.telvira.android.component;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.view.View;

import com.telvira.android.R;
import com.telvira.android.activity.HomeActivity;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.edit.style.FolderSpan;
import com.telvira.android.entity.NoteEntity;
import com.telvira.android.export.ImageGenerator;
import com.telvira.android.view.ExtendedEditText;

import java.io.File;

import app.adapter.TextItemAdapter;
import app.dialog.MenuDialog;
import app.span.tag.TagDetector;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.util.FileNameUtils;
import app.util.IntentUtils;
import app.util.NoteFiles;

/**
 * The editor's menus for a tapped #tag and for sharing the note. Entries are matched back by
 * their localized label, ignoring case.
 */
public class EditorDialogs {

    /**
     * Open shows the tag's notes; remove deletes the tag from the text, and the detector then
     * takes the note out of the tag.
     */
    public static void showTagMenu(final Activity activity, final ExtendedEditText editText, final TagDetector tagDetector, final NoteEntity note, final FolderSpan span) {
        final MenuDialog menuDialog = new MenuDialog(activity);
        // The title is "#" plus the folder name, so a folder named "work" is shown as "#work".
        menuDialog.setTitle("#" + span.getFolder().getName());
        BaseListAdapter adapter = new TextItemAdapter(activity, R.layout.item_menu);
        adapter.add(activity.getString(R.string.open));
        adapter.add(activity.getString(R.string.remove));
        adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClick(View view, String s) {
                menuDialog.dismiss();
                // Actions are chosen by label text, so the open and remove strings must differ. A
                // label that matches neither does nothing.
                if (activity.getString(R.string.open).equalsIgnoreCase(s)) {
                    Intent intent = new Intent(activity, HomeActivity.class);
                    // The folder travels as an extra under "key_folder_entity", and the started
                    // screen has to read that same key.
                    intent.putExtra("key_folder_entity", span.getFolder());
                    activity.startActivity(intent);
                } else if (activity.getString(R.string.remove).equalsIgnoreCase(s)) {
                    Editable editable = editText.getEditableText();
                    // Span positions are read at click time, so edits made while the menu was open
                    // are taken into account. If the span is no longer in the text, both positions
                    // are -1.
                    int start = editable.getSpanStart(span);
                    int end = editable.getSpanEnd(span);
                    // This skips a detached or empty span. For example, start 10 and end 15
                    // deletes five characters, while start -1 deletes nothing.
                    if (start >= 0 && end > start) {
                        editable.delete(start, end);
                        // The rescan runs on the edited Editable, so the detector sees the text
                        // without the deleted tag.
                        tagDetector.detectTags(editable);
                    }
                }
            }
        });
        menuDialog.setAdapter(adapter);
        menuDialog.show();
    }

    /**
     * Shares the note as plain text, or as an image of the note drawn at the editor's width.
     */
    public static void shareNote(final Activity activity, final NoteEntity note) {
        final MenuDialog menuDialog = new MenuDialog(activity);
        menuDialog.setTitle(activity.getString(R.string.share));
        BaseListAdapter adapter = new TextItemAdapter(activity, R.layout.item_menu);
        adapter.add(activity.getString(R.string.plain_text));
        adapter.add(activity.getString(R.string.image));
        adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClick(View view, String s) {
                menuDialog.dismiss();
                if (activity.getString(R.string.plain_text).equalsIgnoreCase(s)) {
                    IntentUtils.shareText(activity, note.getText());
                } else if (activity.getString(R.string.image).equalsIgnoreCase(s)) {
                    // Rendering and writing the image run off the main thread, and sharing waits
                    // for the file to reach onResult.
                    AsyncTaskRunner.executeTask(new BackgroundTask<File>() {
                        @Override
                        public File doInBackground() {
                            // The image goes into the notes cache directory, under a name
                            // FileNameUtils builds from the note and the "jpg" extension.
                            File file = new File(NoteFiles.getCacheDir(), FileNameUtils.buildFileName(note, "jpg"));
                            return ImageGenerator.exportNoteToImage(activity, note, file);
                        }
                    }, new TaskCallback<File>() {
                        @Override
                        public void onResult(File file) {
                            // Shares the File that the exporter returned from doInBackground.
                            IntentUtils.shareFile(activity, file);
                        }
                    });
                }
            }
        });
        menuDialog.setAdapter(adapter);
        menuDialog.show();
    }
}
