/*
 * Binds a list of theme ids to colour swatches, one fab per row. Each fab is tinted with the
 * colorPrimary of its own theme. Its icon shows only for the theme that ThemeManager reports as
 * current. Tapping a fab sends the row's theme id to the base adapter's click listener.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.biometric.R;

import app.base.ItemViewHolder;
import app.log.AppLog;
import app.notes.text.ThemeManager;
import app.notes.text.ThemeUtils;
import com.telvira.android.base.BaseListAdapter;

public class ColorAdapter extends BaseListAdapter {

    public ColorAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    /**
     * Wraps the adapter context in the row's theme, so the swatch shows that theme's colours
     * rather than the active theme's. Both branches set the icon tint because holders are
     * recycled: a swatch that once showed the check would otherwise keep it. Any failure is logged
     * and can leave the row half bound.
     */
    public void bindColor(ItemViewHolder holder, int position, Integer themeId) {
        Context themeContext = ThemeUtils.wrapContext(context, themeId);
        int themeValue = ThemeUtils.getThemeValue(themeContext, R.attr.colorPrimary);
        try {
            holder.setBackgroundTintColor(com.telvira.android.R.id.fab, themeValue);
            if (ThemeManager.getThemeId() == themeId.intValue()) {
                holder.setIconTint2(com.telvira.android.R.id.fab, ColorStateList.valueOf(ThemeUtils.getThemeValue(themeContext, com.telvira.android.R.attr.colorOnAccent)));
            }
            else {
                holder.setIconTint2(com.telvira.android.R.id.fab, ColorStateList.valueOf(Color.TRANSPARENT));
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object object) {
        bindColor(holder, position, (Integer) object);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = super.onCreateViewHolder(parent, viewType);
        holder.setOnClickListener2(com.telvira.android.R.id.fab, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns -1 while the holder is being re-laid out or removed.
                // The tap is ignored then, so items is never indexed with -1.
                int position = holder.getAdapterPosition();
                if (position > -1) {
                    try {
                        getClickListener().onItemClick(v, items.get(position));
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
        return holder;
    }

}
