/*
 * Shows how much space the notes, database and cache folders use, measuring them on a background
 * task with a progress indicator while it runs. loadStorageSizes fills all three rows once at
 * creation. The floating button clears the exports folder in the background and then refreshes
 * only the cache row. Byte counts become readable text through Formatter.formatFileSize, using
 * this activity as the context.
 */
package com.telvira.android.activity;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.task.AsyncTaskRunner;

import com.telvira.android.helper.ArrowDrawables;
import app.util.FileUtils;
import app.util.NoteFiles;

import app.log.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageActivity extends ExtendedActivity {

    private TextView notesSizeView;
    private TextView databaseSizeView;
    private TextView cacheSizeView;
    private ExtendedFloatingActionButton floatingActionButton;

    /**
     * Builds three size strings in a fixed order (notes, database, cache), which onResult reads
     * back by index 0 to 2.
     */
    private void loadStorageSizes() {
        AsyncTaskRunner.run(new BackgroundTask<List<String>>() {
            @Override
            public List<String> doInBackground() {
                List<String> list = new ArrayList<>();
                // A failure while measuring ends the list at that point. For example, if measuring
                // the database throws, the list holds only the notes entry.
                try {
                    list.add(Formatter.formatFileSize(StorageActivity.this, FileUtils.getFolderSize(NoteFiles.getNotesDir())));
                    list.add(Formatter.formatFileSize(StorageActivity.this, FileUtils.getFolderSize(NoteFiles.getDatabaseDir())));
                    list.add(Formatter.formatFileSize(StorageActivity.this, FileUtils.getFolderSize(NoteFiles.getCacheDir())));
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                return list;
            }
        }, new TaskCallback<List<String>>() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(List<String> result) {
                hideProgress();
                // An empty list, produced when the first folder fails, leaves all rows unchanged.
                // A partial list sets the rows it has, and the first missing index throws and is
                // logged; for example, a single entry updates only the notes row.
                if (!result.isEmpty()) {
                    try {
                        notesSizeView.setText(result.get(0));
                        databaseSizeView.setText(result.get(1));
                        cacheSizeView.setText(result.get(2));
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage);
        setToolbarTitle(R.string.storage);

        notesSizeView = findViewById(R.id.tv_notes);
        // Each row gets an arrow drawable on its end side. The relative setter places it on the
        // right in left-to-right layouts and on the left in right-to-left ones.
        notesSizeView.setCompoundDrawablesRelative(null, null, ArrowDrawables.getArrowDrawable(this), null);

        databaseSizeView = findViewById(R.id.tv_database_size);
        databaseSizeView.setCompoundDrawablesRelative(null, null, ArrowDrawables.getArrowDrawable(this), null);

        cacheSizeView = findViewById(R.id.tv_cache_size);
        cacheSizeView.setCompoundDrawablesRelative(null, null, ArrowDrawables.getArrowDrawable(this), null);

        floatingActionButton = findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncTaskRunner.run(new BackgroundTask<Long>() {
                    @Override
                    public Long doInBackground() {
                        // The cache directory is measured after clearing, and its size is shown
                        // in the cache row.
                        File exportsDir = NoteFiles.getFile("exports");
                        NoteFiles.clearDirectory(exportsDir);
                        return FileUtils.getFolderSize(NoteFiles.getCacheDir());
                    }
                }, new TaskCallback<Long>() {
                    @Override
                    public void onStart() {
                        showProgress();
                    }

                    @Override
                    public void onResult(Long result) {
                        hideProgress();
                        // The Long result is unboxed for formatting, and only the cache row is
                        // updated.
                        cacheSizeView.setText(Formatter.formatFileSize(StorageActivity.this, result));
                    }
                });
            }
        });

        // The first measurement runs after all views are found, so onResult can set their text.
        loadStorageSizes();
    }
}
