/*
 * Base fragment that shows notes in a RecyclerView with pull-to-refresh and a multi-select action
 * bar, and runs merge, move, trash and pin operations on notes. Each operation runs through
 * AsyncTaskRunner: the background part changes the notes, saves them and posts a MessageEvent for
 * each change. The callbacks then call notifyActivityShown and notifyActivityHidden, and merge and
 * move also leave select mode. Sort settings live in listState; they are seeded from AppSettings
 * in onCreate and checked again in onStart, and reloadNotes is the hook that refills the list.
 * onCreateView must run before onStart, onConfigurationChanged and the layout helpers, since they
 * use recyclerView and noteAdapter without null checks.
 */
package app.notes.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvira.android.R;
import com.telvira.android.activity.EditorActivity;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;
import com.google.android.flexbox.FlexboxLayoutManager;

import app.adapter.NoteAdapter3;
import app.base.BaseFragment;
import app.base.BaseModel;
import app.dialog.MergeDialog;
import app.dialog.NoteCardDialog;
import app.log.AppLog;
import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.notes.text.NoteActions;
import app.notes.text.ThemeUtils;
import app.settings.AppSettings;
import app.ui.LayoutManagers;
import app.ui.SortField;
import app.ui.SortOrder;
import app.util.DeviceUtils;
import app.util.ViewHelper;
import app.util2.EmptyUtils;

import app.event.MessageEvent;

import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;

import app.util.PreferenceUtils;
import app.callback.DialogCallback;

import java.util.ArrayList;
import java.util.List;

import com.telvira.android.view.SelectionActionBar;

/**
 * onCreateView registers this fragment as the refresh listener, the scroll-up callback, and the
 * adapter's click, long-click and menu listener, so the interface methods below are the entry
 * points from the views.
 */
public abstract class NoteListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback, BaseListAdapter.OnItemClickListener, BaseListAdapter.OnItemLongClickListener, BaseListAdapter.OnItemActionListener {

    /**
     * Inflated once and kept; later onCreateView calls return this same view after detaching it
     * from its old parent.
     */
    protected View rootView;
    protected NoteAdapter3 noteAdapter;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;
    protected SelectionActionBar multiSelectBar;

    protected FolderEntity folder;
    /**
     * Holds the current sort field and order; updateSortOption compares against it so the list
     * reloads only when the sort actually changes.
     */
    protected NoteQueryHelper listState = new NoteQueryHelper();

    // Subclasses load their notes here.
    public void reloadNotes() {

    }

    /**
     * The first element of data is the merge target, and every later note is merged into it,
     * trashed and announced with a delete_note event. The list is modified in place by remove(0),
     * so data must hold at least one note. Example: showMergeDialog passes [selected, note], so
     * the selected note is kept and the long-pressed note is merged into it and trashed.
     */
    public void mergeNotes(final List<NoteEntity> data, boolean merge) {
        AsyncTaskRunner.execute(new BackgroundTask<NoteEntity>() {
            @Override
            public NoteEntity doInBackground() {
                NoteEntity target = data.remove(0);
                for (NoteEntity note : data) {
                    NoteActions.mergeNotes(note, target, merge);
                    NoteActions.moveToTrash(note);
                    postEvent(new MessageEvent("delete_note", note));
                }
                // Posted once after the loop, so listeners see the target only in its final merged
                // state.
                postEvent(new MessageEvent("modify_note", target));


                return target;
            }
        }, new TaskCallback<NoteEntity>() {
            @Override
            public void onResult(NoteEntity note) {
                handleResult(note);
            }
            public void handleResult(NoteEntity note) {
                notifyActivityShown();
            }

            @Override
            public void onComplete() {
                // Merge can start from the multi-select bar, so on completion the bar is hidden
                // and the adapter leaves select mode, but only if the bar is showing.
                if (multiSelectBar.isVisible()) {
                    multiSelectBar.setVisibility(View.GONE);
                    noteAdapter.setSelectMode(false);
                }
                notifyActivityHidden();
            }
        });
    }

