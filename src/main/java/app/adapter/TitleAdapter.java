/*
 * Lists OptionItem entries as a title, with the item's icon set as a compound drawable on the
 * title view. Every title uses the WidgetTextStyle text appearance.
 */
package app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import app.base.ItemViewHolder;
import app.model.OptionItem;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

public class TitleAdapter extends BaseListAdapter {

    public TitleAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    public void bindTitle(final ItemViewHolder holder, int position, OptionItem item) {
        holder.setText2(R.id.tv_title, item.getTitle());
        // The icon goes in the second slot, which is the top slot in TextView's left, top, right,
        // bottom order. The other three slots are cleared.
        holder.setCompoundDrawables(R.id.tv_title, null, item.getIcon(), null, null);
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object object) {
        bindTitle(holder, position, (OptionItem) object);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // Set once per holder at creation, not on each bind, since it is the same for every row.
        holder.setTextAppearance2(R.id.tv_title, R.style.WidgetTextStyle);
        return holder;
    }

}
