/*
 * Shows a paged list of notes for a folder or a tag, loading each page in a background task and
 * appending the next page when the user scrolls to the bottom. reloadNotes starts from page 0,
 * which puts the pinned notes first and records their count in headerCount, so new and duplicated
 * notes are inserted just after them. The loading flag allows only one page load at a time, since
 * both scroll loads and reloads check it, and reloadPending makes a folder switch during a load
 * rerun reloadNotes when that load ends. Bus events update the adapter in place by note id, and
 * the popup menu and multi-select bar send their actions back into this fragment's move, merge and
 * trash methods.
 */
package app.notes.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import app.base.AppConfig;
import app.base.BaseModel;
import app.dialog.ChooseFolderDialog;
import app.event.MessageEvent;
import app.log.AppLog;
import app.note.query.GreenDaoManager;
import app.notes.text.NoteActions;
import app.notes.text.ThemeUtils;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.util.CardViewHelper;
import app.util2.EmptyUtils;

import java.util.List;

public class NoteListFragment2 extends NoteListFragment {

    /**
     * True from the start of a page load until its onPostExecute runs. While it is set,
     * reloadNotes returns at once and scrolling starts no new page.
     */
    private boolean loading;
    /**
     * Whether the last page came back full, so reaching the bottom may fetch another. It stays
     * false until the first page has loaded.
     */
    private boolean hasMore;
    /**
     * Set when the folder changes while a load runs, so the page callbacks reload once it ends.
     */
    private boolean reloadPending;
    /**
     * Index of the last page requested: reloadNotes resets it to 0 and each scroll load increments
     * it first.
     */
    private int page;
    /**
     * Number of pinned notes placed at the top by the last page-0 load. New notes are inserted at
     * this index so they land right after the pinned block.
     */
    private int headerCount;

    /**
     * Passes every scroll state to the adapter and redraws all items once scrolling stops. On any
     * state change while the list is at its bottom, it requests the next page.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            noteAdapter.setScrollState(newState);
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    noteAdapter.notifyDataSetChanged();
                    break;
            }
            // canScrollVertically(1) is false once no more content lies below, which is the
            // trigger for paging.
            if (!recyclerView.canScrollVertically(1)) {
                // Without the loading check, several state changes at the bottom would request the
                // same next page more than once.
                boolean needLoadNextPage = hasMore && !loading;
                if (needLoadNextPage) {
                    // The flag is set before the load starts, so the next scroll event sees it at
                    // once.
                    loading = true;
                    if (folder.isTag()) {
                        // The pre-increment advances page before the call, so after page 0 the
                        // first scroll load asks for page 1.
                        loadTagPage(++page);
                    } else {
                        loadFolderPage(++page);
                    }
                }
            }
        }
    };

    @Override
    public void reloadNotes() {
        // Does nothing while a load runs; a caller that must not lose the reload sets
        // reloadPending first, as setFolder2 does.
        if (EmptyUtils.isNull(folder) || loading) {
            return;
        }
        loading = true;
        // The adapter gets the folder mode and the current sort before any page arrives, so the
        // new rows are shown with them.
        noteAdapter.setFolderMode(folder.isFolder());
        noteAdapter.setSort(listState.getSortField(), listState.getSortOrder());
        if (folder.isTag()) {
            page = 0;
            loadTagPage(page);
        } else {
            page = 0;
            loadFolderPage(page);
        }
    }

    @Override
    public void showItemMenu(NoteEntity entity, View view) {
        // Item ids 0 to 9 are set, but NoteMenuListener tells the items apart by their titles.
        // Groups 0, 1 and 2 are split by dividers. Only one of the two favorites items is visible,
        // chosen by the note's starred flag, and the first item's title follows the pinned flag.
        PopupMenu popupMenu = new PopupMenu(ThemeUtils.wrapContext(attachedContext, R.style.PopupMenuStyle), view, Gravity.BOTTOM);
        popupMenu.setOnMenuItemClickListener(new NoteMenuListener(this, entity));
        Menu menu = popupMenu.getMenu();
        menu.add(0, 0, 0, getString(entity.isPinned() ? R.string.unpin : R.string.pin));
        menu.add(0, 1, 0, getString(R.string.duplicate));
        menu.add(0, 2, 0, getString(R.string.merge));
        menu.add(0, 3, 0, getString(R.string.move));
        menu.add(0, 4, 0, R.string.copy);
        menu.add(0, 5, 0, R.string.share);
        menu.add(1, 6, 0, getString(R.string.add_to_favorites)).setVisible(!entity.isStarred());
        menu.add(1, 7, 0, getString(R.string.remove_from_favorites)).setVisible(entity.isStarred());
        menu.add(1, 8, 0, getString(R.string.move_to_trash));
        menu.add(2, 9, 0, getString(R.string.select));
        MenuCompat.setGroupDividerEnabled(menu, true);
        popupMenu.show();
    }

    public NoteEntity createNote() {
        return createNoteAt(System.currentTimeMillis());
    }

    /**
     * Builds a note with the given id; createNote passes the current time in milliseconds. In a
     * tag view the note gets Long.MAX_VALUE as folder id and the tag's name as a tag; otherwise it
     * takes the shown folder's id. This method only adds the note to the adapter, below the pinned
     * block.
     */
    public NoteEntity createNoteAt(long id) {
        NoteEntity entity = new NoteEntity(id);
        if (folder.isTag()) {
            entity.setFolderId(Long.MAX_VALUE);
            entity.addTag(folder.getName());
        } else {
            entity.setFolderId(folder.getId());
        }
        noteAdapter.insert(entity, headerCount);
        recyclerView.scrollToPosition(headerCount);
        return entity;
    }

