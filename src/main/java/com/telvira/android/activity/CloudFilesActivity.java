/*
 * Lets the user browse a WebDAV drive, move between folders and act on entries: save a file to a
 * Uri returned by FileChooserActivity, import text or pack files into a local note folder, or
 * delete an entry. Folder navigation runs through the WebDavAccessor's stack. Opening a folder
 * pushes it and then lists its children, and back pops the top entry and lists that entry's
 * parent, or the root. Each remote call runs as an AsyncTaskRunner background task whose callback
 * shows loading in onStart and updates the FileAdapter and the empty background in onResult.
 * Saving a file takes two steps: the entry is kept in selectedFile, and onActivityResult later
 * passes it with the chosen Uri to saveToUri.
 */
package com.telvira.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.entity.DriveEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.helper.FileExtensionUtils;
import app.util.FileUtils;
import app.util.FileUtils2;
import com.telvira.android.helper.RecyclerUtils;

import app.adapter.CategoryAdapter2;
import app.adapter.FileAdapter;
import app.animation.AnimationUtils;
import app.appearance.ThemeColors;
import app.cloud2.WebDavAccessor;
import app.cloud.CloudFile;
import app.webdav.WebDavPaths;
import app.dialog.ExportDialog;
import app.dialog.MenuDialog;
import app.event.MessageEvent;
import app.importer.NoteImporter;
import app.log.AppLog;
import app.notes.text.FolderManager;
import app.util.NoteFiles;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.util2.EmptyUtils;
import app.dav.client.DavClient;
import app.dav.client.DavResource;
import app.dav.client.impl.DavClientImpl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;

/**
 * Browses one cloud drive given by the "key_drive_entity" extra. Tapping a row opens a folder, and
 * the menu icon opens per-item actions. All network work runs through AsyncTaskRunner, and list
 * updates happen in the callbacks.
 */
public class CloudFilesActivity extends ExtendedActivity implements BaseListAdapter.OnItemClickListener<CloudFile>, BaseListAdapter.ItemClickListener<CloudFile> {


    /**
     * Read from the launching intent in onCreate, and it supplies the account, password and base
     * URL used for the toolbar title, the path header and direct downloads.
     */
    private DriveEntity driveEntity;
    private SwipeRefreshLayout refreshLayout;
    private FileAdapter fileAdapter;
    private RecyclerView recyclerView;
    /**
     * Entry whose menu was opened last, set in onViewClick. onActivityResult reads it because
     * request code 10026 carries no item of its own.
     */
    private CloudFile selectedFile;
    /**
     * Holds the login and the folder navigation stack. It is created in onCreate, and its stack is
     * cleared in onDestroy.
     */
    private WebDavAccessor driveClient;

    /**
     * Shows the URL path part of the drive or folder being listed.
     */
    private TextView pathView;

    /**
     * Switches the list background between the empty placeholder and the normal list background.
     * The reference comparison skips setting the drawable again and replaying the fade-in when the
     * same empty drawable is already shown.
     */
    private void updateBackground() {
        if (fileAdapter.isEmpty()) {
            Drawable emptyDrawable = getEmptyBackground();
            if (recyclerView.getBackground() != emptyDrawable) {
                recyclerView.setBackground(emptyDrawable);
                AnimationUtils.fadeInDrawables(emptyDrawable);
            }
        } else {
            recyclerView.setBackground(getListBackground());
        }
    }

