/*
 * Lists the WebDAV drives held by DriveManager and lets the user add, open, edit, copy the URL of,
 * or remove each one. The floating button and each row's edit entry open an AddDriveServerDialog;
 * after a confirmed change the adapter is reloaded from DriveManager rather than patched row by
 * row. refreshBackground runs after every change to the list and swaps the RecyclerView background
 * between an empty-state drawable and the default one. Turning a row's switch on clears the active
 * flag of the other drives.
 */
package com.telvira.android.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DriveAdapter2;
import app.callback.DialogCallback;
import app.dialog.AddDriveServerDialog;
import app.animation.AnimationUtils;
import app.notes.text.DriveManager;

import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.DriveEntity;
import app.util.ClipboardHelper;
import app.util.ViewHelper;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.List;

public class WebDAVServersActivity extends ExtendedActivity implements View.OnClickListener, BaseListAdapter.OnItemClickListener<DriveEntity>, BaseListAdapter.OnItemChildClickListener<DriveEntity> {

    private DriveAdapter2 adapter;

    private RecyclerView recyclerView;

    private ExtendedFloatingActionButton fab;

    private DriveManager driveManager = DriveManager.getInstance();

    /**
     * Compares drawables by reference, so the fade-in runs only when the empty drawable differs
     * from the one already set. Any non-empty list gets the default background.
     */
    private void refreshBackground() {
        if (adapter.isEmpty()) {
            Drawable background = getEmptyBackground();
            if (recyclerView.getBackground() != background) {
                recyclerView.setBackground(background);
                AnimationUtils.fadeInDrawables(background);
            }
        } else {
            recyclerView.setBackground(getDefaultBackground());
        }
    }

    /**
     * The menu items carry no ids, so the listener finds the clicked action by comparing its title
     * with the same four string resources used below. A title added or renamed in one place must
     * be changed in the other. Any item returns true, which marks the click as handled.
     */
    private void showItemMenu(View anchor, final DriveEntity entity) {

        PopupMenu menu = new PopupMenu(this, anchor, Gravity.BOTTOM);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (getString(R.string.open).equals(item.getTitle().toString())) {
                    Intent intent = new Intent(WebDAVServersActivity.this, CloudFilesActivity.class);
                    intent.putExtra("key_drive_entity", entity);
                    startActivity(intent);
                } else if (getString(R.string.edit).equals(item.getTitle().toString())) {
                    AddDriveServerDialog dialog = new AddDriveServerDialog(WebDAVServersActivity.this);
                    dialog.setTitle(getString(R.string.edit));
                    dialog.setDrive(entity);
                    dialog.setCallback(new DialogCallback<AddDriveServerDialog>() {
                        @Override
                        public void onCancel(AddDriveServerDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onConfirm(AddDriveServerDialog dialog) {
                            // The URL is checked only after saveDrive has returned. On a mismatch
                            // the dialog stays open and shows the invalid_url message.
                            DriveEntity entity = dialog.saveDrive();
                            if (Patterns.WEB_URL.matcher(entity.getUrl()).matches()) {
                                dialog.dismiss();
                                // The list is rebuilt from DriveManager instead of updating the
                                // one edited row.
                                adapter.clear();
                                adapter.addAll(driveManager.getDrives());
                                refreshBackground();
                            } else {
                                showMessage(getString(R.string.invalid_url));
                            }
                        }
                    });
                    dialog.show();
                } else if (getString(R.string.copy_url_to_clipboard).equals(item.getTitle().toString())) {
                    String url = entity.getUrl();
                    ClipboardHelper.copyTextToClipboard(WebDAVServersActivity.this, url);
                    showMessage(url);
                } else if (getString(R.string.remove).equals(item.getTitle().toString())) {
                    // The drive is removed from the manager and from the adapter. If it was the
                    // last row, refreshBackground then shows the empty background.
                    driveManager.removeDrive(entity);
                    adapter.remove(entity);
                    refreshBackground();
                }
                return true;
            }
        });
        Menu menuHost = menu.getMenu();
        menuHost.add(getString(R.string.open));
        menuHost.add(getString(R.string.edit));
        menuHost.add(getString(R.string.copy_url_to_clipboard));
        menuHost.add(getString(R.string.remove));
        menu.show();
    }

    @Override
    public void onItemChildClick(View child, DriveEntity item) {
        // Only the row's menu icon reacts; clicks on other child views are ignored.
        int id = child.getId();
        if (R.id.iv_menu == id) {
            showItemMenu(child, item);
        }
    }

    @Override
    public void onItemClick(View view, DriveEntity item) {

    }

    @Override
    public void onBackPressed() {
        // Ends the activity directly when back is pressed.
        finish();
    }

    @Override
    public void onClick(View view) {
        // Only the floating button is handled here, even though the activity is registered as a
        // general click listener.
        if (view == fab) {
            app.settings.AppSettings.performHapticFeedback(view);
            final AddDriveServerDialog dialog = new AddDriveServerDialog(this);
            dialog.setTitle(getString(R.string.add_server));
            dialog.setCallback(new DialogCallback<AddDriveServerDialog>() {
                @Override
                public void onCancel(AddDriveServerDialog dialog) {
                    dialog.dismiss();
                }

                @Override
                public void onConfirm(AddDriveServerDialog dialog) {
                    DriveEntity entity = dialog.saveDrive();
                    if (Patterns.WEB_URL.matcher(entity.getUrl()).matches()) {
                        dialog.dismiss();
                        // Unlike the edit path, this replaces the adapter contents in one call.
                        adapter.replaceAll(driveManager.getDrives());
                        refreshBackground();
                    } else {
                        showMessage(getString(R.string.invalid_url));
                    }
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webdav_servers);
        setToolbarTitle(R.string.web_dav_servers);

        // Listeners and data are set before the adapter is attached. refreshBackground comes last
        // because it reads recyclerView, which is only assigned by findViewById below.
        adapter = new DriveAdapter2(this, R.layout.item_webdav_server);
        adapter.setOnItemClickListener(this);
        adapter.setMenuListener(this);
        adapter.setSwitchListener(new BaseListAdapter.OnItemCheckedListener<DriveEntity>() {
            @Override
            public void onItemChecked(View view, DriveEntity item, boolean selected) {
                // Turning a switch off changes no other row.
                if (selected) {
                    // only the checked server stays active
                    List<DriveEntity> driveEntities = adapter.getItems();
                    for (DriveEntity temp : driveEntities) {
                        // Rows are matched by URL and account, not by reference. Any other row
                        // with the same URL and account keeps its flag. Example: with drives A, B
                        // and C, checking B clears A and C.
                        if (temp.getUrl().equals(item.getUrl()) && temp.getAccount().equals(item.getAccount())) {
                            continue;
                        }
                        temp.setActive(false);
                    }

                    // Redraws every row so the switches that were cleared show as off.
                    adapter.refresh();
                }
            }
        });
        adapter.addAll(driveManager.getDrives());
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(this));
        recyclerView.addItemDecoration(ViewHelper.createSpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.item_margin)));
        recyclerView.setItemAnimator(ViewHelper.createItemAnimator());
        recyclerView.setAdapter(adapter);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this);
        refreshBackground();
    }

}
