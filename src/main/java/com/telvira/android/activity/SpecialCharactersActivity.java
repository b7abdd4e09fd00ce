/*
 * Lets the user edit a set of special characters shown in a five-column grid. Items are loaded
 * from SpecialCharacterStore on creation. The floating button adds one through an input dialog,
 * tapping an item offers a Remove popup, and the reset menu action restores the defaults.
 * DragHelper is configured with the adapter's items for drag handling. The list is written back to
 * the store only in onStop, so edits made while the screen is open reach storage once it stops.
 */
package com.telvira.android.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import app.adapter.TextAdapter;

import app.util.ViewHelper;
import app.util.DragHelper;

import app.util.PreferenceUtils;

import app.callback.DialogCallback;

import app.appearance.ThemeColors;

import popup.PopupMenuHelper;

import app.log.AppLog;

import dialogs.InputDialog;

import store.SpecialCharacterStore;

public class SpecialCharactersActivity extends ExtendedActivity {

    private ExtendedFloatingActionButton floatingActionButton;
    private TextAdapter symbolAdapter;
    private RecyclerView recyclerView;
    private DragHelper touchHelper;

    /**
     * Receives drag moves from touchHelper and looks up the items at both layout positions. Any
     * exception from those lookups, such as a cast failure on a non-String item, is logged rather
     * than thrown.
     */
    private DragHelper.DragListener swipeCallback = new DragHelper.DragListener() {
        @Override
        public void onItemMoved(RecyclerView recyclerView, RecyclerView.ViewHolder fromViewHolder, RecyclerView.ViewHolder toViewHolder) {
            try {
                String fromItem = (String) symbolAdapter.getItem(fromViewHolder.getLayoutPosition());
                String toItem = (String) symbolAdapter.getItem(toViewHolder.getLayoutPosition());
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The item margin preference, which defaults to the item_margin dimension, pads all four
        // sides. The bottom also adds navigationBarHeight so the last row clears the navigation
        // bar; for example, a margin of 8 and a bar of 48 give a bottom padding of 56.
        int padding = PreferenceUtils.getInt("key_item_margin", getResources().getDimensionPixelSize(R.dimen.item_margin));
        applyPadding(recyclerView, padding, padding, padding, padding + navigationBarHeight);
    }

    @Override
    public void onBackPressed() {
        // Back just finishes the activity; the list is still saved because onStop runs after
        // finish().
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_characters);
        setToolbarTitle(R.string.special_characters);

        floatingActionButton = findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialog dialog = new InputDialog(SpecialCharactersActivity.this);
                dialog.setTitle(getString(R.string.special_characters));
                dialog.setInputMode(2);
                dialog.setCallback(new DialogCallback<InputDialog>() {
                    @Override
                    public void onCallback(InputDialog obj) {
                        Editable editable = obj.getInputText();
                        // Blank input keeps the dialog open and adds nothing. Only non-empty text
                        // closes the dialog and becomes a new item, and duplicates are not checked
                        // here.
                        if (!TextUtils.isEmpty(editable)) {
                            obj.dismiss();
                            symbolAdapter.add(editable.toString());
                        }
                    }
                });
                dialog.show();
            }
        });

        symbolAdapter = new TextAdapter(this, R.layout.item_menu);
        symbolAdapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<String>() {

            @Override
            public void onItemClick(View v, String t) {

            }
        });
        symbolAdapter.setGravity(Gravity.CENTER);
        // Saved characters are loaded before the adapter is bound to the grid.
        symbolAdapter.addAll(SpecialCharacterStore.load());
        symbolAdapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<String>() {
            @Override
            public void onItemClick(View v, String t) {
                // Tapping a cell opens a popup anchored below that cell.
                PopupMenu popupMenu = PopupMenuHelper.create(SpecialCharactersActivity.this, v, Gravity.BOTTOM, new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The single Remove entry is matched by its title because it is added
                        // without an id. remove(t) removes the tapped string value, and returning
                        // false marks the click as not consumed.
                        if (item.getTitle().equals(getString(R.string.remove))) {
                            symbolAdapter.remove(t);
                        }
                        return false;
                    }
                });
                popupMenu.getMenu().add(getString(R.string.remove));
                popupMenu.show();
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        // Five columns, so for example 12 characters fill rows of 5, 5 and 2.
        recyclerView.setLayoutManager(ViewHelper.createGridLayoutManager(this, 5));
        recyclerView.setAdapter(symbolAdapter);

        // The drag helper gets the highlight colour, the adapter's items and swipeCallback before
        // attach() connects it to the RecyclerView.
        touchHelper = new DragHelper(recyclerView);
        touchHelper.setHighlightColor(ThemeColors.resolveColor(R.attr.colorControlHighlight));
        touchHelper.setItems(symbolAdapter.getItems());
        touchHelper.setDragListener(swipeCallback);
        touchHelper.attach();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_special_characters, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (R.id.action_reset == item.getItemId()) {
            // Reset clears the stored list, and the adapter then shows the defaults; onStop later
            // saves these defaults back.
            SpecialCharacterStore.reset();
            symbolAdapter.replaceAll(SpecialCharacterStore.loadDefaults());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Persists the adapter's current items each time the activity stops, including after
        // finish().
        SpecialCharacterStore.save(symbolAdapter.getItems());
    }

}