    /**
     * Each note gets the folder's id, an empty entity tag, a fresh modification time and the
     * current device name, and is then written with updateEntities and announced with move_note.
     * folder must be non-null because its id is read for every note.
     */
    public void moveNotesToFolder(final List<NoteEntity> data, final FolderEntity folder) {
        AsyncTaskRunner.execute(new BackgroundTask<List<NoteEntity>>() {
            @Override
            public List<NoteEntity> doInBackground() {
                for (NoteEntity note : data) {
                    note.setFolderId(folder.getId());
                    note.setEntityTag("");
                    note.setModificationDate(System.currentTimeMillis());
                    note.setDevice(DeviceUtils.getDeviceName());
                    // Resets the flag that handleNoteClick sets from the row checkbox.
                    note.setChecked(false);
                    // Moving also clears the trashed and deleted flags, so a note moved out of the
                    // trash becomes a normal note again.
                    note.setTrashed(false);
                    note.setDeleted(false);
                    GreenDaoManager.updateEntities(note);
                    postEvent(new MessageEvent("move_note", note, folder));
                }

                return data;
            }
        }, new TaskCallback<List<NoteEntity>>() {
            @Override
            public void onResult(List<NoteEntity> notes) {
                handleResult(notes);
            }
            public void handleResult(List<NoteEntity> notes) {
                notifyActivityShown();
            }

            @Override
            public void onComplete() {
                if (multiSelectBar.isVisible()) {
                    multiSelectBar.setVisibility(View.GONE);
                    noteAdapter.setSelectMode(false);
                }
                notifyActivityHidden();
            }
        });
    }

    /**
     * Each note is passed to NoteActions.discardNote and announced with trash_note. Unlike merge
     * and move, completion does not hide the selection bar or leave select mode.
     */
    public void trashNotes(final List<NoteEntity> data) {
        AsyncTaskRunner.execute(new BackgroundTask<List<NoteEntity>>() {
            @Override
            public List<NoteEntity> doInBackground() {
                for (NoteEntity note : data) {
                    NoteActions.discardNote(note);
                    postEvent(new MessageEvent("trash_note", note));
                }

                return data;
            }
        }, new TaskCallback<List<NoteEntity>>() {

            @Override
            public void onResult(List<NoteEntity> notes) {
                handleResult(notes);
            }
            public void handleResult(List<NoteEntity> notes) {
                notifyActivityShown();
            }

            @Override
            public void onComplete() {
                notifyActivityHidden();
            }
        });
    }

    /**
     * The dialog lists every note in the adapter. Both buttons build the list [selected, note], so
     * the chosen note is the target; confirm calls mergeNotes with true and append calls it with
     * false. If nothing is selected the dialog just closes. Picking the same note shows an error
     * and keeps the dialog open.
     */
    public void showMergeDialog(NoteEntity note) {
        final MergeDialog dialog = new MergeDialog(getActivity());
        dialog.setNotes(noteAdapter.getItems());
        dialog.setCallback(new DialogCallback<MergeDialog>() {
            @Override
            public void onConfirm(MergeDialog dialog) {
                prependNote(dialog);
            }

            @Override
            public void onAppendClicked(MergeDialog dialog) {
                appendNote(dialog);
            }

            private void appendNote(MergeDialog dialog) {
                NoteEntity selectedNote = dialog.getSelectedNote();
                if (EmptyUtils.isNull(selectedNote)) {
                    dialog.dismiss();
                    return;
                }

                if (BaseModel.equals(selectedNote, note)) {
                    dialog.showMessage(getString(R.string.can_not_merged_with_itself));
                } else {
                    dialog.dismiss();
                    List<NoteEntity> notes = new ArrayList<>();
                    notes.add(selectedNote);
                    notes.add(note);
                    mergeNotes(notes, false);
                }
            }

            private void prependNote(MergeDialog dialog) {
                NoteEntity selectedNote = dialog.getSelectedNote();
                if (EmptyUtils.isNull(selectedNote)) {
                    dialog.dismiss();
                    return;
                }

                if (BaseModel.equals(selectedNote, note)) {
                    dialog.showMessage(getString(R.string.can_not_merged_with_itself));
                } else {
                    dialog.dismiss();
                    List<NoteEntity> notes = new ArrayList<>();
                    notes.add(selectedNote);
                    notes.add(note);
                    mergeNotes(notes, true);
                }
            }
        });
        dialog.show();
    }

