/*
 * Bottom sheet listing the notes of one day within a folder. The caller sets date, folder and
 * callback before the sheet is created. onCreate builds the date header and the list, then posts
 * loadNotes, which queries on a background task and replaces the adapter contents in its callback.
 * Tapping a note closes the sheet and opens the note read-only in EditorActivity, while the add
 * button hands control to callback.onAdd. Each focus gain reapplies the list padding from
 * preferences.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.activity.EditorActivity;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.adapter.NoteAdapter2;
import app.base.BaseBottomSheetDialog;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.note.query.NoteQueryHelper;
import app.util.PreferenceUtils;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.util.ViewHelper;
import app.util2.DateFormatUtils;
import app.util2.EmptyUtils;

@SuppressWarnings("rawtypes")
public class TodayDialog extends BaseBottomSheetDialog {

    /**
     * Read by initViews and by loadNotes without a null check, so setDate must come before the
     * sheet is shown.
     */
    private Date date;
    private DialogCallback callback;
    private ImageView addButton;
    private RecyclerView recyclerView;
    /**
     * Passed unchecked to listForDay, which decides how a null folder is treated.
     */
    private FolderEntity folder;
    private NoteAdapter2 adapter;
    private TextView titleView;
    private TextView subtitleView;
    private NoteQueryHelper repository = new NoteQueryHelper();

    public TodayDialog(Context context) {
        super(context);
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title);
        // The title is the long-form date, and the "EEEE" subtitle is the full weekday name, for
        // example "Monday".
        titleView.setText(DateFormatUtils.formatDate(DateFormat.LONG, date.getTime()));
        subtitleView = findViewById(R.id.tv_subtitle);
        subtitleView.setVisibility(View.VISIBLE);
        subtitleView.setText(DateFormatUtils.formatWithPattern(date.getTime(), "EEEE"));
        addButton = findViewById(R.id.iv_primary_button);
        addButton.setImageResource(R.drawable.ic_add);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback the add button does nothing; an exception thrown by onAdd is
                // logged and the sheet stays open.
                if (!EmptyUtils.isNull(callback)) {
                    try {
                        callback.onAdd(TodayDialog.this);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
        adapter = new NoteAdapter2(context, R.layout.item_today);
        // Starred markers and per-item menus are hidden in this compact day list.
        adapter.setHideStarred(true);
        adapter.setHideMenu(true);
        adapter.setClickListener(new BaseListAdapter.OnItemClickListener() {
            public void openNote(View v, NoteEntity entity) {
                // The sheet closes before the editor starts; key_editable false opens the note for
                // viewing only.
                dismiss();
                Intent intent = new Intent(context, EditorActivity.class);
                intent.putExtra("key_note_entity", entity);
                intent.putExtra("key_editable", false);
                startActivitySafely(intent);
            }

            @Override
            public void onItemClick(View view, Object object) {
                openNote(view, (NoteEntity) object);
            }
        });
        adapter.setLongClickListener(new BaseListAdapter.OnItemLongClickListener() {
            // Long-pressing a note is accepted but has no effect here.
            public void onLongClickNote(View v, NoteEntity entity) {
            }

            @Override
            public void onItemLongClick(View view, Object object) {
                onLongClickNote(view, (NoteEntity) object);
            }
        });
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });
        recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(context));
        recyclerView.setItemAnimator(ViewHelper.createItemAnimator());
        recyclerView.setAdapter(adapter);
        // The empty state is evaluated once now, before the posted load fills the adapter.
        updateEmptyState(recyclerView);
    }

    private void loadNotes(Date date) {
        AsyncTaskRunner.execute(new BackgroundTask() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public List doInBackground() {
                // The Calendar takes the default time zone and locale, and listForDay receives the
                // day through it.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return repository.listForDay(folder, calendar);
            }
        }, new TaskCallback() {
            @Override
            public void onPreExecute() {
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onPostExecute(Object result) {
                // The background result is cast to a list of notes without a check, so listForDay
                // must return NoteEntity items.
                showNotes((List<NoteEntity>) result);
            }

            public void showNotes(List<NoteEntity> notes) {
                // replaceAll swaps the whole list, then the layout animation replays and the empty
                // state is checked again against the new contents.
                adapter.replaceAll(notes);
                recyclerView.scheduleLayoutAnimation();
                updateEmptyState(recyclerView);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_today);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Posting delays the query until onCreate has returned and the views above are bound.
        this.post(new Runnable() {
            @Override
            public void run() {
                loadNotes(date);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The margin comes from the key_item_margin preference, with the item_margin dimension
            // as the fallback. The bottom gets extra space, so a margin of 8 px with a bottom
            // space of 56 px gives padding 8, 8, 8, 64.
            int px = PreferenceUtils.getInt("key_item_margin", getResources().getDimensionPixelSize(R.dimen.item_margin));
            int bottomSpace = getResources().getDimensionPixelSize(R.dimen.bottom_space);
            // Because this runs on every focus gain, a changed margin preference takes effect when
            // the sheet regains focus.
            setPaddingIfChanged(recyclerView, px, px, px, px + bottomSpace);
        }
    }

    public void setDate(Date date) {
        this.date = date;
    }


    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public void setFolder(FolderEntity folder) {
        this.folder = folder;
    }

}
