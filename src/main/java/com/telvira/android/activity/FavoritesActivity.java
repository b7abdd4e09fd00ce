/*
 * Lists the user's starred notes and keeps that list in step with note events. The adapter takes
 * its row layout, date mode, sort and cover mode from the stored preview settings. Tapping a row
 * opens the note in EditorActivity with the editable flag false, a long press shows a note card,
 * and the row menu offers removing the star or moving the note to the trash. Loading runs on a
 * background task queued after onCreate. Afterwards onMessageEvent edits the loaded list in place
 * by note id and refreshes the empty state after every event.
 */
package com.telvira.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.entity.NoteEntity;

import app.adapter.NoteAdapter3;
import app.dialog.NoteCardDialog;
import app.event.MessageEvent;
import app.notes.text.FolderManager;
import app.notes.text.NoteActions;
import app.notes.text.ThemeUtils;
import app.log.AppLog;
import app.util.PreferenceUtils;
import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.settings.AppSettings;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.ui.LayoutManagers;
import app.util.ViewHelper;

import java.util.List;

public class FavoritesActivity extends ExtendedActivity {

    private NoteAdapter3 noteAdapter;
    private RecyclerView recyclerView;
    private NoteQueryHelper noteRepository = new NoteQueryHelper();

    private void setupRecyclerView() {
        initToolbar(R.string.favorites);

        // One style value picks the row layout, the date mode and, further down, the layout
        // manager, so rows and their arrangement match.
        int style = AppSettings.getPreviewListStyle();
        noteAdapter = new NoteAdapter3(this, LayoutManagers.getNoteLayoutId(style));
        noteAdapter.setDateMode(style);
        noteAdapter.setSort(AppSettings.getSortType(), AppSettings.getSortOrder());
        noteAdapter.setHidePinned(true);
        noteAdapter.setCoverMode(AppSettings.getPreviewListImageStyle());
        noteAdapter.setClickListener(new BaseListAdapter.OnItemClickListener() {
            public void openNote(View view, NoteEntity note) {
                Intent intent = new Intent(FavoritesActivity.this, EditorActivity.class);
                // The note is passed with "key_editable" set to false.
                intent.putExtra("key_note_entity", note);
                intent.putExtra("key_editable", false);
                startActivity(intent);
            }

            @Override
            public void onItemClick(View view, Object note) {
                openNote(view, (NoteEntity) note);
            }
        });
        noteAdapter.setLongClickListener(new BaseListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, Object note) {
                showNoteCard(view, (NoteEntity) note);
            }

            public void showNoteCard(View view, NoteEntity note) {
                NoteCardDialog noteCardDialog = new NoteCardDialog(FavoritesActivity.this);
                noteCardDialog.setNote(note);
                noteCardDialog.show();
            }
        });
        noteAdapter.setMenuListener(new BaseListAdapter.OnItemActionListener() {
            @Override
            public void onItemAction(View view, Object item) {
                handleAction(view, (NoteEntity) item);
            }

            public void handleAction(View view, NoteEntity note) {
                // Only the view with id iv_menu opens the popup; other views reporting an action
                // are ignored.
                if (R.id.iv_menu == view.getId()) {
                    // Popup menu of the note item
                    PopupMenu popupMenu = new PopupMenu(ThemeUtils.wrapContext(FavoritesActivity.this, R.style.PopupMenuStyle), view, Gravity.BOTTOM);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The menu items are added by title without ids, so a click is
                            // recognised by comparing its title with the same string resources.
                            if (getString(R.string.remove_from_favorites).equals(item.getTitle())) {
                                // The star is cleared and the note saved before the event is
                                // posted. The row is not removed here; removal happens in
                                // onMessageEvent when a "remove_from_favorites" event arrives.
                                note.setStarred(false);
                                GreenDaoManager.insertOrReplaceEntities(note);
                                postEvent(new MessageEvent("remove_from_favorites", note));
                            } else if (getString(R.string.move_to_trash).equals(item.getTitle())) {
                                NoteActions.discardNote(note);
                                // The folder is looked up after the note is discarded and is sent
                                // along with the "trash_note" event.
                                postEvent(new MessageEvent("trash_note", note, FolderManager.getInstance().getFolderOfNote(note)));
                            }

                            return true;
                        }
                    });

                    Menu menu = popupMenu.getMenu();
                    menu.add(getString(R.string.remove_from_favorites));
                    menu.add(getString(R.string.move_to_trash));

                    popupMenu.show();
                }
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(LayoutManagers.getLayoutManagerForType(this, style));
        recyclerView.setItemAnimator(ViewHelper.createItemAnimator());
        recyclerView.setAdapter(noteAdapter);
    }

    private void loadNotes() {
        AsyncTaskRunner.execute(new BackgroundTask<List>() {
            @Override
            public List doInBackground() {
                // Runs off the main thread; the result then replaces the whole adapter content.
                return noteRepository.listStarred();
            }
        }, new TaskCallback<List>() {
            @Override
            public void onResult(List result) {
                hideLoading();
                noteAdapter.replaceAll(result);
                // After the new rows are in, the layout animation is replayed, the empty state is
                // rechecked and the options menu is rebuilt to match the loaded list.
                recyclerView.scheduleLayoutAnimation();
                updateEmptyState(recyclerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onError() {
                onTaskError();
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Uniform padding comes from the "key_item_margin" preference, falling back to the
        // item_margin dimension. The bottom also gets bottomInset added.
        int size = PreferenceUtils.getInt("key_item_margin", ThemeUtils.getDimenPixelSize(R.dimen.item_margin));
        applyPadding(recyclerView, size, size, size, size + bottomInset);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);
        try {
            setupRecyclerView();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        // Queued on the main thread, so loading starts after onCreate returns and the views built
        // above exist.
        post(new Runnable() {
            @Override
            public void run() {
                loadNotes();
            }
        });

    }

    @Override
    public void onMessageEvent(MessageEvent event) {
        String action = event.getAction();
        NoteEntity note = event.getEntity();
        try {
            if ("modify_note".equals(action)) {
                // Matching is by id, so an event carrying a changed copy of the note still finds
                // its row; notes not in the list are ignored.
                int pos = noteAdapter.indexOfId(note.getId());
                if (pos >= 0) {
                    noteAdapter.set(pos, note);
                }
            } else if ("trash_note".equals(action)) {
                int pos = noteAdapter.indexOfId(note.getId());
                if (pos >= 0) {
                    noteAdapter.removeAt(pos);
                }
            } else if ("add_to_favorites".equals(action)) {
                // Added at the top without checking whether its id is already listed.
                noteAdapter.insert(note, 0);
            } else if ("remove_from_favorites".equals(action)) {
                int pos = noteAdapter.indexOfId(note.getId());
                if (pos >= 0) {
                    noteAdapter.removeAt(pos);
                }
            }
        } catch (Exception e) {
            // Errors, such as an event without a note, are logged. The finally block still
            // refreshes the empty state, also for actions this method does not handle.
            AppLog.logException(e);
        } finally {
            updateEmptyState(recyclerView);
        }

    }


}
