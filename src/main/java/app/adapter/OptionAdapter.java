/*
 * Lists font option ids, with a radio button on the font that ThemeManager reports as current and
 * a title taken from ThemeManager.
 */
package app.adapter;

import android.content.Context;

import app.base.ItemViewHolder;
import app.notes.text.ThemeManager;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

public class OptionAdapter extends BaseListAdapter {

    public OptionAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    public void bindOption(ItemViewHolder holder, int position, Integer fontId) {
        // Compares by intValue, so a null item throws NullPointerException.
        holder.setChecked2(R.id.rb_state, ThemeManager.getFontId() == fontId.intValue());
        holder.setText2(R.id.tv_title, ThemeManager.getFontName(context, fontId));
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object object) {
        bindOption(holder, position, (Integer) object);
    }

}
