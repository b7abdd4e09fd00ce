/*
 * Tints one category icon per row, with each item being an Integer color applied as the image tint
 * list.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

import app.base.ItemViewHolder;

public class CategoryIconAdapter extends BaseListAdapter {

    private int color = Color.parseColor("#38B0EB");

    public CategoryIconAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    public void bindColor(ItemViewHolder holder, int position, Integer color) {
        // The Integer is unboxed for ColorStateList.valueOf, so a null item would throw here.
        holder.setImageTintList2(R.id.iv_category, ColorStateList.valueOf(color));
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object data) {
        bindColor(holder, position, (Integer) data);
    }
}
