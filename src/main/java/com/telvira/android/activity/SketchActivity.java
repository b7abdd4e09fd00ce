/*
 * Lets the user draw on a FreeDrawView and hands the drawing back to the caller as a PNG file.
 * onCreate keeps the target directory from the intent. The toolbar menu either opens a toolbox
 * dialog bound to the same view or calls saveSketch. saveSketch asks the view for a bitmap, and
 * its callback writes the file and ends the screen through finishWithPath.
 */
package com.telvira.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.rm.freedrawview.FreeDrawView;
import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;

import java.io.File;
import java.io.FileOutputStream;

import app.dialog.SketchToolboxDialog;
import app.log.AppLog;
import app.util.NoteFiles;
import app.util2.DateFormatUtils;

/**
 * Drawing screen. Started with the note's directory under "key_path"; saving writes the drawing
 * there as a PNG and answers RESULT_OK with the file's path under "key_path". Back answers
 * RESULT_CANCELED with an empty path, so nothing is attached.
 */
public class SketchActivity extends ExtendedActivity {

    private FreeDrawView drawView;
    private String directory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sketch);
        initToolbar(R.string.add_sketch);
        // Kept for saveSketch, whose callback runs later and builds the file path from it.
        directory = getIntent().getStringExtra("key_path");
        drawView = findViewById(R.id.draw_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sketch, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_toolbox == item.getItemId()) {
            SketchToolboxDialog dialog = new SketchToolboxDialog(this);
            // The dialog is given this screen's view, so tool changes apply to the drawing being
            // saved.
            dialog.setDrawView(drawView);
            dialog.show();
            return true;
        } else if (R.id.action_save == item.getItemId()) {
            saveSketch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void saveSketch() {
        // The bitmap arrives through the listener rather than as a return value, so the screen
        // finishes only inside these callbacks.
        drawView.getDrawScreenshot(new FreeDrawView.DrawCreatorListener() {
            @Override
            public void onDrawCreated(Bitmap draw) {
                // Without the directory in place, opening the FileOutputStream would fail.
                NoteFiles.ensureDirectory(directory);
                // The timestamp includes milliseconds, so two saves within one second get distinct
                // names. Hyphens replace the usual time colons.
                File file = new File(directory, DateFormatUtils.formatWithPattern(System.currentTimeMillis(), "yyyy-MM-dd'T'HH-mm-ss-SSS") + ".png");
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality argument of 100 has no effect on the output.
                    draw.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    finishWithPath(Activity.RESULT_OK, file.getAbsolutePath());
                } catch (Exception e) {
                    // The screen stays open on failure, so the user can try saving again.
                    AppLog.logException(e);
                    showToast(e.getMessage());
                }
            }

            @Override
            public void onDrawCreationError() {
                finishWithPath(Activity.RESULT_CANCELED, "");
            }
        });
    }

    /**
     * setResult has to come before finish for the caller to receive the intent.
     */
    private void finishWithPath(int resultCode, String path) {
        Intent intent = new Intent();
        intent.putExtra("key_path", path);
        setResult(resultCode, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithPath(Activity.RESULT_CANCELED, "");
    }
}
