/*
 * An ItemTouchHelper callback that the constructor wraps in its own ItemTouchHelper; nothing
 * happens until attach or start binds it to the RecyclerView. The setters work before or after
 * that, because each callback reads the fields when it runs. During a drag, onSelectedChanged
 * saves the row's background and paints the highlight, onMove reorders at each step, and clearView
 * puts a background back once the row is dropped.
 */
package app.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.base.BaseListAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Reorders a RecyclerView's rows by long-press drag. On each step the listener hears of the move
 * while both holders still show their old items, then the dragged item moves to the target's place in the list
 * (the one given to setItems, else the BaseListAdapter's own) and the adapter is told.
 */
public class DragHelper extends ItemTouchHelper.Callback {

    private final RecyclerView recyclerView;
    private final ItemTouchHelper itemTouchHelper;
    private DragListener dragListener;
    /**
     * A raw list that is reordered in place. When it is null, the adapter's list is used instead,
     * but only if the adapter is a BaseListAdapter.
     */
    private List items;
    private boolean dragEnabled = true;
    /**
     * Both colours start at 0, which setBackgroundColor draws as transparent. A backgroundColor of
     * 0 means the saved background is restored instead.
     */
    private int highlightColor;
    private int backgroundColor;
    /**
     * The background of the row being dragged, kept from selection until clearView.
     */
    private Drawable savedBackground;

    public DragHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.itemTouchHelper = new ItemTouchHelper(this);
    }

    public void attach() {
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public void start() {
        attach();
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setItems(List items) {
        this.items = items;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // ItemTouchHelper reads this at each long press, so setDragEnabled takes effect from the
        // next press.
        return dragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Drag is allowed in all four directions, so rows move in grids as well as lists. The
        // swipe flags are 0, which is why onSwiped is empty.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        // A holder can lack an adapter position, for example while its item is being removed.
        // Refusing the move leaves the list untouched.
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return false;
        }
        if (dragListener != null) {
            dragListener.onItemMoved(recyclerView, source, target);
            dragListener.onItemsSwapped(recyclerView, source, target);
            dragListener.onDragged(recyclerView, source, target);
        }
        List list = items;
        if (list == null && recyclerView.getAdapter() instanceof BaseListAdapter) {
            list = ((BaseListAdapter) recyclerView.getAdapter()).getItems();
        }
        if (list != null) {
            // Removing and then inserting moves one item. Moving from 2 to 4 in [a,b,c,d,e] takes
            // out c and inserts it at 4, giving [a,b,d,e,c], the same order that
            // notifyItemMoved(2, 4) shows.
            list.add(to, list.remove(from));
        }
        recyclerView.getAdapter().notifyItemMoved(from, to);
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // super runs first. On drop the state is idle and the holder is null, so only the start of
        // a drag saves the background and highlights the row.
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            savedBackground = viewHolder.itemView.getBackground();
            viewHolder.itemView.setBackgroundColor(highlightColor);
        }
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // super resets the view's drag offsets. Then a non-zero backgroundColor replaces the row's
        // background; otherwise the saved background, which may be null, is put back.
        if (backgroundColor != 0) {
            viewHolder.itemView.setBackground(new ColorDrawable(backgroundColor));
        } else {
            viewHolder.itemView.setBackground(savedBackground);
        }
    }

    /**
     * Callers implement the name they like; every step calls all three, so each runs once.
     */
    public interface DragListener {

        default void onItemMoved(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        }

        default void onItemsSwapped(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        }

        default void onDragged(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        }
    }
}
