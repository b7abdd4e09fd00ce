package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.NoteEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapter.NoteAdapter3;
import app.base.BaseBottomSheetDialog;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util.PreferenceUtils;
import app.util.DragHelper;
import app.util.ViewHelper;
import app.util2.EmptyUtils;

public class MergeDialog extends BaseBottomSheetDialog {

    private NoteEntity selectedNote;
    private NoteAdapter3 adapter;
    private TextView subtitleView;
    private TextView titleView;
    private ImageView primaryButton;
    /**
     * Read once when the adapter is built; null is treated as an empty list.
     */
    private List items;
    private boolean dragMode;
    private DialogCallback callback;
    private RecyclerView recyclerView;
    /**
     * Passes each scroll state to adapter.setMenuMode. When scrolling returns to idle, every row
     * is redrawn to pick up that state.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            adapter.setMenuMode(newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private DragHelper.DragListener dragListener = new DragHelper.DragListener() {

        @Override
        public void onItemMoved(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            try {
                NoteEntity sourceNote = (NoteEntity) adapter.getItem(source.getLayoutPosition());
                NoteEntity targetNote = (NoteEntity) adapter.getItem(target.getLayoutPosition());
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    };

    public MergeDialog(Context context) {
        super(context);
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getString2(R.string.merge));
        subtitleView = findViewById(R.id.tv_subtitle);
        subtitleView.setVisibility(View.VISIBLE);
        // The subtitle reflects the mode: a drag hint in drag mode, a select prompt otherwise.
        subtitleView.setText(getString2(dragMode ? R.string.hold_drag_to_customize : R.string.select_a_note));

        primaryButton = findViewById(R.id.iv_primary_button);
        primaryButton.setImageResource(R.drawable.ic_done);
        // The done button exists only in drag mode; in pick mode confirmation comes from the popup
        // instead.
        primaryButton.setVisibility(dragMode ? View.VISIBLE : View.GONE);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EmptyUtils.isNotNull(callback)) {
                    callback.onConfirm(MergeDialog.this);
                }
            }
        });

        adapter = new NoteAdapter3(context, R.layout.item_note_list);
        adapter.setDateMode(0);
        // The adapter holds the list the caller passed in; getNotes later returns the adapter's
        // own items.
        adapter.replaceAll(EmptyUtils.isNull(items) ? Collections.emptyList() : items);
        adapter.setHideMenu(true);
        adapter.setHidePinned(true);
        adapter.setHideStarred(true);
        // Drag mode always shows three-line previews. Pick mode uses the stored
        // key_preview_list_text_lines preference, passing 7 as the fallback.
        adapter.setIntroductionLines(dragMode ? 3 : PreferenceUtils.getInt("key_preview_list_text_lines", 7));
        BaseListAdapter.OnItemClickListener itemClickListener = new BaseListAdapter.OnItemClickListener() {
            public void showMenu(View view, final NoteEntity note) {
                // In drag mode a tap does nothing, so the only interaction is reordering.
                if (dragMode) {
                    return;
                }
                // Stored before the popup opens, so the callback can read it through
                // getSelectedNote whichever item is chosen.
                selectedNote = note;
                // The popup is anchored to the row's date view and themed through a wrapped
                // PopupMenuStyle context.
                PopupMenu popupMenu = new PopupMenu(ThemeUtils.wrapContext(context, R.style.PopupMenuStyle), view.findViewById(R.id.tv_date), Gravity.CENTER);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Menu items are matched by title against the same string resources used
                        // to add them below, so labels and checks must stay in sync.
                        if (getString2(R.string.prepend).equals(menuItem.getTitle())) {
                            if (EmptyUtils.isNotNull(callback)) {
                                callback.onAlternative(MergeDialog.this);
                            }
                        } else if (getString2(R.string.append).equals(menuItem.getTitle())) {
                            if (EmptyUtils.isNotNull(callback)) {
                                callback.onConfirm(MergeDialog.this);
                            }
                        }
                        return true;
                    }
                });
                popupMenu.getMenu().add(R.string.prepend);
                popupMenu.getMenu().add(R.string.append);
                popupMenu.show();
            }

            @Override
            public void onItemClick(View view, Object t) {
                showMenu(view, (NoteEntity) t);
            }
        };
        adapter.setClickListener(itemClickListener);
        recyclerView = findViewById(R.id.recycler_view_notes);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setItemAnimator(ViewHelper.createItemAnimator());
        recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        // Dragging is attached only in drag mode, with the theme's highlight color marking the
        // moved row.
        if (dragMode) {
            int color = ThemeUtils.getThemeValue(context, R.attr.colorControlHighlight);
            DragHelper dragHelper = new DragHelper(recyclerView);
            dragHelper.setHighlightColor(color);
            dragHelper.setDragListener(dragListener);
            dragHelper.attach();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_merge);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On each focus gain the list gets item_margin padding on every side, plus bottom_space at
        // the bottom. For example, margins of 8 and 56 px give 8, 8, 8 and 64.
        if (hasFocus) {
            int padding = getResources().getDimensionPixelSize(R.dimen.item_margin);
            int bottomSpace = getResources().getDimensionPixelSize(R.dimen.bottom_space);
            setPaddingIfChanged(recyclerView, padding, padding, padding, padding + bottomSpace);
        }
    }

    public NoteEntity getSelectedNote() {
        return selectedNote;
    }

    public List getNotes() {
        // Needs the adapter created in initViews and reflects its current order, including drag
        // reordering.
        return adapter.getItems();
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void setDragMode(boolean dragMode) {
        this.dragMode = dragMode;
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public void setNotes(List notes) {
        setItems(notes);
    }

    /**
     * A multiple selection is merged in the order the user drags the notes into.
     */
    public void setMultipleSelection(boolean multipleSelection) {
        setDragMode(multipleSelection);
    }

    /**
     * A copy of the list in its dragged order; the first note is the merge target.
     */
    public List<NoteEntity> getSelectedNotes() {
        return new ArrayList<>(getNotes());
    }
}