    /**
     * Lets the user pick several notes from data and merges them with the flag true; the first
     * note in getSelectedNotes becomes the target that the others are merged into.
     */
    public void showMergeTargetDialog(List<NoteEntity> data) {
        final MergeDialog mergeDialog = new MergeDialog(getActivity());
        mergeDialog.setMultipleSelection(true);
        mergeDialog.setNotes(data);
        mergeDialog.setCallback(new DialogCallback<MergeDialog>() {

            @Override
            public void onConfirm(MergeDialog dialog) {
                confirmMerge(dialog);
            }

            private void confirmMerge(MergeDialog dialog) {
                dialog.dismiss();
                NoteListFragment.this.mergeNotes(dialog.getSelectedNotes(), true);
            }
        });
        mergeDialog.show();
    }

    public void handleNoteClick(View view, NoteEntity note) {
        // In select mode a tap toggles the row checkbox instead of opening the note.
        if (noteAdapter.isSelectMode()) {
            CheckBox cb = view.findViewById(R.id.cb_state);
            if (EmptyUtils.isNull(cb)) {
                // The click can come from a child view that does not contain the checkbox, so the
                // search falls back to its parent.
                cb = ((View) view.getParent()).findViewById(R.id.cb_state);
            }
            cb.toggle();
            // The note's checked flag follows the checkbox, and the bar count is then recomputed
            // from the adapter.
            note.setChecked(cb.isChecked());
            multiSelectBar.setSelectedCount(noteAdapter.getCheckedCount());
        } else {

            CharSequence query = noteAdapter.getFilter();
            Intent intent = new Intent(attachedContext, EditorActivity.class);
            intent.putExtra("key_note_entity", note);
            // The adapter's current filter text is passed as keywords; an empty or null filter
            // becomes an empty string.
            intent.putExtra("key_keywords", TextUtils.isEmpty(query) ? "" : String.valueOf(query));
            intent.putExtra("key_editable", false);
            startActivity(intent);
        }
    }

    /**
     * Only a click on the view with id iv_menu opens the item menu; showItemMenu does nothing
     * here, so subclasses override it to show a menu.
     */
    public void handleMenuIconClick(View view, NoteEntity note) {
        if (R.id.iv_menu == view.getId()) {
            showItemMenu(note, view);
        }
    }

    /**
     * Opened by a long press; the view argument is not used, and the dialog gets only the note.
     */
    public void showNoteMenu(View view, NoteEntity note) {
        final NoteCardDialog dialog = new NoteCardDialog(attachedContext);
        dialog.setNote(note);
        dialog.show();
    }

    public void showItemMenu(NoteEntity note, View menuView) {
    }

    /**
     * Either a changed field or a changed order triggers one reload. Example: same field but the
     * order flips, so both values are stored and reloadNotes runs once.
     */
    public void updateSortOption(SortField field, SortOrder order) {
        if (listState.getSortField() != field || listState.getSortOrder() != order) {
            listState.setSortField(field);
            listState.setSortOrder(order);
            reloadNotes();
        }
    }

    /**
     * Flips pinned on the background thread and writes the note with insertOrReplaceEntities; the
     * result callback then updates that row in the adapter.
     */
    public void togglePinned(final NoteEntity note) {
        AsyncTaskRunner.execute(new BackgroundTask<NoteEntity>() {
            @Override
            public NoteEntity doInBackground() {
                note.setPinned(!note.isPinned());
                GreenDaoManager.insertOrReplaceEntities(note);
                return note;
            }
        }, new TaskCallback<NoteEntity>() {
            @Override
            public void onResult(NoteEntity note) {
                handleResult(note);
            }
            public void handleResult(NoteEntity note) {
                notifyActivityShown();
                noteAdapter.updateNote(note);
            }

            @Override
            public void onComplete() {
                notifyActivityHidden();
            }
        });
    }

    @Override
    public void onItemAction(View view, Object data) {
        // Adapter items are cast to NoteEntity here and in the other item callbacks, so every item
        // passed in must be a note.
        NoteEntity entity = (NoteEntity) data;
        handleMenuIconClick(view, entity);
    }

