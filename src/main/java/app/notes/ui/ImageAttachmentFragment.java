/*
 * Shows the attachment files of notes in one folder or tag as a grid, one cell per file, loaded a
 * page of notes at a time. loadPage queries a page of notes off the main thread and expands each
 * note into one MediaEntity per attachment file with its MIME type. It then replaces or appends
 * the adapter's cells, and the scroll listener requests the next page when the grid reaches its
 * bottom. page, hasMore and loading coordinate paging, but hasMore is judged by notes fetched, not
 * cells shown. A tap opens the note read-only in the editor, a long press previews the file, and
 * note events add, rebuild or remove a note's cells.
 */
package app.notes.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.AttachmentAdapter;
import app.base.BaseFragment;
import app.base.BaseModel;
import app.util2.EmptyUtils;
import app.util2.MimeTypes;
import app.ui.LayoutManagers;
import app.log.AppLog;
import app.popup.FilePreviewPopup;
import app.popup.GalleryPopup;
import app.note.query.NoteQueryHelper;
import app.settings.AppSettings;
import app.notes.text.ThemeUtils;
import app.util.DeviceUtils;
import app.util.ViewHelper;

import com.telvira.android.R;
import com.telvira.android.activity.EditorActivity;
import com.telvira.android.attachment.AttachmentUtils;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.MediaEntity;
import com.telvira.android.entity.NoteEntity;

import app.event.MessageEvent;

import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util.PreferenceUtils;

import org.apache.commons.lang3.StringUtils;

public class ImageAttachmentFragment extends BaseFragment {

    /**
     * Runs the paged query for notes with images, using the sort type and order set in onCreate.
     */
    private NoteQueryHelper model = new NoteQueryHelper();
    private RecyclerView recyclerView;
    private AttachmentAdapter adapter;
    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Last page of notes requested; 0 after a reload and incremented before each next-page load.
     */
    private int page;
    /**
     * Decided by how many notes the last page held, not how many cells it produced.
     */
    private boolean hasMore;
    /**
     * Guards against a second page load while one is still running.
     */
    private boolean loading;
    /**
     * Folder or tag whose notes' attachments are shown; set by setFolder or loadFolder and matched
     * against event folders.
     */
    private FolderEntity folder;

    /**
     * Loads one page of notes in the background and turns it into cells. The page parameter
     * shadows the field, so the callback acts on the page this call asked for.
     */
    private void loadPage(int page) {
        loading = true;
        // One-element array so the background task can hand the note count to the callback, since
        // a captured local can't be reassigned from the inner classes.
        final int[] noteCount = new int[1];
        AsyncTaskRunner.execute(new BackgroundTask<List<MediaEntity>>() {

            @Override
            public List<MediaEntity> doInBackground() {
                List<NoteEntity> notes = model.listWithImagesPage(folder, page);
                noteCount[0] = notes.size();
                List<MediaEntity> medias = new ArrayList<>();
                for (NoteEntity note : notes) {
                    // Each file of the note becomes its own cell carrying the note, the file and
                    // its MIME type; a note with an empty file list adds no cells.
                    List<File> darwFiles = AttachmentUtils.getAttachmentFiles(note);
                    for (File file : darwFiles) {
                        medias.add(new MediaEntity(note, file, MimeTypes.getMimeTypeFromFile(attachedContext, file)));
                    }
                }
                return medias;
            }
        }, new TaskCallback<List<MediaEntity>>() {


            @Override
            public void onPreExecute() {
                refreshLayout.setRefreshing(true);
            }

            @Override
            public void onPostExecute(List<MediaEntity> result) {
                refreshLayout.setRefreshing(false);
                loading = false;
                // Page 0 replaces every cell and goes back to the top; later pages are appended.
                if (page == 0) {
                    adapter.replaceAll(result);
                    if (result.size() > 0) {
                        recyclerView.scrollToPosition(0);
                    }
                } else {
                    // For example, with 30 cells shown and a non-empty page added, this scrolls to
                    // position 30.
                    int countBeforeAdd = adapter.getItemCount();
                    adapter.addAll(result);
                    if (result.size() > 0) {
                        recyclerView.scrollToPosition(countBeforeAdd);
                    }
                }
                // a full page means more items may follow
                hasMore = noteCount[0] >= 30;
                updateEmptyState(recyclerView);
            }
        });
    }

