/*
 * Shows trashed notes in a list and runs every change to them as a background task. loadData fills
 * the adapter from the trashed-note query, while deleteNotes, emptyTrash and moveNotes change
 * notes off the UI thread and then drop them from the adapter. Each task shows progress on start.
 * On success it hides progress, refreshes the empty state and invalidates the options menu, so
 * Empty trash is visible only while the adapter holds items. Item clicks, long clicks and item
 * menus are wired to separate listener classes, which call back into the package-private
 * deleteNotes and moveNotes.
 */
package com.telvira.android.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import app.adapter.NoteAdapter3;
import app.dialog.ConfirmDialog;
import app.dialog.NoteCardDialog;
import app.log.AppLog;
import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.notes.text.NoteActions;
import app.notes.text.ThemeUtils;
import app.settings.AppSettings;
import app.ui.LayoutManagers;
import app.util.DeviceUtils;
import app.util.ViewHelper;

import app.event.MessageEvent;

import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;

import app.util.PreferenceUtils;
import app.callback.DialogCallback;

import java.util.List;

public class TrashActivity extends ExtendedActivity {

    private RecyclerView recyclerView;
    private NoteAdapter3 adapter;
    /**
     * Used only by loadData, to query the trashed notes.
     */
    private final NoteQueryHelper repository = new NoteQueryHelper();

