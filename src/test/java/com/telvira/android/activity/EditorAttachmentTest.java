/*
 * Robolectric tests of the editor's attachments: renaming and reordering through the attachment
 * menu, recording audio, taking and cropping a photo, and saving a sketch to the gallery. Each
 * test opens InternalEditorActivity on a stored note and reaches private menus and fields by
 * reflection. It plays the camera, crop and sketch screens by writing their files and feeding
 * their results back. It then presses back and checks the note's images value, attachment file
 * names joined by semicolons. Images are loaded off the main thread, so awaitImage and the gallery
 * check poll with real sleeps while idling the main looper.
 */
package com.telvira.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.widget.EditText;
import android.widget.TextView;


import com.telvira.android.R;
import com.telvira.android.entity.NoteEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.edit.style.ExtendedAttachmentSpan;
import com.telvira.android.edit.style.ExtendedDrawableSpan;
import app.dialog.MenuDialog;
import app.dialog.RecordAudioDialog;
import app.dialog.RenameFileDialog;
import app.notes.text.NoteActions;
import app.util.NoteFiles;

/** Issue 16: the editor's attachment menus and recorder reach the files and the note's images. */
@RunWith(RobolectricTestRunner.class)
public class EditorAttachmentTest {

    /**
     * Moves the main looper one second of fake time forward so that posted and delayed main-thread
     * work runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static InternalEditorActivity open(NoteEntity note) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InternalEditorActivity.class).putExtra("key_note_entity", note);
        // Takes the editor through setup, visibility and window focus before the looper is run, so
        // it is ready to take clicks.
        InternalEditorActivity editor = Robolectric.buildActivity(InternalEditorActivity.class, intent).setup().visible().windowFocusChanged(true).get();
        idle();
        return editor;
    }

    /** A saved note with a line of text, open in the editor. */
    private static InternalEditorActivity openSavedNote() {
        NoteEntity note = new NoteEntity(System.currentTimeMillis());
        note.setText("x");
        // Stored before opening, so the editor works on a note that already has a database row.
        NoteActions.saveNote(note);
        return open(note);
    }

