/*
 * Binds OptionItem rows made of a title with an optional left icon, an optional subtitle and a
 * radio button. A row's radio is checked when the item is flagged as checked, or when it matches
 * the selected item by title and subtitle. The radio's visibility comes from showRadio, which also
 * decides the title's start margin when view holders are created.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

import app.base.ItemViewHolder;
import app.model.OptionItem;

public class OptionAdapter2 extends BaseListAdapter {

    /**
     * Title gravity for every row. Nothing here changes it, so it stays START|CENTER_VERTICAL.
     */
    private int gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    private boolean showRadio;

    public OptionAdapter2(Context context, int itemLayoutId) {
        super(context, itemLayoutId);
    }

    public void bindOption(ItemViewHolder itemViewHolder, int position, OptionItem option) {
        itemViewHolder.setGravity2(R.id.tv_title, gravity);
        itemViewHolder.setText2(R.id.tv_title, option.getTitle());
        itemViewHolder.setCompoundDrawables(R.id.tv_title, option.getIcon(), null, null, null);
        // Checked items get the accent text style only when gravity is exactly the centred
        // combination. With the default start gravity this step is skipped and the layout's style
        // is kept.
        if (Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL == gravity) {
            itemViewHolder.setTextAppearance2(R.id.tv_title, option.isChecked()
                    ? R.style.OptionAccentTextStyle : R.style.OptionTextStyle);
        }

        String subtitle = option.getSubtitle();
        // TextUtils.isEmpty also covers null, so a missing subtitle collapses its view with GONE
        // instead of leaving a blank line.
        if (TextUtils.isEmpty(subtitle)) {
            itemViewHolder.setVisibility2(R.id.tv_subtitle, View.GONE);
        } else {
            itemViewHolder.setText2(R.id.tv_subtitle, subtitle);
            itemViewHolder.setVisibility2(R.id.tv_subtitle, View.VISIBLE);
        }

        // The radio is set on every bind, even when hidden, so a recycled row never keeps the
        // state of a previous option.
        itemViewHolder.setChecked2(R.id.rb_state, option.isChecked() || isSelectedItem(option));
        itemViewHolder.setVisibility2(R.id.rb_state, showRadio ? View.VISIBLE : View.GONE);
    }

    /**
     * showRadio is read at bind time for visibility, but onCreateViewHolder reads it only for new
     * holders. Set it before the first rows are created so margins and visibility match.
     */
    public void setShowRadio(boolean showRadio) {
        this.showRadio = showRadio;
    }

    @Override
    public void bindItem(ItemViewHolder itemViewHolder, int position, Object obj) {
        bindOption(itemViewHolder, position, (OptionItem) obj);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        ItemViewHolder itemViewHolder = super.onCreateViewHolder(parent, position);

        // With no radio taking the leading space, the title is pushed in by dp_24. Only
        // MarginLayoutParams can carry this margin, so other param types are left unchanged.
        if (!showRadio) {
            ViewGroup.LayoutParams layoutParams = itemViewHolder.getLayoutParams2(R.id.tv_title);
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginLayoutParams.setMarginStart(context.getResources().getDimensionPixelSize(R.dimen.dp_24));
            }
        }
        return itemViewHolder;
    }

    private OptionItem selectedItem;

    /**
     * Marks the option with this title and subtitle as the chosen one.
     */
    public void setSelectedItem(OptionItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    private boolean isSelectedItem(OptionItem option) {
        // A null selection matches nothing. TextUtils.equals treats two nulls as equal, so items
        // that both lack a subtitle can still match on title.
        return null != selectedItem && TextUtils.equals(selectedItem.getTitle(), option.getTitle()) && TextUtils.equals(selectedItem.getSubtitle(), option.getSubtitle());
    }
}
