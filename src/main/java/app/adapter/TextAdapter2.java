/*
 * Shows plain strings in one title view, aligned to the start and centred vertically.
 */
package app.adapter;

import android.content.Context;
import android.view.Gravity;

import app.base.ItemViewHolder;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

public class TextAdapter2 extends BaseListAdapter {

    /**
     * Fixed, with no setter; it is applied on every bind, so each row lines up the same way.
     */
    private int gravity = Gravity.START | Gravity.CENTER_VERTICAL;

    public TextAdapter2(Context context, int layoutId) {
        super(context, layoutId);
    }

    public void bindText(ItemViewHolder holder, int position, String text) {
        holder.setGravity2(R.id.tv_title, gravity);
        holder.setText2(R.id.tv_title, text);
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object object) {
        bindText(holder, position, (String) object);
    }

}