    private static File attach(NoteEntity note, String name) throws Exception {
        // The file goes in the note's attachment directory and is created there before its name is
        // recorded on the note. The directory may not exist yet, hence mkdirs. createNewFile
        // returns false for a file that already exists, so a leftover file fails the test here.
        File file = new File(NoteFiles.getAttachmentDirectory(note), name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        note.appendAttachment(name);
        return file;
    }

    private static Object spanOf(InternalEditorActivity editor, String name) {
        Editable text = editor.contentEditText.getEditableText();
        // The first attachment span whose path ends with the name. Matching by suffix lets ".mp3"
        // find a recording whose full name the test does not know. No match throws AssertionError.
        for (ExtendedAttachmentSpan span : text.getSpans(0, text.length(), ExtendedAttachmentSpan.class)) {
            if (span.getPath().endsWith(name)) {
                return span;
            }
        }
        throw new AssertionError("no span for " + name);
    }

    /** Lets Glide decode the image on its threads and the main looper insert it; returns its span. */
    private static ExtendedDrawableSpan awaitImage(InternalEditorActivity editor) throws InterruptedException {
        // Up to 500 rounds of 10 ms of real sleep, about five seconds. Each round idles the main
        // looper so that results posted from worker threads are applied, and the first image span
        // found is returned.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Editable text = editor.contentEditText.getEditableText();
            ExtendedDrawableSpan[] spans = text.getSpans(0, text.length(), ExtendedDrawableSpan.class);
            if (spans.length > 0) {
                return spans[0];
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no image inserted");
    }

    /** Opens the attachment menu for the span and clicks the item with the given text. */
    @SuppressWarnings("unchecked")
    private static void clickAttachmentMenu(InternalEditorActivity editor, Object span, int item) throws Exception {
        // showAttachmentMenu is declared on EditorActivity, so it is looked up there rather than
        // on the subclass, then made accessible and called on this editor to put up the menu
        // dialog.
        Method show = EditorActivity.class.getDeclaredMethod("showAttachmentMenu", ExtendedAttachmentSpan.class);
        show.setAccessible(true);
        show.invoke(editor, span);
        clickMenu(editor, item);
    }

    /** Clicks the item with the given text in the menu on screen. */
    private static void clickMenu(InternalEditorActivity editor, int item) throws Exception {
        // The newest dialog is taken to be the menu just shown. Its private adapter is read by
        // reflection to reach the items.
        MenuDialog menu = (MenuDialog) ShadowDialog.getLatestDialog();
        Field field = MenuDialog.class.getDeclaredField("adapter");
        field.setAccessible(true);
        BaseListAdapter adapter = (BaseListAdapter) field.get(menu);
        // Finds the item whose text equals the string resource and calls the click listener with a
        // null view, as a tap on that row would.
        adapter.getClickListener().onItemClick(null, adapter.getItem(adapter.indexOf(editor.getString(item))));
        // without moving the clock: the editor's 3-second autosave runs on its own thread and
        // would race the test's back press
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renameChangesTheFileAndItsNameInImagesAndKeepsItsPlace() throws Exception {
        NoteEntity note = new NoteEntity(System.currentTimeMillis());
        note.setText("x");
        File first = attach(note, "first.txt");
        // The two files are attached in this order, so the images value starts as
        // "first.txt;second.txt".
        File second = attach(note, "second.txt");
        NoteActions.saveNote(note);
        InternalEditorActivity editor = open(note);

        Object span = spanOf(editor, "second.txt");
        clickAttachmentMenu(editor, span, R.string.rename);
        RenameFileDialog rename = (RenameFileDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_name)).setText("renamed");
        rename.findViewById(R.id.button_positive).performClick();
        File renamed = new File(second.getParent(), "renamed.txt");
        assertTrue(renamed.exists());
        assertFalse(second.exists());

        editor.onBackPressed();
        // renamed.txt stays second, in the place second.txt held.
        assertEquals(first.getName() + ";renamed.txt", editor.note.getImages());
    }

    @Test
    public void shiftUpMovesTheAttachmentAboveTheOneBeforeIt() throws Exception {
        NoteEntity note = new NoteEntity(System.currentTimeMillis());
        note.setText("x");
        attach(note, "first.txt");
        attach(note, "second.txt");
        NoteActions.saveNote(note);
        InternalEditorActivity editor = open(note);

        // An empty line lies between the two attachments: the first shift passes it.
        clickAttachmentMenu(editor, spanOf(editor, "second.txt"), R.string.shift_up);
        // The second shift moves second.txt above first.txt, which reverses the order in images.
        clickAttachmentMenu(editor, spanOf(editor, "second.txt"), R.string.shift_up);
        editor.onBackPressed();
        assertEquals("second.txt;first.txt", editor.note.getImages());
    }

    /** Creates the output file in prepare as the framework's recorder does; Robolectric's does not. */
    @Implements(MediaRecorder.class)
    public static class RecorderShadow extends ShadowMediaRecorder {
        /**
         * Replaces prepare on the recorder so that it also leaves an empty file at the output
         * path.
         */
        @Implementation
        @Override
        protected void prepare() {
            super.prepare();
            try {
                new FileOutputStream(getOutputPath()).close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    @Config(shadows = RecorderShadow.class)
    public void aRecordingIsAttachedWhenItStarts() throws Exception {
        InternalEditorActivity editor = openSavedNote();
        // Granting the permission lets the insert menu start recording without a permission
        // prompt.
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        editor.showInsertMenu();
        clickMenu(editor, R.string.record_audio);
        // The recorder is shown as a fragment, the only one on the editor's support fragment
        // manager.
        RecordAudioDialog dialog = (RecordAudioDialog) editor.getSupportFragmentManager().getFragments().get(0);
        TextView record = dialog.getView().findViewById(R.id.button_positive);
        // The first press starts recording, and the recording's span is already in the text at
        // this point. The second press, below, stops it.
        record.performClick();
        String name = ((ExtendedAttachmentSpan) spanOf(editor, ".mp3")).getFileName();
        record.performClick();

        editor.onBackPressed();
        // The recording's file name alone makes up images, because no other attachment was added.
        assertEquals(name, editor.note.getImages());
    }

    /** Takes a photo through the insert menu, the test playing the camera; returns its image. */
    private static ExtendedDrawableSpan takePhoto(InternalEditorActivity editor) throws Exception {
        shadowOf(editor.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        editor.showInsertMenu();
        clickMenu(editor, R.string.take_photo);
        // The camera intent is taken from the started-for-result queue so that its result can be
        // delivered below.
        Intent camera = shadowOf(editor).getNextStartedActivityForResult().intent;
        // the camera writes the photo to the file the editor gave it
        try (FileOutputStream out = new FileOutputStream(editor.cameraHelper.getSourceFile())) {
            // Writes a 40 by 30 PNG in place of a real camera photo.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries an empty intent. The editor reads the photo from the file it named,
        // not from the result's data.
        shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, new Intent());
        return awaitImage(editor);
    }

    /**
     * Native graphics mode gives real bitmap encoding and decoding, which the inserted image
     * relies on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoFromTheCameraIsInsertedAsAnImage() throws Exception {
        InternalEditorActivity editor = openSavedNote();
        ExtendedDrawableSpan photo = takePhoto(editor);
        // The image span points at the camera's source file itself.
        assertEquals(editor.cameraHelper.getSourceFile().getPath(), photo.getPath());
        editor.onBackPressed();
        assertEquals(editor.cameraHelper.getSourceFile().getName(), editor.note.getImages());
    }

    @Test
    public void theImageMenuCropsThePhotoAndTheNoteKeepsTheCroppedFile() throws Exception {
        InternalEditorActivity editor = openSavedNote();
        ExtendedDrawableSpan photo = takePhoto(editor);
        // Clicking the image span opens the image menu that holds crop.
        editor.spanActionListener.onSpanClicked(photo, editor.contentEditText, editor.contentEditText.getEditableText());
        clickMenu(editor, R.string.crop);
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Crop goes out as an implicit intent with the standard crop action.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // the crop app writes a JPEG to the uri it was given
        try (OutputStream out = editor.getContentResolver().openOutputStream(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(editor).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The cropped file is the helper's output file, and the image shown afterwards must be
        // that file.
        File cropped = editor.cameraHelper.getOutputFile();
        assertEquals(cropped.getPath(), awaitImage(editor).getPath());
        editor.onBackPressed();
        // The images string is the message shown if the cropped name is missing from the
        // attachments.
        assertTrue(editor.note.getImages(), editor.note.getAttachments().contains(cropped.getName()));
    }

    @Test
    public void aSketchIsInsertedAndTheImageMenuSavesItToTheGallery() throws Exception {
        InternalEditorActivity editor = openSavedNote();

        editor.showInsertMenu();
        clickMenu(editor, R.string.add_sketch);
        Intent start = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Runs the sketch screen on the intent the editor started. Its save menu item sets the
        // result that is then handed back to the editor.
        SketchActivity sketch = Robolectric.buildActivity(SketchActivity.class, start).setup().visible().get();
        shadowOf(sketch).clickMenuItem(R.id.action_save);
        shadowOf(editor).receiveResult(start, shadowOf(sketch).getResultCode(), shadowOf(sketch).getResultIntent());
        ExtendedDrawableSpan image = awaitImage(editor);
        editor.spanActionListener.onSpanClicked(image, editor.contentEditText, editor.contentEditText.getEditableText());
        clickMenu(editor, R.string.save_to_gallery);
        byte[] sketchBytes = Files.readAllBytes(new File(image.getPath()).toPath());
        File saved = null;
        // Polls up to 500 times, about five seconds, until the gallery has a row whose file is at
        // least as long as the sketch. The file may exist before it is fully written.
        for (int i = 0; i < 500 && (saved == null || saved.length() < sketchBytes.length); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            Cursor row = editor.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Images.Media.DATA}, null, null, null);
            if (row.moveToFirst()) {
                saved = new File(row.getString(0));
            }
            row.close();
        }
        // The gallery copy must match the sketch file byte for byte.
        assertArrayEquals(sketchBytes, Files.readAllBytes(saved.toPath()));
    }
}
