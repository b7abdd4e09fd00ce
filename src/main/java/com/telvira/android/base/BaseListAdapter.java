/*
 * Holds a RecyclerView's rows as a plain list of untyped items, inflates one layout resource for
 * every row and hands each bound row to the subclass through bindItem. Mutators change the list
 * and then send notifications. Single insertions, bulk appends and removals send the specific
 * range notification and then call notifyItemsChanged, which marks every row as changed. Each
 * holder gets this adapter as its click and long-click handler, and those handlers map the
 * holder's adapter position back into the list before calling the registered listener. Exceptions
 * from list changes, binding and listeners are logged instead of being thrown.
 */
package com.telvira.android.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ItemViewHolder;
import app.editor.CardDimensions;
import app.log.AppLog;
import app.util2.EmptyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Extends the raw RecyclerView.Adapter, so holders are typed only by convention: onBindViewHolder
 * and both click handlers cast to ItemViewHolder.
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    protected Context context;
    protected OnItemClickListener clickListener;
    protected OnItemLongClickListener longClickListener;
    /**
     * Backing list, also handed out directly by getItems and getIterator; it starts with room for
     * 256 entries so short lists don't regrow.
     */
    protected List items = new ArrayList<>(256);
    /**
     * Singleton dimensions loaded from the context when the adapter is built and loaded again by
     * refresh.
     */
    protected CardDimensions manager;
    protected int layoutRes;

    public BaseListAdapter(Context context, int itemLayoutRes) {
        this.context = context;
        this.layoutRes = itemLayoutRes;
        manager = CardDimensions.getInstance();
        manager.load(context);
    }

    public void add(@NonNull Object item) {
        insert(item, items.size());
    }

    /**
     * position must be in 0..size. An out-of-range value throws inside add, the exception is
     * logged, and the finally block still re-notifies every row.
     */
    public void insert(@NonNull Object item, int position) {
        try {
            items.add(position, item);
            notifyItemInserted(position);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            notifyItemsChanged();
        }
    }

    /**
     * Appends after the current last item, so the announced range starts at the old size: with 3
     * items and 2 new ones, rows 3 and 4 are inserted. An empty collection changes nothing, but
     * notifyItemsChanged still runs.
     */
    public void addAll(@NonNull Collection<?> collection) {
        try {
            int count = collection.size();
            if (count > 0) {
                int position = items.size();
                items.addAll(collection);
                notifyItemRangeInserted(position, count);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            notifyItemsChanged();
        }
    }

    /**
     * The varargs parameter shadows the field, so the list is reached through this.items.
     */
    public void addItems(@NonNull Object... items) {
        try {
            int count = items.length;
            if (count > 0) {
                int position = this.items.size();
                this.items.addAll(Arrays.asList(items));
                notifyItemRangeInserted(position, count);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            notifyItemsChanged();
        }
    }

    public void clear2() {
        items.clear();
        notifyDataSetChanged();
    }

    public boolean contains(Object item) {
        return items.contains(item);
    }

    /**
     * Called from onBindViewHolder with the holder, its position and the item at that position;
     * anything thrown here is logged and not rethrown.
     */
    public abstract void bindItem(@NonNull ItemViewHolder viewHolder, int position, @NonNull Object item);

    @Override
    public int getItemCount() {
        return items.size();
    }

    public CardDimensions getManager() {
        return manager;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public List getItems() {
        return items;
    }

    public Iterator getIterator() {
        return items.iterator();
    }

    public OnItemClickListener getClickListener() {
        return clickListener;
    }

    public int getSize() {
        return items.size();
    }

    public String getString(int stringRes) {
        return context.getString(stringRes);
    }


    public int indexOf(Object item) {
        return items.indexOf(item);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            bindItem((ItemViewHolder) holder, position, items.get(position));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onClick(View view) {
        if (!EmptyUtils.isNull(clickListener)) {
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            // getAdapterPosition gives -1 (RecyclerView.NO_POSITION) while the holder is detached
            // or its position is waiting for a layout pass, so such clicks are dropped.
            int position = holder.getAdapterPosition();
            if (-1 < position) {
                try {
                    clickListener.onItemClick(view, items.get(position));
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (!EmptyUtils.isNull(longClickListener)) {
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            int position = holder.getAdapterPosition();
            if (-1 < position) {
                try {
                    // Passes the holder's root view, while onClick passes the view that was
                    // actually clicked.
                    longClickListener.onItemLongClick(holder.itemView, items.get(position));
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
        // Returns true even with no listener or no valid position, so every long press is reported
        // as consumed.
        return true;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Marks rows 0..size-1 as changed; if that notification throws, it falls back to a full
     * notifyDataSetChanged.
     */
    public void notifyItemsChanged() {
        try {
            notifyItemRangeChanged(0, items.size());
        } catch (Exception e) {
            AppLog.logException(e);
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is passed to setPosition; it is 0 unless a subclass overrides getItemViewType.
        ItemViewHolder holder = ItemViewHolder.inflate2(context, layoutRes, parent);
        holder.setPosition(viewType);
        holder.setItemClickListener(this);
        holder.setItemLongClickListener(this);
        return holder;
    }

    public void removeAt(int position) {
        try {
            items.remove(position);
            notifyItemRemoved(position);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            notifyItemsChanged();
        }
    }

    /**
     * An item not in the list gives index -1, so removeAt's remove throws; that is logged, and
     * every row is still re-notified.
     */
    public void remove(Object item) {
        removeAt(items.indexOf(item));
    }

    public void refresh() {
        manager.load(context);
        notifyDataSetChanged();
    }

    /**
     * The row at position is notified from finally, even when set threw.
     */
    public void set(int position, Object item) {
        try {
            items.set(position, item);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            notifyItemChanged(position);
        }
    }

    /**
     * notifyDataSetChanged runs in finally, so the whole view is rebuilt even when addAll throws
     * after the list was cleared.
     */
    public void replaceAll(Collection<?> collection) {
        try {
            items.clear();
            items.addAll(collection);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            notifyDataSetChanged();
        }
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        setClickListener(clickListener);
    }

    public void setLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public interface OnItemCheckListener<T> {
        void onItemCheckChanged(@NonNull View view, @NonNull T item, boolean isCheck);
    }

    public interface OnItemClickListener<T> {
        void onItemClick(@NonNull View view, @NonNull T item);
    }

    public interface OnItemActionListener<T> {
        void onItemAction(@NonNull View view, @NonNull T item);
    }

    public interface OnItemLongClickListener<T> {
        void onItemLongClick(@NonNull View view, T item);
    }

    /**
     * An OnItemCheckListener whose implementers write onItemChecked.
     */
    public interface OnItemCheckedListener<T> extends OnItemCheckListener<T> {
        void onItemChecked(@NonNull View view, @NonNull T item, boolean isCheck);

        @Override
        default void onItemCheckChanged(@NonNull View view, @NonNull T item, boolean isCheck) {
            onItemChecked(view, item, isCheck);
        }
    }

    /**
     * An OnItemActionListener for a tap on a child view of the row, written as onItemChildClick.
     */
    public interface OnItemChildClickListener<T> extends OnItemActionListener<T> {
        void onItemChildClick(@NonNull View view, @NonNull T item);

        @Override
        default void onItemAction(@NonNull View view, @NonNull T item) {
            onItemChildClick(view, item);
        }
    }

    /**
     * An OnItemActionListener written as onViewClick.
     */
    public interface ItemClickListener<T> extends OnItemActionListener<T> {
        void onViewClick(@NonNull View view, @NonNull T item);

        @Override
        default void onItemAction(@NonNull View view, @NonNull T item) {
            onViewClick(view, item);
        }
    }

    /**
     * Behaves the same as clear2: it empties the list and rebuilds all rows.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }
}
