/*
 * Shows one string per row in tv_name, with a configurable gravity applied on every bind.
 */
package app.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

import app.base.ItemViewHolder;

public class TextAdapter extends BaseListAdapter {

    private int gravity = Gravity.START | Gravity.CENTER_VERTICAL;

    public TextAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object data) {
        bindText(holder, position, (String) data);
    }

    public void bindText(ItemViewHolder holder, int position, String data) {
        holder.setGravity2(R.id.tv_name, gravity);
        holder.setText2(R.id.tv_name, data);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder = super.onCreateViewHolder(parent, viewType);

        // Padding is cleared only when gravity equals Gravity.CENTER exactly and only when a
        // holder is created, so setGravity must come before rows exist.
        if (Gravity.CENTER == gravity) {
            holder.itemView.setPaddingRelative(0, 0, 0, 0);
        }

        return holder;
    }

    /**
     * The new gravity reaches existing rows on their next bind, but their padding is not updated.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }
}