    /**
     * The list is raw, so callers pass Collections.singletonList of one note. The background step
     * hands each note to NoteActions.moveToTrash and returns the same list, which onSuccess then
     * removes from the adapter entry by entry. An empty list changes nothing but still refreshes
     * the empty state and the menu.
     */
    final void deleteNotes(List notes) {

        AsyncTaskRunner.execute(new BackgroundTask<List<NoteEntity>>() {

                              @Override
                              public List doInBackground() {

                                  for (NoteEntity entity: (List<NoteEntity>) notes) {
                                      NoteActions.moveToTrash(entity);
                                  }
                                  return notes;
                              }

                          },

                new TaskCallback<List<NoteEntity>>() {

                    @Override
                    public void onSuccess(List<NoteEntity> result) {
                        hideProgress();

                        for (NoteEntity entity: result) {
                            adapter.remove(entity);
                        }

                        // This runs after the removals, so removing the last row shows the empty
                        // state; invalidateOptionsMenu makes onPrepareOptionsMenu check the
                        // adapter size again.
                        updateEmptyState(recyclerView);
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onStart() {
                        showProgress();
                    }

                });

    }

    /**
     * Takes the adapter's whole item list as the set to process and passes each note to
     * NoteActions.moveToTrash. On success it clears the adapter in one call rather than row by
     * row, which then hides the Empty trash item. Called only from the confirmation dialog in
     * onOptionsItemSelected.
     */
    private void emptyTrash() {

        AsyncTaskRunner.execute(new BackgroundTask<List<NoteEntity>>() {

                              @Override
                              public List doInBackground() {

                                  List<NoteEntity> result = adapter.getItems();

                                  for (NoteEntity entity: result) {
                                      NoteActions.moveToTrash(entity);
                                  }

                                  return result;
                              }

                          },

                new TaskCallback<List<NoteEntity>>() {

                    @Override
                    public void onSuccess(List<NoteEntity> result) {

                        hideProgress();

                        adapter.clear2();
                        updateEmptyState(recyclerView);
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onStart() {
                        showProgress();
                    }

                });
    }

    /**
     * Reads the preview style once and uses it for both the item layout and the layout manager, so
     * the adapter and the RecyclerView agree. Sort type, order and cover mode also come from
     * AppSettings. This must run before loadData, whose callback uses both adapter and
     * recyclerView.
     */
    private void initView() {
        setupToolbar(R.string.trash);

        int style =  AppSettings.getPreviewListStyle();
        adapter = new NoteAdapter3(this, LayoutManagers.getNoteLayoutId(style));
        adapter.setDateMode(style);
        adapter.setSort(AppSettings.getSortType(), AppSettings.getSortOrder());
        adapter.setCoverMode(AppSettings.getPreviewListImageStyle());

        // A short click opens the note action dialog, a long click shows the note in a
        // NoteCardDialog, and the item's menu action opens the Move/Delete popup.
        adapter.setClickListener(new NoteActionListener(this));

        adapter.setLongClickListener(new BaseListAdapter.OnItemLongClickListener() {

            @Override
            public void onItemLongClick(View view, Object o) {
                openCard(view, (NoteEntity) o);
            }

            public void openCard(View view, NoteEntity note) {

                NoteCardDialog dialog = new NoteCardDialog(TrashActivity.this);
                dialog.setNote(note);
                dialog.show();

            }

        });

        adapter.setMenuListener(new TrashNoteMenuListener(this));

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(LayoutManagers.getLayoutManagerForType(this, style));
        recyclerView.setItemAnimator(ViewHelper.createItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Fetches the trashed notes in the background and replaces the adapter's contents wholesale,
     * then schedules the layout animation so the list animates in.
     */
    private void loadData() {

        AsyncTaskRunner.execute(new BackgroundTask<List<NoteEntity>>() {

                              @Override
                              public List doInBackground() {
                                  return repository.listTrashed();
                              }

                          },

                new TaskCallback<List<NoteEntity>>() {

                    @Override
                    public void onSuccess(List<NoteEntity> result) {

                        hideProgress();
                        adapter.replaceAll(result);
                        recyclerView.scheduleLayoutAnimation();
                        updateEmptyState(recyclerView);
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void onStart() {
                        showProgress();
                    }

                });
    }

    /**
     * For each note, the background step sets the target folder id, clears the entity tag, and
     * stamps the current time and the device name. It also clears the checked, trashed and deleted
     * flags, saves the note through GreenDaoManager, and posts a move_note event carrying the note
     * and the folder. A null folder throws on the first note, because its id is read for each one.
     */
    final void moveNotes(List notes, FolderEntity folder) {

        AsyncTaskRunner.execute(new BackgroundTask<List<NoteEntity>>() {


                              @Override
                              public List doInBackground() {

                                  for(NoteEntity entity: (List<NoteEntity>)notes) {
                                      entity.setFolderId(folder.getId());
                                      entity.setEntityTag("");
                                      entity.setModificationDate(System.currentTimeMillis());
                                      entity.setDevice(DeviceUtils.getDeviceName());
                                      entity.setChecked(false);
                                      entity.setTrashed(false);
                                      entity.setDeleted(false);
                                      GreenDaoManager.updateEntities(entity);

                                      // One event is posted per note, inside the background step,
                                      // so every event is posted before onSuccess removes any
                                      // rows.
                                      postEvent(new MessageEvent("move_note",
                                                                 entity, folder));
                                  }

                                  return notes;
                              }

                          },

                new TaskCallback<List<NoteEntity>>() {

                    @Override
                    public void onSuccess(List<NoteEntity> result) {
                        hideProgress();
                        for(NoteEntity entity: result) {
                            adapter.remove(entity);
                        }
                        // Like the other tasks, this one invalidates the options menu.
                        updateEmptyState(recyclerView);
                        invalidateOptionsMenu();

                    }

                    @Override
                    public void onStart() {
                        showProgress();
                    }

                });

    }

    /**
     * The item margin comes from a saved preference and falls back to the item_margin dimension;
     * it pads all four sides of the list. The bottom padding also adds bottomInset. For example, a
     * margin of 8 and an inset of 48 give padding of 8, 8, 8 and 56.
     */
    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        int itemMargin = PreferenceUtils.getInt("key_item_margin", ThemeUtils.getDimenPixelSize(R.dimen.item_margin));
        applyPadding(recyclerView, itemMargin, itemMargin, itemMargin,
                itemMargin + bottomInset);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        RecyclerView.LayoutManager manager =  recyclerView.getLayoutManager();

        // Only a staggered grid reacts; any other layout manager keeps its layout unchanged.
        if (manager instanceof StaggeredGridLayoutManager) {

            StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager)manager;

            // Three columns in landscape, two otherwise.
            if (DeviceUtils.isLandscape(this))
            {
                // The switch happens only from 2 to 3 columns, or from 3 to 2 below, so a grid
                // with any other span count is left alone. Clearing the recycled view pool keeps
                // views sized for the old column count from being reused in the relayout.
                if (layoutManager.getSpanCount() == 2)
                {
                    layoutManager.setSpanCount(3);
                    recyclerView.getRecycledViewPool().clear();
                    recyclerView.requestLayout();
                    recyclerView.scheduleLayoutAnimation();
                }
            }
            else
            {
                if (layoutManager.getSpanCount() == 3)
                {
                    layoutManager.setSpanCount(2);
                    recyclerView.getRecycledViewPool().clear();
                    recyclerView.requestLayout();
                    recyclerView.scheduleLayoutAnimation();
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trash);
        // A failure in initView is logged and swallowed, so the activity still opens. loadData is
        // deferred through runWhenReady.
        try {
            initView();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        runWhenReady(new Runnable() {

            @Override
            public void run() {
                loadData();
            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_trash, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Empty trash asks for confirmation first, and only the positive button calls emptyTrash.
        // Every item, including this one, is also passed on to the superclass.
        if (R.id.action_empty_trash == item.getItemId())
        {

            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setTitle(getString(R.string.empty_trash));
            dialog.setMessage(getString(R.string.empty_trash_confirmation));
            dialog.setPositiveText(getString(R.string.empty));
            dialog.setListener(new DialogCallback<ConfirmDialog>() {
                @Override
                public void onNegative(ConfirmDialog dialog) {
                    cancel(dialog);
                }

                @Override
                public void onPositive(ConfirmDialog dialog) {
                    confirmDelete(dialog);
                }

                public void cancel(ConfirmDialog dialog) {
                    dialog.dismiss();
                }

                public void confirmDelete(ConfirmDialog dialog) {
                    dialog.dismiss();
                    emptyTrash();
                }

            });
            dialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Empty trash is shown only while the adapter holds at least one item. This depends on the
        // invalidateOptionsMenu call that every task makes after it changes the list.
        menu.findItem(R.id.action_empty_trash).setVisible(adapter.getSize() > 0);
        return super.onPrepareOptionsMenu(menu);
    }
}
