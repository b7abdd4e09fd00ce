/*
 * Lists text items, each with a delete button. Tapping the button sends the row's text to an
 * optional delete listener; the adapter does not remove the item itself.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.base.ItemViewHolder;
import app.log.AppLog;
import app.util2.EmptyUtils;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

public class TextItemAdapter extends BaseListAdapter {

    /**
     * Optional; when null, delete taps do nothing.
     */
    private OnItemActionListener deleteListener;

    public TextItemAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    public void bindText(ItemViewHolder holder, int position, CharSequence text) {
        holder.setText2(R.id.tv_name, text);
    }

    public void setDeleteListener(OnItemActionListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object object) {
        // Items must be CharSequence; any other type throws ClassCastException.
        bindText(holder, position, (CharSequence) object);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = super.onCreateViewHolder(parent, viewType);
        holder.setOnClickListener2(R.id.iv_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the tap when no listener is set or the holder has no position (-1).
                if (!EmptyUtils.isNull(deleteListener)) {
                    int position = holder.getAdapterPosition();
                    if (-1 < position) {
                        try {
                            // The listener gets the item, not its position, so removing it from
                            // the list is left to the listener.
                            deleteListener.onItemAction(v, (CharSequence) items.get(position));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
            }
        });
        return holder;
    }

}