    /**
     * Returning false tells SwipeRefreshLayout the list is always at its top, so a pull can start
     * a refresh at any scroll position.
     */
    @Override
    public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
        return false;
    }

    @Override
    public void onItemClick(View view, Object data) {
        NoteEntity note = (NoteEntity) data;
        handleNoteClick(view, note);
    }

    @Override
    public void onItemLongClick(View view, Object data) {
        NoteEntity note = (NoteEntity) data;
        showNoteMenu(view, note);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only a staggered grid is adjusted. Tablets switch between 3 columns in portrait and 5 in
     * landscape, phones between 2 and 3. A count is changed only from the expected opposite value:
     * a phone grid with 2 columns becomes 3 when rotated to landscape, but a grid with any other
     * count is left alone.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Skips the work while the fragment is not attached, when the context and views may not be
        // usable.
        if (isAdded()) {
            // Adjust the grid column count to the device type and orientation.
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager gridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                Context context = getContext();
                if (DeviceUtils.isTablet(context)) {
                    if (DeviceUtils.isLandscape(context)) {
                        if (gridLayoutManager.getSpanCount() == 3) {
                            gridLayoutManager.setSpanCount(5);
                            // Cached views built for the old column count are dropped before the
                            // relayout and animation.
                            recyclerView.getRecycledViewPool().clear();
                            recyclerView.requestLayout();
                            recyclerView.scheduleLayoutAnimation();
                        }
                    } else {
                        if (gridLayoutManager.getSpanCount() == 5) {
                            gridLayoutManager.setSpanCount(3);
                            recyclerView.getRecycledViewPool().clear();
                            recyclerView.requestLayout();
                            recyclerView.scheduleLayoutAnimation();
                        }
                    }
                } else {
                    if (DeviceUtils.isLandscape(context)) {
                        if (gridLayoutManager.getSpanCount() == 2) {
                            gridLayoutManager.setSpanCount(3);
                            recyclerView.getRecycledViewPool().clear();
                            recyclerView.requestLayout();
                            recyclerView.scheduleLayoutAnimation();
                        }
                    } else {
                        if (gridLayoutManager.getSpanCount() == 3) {
                            gridLayoutManager.setSpanCount(2);
                            recyclerView.getRecycledViewPool().clear();
                            recyclerView.requestLayout();
                            recyclerView.scheduleLayoutAnimation();
                        }
                    }
                }
            }
        }
    }

    /**
     * The sort settings are set before onCreateView, which passes them to the adapter.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listState.setSortField(AppSettings.getSortType());
        listState.setSortOrder(AppSettings.getSortOrder());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reusing rootView keeps the list and its adapter across view recreation. The else branch
        // removes it from its previous parent, because adding a view that already has a parent
        // throws IllegalStateException.
        if (EmptyUtils.isNull(rootView)) {
            rootView = inflater.inflate(getLayoutResId(), container, false);
            multiSelectBar = new SelectionActionBar(rootView.findViewById(R.id.layout_multiple_select_action_bar));
            refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
            refreshLayout.setColorSchemeColors(ThemeUtils.getThemeValue(attachedContext, androidx.biometric.R.attr.colorAccent));
            refreshLayout.setProgressBackgroundColorSchemeColor(ThemeUtils.getThemeValue(attachedContext, R.attr.colorSurface));
            refreshLayout.setOnChildScrollUpCallback(this);
            refreshLayout.setOnRefreshListener(this);
            int layoutStyle = AppSettings.getPreviewListStyle();
            noteAdapter = new NoteAdapter3(getContext(), LayoutManagers.getNoteLayoutId(layoutStyle));
            // The preview style is stored as the adapter's date mode; createLayoutManager and
            // applyLayoutStyle later read it back as the current layout style.
            noteAdapter.setDateMode(layoutStyle);
            noteAdapter.setSort(listState.getSortField(), listState.getSortOrder());
            noteAdapter.setCoverMode(AppSettings.getPreviewListImageStyle());
            noteAdapter.setMenuListener(this);
            noteAdapter.setClickListener(this);
            noteAdapter.setLongClickListener(this);
            recyclerView = rootView.findViewById(R.id.recycler_view);
            // Up to 128 recycled views are kept for the type at position 0, and 128 more are
            // cached off-screen, which limits re-inflation when scrolling long lists.
            recyclerView.getRecycledViewPool().setMaxRecycledViews(noteAdapter.getItemViewType(0), 128);
            // createLayoutManager reads the adapter's date mode, so the adapter must be set up
            // first.
            recyclerView.setLayoutManager(createLayoutManager());
            recyclerView.setItemAnimator(ViewHelper.createItemAnimator());
            recyclerView.setItemViewCacheSize(128);
            recyclerView.setAdapter(noteAdapter);

        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (!EmptyUtils.isNull(parent)) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            // Failures are logged so that super.onDestroy always runs.
            noteAdapter.clear2();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // A refresh before the adapter exists is ignored.
        if (!EmptyUtils.isNull(noteAdapter)) {
            reloadNotes();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            int itemMargin = getItemMargin();
            // The bottom padding adds viewHeight to the margin; for example, margin 8 and
            // viewHeight 56 give padding 8, 8, 8, 64.
            setPaddingIfChanged(recyclerView, itemMargin, itemMargin, itemMargin, itemMargin + viewHeight);
            // Uses 7 preview lines when the preference is unset.
            noteAdapter.setIntroductionLines(PreferenceUtils.getInt("key_preview_list_text_lines", 7));
            noteAdapter.refresh();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // This is a separate try block so a failure above does not stop sort, layout and card
        // settings changed while stopped from being applied.
        try {
            updateSortOption(AppSettings.getSortType(), AppSettings.getSortOrder());
            int previewStyle = AppSettings.getPreviewListStyle();
            applyLayoutStyle(previewStyle);
            applyCardStyle(AppSettings.getPreviewListImageStyle());
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Rebinds all rows only when the cover mode actually changes.
     */
    public void applyCardStyle(int position) {
        if (noteAdapter.getCoverMode() != position) {
            noteAdapter.setCoverMode(position);
            noteAdapter.notifyDataSetChanged();
        }
    }

    // 1 = masonry grid, 2 = timeline, anything else = plain list.
    public void applyLayoutStyle(int position) {
        // A Flexbox layout is never replaced here.
        if (recyclerView.getLayoutManager() instanceof FlexboxLayoutManager) {
            return;
        }
        // The date mode doubles as the current style, so an unchanged style costs nothing.
        if (noteAdapter.getDateMode() == position) return;
        int count = recyclerView.getItemDecorationCount();
        // Removing index 0 count times clears every decoration, because the indices shift down
        // after each removal.
        for (int i = 0; i < count; i++) {
            recyclerView.removeItemDecorationAt(0);
        }
        // The grid column counts match the pairs in onConfigurationChanged; for example, a phone
        // in landscape gets 3 columns.
        if (1 == position) {
            noteAdapter.setDateMode(1);
            noteAdapter.setLayoutRes(R.layout.item_note_masonry);
            if (DeviceUtils.isTablet(attachedContext)) {
                recyclerView.setLayoutManager(ViewHelper.createStaggeredGridLayoutManager(DeviceUtils.isLandscape(attachedContext) ? 5 : 3));
            } else {
                recyclerView.setLayoutManager(ViewHelper.createStaggeredGridLayoutManager(DeviceUtils.isLandscape(attachedContext) ? 3 : 2));
            }
        } else if (2 == position) {
            noteAdapter.setDateMode(2);
            noteAdapter.setLayoutRes(R.layout.item_note_timeline);
            recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(attachedContext));
        } else {
            noteAdapter.setDateMode(0);
            noteAdapter.setLayoutRes(R.layout.item_note_list);
            recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(attachedContext));
        }
        // After swapping the item layout and layout manager, the rows are rebound, old cached
        // views are discarded and an animated relayout is started.
        noteAdapter.notifyDataSetChanged();
        recyclerView.getRecycledViewPool().clear();
        recyclerView.requestLayout();
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * The layout manager type follows the adapter's date mode, so the adapter's mode must already
     * be set.
     */
    public RecyclerView.LayoutManager createLayoutManager() {
        int cardStyle = noteAdapter.getDateMode();
        return LayoutManagers.getLayoutManagerForType(getContext(), cardStyle);
    }

    public void setFolder(FolderEntity folder) {
        this.folder = folder;
    }

    public FolderEntity getFolder() {
        return folder;
    }

    public int getLayoutResId() {
        return R.layout.fragment_note;
    }

    /**
     * Uses the key_item_margin preference, with the item_margin dimension in pixels as the
     * default.
     */
    public int getItemMargin() {
        return PreferenceUtils.getInt("key_item_margin", getResources().getDimensionPixelSize(R.dimen.item_margin));
    }
}