    public void duplicateNote(NoteEntity note) {
        // Copies and stores the note in the background task, adding the shown tag in a tag view.
        // The copy is then inserted after the pinned notes, with notifyActivityHidden and
        // notifyActivityShown around the task.
        AsyncTaskRunner.execute(new BackgroundTask<NoteEntity>() {
            @Override
            public NoteEntity doInBackground() {
                NoteEntity copy = NoteActions.duplicateNote(note);
                if (folder.isTag()) {
                    copy.addTag(folder.getName());
                }
                GreenDaoManager.insertOrReplaceEntities(copy);
                return copy;
            }
        }, new TaskCallback<NoteEntity>() {
            @Override
            public void onPreExecute() {
                notifyActivityHidden();
            }

            @Override
            public void onPostExecute(NoteEntity entity) {
                notifyActivityShown();
                noteAdapter.insert(entity, headerCount);
                recyclerView.scrollToPosition(headerCount);
            }
        });
    }

    public void loadFolderPage(int pageIndex) {
        // pinnedCount is a one-element array so that the background step can hand the pinned count
        // to the callback, which runs after it.
        final int[] pinnedCount = new int[1];
        AsyncTaskRunner.execute(new BackgroundTask<List>() {
            @Override
            public List doInBackground() {
                List list = listState.queryNotes(folder, pageIndex);
                if (pageIndex == 0) {
                    // The first page starts with the pinned notes; new notes are inserted right after them
                    List headers = listState.queryPinnedNotes(folder);
                    pinnedCount[0] = headers.size();
                    if (headers.size() > 0) {
                        list.addAll(0, headers);
                    }
                }
                return list;
            }
        }, new TaskCallback<List>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(List list) {
                // Page 0 replaces the whole list and resets headerCount, while later pages are
                // appended.
                if (pageIndex == 0) {
                    headerCount = pinnedCount[0];
                    noteAdapter.replaceAll(list);
                    if (list.size() > 0) {
                        recyclerView.scrollToPosition(0);
                    }
                } else {
                    // count is the size before appending, so count + 1 is the second new row; with
                    // 30 rows shown and 30 added, the list scrolls to position 30 + 1 = 31.
                    int count = noteAdapter.getItemCount();
                    noteAdapter.addAll(list);
                    if (list.size() > 0) {
                        recyclerView.scrollToPosition(count + 1);
                    }
                }
                // loading must be cleared before the pending reload below, or that reloadNotes
                // call would return at once.
                loading = false;
                // On page 0 the size checked next includes the pinned notes, so 5 pinned plus 28
                // others gives 33 and still sets hasMore.
                refreshLayout.setRefreshing(false);
                // A full page of 30 means another page may follow
                hasMore = 30 <= list.size();
                updateEmptyState(recyclerView);
                // This picks up a folder change made by setFolder2 while this load was running, so
                // the list ends up showing the new folder.
                if (reloadPending) {
                    reloadPending = false;
                    reloadNotes();
                }
            }
        });
    }

    /**
     * Runs the same steps as loadFolderPage for a tag view. Both must stay in step, since each
     * ends by clearing loading and running any pending reload.
     */
    public void loadTagPage(int pageIndex) {
        final int[] pinnedCount = new int[1];
        AsyncTaskRunner.execute(new BackgroundTask<List>() {
            @Override
            public List doInBackground() {
                List list = listState.queryNotes(folder, pageIndex);
                if (pageIndex == 0) {
                    List headers = listState.queryPinnedNotes(folder);
                    pinnedCount[0] = headers.size();
                    if (headers.size() > 0) {
                        list.addAll(0, headers);
                    }
                }
                return list;
            }
        }, new TaskCallback<List>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(List list) {
                if (pageIndex == 0) {
                    // headerCount is set again on each page-0 load, so a later insert goes after
                    // the current pinned block.
                    headerCount = pinnedCount[0];
                    noteAdapter.replaceAll(list);
                    if (list.size() > 0) {
                        recyclerView.scrollToPosition(0);
                    }
                } else {
                    int count = noteAdapter.getItemCount();
                    noteAdapter.addAll(list);
                    if (list.size() > 0) {
                        recyclerView.scrollToPosition(count + 1);
                    }
                }
                loading = false;
                refreshLayout.setRefreshing(false);
                // As in loadFolderPage, a full page of 30, with pinned notes counted on page 0,
                // leaves hasMore set.
                hasMore = 30 <= list.size();
                updateEmptyState(recyclerView);
                if (reloadPending) {
                    reloadPending = false;
                    reloadNotes();
                }
            }
        });
    }

    /**
     * Replaces the folder and reloads. If a load is still running, the reload runs once it ends.
     */
    public void setFolder2(FolderEntity folder) {
        setFolder(folder);
        // The flag must be set before the call below: while loading, reloadNotes returns at once,
        // and the running page's callback then reloads with the new folder.
        if (loading) {
            reloadPending = true;
        }
        reloadNotes();
    }

    @Override
    public CharSequence getTitle() {
        return folder.getName();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The saved folder is restored only when none is set yet. The key is then removed from the
        // bundle before the first page is loaded.
        if (!EmptyUtils.isNull(savedInstanceState) && EmptyUtils.isNull(folder) && savedInstanceState.containsKey("key_folder_entity")) {
            folder = (FolderEntity) savedInstanceState.getSerializable("key_folder_entity");
            savedInstanceState.remove("key_folder_entity");
        }
        reloadNotes();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is built once and kept when the view is created again. On later calls it
        // is first detached from its old parent, because Android will not add a view that still
        // has a parent to a new container. Listeners are attached only on the first build, so they
        // are never added twice.
        if (EmptyUtils.isNull(rootView)) {
            rootView = super.onCreateView(inflater, container, savedInstanceState);
            multiSelectBar.setOnActionClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // tv_selected_count unchecks every note and tv_check checks all of them, each
                    // then refreshing the count on the bar.
                    if (R.id.tv_selected_count == v.getId()) {
                        noteAdapter.setAllChecked(false);
                        multiSelectBar.setSelectedCount(noteAdapter.getCheckedCount());
                    } else if (R.id.tv_check == v.getId()) {
                        noteAdapter.setAllChecked(true);
                        multiSelectBar.setSelectedCount(noteAdapter.getCheckedCount());
                    } else if (R.id.tv_move == v.getId()) {
                        List<NoteEntity> selected = noteAdapter.getCheckedNotes();
                        // With at least one note checked, a folder dialog opens. Picking the shown
                        // folder leaves it open; any other folder closes it and moves the checked
                        // notes.
                        if (selected.size() > 0) {
                            ChooseFolderDialog dialog = new ChooseFolderDialog(attachedContext);
                            dialog.setTitle(getString(R.string.move));
                            dialog.setFolder(folder);
                            dialog.setMultiSelect(true);
                            dialog.setFolderListener(new BaseListAdapter.OnItemActionListener<FolderEntity>() {
                                @Override
                                public void onItemAction(View view, FolderEntity t) {
                                    if (!BaseModel.equals(folder, t)) {
                                        dialog.dismiss();
                                        moveNotesToFolder(selected, t);
                                    }
                                }
                            });
                            dialog.show();
                        }
                    } else if (R.id.tv_merge == v.getId()) {
                        List<NoteEntity> selected = noteAdapter.getCheckedNotes();
                        if (!selected.isEmpty()) {
                            // A single checked note goes to the one-note merge dialog; several go
                            // to the merge target picker.
                            if (selected.size() == 1) {
                                showMergeDialog(selected.get(0));
                            } else {
                                showMergeTargetDialog(selected);
                            }
                        }
                    } else if (R.id.tv_delete == v.getId()) {
                        List<NoteEntity> selected = noteAdapter.getCheckedNotes();
                        if (!selected.isEmpty()) {
                            // Select mode ends and the bar hides before the checked notes are
                            // trashed.
                            multiSelectBar.setVisibility(View.GONE);
                            noteAdapter.setSelectMode(false);
                            trashNotes(selected);
                        }
                    } else if (R.id.iv_close == v.getId()) {
                        noteAdapter.setSelectMode(false);
                        multiSelectBar.setVisibility(View.GONE);
                    }
                }
            });
            recyclerView.addOnScrollListener(scrollListener);
        } else {
            ViewGroup viewGroup = (ViewGroup) rootView.getParent();
            if (!EmptyUtils.isNull(viewGroup)) {
                viewGroup.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onMessageEvent(MessageEvent event) {
        String action = event.getAction();
        AppLog.logMessage(AppConfig.TAG, "action is " + action);
        try {
            if ("refresh_preview_list".equals(action)) {
                reloadNotes();
            } else if ("add_note".equals(action)) {
                // add_note only applies in a folder view that shows the event's folder, and a note
                // already listed is never inserted twice.
                if (folder.isFolder() && BaseModel.equals(folder, event.getFolder())) {
                    NoteEntity note = event.getNote();
                    if (noteAdapter.indexOfId(note.getId()) < 0) {
                        noteAdapter.insert(note, headerCount);
                        recyclerView.scrollToPosition(headerCount);
                    }
                }
            } else if ("modify_note".equals(action)) {
                NoteEntity note = event.getNote();
                int position = noteAdapter.indexOfId(note.getId());
                if (position >= 0) {
                    // Replaces the listed copy of the note and fades its card in.
                    noteAdapter.set(position, note);
                    CardViewHelper.fadeInCard(recyclerView.findViewHolderForAdapterPosition(position));
                }
            } else if ("delete_note".equals(action)) {
                NoteEntity note = event.getNote();
                int position = noteAdapter.indexOfId(note.getId());
                if (position >= 0) {
                    noteAdapter.removeAt(position);
                }
            } else if ("move_note".equals(action)) {
                NoteEntity note = event.getNote();
                // In a folder view, a moved note is added if it came into the shown folder and
                // removed if it went elsewhere. In a tag view its row is only updated.
                if (folder.isFolder()) {
                    if (BaseModel.equals(folder, event.getFolder())) {
                        int position = noteAdapter.indexOfId(note.getId());
                        if (position < 0) {
                            noteAdapter.insert(note, headerCount);
                            recyclerView.scrollToPosition(headerCount);
                        }
                    } else {
                        int position = noteAdapter.indexOfId(note.getId());
                        if (position >= 0) {
                            noteAdapter.removeAt(position);
                        }
                    }
                } else {
                    int position = noteAdapter.indexOfId(note.getId());
                    if (position >= 0) {
                        noteAdapter.set(position, note);
                        CardViewHelper.fadeInCard(recyclerView.findViewHolderForAdapterPosition(position));
                    }
                }
            } else if ("trash_note".equals(action)) {
                NoteEntity note = event.getNote();
                int position = noteAdapter.indexOfId(note.getId());
                if (position >= 0) {
                    noteAdapter.removeAt(position);
                }
            } else if ("add_tag".equals(action)) {
                // Tag events only apply in a tag view that shows the event's tag; add_tag skips
                // notes already listed.
                if (folder.isTag() && BaseModel.equals(folder, event.getFolder())) {
                    NoteEntity note = event.getNote();
                    if (noteAdapter.indexOfId(note.getId()) < 0) {
                        noteAdapter.insert(note, headerCount);
                        recyclerView.scrollToPosition(headerCount);
                    }
                }
            } else if ("remove_tag".equals(action)) {
                if (folder.isTag() && BaseModel.equals(folder, event.getFolder())) {
                    NoteEntity note = event.getNote();
                    int position = noteAdapter.indexOfId(note.getId());
                    if (position >= 0) {
                        noteAdapter.removeAt(position);
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            updateEmptyState(recyclerView);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The folder is saved under the key that onActivityCreated reads back.
        outState.putSerializable("key_folder_entity", folder);
    }
}