    public boolean isEmpty() {
        return adapter.isEmpty();
    }

    /**
     * Points the grid at a new folder and reloads from page 0; setFolder alone leaves the cells as
     * they are.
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
        if (!isAdded()) {
            return;
        }
        // Only a GridLayoutManager gets its columns changed; any other layout manager is left as
        // is.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            Context context = getContext();

            // adjust the column count to the device type and orientation
            if (DeviceUtils.isTablet(context)) {
                // Tablets switch between five columns in landscape and three in portrait.
                if (DeviceUtils.isLandscape(context)) {
                    // Only the expected previous count is changed: a tablet turned to landscape
                    // goes from 3 to 5, any other count stays untouched, and nothing is redone
                    // when the count is already right.
                    if (gridLayoutManager.getSpanCount() == 3) {
                        gridLayoutManager.setSpanCount(5);

                        // Pooled views are dropped before relayout so views held under the old
                        // column count aren't reused, and the layout animation then runs on the
                        // new grid.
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
                // Phones switch between three columns in landscape and two in portrait.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sort settings are read once here; onCreateView hands the sort field to the adapter,
        // which relies on onCreate having run first, as the fragment lifecycle ensures.
        model.setSortType(AppSettings.getSortType());
        model.setSortOrder(AppSettings.getSortOrder());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views only once; later calls return the cached rootView as it is.
        if (EmptyUtils.isNull(rootView)) {
            rootView = inflater.inflate(R.layout.fragment_attachment, container, false);
            refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
            refreshLayout.setColorSchemeColors(ThemeUtils.getThemeValue(attachedContext, androidx.biometric.R.attr.colorAccent));
            refreshLayout.setProgressBackgroundColorSchemeColor(ThemeUtils.getThemeValue(attachedContext, R.attr.colorSurface));
            // Pull-to-refresh starts over from page 0.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    page = 0;
                    loadPage(page);
                }
            });

            adapter = new AttachmentAdapter(attachedContext, R.layout.item_image_with_date);
            adapter.setSortType(model.getSortField());
            adapter.setClickListener(new BaseListAdapter.OnItemClickListener<MediaEntity>() {

                @Override
                public void onItemClick(View view, MediaEntity entity) {
                    openEditor(view, entity);
                }

                // Opens the cell's owning note in the editor with editing turned off.
                private void openEditor(View view, MediaEntity entity) {
                    Intent intent = new Intent(attachedContext, EditorActivity.class);
                    intent.putExtra("key_note_entity", entity.getNoteEntity());
                    intent.putExtra("key_editable", false);
                    startActivity(intent);
                }
            });
            adapter.setLongClickListener(new BaseListAdapter.OnItemLongClickListener<MediaEntity>() {

                @Override
                public void onItemLongClick(View view, MediaEntity entity) {
                    previewMedia(view, entity);
                }

                // Redraws the pressed cell after half a second, then shows images in a gallery and
                // any other file in a single-file preview.
                private void previewMedia(View view, MediaEntity entity) {
                    view.postInvalidateDelayed(500L);

                    File file = entity.getFile();
                    String mimeType = MimeTypes.getMimeTypeFromFile(attachedContext, file);
                    // The match ignores case, and a null MIME type fails it, so such a file falls
                    // through to the file preview.
                    if (StringUtils.startsWithIgnoreCase(mimeType, "image")) {
                        // The gallery gets every attachment the adapter holds and opens at the
                        // pressed file's index in that list.
                        List<File> files = adapter.getAttachments();
                        GalleryPopup galleryPopup = new GalleryPopup(attachedContext);
                        galleryPopup.setImages(files, AttachmentUtils.indexOfFile(files, file));
                        galleryPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
                    } else {
                        new FilePreviewPopup(attachedContext, file, mimeType).showAtLocation(view, Gravity.CENTER, 0, 0);
                    }
                }
            });

            recyclerView = rootView.findViewById(R.id.recycler_view);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    // Once scrolling settles, every cell is rebound.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        adapter.notifyDataSetChanged();
                    }
                    // load the next page when the bottom is reached
                    if (!recyclerView.canScrollVertically(1) && hasMore && !loading) {
                        // The page number advances before loading, and loading stays set until the
                        // result is applied, so reaching the bottom again meanwhile requests
                        // nothing.
                        page++;
                        loadPage(page);
                    }
                }
            });
            // The pool holds up to 128 views of the type reported for position 0, and 128 more
            // off-screen cells are cached.
            recyclerView.getRecycledViewPool().setMaxRecycledViews(adapter.getItemViewType(0), 128);
            // onConfigurationChanged only adjusts this layout manager when it is a
            // GridLayoutManager.
            recyclerView.setLayoutManager(LayoutManagers.getDefaultLayoutManager(attachedContext));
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
     * Keeps the grid in step with note events by adding, rebuilding or removing a note's cells, or
     * by reloading from page 0 on refresh_preview_list. Lookups go by note, and cells are only
     * added when the note has none yet, so a repeated event adds no duplicates. Errors are logged
     * and swallowed, and the empty state is refreshed afterwards in every case.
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
                // Only a note added to the folder on screen gets its cells, inserted at the top.
                if (BaseModel.equals(folder, event.getFolder())) {
                    NoteEntity note = event.getNote();
                    int index = adapter.indexOfNote(note);
                    if (index < 0) {
                        adapter.addAttachments(note, 0);
                        recyclerView.scrollToPosition(0);
                    }
                }
            } else if ("modify_note".equals(event_message)) {
                NoteEntity newData = event.getNote();
                int index = adapter.indexOfNote(newData);
                if (index < 0) {
                    // An unlisted note is added only when the event's folder is the one shown.
                    if (BaseModel.equals(folder, event.getFolder())) {
                        adapter.addAttachments(newData, 0);
                    }
                } else {
                    // A listed note's cells are removed and rebuilt from its current files at the
                    // index found before removal, whatever folder the event names; for example,
                    // with an index of 4 the new cells are inserted from position 4.
                    adapter.removeNote(newData);
                    adapter.addAttachments(newData, index);
                }
            } else if ("move_note".equals(event_message)) {
                NoteEntity newData = event.getNote();
                // Moves apply only when a folder rather than a tag is shown: cells appear when the
                // note moves here and go away when it moves elsewhere.
                if (folder.isFolder()) {
                    if (BaseModel.equals(folder, event.getFolder())) {
                        int index = adapter.indexOfNote(newData);
                        if (index < 0) {
                            adapter.addAttachments(newData, 0);
                        }
                    } else {
                        adapter.removeNote(newData);
                    }
                }
            } else if ("trash_note".equals(event_message) || "delete_note".equals(event_message)) {
                // Trashed and deleted notes lose their cells whatever the folder.
                NoteEntity note = event.getNote();
                adapter.removeNote(note);
            } else if ("add_tag".equals(event_message)) {
                // Tag changes only count while the matching tag is shown.
                if (folder.isTag() && BaseModel.equals(folder, event.getFolder())) {
                    NoteEntity note = event.getNote();
                    int index = adapter.indexOfNote(note);
                    if (index < 0) {
                        adapter.addAttachments(note, 0);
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

        // The margin preference falls back to the item_margin dimension, and the bottom padding
        // adds viewHeight on top of it.
        int margin = PreferenceUtils.getInt("key_item_margin", getResources().getDimensionPixelSize(R.dimen.item_margin));
        setPaddingIfChanged(recyclerView, margin, margin, margin, margin + viewHeight);
        adapter.refresh();
    }

    /**
     * Tapping the media tab again goes back to the first cell.
     */
    public void onTabReselected() {
        recyclerView.smoothScrollToPosition(0);
    }
}
