/*
 * Shows the notes of one folder or tag as a paged list, loading each page off the main thread and
 * keeping the list in step with note events. loadFolder or a swipe-to-refresh resets to page 0 and
 * calls loadPage. Its background query fills the adapter when it completes. The scroll listener
 * asks for the next page once the list can't scroll further down. The fields page, hasMore and
 * loading are shared by these paths: loading blocks a second page request while one is running,
 * and hasMore stops paging after a short page. loadPage's callbacks use the adapter, list and
 * refresh layout built in onCreateView, so loading needs the view to exist first.
 */
package app.notes.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.NoteAdapter;
import app.base.BaseFragment;
import app.base.BaseModel;
import app.util2.EmptyUtils;
import app.dialog.NoteCardDialog;
import app.log.AppLog;
import app.note.query.NoteQueryHelper;
import app.settings.AppSettings;
import app.notes.text.ThemeUtils;
import app.util.DeviceUtils;
import app.util.ViewHelper;

import com.telvira.android.R;
import com.telvira.android.activity.EditorActivity;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import app.event.MessageEvent;

import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;

import java.util.List;

import app.util.PreferenceUtils;

public class AttachmentFragment extends BaseFragment {

    /**
     * Holds the sort type and order read in onCreate and runs the page queries; its sort field is
     * also handed to the adapter.
     */
    private NoteQueryHelper model = new NoteQueryHelper();
    private RecyclerView recyclerView;
    private NoteAdapter adapter;
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Index of the last page requested; reset to 0 on a full reload and incremented by the scroll
     * listener before each next-page load.
     */
    private int page;
    /**
     * Set after each load from the size of the page returned; the scroll listener only pages
     * further while it is true.
     */
    private boolean hasMore;
    /**
     * True from the start of loadPage until its result is applied, so a scroll that reaches the
     * bottom mid-load doesn't request the same page twice.
     */
    private boolean loading;
    /**
     * Folder or tag being shown; null until setFolder or loadFolder is called, and compared
     * against each event's folder in onMessageEvent.
     */
    private FolderEntity folder;

    /**
     * Runs the query for the given page in the background and applies the result on completion.
     * The parameter shadows the field, so the callback tests the page number this call was made
     * with, not whatever the field holds when the result arrives.
     */
    private void loadPage(int page) {
        loading = true;
        AsyncTaskRunner.execute(new BackgroundTask<List<NoteEntity>>() {

            @Override
            public List<NoteEntity> doInBackground() {
                return model.queryNotes(folder, page);

            }
        }, new TaskCallback<List<NoteEntity>>() {


            @Override
            public void onPreExecute() {
                refreshLayout.setRefreshing(true);
            }

            @Override
            public void onPostExecute(List<NoteEntity> result) {
                loading = false;
                refreshLayout.setRefreshing(false);
                // Page 0 replaces the whole list and returns to the top; later pages are appended.
                if (page == 0) {
                    adapter.replaceAll(result);
                    if (result.size() > 0) {
                        recyclerView.scrollToPosition(0);
                    }
                } else {
                    // For example, with 30 notes shown and a non-empty page added, this scrolls to
                    // position 30.
                    int countBeforeAdd = adapter.getItemCount();
                    adapter.addAll(result);
                    if (result.size() > 0) {
                        recyclerView.scrollToPosition(countBeforeAdd);
                    }
                }
                // a full page means more items may follow
                hasMore = result.size() >= 30;
                updateEmptyState(recyclerView);
            }
        });
    }

    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    /**
     * Switches to a new folder and reloads from page 0; setFolder alone changes the folder without
     * loading anything.
     */
    public void loadFolder(FolderEntity folder) {
        setFolder(folder);
        page = 0;
        loadPage(page);
    }

