/*
 * Lists font file names, each with a radio button marking the selected font. Each name is
 * previewed in its own typeface, loaded from the assets folder "fonts".
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import app.base.ItemViewHolder;
import app.notes.text.FontManager;
import app.util.NameUtils;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

public class FontAdapter extends BaseListAdapter {

    public FontAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    public void bindFont(ItemViewHolder holder, int position, String fileName) {
        holder.setText2(R.id.tv_name, NameUtils.stripExtension(fileName));
        // "System.ttf" stands for the default font. It is checked when FontManager's current name
        // equals the system_font string, and it is previewed with Typeface.DEFAULT.
        if ("System.ttf".equals(fileName)) {
            holder.setChecked2(R.id.rb_state, TextUtils.equals(getString(R.string.system_font), FontManager.getFontName(context)));
            holder.setTypeface2(R.id.tv_name, Typeface.DEFAULT);
            holder.setTypeface2(R.id.tv_description, Typeface.DEFAULT);
        }
        else {
            // Any other file is selected only when FontManager returns exactly this file name,
            // extension included.
            holder.setChecked2(R.id.rb_state, TextUtils.equals(fileName, FontManager.getFontName(context)));
            try {
                // Loads the asset again on every bind; nothing caches the typeface.
                Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts" + "/" + fileName);
                holder.setTypeface2(R.id.tv_name, typeface);
                holder.setTypeface2(R.id.tv_description, typeface);
            } catch (Exception e) {
                // the typeface stays unchanged if the asset can't be loaded
            }
        }
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object object) {
        bindFont(holder, position, (String) object);
    }

}
