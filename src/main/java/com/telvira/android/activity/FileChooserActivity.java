/*
 * Lets the user browse a granted document tree and either pick a file or create a new one in a
 * chosen folder, returning the resulting URI through setResult. The stored tree grant from
 * PersistableUriHelper becomes the root of pathStack. Each folder's children are listed off the UI
 * thread by loadFiles, sorted, and shown in fileAdapter. scrollPositions restores where the user
 * was when they come back up to a folder. Without a grant, the menu is invalidated so
 * onPrepareOptionsMenu points the user at the authorization item, and that item opens the system
 * tree picker.
 */
package com.telvira.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.google.android.material.bottomappbar.BottomAppBar;

import app.adapter.FileAdapter;

import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;

import app.util.StringUtil;
import app.util.FileNameUtils;
import app.util.ViewHelper;
import app.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import app.callback.DialogCallback;

import app.notes.text.ThemeUtils;
import app.appearance.ThemeColors;
import app.notes.text.FontManager;

import app.log.AppLog;

import dialogs.InputDialog;

import app.mediastore.PersistableUriHelper;

import app.util2.EmptyUtils;
import com.telvira.android.attachment.MimeUtils;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class FileChooserActivity extends ExtendedActivity {

    /**
     * Request codes that let onActivityResult tell a tree grant apart from a single file picked
     * with the fallback picker.
     */
    private static final int REQUEST_CODE_FILE = 10001;
    private static final int REQUEST_CODE_FILE_TREE = 10002;

    private BottomAppBar bottomAppBar;

    private ImageView doneButton;

    private EditText fileNameEditText;

    /**
     * Suggested name from "key_file_name"; for action type 2 it prefills the name field when it is
     * non-empty.
     */
    private String fileName;

    private NestedScrollView nestedScrollView;

    private RecyclerView recyclerView;

    private SwipeRefreshLayout swipeRefreshLayout;

    private FileAdapter fileAdapter;

    // Scroll position (adapter position, top offset) remembered per directory
    private HashMap<Uri, Integer[]> scrollPositions = new HashMap<>(24);

    /**
     * The top is the directory on screen and the bottom is the granted root. Every peek() assumes
     * the stack is non-empty, so callers re-push currentUri when it is empty.
     */
    private Stack<Uri> pathStack = new Stack<>();

    /**
     * Root of the granted tree. It is compared by identity with Uri.EMPTY everywhere, so only that
     * exact constant means "no grant".
     */
    private Uri currentUri = Uri.EMPTY;

    private String mimeType = "*/*";

    /**
     * Extensions accepted even when a file's MIME type is not in the same group as mimeType.
     */
    private List<String> extensions = new ArrayList<>(24);

    /**
     * 0 picks an existing file and 2 creates a named file in the current folder. Any other value
     * leaves the bottom bar visible but makes file clicks and the done button do nothing once a
     * grant exists.
     */
    private int actionType = 0;


    /**
     * Requests a folder grant that can be persisted and covers every document under the folder. If
     * launching throws, it falls back to the single-image picker.
     */
    private void openDocumentTree() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_FILE_TREE);
        } catch (Exception e) {
            AppLog.logException(e);

            openFilePicker();
        }
    }

    /**
     * Picks one local, openable image; its result skips tree handling and finishes the activity
     * directly.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_FILE);
    }

    private void finishWithResult(Uri uri) {
        Intent intent = new Intent();
        intent.setData(uri);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Listing runs through AsyncTaskRunner, and only the callbacks touch views. Passing Uri.EMPTY
     * yields an empty list, so the empty view is shown.
     */
    private void loadFiles(Uri uri) {
        AsyncTaskRunner.execute(new BackgroundTask<List<DocumentFile>>() {
            @Override
            public List<DocumentFile> doInBackground() {
                if (Uri.EMPTY == uri) return Collections.emptyList();
                DocumentFile[] files = DocumentFile.fromTreeUri(FileChooserActivity.this, uri).listFiles();
                if (EmptyUtils.isEmptyArray(files)) return Collections.emptyList();
                // Directories first, then by name ignoring case
                Arrays.sort(files, new Comparator<DocumentFile>() {
                    @Override
                    public int compare(DocumentFile o1, DocumentFile o2) {
                        // Directories always sort before files, whatever their names.
                        if (o1.isDirectory() && o2.isFile()) return -1;
                        if (o1.isFile() && o2.isDirectory()) return 1;
                        String fileName1 = o1.getName();
                        String fileName2 = o2.getName();
                        if (TextUtils.isEmpty(fileName1) || TextUtils.isEmpty(fileName2)) return -1;
                        // Comparison ignores case, e.g. "A.txt" vs "b.txt" compares "a.txt" with
                        // "b.txt" and places A first.
                        int result = fileName1.toLowerCase().compareTo(fileName2.toLowerCase());
                        if (result < 0) return -1;
                        if (result > 0) return 1;
                        return 0;
                    }
                });
                // Arrays.asList wraps the sorted array, so the adapter receives the order produced
                // above.
                return Arrays.asList(files);
            }
        }, new TaskCallback<List<DocumentFile>>() {
            @Override
            public void onPreExecute() {
                showProgress();
                setTitle(uri.getLastPathSegment());
                // Clears the previous folder's rows before the new listing arrives, so they never
                // mix.
                fileAdapter.clear2();
            }

            @Override
            public void onPostExecute(List<DocumentFile> result) {
                hideProgress();
                // The done button is made clickable again only after a listing has finished.
                doneButton.setClickable(true);
                bottomAppBar.performShow();
                fileAdapter.addAll(result);
                // A saved position is used once and removed; it is saved again when the user next
                // opens a subfolder. For example, {12, -40} puts item 12 at the top, shifted up 40
                // px.
                if (scrollPositions.containsKey(uri)) {
                    Integer[] positions = scrollPositions.remove(uri);
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(positions[0], positions[1]);
                }
                toggleEmptyView(nestedScrollView, fileAdapter.isEmpty());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker changes nothing.
        if (Activity.RESULT_OK != resultCode) return;
        Uri uri = data.getData();
        AppLog.logMessage(TAG, "uri is " + uri);
        // A location the helper rejects is not used; the message offers to reopen the tree picker.
        if (PersistableUriHelper.isInvalidLocation(uri)) {
            showActionMessage(new StringBuilder(getString(R.string.invalid_location)).append(StringUtil.lineSeparator).append(uri), getString(R.string.reset), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDocumentTree();
                }
            });
        } else if (REQUEST_CODE_FILE_TREE == requestCode) {
            // The persisted form of the grant replaces the root, and the stack restarts from it,
            // so back navigation cannot reach the old tree.
            currentUri = PersistableUriHelper.persistTreeUri(this, uri);
            if (Uri.EMPTY != uri) {
                pathStack.clear();
                pathStack.push(currentUri);
                loadFiles(currentUri);
            }
        } else if (REQUEST_CODE_FILE == requestCode) {
            // A file from the fallback picker is returned as is.
            finishWithResult(uri);
        }
    }

    @Override
    public void onBackPressed() {
        // Go up one directory, or leave the chooser from the root
        if (pathStack.size() <= 1) {
            super.onBackPressed();
            return;
        }
        // For example, stack [root, A, B] pops B and reloads A, whose saved scroll position
        // loadFiles then restores.
        pathStack.pop();
        loadFiles(pathStack.peek());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_chooser);
        setupToolbar(R.string.select_file).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fileNameEditText = findViewById(R.id.et_file_name);
        // Long-pressing the name field selects its base name for quick renaming.
        fileNameEditText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Editable editable = fileNameEditText.getEditableText();
                if (!TextUtils.isEmpty(editable)) {
                    try {
                        // Select the name without its extension
                        int index = TextUtils.lastIndexOf(editable, ".".charAt(0));
                        // For "notes.txt", index is 5, so "notes" is selected. With no dot (-1) or
                        // a leading dot (0), the whole text is selected.
                        fileNameEditText.setSelection(0, index <=0 ? editable.length() : index);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
                // Returning false lets the field's normal long-press handling run as well.
                return false;
            }
        });
        bottomAppBar = findViewById(R.id.bottom_app_bar);
        bottomAppBar.getNavigationIcon().setTint(ThemeColors.getColor(R.attr.textColorTertiary));
        // The bottom bar's navigation icon creates a folder inside the directory currently on top
        // of the stack.
        bottomAppBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputDialog inputDialog = new InputDialog(FileChooserActivity.this);
                inputDialog.setCallback(new DialogCallback<InputDialog>() {
                    @Override
                    public void onCancel(InputDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm(InputDialog dialog) {
                        CharSequence text = dialog.getInputText();
                        // Empty input leaves the dialog open, because dismiss is only reached for
                        // non-empty text.
                        if (!TextUtils.isEmpty(text)) {
                            // If the stack is empty, the root is restored so peek() does
                            // not throw.
                            if (pathStack.isEmpty()) pathStack.push(currentUri);
                            try {
                                DocumentFile folder = DocumentFile.fromTreeUri(FileChooserActivity.this, pathStack.peek()).createDirectory(text.toString());
                                // The new folder is put at the top of the list without re-sorting;
                                // a later reload places it in sorted order.
                                if (folder.exists()) {
                                    fileAdapter.insert(folder, 0);
                                    recyclerView.scrollToPosition(0);
                                }
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                            dialog.dismiss();
                        }
                    }
                });
                inputDialog.show();
            }
        });
        doneButton = findViewById(R.id.iv_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a grant, re-preparing the menu shows the authorization prompt again.
                if (pathStack.isEmpty() || Uri.EMPTY == currentUri) {
                    invalidateOptionsMenu();
                } else if (2 == actionType) {
                    KeyboardUtils.hideSoftInput(fileNameEditText);
                    Editable editable = fileNameEditText.getEditableText();
                    if (!TextUtils.isEmpty(editable)) {
                        try {
                            String displayName = String.valueOf(editable);
                            DocumentFile parentDocument = DocumentFile.fromTreeUri(FileChooserActivity.this, pathStack.peek());
                            // An existing child with the same name is never overwritten; the user
                            // is told and the chooser stays open.
                            if (EmptyUtils.isNull(parentDocument.findFile(displayName))) {
                                DocumentFile file = parentDocument.createFile(mimeType, displayName);
                                Uri result = file.getUri();
                                finishWithResult(result);
                            } else {
                                showMessage(R.string.file_already_exist);
                            }

                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
            }
        });
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(ThemeColors.getColor(R.attr.colorAccent));
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(ThemeColors.getColor(R.attr.colorSurface));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator is stopped at once, because loadFiles shows its own
                // progress.
                swipeRefreshLayout.setRefreshing(false);
                if (Uri.EMPTY == currentUri) {
                    invalidateOptionsMenu();
                } else {
                    if (pathStack.isEmpty()) pathStack.push(currentUri);
                    loadFiles(pathStack.peek());
                }
            }
        });
        nestedScrollView = findViewById(R.id.nested_scroll_view);
        fileAdapter = new FileAdapter(this, R.layout.item_file);
        fileAdapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<DocumentFile>() {
            @Override
            public void onItemClick(View v, DocumentFile item) {
                // Before descending, the position of the first visible row and its top offset are
                // stored under the folder being left.
                if (item.isDirectory()) {
                    try {
                        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                        // An empty list has no child at index 0, and the resulting failure is
                        // caught so navigation still proceeds.
                        View firstView = layoutManager.getChildAt(0);
                        scrollPositions.put(pathStack.peek(), new Integer[]{layoutManager.getPosition(firstView), firstView.getTop()});
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                    Uri uri = item.getUri();
                    pathStack.push(uri);
                    loadFiles(uri);
                } else if (item.isFile() && 0 == actionType) {
                    // An empty mimeType (possible if the extra carries one) accepts any file.
                    if (TextUtils.isEmpty(mimeType)) {
                        finishWithResult(item.getUri());
                    } else {
                        String extension = FileNameUtils.getExtension(item.getName());
                        // A file that matches neither the MIME group nor the extension list is
                        // ignored, and the chooser stays open.
                        if (MimeUtils.isSameMimeGroup(mimeType, item.getType()) || extensions.contains(extension)) {
                            finishWithResult(item.getUri());
                        }
                    }
                }
            }
        });
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(ViewHelper.createSpacingItemDecoration(ThemeUtils.getDimenPixelSize(R.dimen.dp_4)));
        recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(this));
        recyclerView.setAdapter(fileAdapter);
        Intent intent = getIntent();
        if (intent.hasExtra("key_file_extension")) {
            ArrayList<String> list = intent.getStringArrayListExtra("key_file_extension");
            extensions.addAll(list);
        }
        actionType = intent.getIntExtra("key_action_type", 0);
        if (0 == actionType) {
            // For pick mode the bottom bar is hidden, so folder creation and the done button are
            // unavailable.
            if (intent.hasExtra("key_mime_type")) {mimeType = intent.getStringExtra("key_mime_type");}
            bottomAppBar.setVisibility(View.GONE);
        } else if (2 == actionType) {
            toolbar.setTitle(R.string.select_directory);
            fileName = intent.getStringExtra("key_file_name");
            // Create mode without a suggested name hides the bottom bar.
            if (TextUtils.isEmpty(fileName)) {
                bottomAppBar.setVisibility(View.GONE);
            } else {
                fileNameEditText.setText(fileName);
            }
        }
        // Restores the grant saved by an earlier run, if any.
        currentUri = PersistableUriHelper.getTreeUri(this);
        if (Uri.EMPTY == currentUri) {
            toggleEmptyView(nestedScrollView, fileAdapter.isEmpty());
            // After a 500 ms delay the menu is re-prepared, and onPrepareOptionsMenu shows the
            // authorization prompt.
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidateOptionsMenu();
                }
            }, 500L);
        } else {
            DocumentFile documentFile = DocumentFile.fromTreeUri(this, currentUri);
            // A stored grant whose folder no longer exists is forgotten, and the activity falls
            // back to the no-grant state.
            if (documentFile.exists()) {
                pathStack.push(currentUri);
                loadFiles(currentUri);
            } else {
                PersistableUriHelper.removeTreeUri(this, currentUri);
                currentUri = Uri.EMPTY;
                toggleEmptyView(nestedScrollView, fileAdapter.isEmpty());
                runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invalidateOptionsMenu();
                    }
                }, 500L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_file_chooser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // This menu item is what the tap-target prompt points at; it opens the tree picker.
        if (R.id.action_access_authorization == item.getItemId()) {
            openDocumentTree();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Point the user to the folder authorization action while no folder is granted
        if (Uri.EMPTY == currentUri) {
            new MaterialTapTargetPrompt.Builder(this)
                    .setBackgroundColour(ThemeColors.getColor(R.attr.colorAccent))
                    .setFocalColour(ThemeColors.getColor(R.attr.colorBackground))
                    .setPrimaryText(R.string.access_authorization)
                    .setPrimaryTextColour(ThemeColors.getColor(R.attr.colorOnAccent))
                    .setPrimaryTextTypeface(FontManager.getTypeface(this))
                    .setSecondaryText(R.string.select_a_folder)
                    .setSecondaryTextColour(ThemeColors.getColor(R.attr.colorOnAccent))
                    .setSecondaryTextTypeface(FontManager.getTypeface(this))
                    .setTarget(R.id.action_access_authorization)
                    .show();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void recreate() {
        finish();
    }

    @Override
    public void setFullscreen(Window window) {
        // Keeps the existing UI flags and adds layout-fullscreen, so content is laid out behind
        // the status bar without hiding it.
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        flags = flags  |  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        decorView.setSystemUiVisibility(flags);
    }
}