    public void setFolder(FolderEntity folder) {
        this.folder = folder;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Returns early when the fragment isn't attached.
        if (!isAdded()) {
            return;
        }
        // Five columns in landscape and three otherwise, after which the adapter is told to redraw
        // its items.
        adapter.setSpanCount(DeviceUtils.isLandscape(attachedContext) ? 5 : 3);
        adapter.notifyItemsChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sort settings are read once per fragment instance and later passed to the adapter in
        // onCreateView, so settings changed afterwards aren't picked up by this instance.
        model.setSortType(AppSettings.getSortType());
        model.setSortOrder(AppSettings.getSortOrder());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view hierarchy is built only on the first call; later calls return the cached
        // rootView with its adapter, listeners and loaded items.
        if (EmptyUtils.isNull(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_attachment, container, false);
            refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
            refreshLayout.setColorSchemeColors(ThemeUtils.getThemeValue(attachedContext, androidx.biometric.R.attr.colorAccent));
            refreshLayout.setProgressBackgroundColorSchemeColor(ThemeUtils.getThemeValue(attachedContext, R.attr.colorSurface));
            // Pull-to-refresh reloads from page 0.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    page = 0;
                    loadPage(page);
                }
            });

            adapter = new NoteAdapter(attachedContext, R.layout.item_attachment);
            adapter.setSpanCount(DeviceUtils.isLandscape(attachedContext) ? 5 : 3);
            adapter.setSortType(model.getSortField());
            // A tap opens the editor for the note; a long press shows it in a card dialog instead.
            adapter.setClickListener(new BaseListAdapter.OnItemClickListener<NoteEntity>() {

                @Override
                public void onItemClick(View view, NoteEntity entity) {
                    openEditor(view, entity);
                }

                private void openEditor(View view, NoteEntity entity) {
                    Intent intent = new Intent(attachedContext, EditorActivity.class);
                    intent.putExtra("key_note_entity", entity);
                    startActivity(intent);
                }
            });
            adapter.setLongClickListener(new BaseListAdapter.OnItemLongClickListener<NoteEntity>() {

                @Override
                public void onItemLongClick(View view, NoteEntity entity) {
                    showNoteCard(view, entity);
                }

                private void showNoteCard(View view, NoteEntity entity) {
                    NoteCardDialog card = new NoteCardDialog(attachedContext);
                    card.setNote(entity);
                    card.show();
                }
            });

            recyclerView = rootView.findViewById(R.id.recycler_view);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // When scrolling stops, all items are rebound.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        adapter.notifyDataSetChanged();
                    }
                    // load the next page when the bottom is reached
                    if (!recyclerView.canScrollVertically(1) && hasMore && !loading) {
                        // page is advanced before the load, and loading then blocks further
                        // requests until this page arrives.
                        page++;
                        loadPage(page);
                    }
                }
            });
            // The pool keeps up to 128 views of the type reported for position 0, and 128 more
            // off-screen views are cached, so scrolling back over loaded items needs fewer new
            // views.
            recyclerView.getRecycledViewPool().setMaxRecycledViews(adapter.getItemViewType(0), 128);
            recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(attachedContext));
            recyclerView.setItemAnimator(ViewHelper.createItemAnimator());
            recyclerView.setItemViewCacheSize(128);
            recyclerView.setAdapter(adapter);
        }
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Applies a note event to the loaded list without a reload, except refresh_preview_list, which
     * reloads from page 0. Insertions only happen when the note isn't listed yet, so a repeated
     * event adds no duplicate. Any exception is logged and dropped, and the empty state is updated
     * in every case.
     */
    @Override
    public void onMessageEvent(MessageEvent event) {
        String event_message = event.getAction();
        AppLog.logMessage(className, "action is " + event_message);
        try {
            if ("refresh_preview_list".equals(event_message)) {
                page = 0;
                loadPage(page);
            } else if ("add_note".equals(event_message)) {
                // Only notes added to the folder on screen are inserted, at the top.
                if (BaseModel.equals(folder, event.getFolder())) {
                    NoteEntity note = event.getNote();
                    int index = adapter.indexOfNoteId(note.getId());
                    if (index < 0) {
                        adapter.insert(note, 0);
                        recyclerView.scrollToPosition(0);
                    }
                }
            } else if ("modify_note".equals(event_message)) {
                NoteEntity newData = event.getNote();
                int index = adapter.indexOfNoteId(newData.getId());
                // An unlisted note is added only if it now belongs to this folder; a listed one is
                // replaced in place whatever the event's folder.
                if (index < 0) {
                    if (BaseModel.equals(folder, event.getFolder())) {
                        adapter.insert(newData, 0);
                    }
                } else {
                    adapter.set(index, newData);
                }
            } else if ("move_note".equals(event_message)) {
                NoteEntity newData = event.getNote();
                // Moves only matter when a folder, not a tag, is shown: the note appears here if
                // moved in and is removed if moved anywhere else.
                if (folder.isFolder()) {
                    if (BaseModel.equals(folder, event.getFolder())) {
                        int index = adapter.indexOfNoteId(newData.getId());
                        if (index < 0) {
                            adapter.insert(newData, 0);
                        }
                    } else {
                        adapter.removeNote(newData);
                    }
                }
            } else if ("trash_note".equals(event_message) || "delete_note".equals(event_message)) {
                NoteEntity note = event.getNote();
                // Trashed and deleted notes are removed whatever folder is shown.
                adapter.removeNote(note);
            } else if ("add_tag".equals(event_message)) {
                // Tag events only apply while the matching tag is shown.
                if (folder.isTag() && BaseModel.equals(folder, event.getFolder())) {
                    NoteEntity note = event.getNote();
                    int index = adapter.indexOfNoteId(note.getId());
                    if (index < 0) {
                        adapter.insert(note, 0);
                        recyclerView.scrollToPosition(0);
                    }
                }
            } else if ("remove_tag".equals(event_message)) {
                if (folder.isTag() && BaseModel.equals(folder, event.getFolder())) {
                    NoteEntity note = event.getNote();
                    adapter.removeNote(note);
                }
            }

        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            updateEmptyState(recyclerView);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        // The item margin comes from preferences, falling back to the dimension resource; the
        // bottom padding also adds viewHeight.
        int margin = PreferenceUtils.getInt("key_item_margin", getResources().getDimensionPixelSize(R.dimen.item_margin));
        setPaddingIfChanged(recyclerView, margin, margin, margin, margin + viewHeight);
        adapter.refresh();
    }
}