    /**
     * Checks that a file built from a remote entry name resolves inside the temp directory, so a
     * name with .. segments cannot place the download elsewhere. The separator is appended so that
     * a sibling such as /cache/tmp2 does not match the prefix /cache/tmp. Example: the directory
     * /cache/tmp and the name ../x resolve to /cache/x, which lacks the prefix /cache/tmp/, so the
     * result is false. An I/O error also counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            AppLog.logException(e);
            return false;
        }
    }

    /**
     * Downloads over WebDAV with a new client that uses the drive's credentials. Errors are only
     * logged and null is returned, so the export dialog opens only after a successful download.
     */
    private void saveToUri(final CloudFile cloudItem, final Uri uri) {
        AsyncTaskRunner.execute(new BackgroundTask<Uri>() {
            @Override
            public Uri doInBackground() {
                try {
                    // file url
                    DavClient davClient = new DavClientImpl();
                    davClient.setCredentials(driveEntity.getAccount(), driveEntity.getPassword());
                    // Builds the full URL from the drive and the item's payload, then encodes it
                    // before the GET.
                    String urlString = WebDavPaths.getUrl(driveEntity, cloudItem.getPayload());
                    urlString = WebDavPaths.encodeUrl(urlString);
                    // copy stream
                    FileUtils2.copyStream(davClient.get(urlString), getContentResolver().openOutputStream(uri));
                } catch (Exception e) {
                    AppLog.logException(e);
                    return null;
                }

                return uri;
            }
        }, new TaskCallback<Uri>() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onResult(Uri result) {
                hideLoading();
                if (result == null) {
                    return;
                }
                ExportDialog exportDialog = new ExportDialog(CloudFilesActivity.this);
                exportDialog.setTitle(getString(R.string.download_completed));
                exportDialog.setUri(result);
                exportDialog.show();
            }
        });
    }

    /**
     * Downloads into a new temp directory, imports the file as text into the chosen folder, then
     * removes the directory. The returned file is already deleted; it is null when nothing was
     * imported, and the callback only checks that.
     */
    private void importMarkdown(final CloudFile item, final FolderEntity folderEntity) {
        AsyncTaskRunner.execute(new BackgroundTask<File>() {
            @Override
            public File doInBackground() {
                File tempDirectory = NoteFiles.getTempDirectory();
                File file = new File(tempDirectory, item.getName());
                File imported = null;
                // Downloads only when the entry name stays inside the temp directory. Otherwise
                // nothing is fetched and the result is null.
                if (isInsideDirectory(tempDirectory, file)) {
                    try {
                        // A download failure is only logged. The exists check below then decides
                        // whether an import is tried at all.
                        driveClient.downloadFile(item, file);
                    } catch (Exception exception) {
                        AppLog.logException(exception);
                    }

                    if (file.exists()) {
                        // Success means the importer reported a count above zero. The file is
                        // returned only as a marker of success.
                        imported = NoteImporter.importTextFromFile(file, folderEntity) > 0 ? file : null;
                    }
                }

                // Runs on both the success and the failure paths shown, so the downloaded file
                // goes away with the directory.
                FileUtils.deleteRecursively(tempDirectory);
                return imported;
            }
        }, new TaskCallback<File>() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onResult(File result) {
                // Posted before the result check, so a refresh event goes out even when nothing
                // was imported.
                EventBus.getDefault().post(new MessageEvent("refresh_list"));
                hideLoading();
                if (result != null) {
                    showMessage(String.format(getResources().getString(R.string.import_completed)));
                }
            }
        });
    }

    /**
     * Follows the same download, check and cleanup steps as importMarkdown, but passes the file to
     * the archive importer. A positive count again marks success.
     */
    private void importTextPack(final CloudFile item, final FolderEntity folderEntity) {
        AsyncTaskRunner.execute(new BackgroundTask<File>() {
            @Override
            public File doInBackground() {
                File tempDirectory = NoteFiles.getTempDirectory();
                File file = new File(tempDirectory, item.getName());
                File imported = null;
                if (isInsideDirectory(tempDirectory, file)) {
                    try {
                        driveClient.downloadFile(item, file);
                    } catch (Exception exception) {
                        AppLog.logException(exception);
                    }

                    if (file.exists()) {
                        imported = NoteImporter.importArchiveFromFile(file, folderEntity) > 0 ? file : null;
                    }
                }

                FileUtils.deleteRecursively(tempDirectory);
                return imported;
            }
        }, new TaskCallback<File>() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onResult(File result) {
                EventBus.getDefault().post(new MessageEvent("refresh_list"));
                hideLoading();
                if (result != null) {
                    showMessage(String.format(getResources().getString(R.string.import_completed)));
                }
            }
        });
    }

    /**
     * Logs in and lists the drive root. Login happens on every root load, including the first load
     * triggered by window focus, because onCreate only builds the accessor.
     */
    private void loadRootFolder() {
        AsyncTaskRunner.execute(new BackgroundTask<List<CloudFile>>() {
            @Override
            public List<CloudFile> doInBackground() {
                try {
                    driveClient.login(CloudFilesActivity.this);
                    return driveClient.listRoot();
                } catch (Exception exception) {
                    AppLog.logException(exception);
                    // A failed login or listing gives an empty list, which the callback shows as
                    // the empty background.
                    return Collections.emptyList();
                }
            }
        }, new TaskCallback<List<CloudFile>>() {
            @Override
            public void onStart() {
                try {
                    // path
                    pathView.setText(new URL(driveEntity.getUrl()).getPath());
                    pathView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                // Clearing before the request runs keeps rows from the previous folder off screen
                // while loading.
                fileAdapter.clear();
                showLoading();
            }

            @Override
            public void onResult(List<CloudFile> result) {
                hideLoading();
                if (!EmptyUtils.isEmptyCollection(result)) {
                    fileAdapter.addAll(result);
                }
                updateBackground();

            }
        });
    }

    /**
     * Lists one folder's children. Callers that navigate deeper push the folder onto the accessor
     * stack first, while onBackPressed calls this without a push.
     */
    private void openFolder(final CloudFile folder) {
        AsyncTaskRunner.execute(new BackgroundTask<List<CloudFile>>() {
            @Override
            public List<CloudFile> doInBackground() {
                try {
                    return driveClient.listChildren(folder);
                } catch (Exception exception) {
                    AppLog.logException(exception);
                    return Collections.emptyList();
                }
            }
        }, new TaskCallback<List<CloudFile>>() {
            @Override
            public void onStart() {
                try {
                    // path
                    pathView.setText(new URL(folder.getPath()).getPath());
                    pathView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                fileAdapter.clear();
                showLoading();
            }

            @Override
            public void onResult(List<CloudFile> result) {
                hideLoading();
                if (!EmptyUtils.isEmptyCollection(result)) {
                    fileAdapter.addAll(result);
                }
                updateBackground();
            }
        });
    }

    /**
     * Lets the user pick a local folder, then starts the import that actionType selects: 10
     * imports text, 11 imports a pack, and any other value only dismisses the dialog.
     */
    private void showFolderPicker(final CloudFile item, final int actionType) {
        MenuDialog dialog = new MenuDialog(CloudFilesActivity.this);
        dialog.setTitle(getString(R.string.select_folder));

        CategoryAdapter2 adapter = new CategoryAdapter2(CloudFilesActivity.this, R.layout.item_category_with_folder);
        adapter.setViewClickListener(new BaseListAdapter.ItemClickListener<FolderEntity>() {
            @Override
            public void onViewClick(View view, FolderEntity folderEntity) {
                dialog.dismiss();

                // 10: import markdown, 11: import text pack
                if (10 == actionType) {
                    importMarkdown(item, folderEntity);
                } else if (11 == actionType) {
                    importTextPack(item, folderEntity);
                }
            }
        });
        // Offers every local folder in the order FolderManager sorts them.
        List<FolderEntity> list = FolderManager.getInstance().getAllFoldersSorted();
        adapter.addAll(list);
        dialog.setAdapter(adapter);
        dialog.show();
    }

    /**
     * Builds the popup for one entry. Clicks are dispatched by comparing the item title with
     * localized strings, so each title added below must match a branch exactly. Folders get open,
     * files get download plus at most one import option chosen by extension, and every entry gets
     * delete.
     */
    private void showItemMenu(Activity activity, View anchor, final CloudFile item) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor, Gravity.BOTTOM);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (getString(R.string.open).equals(menuItem.getTitle().toString())) {
                    // Pushes before listing so the stack matches the folder on screen, the same as
                    // onItemClick.
                    driveClient.push(item);
                    openFolder(item);
                } else if (getString(R.string.download).equals(menuItem.getTitle().toString())) {
                    Intent intent = new Intent(CloudFilesActivity.this, FileChooserActivity.class);
                    // Action type 2, the file name and the MIME type configure
                    // FileChooserActivity. Its Uri comes back in onActivityResult under request
                    // code 10026.
                    intent.putExtra("key_action_type", 2);
                    intent.putExtra("key_file_name", item.getName());
                    intent.putExtra("key_mime_type", item.getMimeType());
                    startActivityForResult(intent, 10026);
                } else if (getString(R.string.import_markdown).equals(menuItem.getTitle().toString())) {
                    showFolderPicker(item, 10);
                } else if (getString(R.string.import_text_pack).equals(menuItem.getTitle().toString())) {
                    showFolderPicker(item, 11);
                } else if (getString(R.string.delete).equals(menuItem.getTitle().toString())) {
                    AsyncTaskRunner.execute(new BackgroundTask<CloudFile>() {
                        @Override
                        public CloudFile doInBackground() {
                            try {
                                driveClient.deleteFile(item);
                            } catch (Exception e) {
                                AppLog.logException(e);
                                return null;
                            }
                            return item;
                        }
                    }, new TaskCallback<CloudFile>() {
                        @Override
                        public void onStart() {
                            showLoading();
                        }

                        @Override
                        public void onResult(CloudFile result) {
                            // The row is removed only when the delete succeeded, and delete errors
                            // are only logged.
                            hideLoading();
                            if (result != null) {
                                fileAdapter.remove(item);
                            }
                            updateBackground();
                        }
                    });
                }
                // Returns true for every title, including ones no branch matches, so the click is
                // always treated as handled.
                return true;
            }
        });
        Menu menu = popupMenu.getMenu();
        if (item.isFolder()) {
            menu.add(getString(R.string.open));
        } else {
            menu.add(getString(R.string.download));

            // The name is lowercased before the checks, so matching is case-insensitive. For
            // example, NOTES.MD offers import as markdown, and a .txt file gets the same option.
            String name = item.getName().toLowerCase();
            AppLog.logMessage(TAG, "name is " + name);
            if (name.endsWith(".markdown") || name.endsWith(".md") || name.endsWith(".txt")) {
                menu.add(getString(R.string.import_markdown));
            } else if (name.endsWith(FileExtensionUtils.PACK_EXTENSION)) {
                menu.add(getString(R.string.import_text_pack));
            }
        }
        menu.add(getString(R.string.delete));
        popupMenu.show();
    }

    @Override
    public void onViewClick(View view, CloudFile cloudItem) {
        // Only the row's menu icon reacts here. The entry is remembered so the later download
        // result can find it.
        if (R.id.iv_menu == view.getId()) {
            selectedFile = cloudItem;
            showItemMenu(CloudFilesActivity.this, view, cloudItem);
        }
    }

    @Override
    public void onItemClick(View view, CloudFile cloudItem) {
        // Taps on files do nothing. Only folders navigate.
        if (cloudItem.isFolder()) {
            driveClient.push(cloudItem);
            openFolder(cloudItem);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            if (10026 == requestCode) {
                // Writes the entry remembered from the menu to the Uri the chooser returned.
                Uri uri = data.getData();
                saveToUri(selectedFile, uri);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back never leaves the screen (the toolbar arrow does that); it walks up the folder tree
     * instead. Example: after opening A and then its child B, the stack holds A and B. Back pops B
     * and lists B's parent, leaving A. The next back pops A and lists A's parent, or the root if
     * that parent is null. With an empty stack, back reloads the root.
     */
    @Override
    public void onBackPressed() {
        Stack<CloudFile> stack = driveClient.getStack();
        if (stack.isEmpty()) {
            loadRootFolder();
        } else {
            CloudFile item = stack.pop();
            item = item.getParent();
            if (EmptyUtils.isNull(item)) {
                loadRootFolder();
            } else {
                openFolder(item);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_files);
        // The extra must be present, because its account is read on the next line.
        driveEntity = (DriveEntity) getIntent().getSerializableExtra("key_drive_entity");
        setupToolbar(driveEntity.getAccount()).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setColorSchemeColors(ThemeColors.resolveColor(R.attr.colorAccent));
        refreshLayout.setProgressBackgroundColorSchemeColor(ThemeColors.resolveColor(R.attr.colorSurface));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh only stops the spinner. It does not reload the listing.
                refreshLayout.setRefreshing(false);
            }
        });
        pathView = (TextView) findViewById(R.id.tv_path);
        fileAdapter = new FileAdapter(this, R.layout.item_file);
        fileAdapter.setItemClickListener(this);
        fileAdapter.setViewClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setItemAnimator(RecyclerUtils.createItemAnimator());
        recyclerView.addItemDecoration(RecyclerUtils.createSpacingItemDecoration(0));
        recyclerView.setLayoutManager(RecyclerUtils.createLinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        // Keeps up to 100 rows cached and pools up to 100 views of the type at position 0.
        recyclerView.setItemViewCacheSize(100);
        recyclerView.getRecycledViewPool().setMaxRecycledViews(fileAdapter.getItemViewType(0), 100);
        recyclerView.setAdapter(fileAdapter);

        // drive client
        driveClient = new WebDavAccessor(driveEntity);
    }

    @Override
    protected void onDestroy() {
        // Empties the navigation stack when the screen is destroyed.
        driveClient.clearStack();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            int padding = getResources().getDimensionPixelSize(R.dimen.dp_0);
            // Only the bottom padding adds the inherited bottomInset, so the last row stays clear
            // of the bottom inset.
            setViewPadding(recyclerView, padding, padding, padding, padding + bottomInset);

            // Loads the root only while the list is empty and no folder is open, so regaining
            // focus after the chooser or a dialog keeps the current folder.
            if (fileAdapter.isEmpty() && driveClient.getStack().isEmpty()) {
                loadRootFolder();
            }
        }
    }

    @Override
    public void updateElevation() {
        // This screen's toolbar uses the no-elevation drawable.
        setElevationDrawable(R.drawable.selector_elevation_none);
    }


}
