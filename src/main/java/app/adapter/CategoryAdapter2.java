/*
 * Binds each item, which must be a FolderEntity, to a row showing the folder's name with a leading
 * icon tinted in its category's colour. Clicks go to an optional OnItemActionListener together
 * with the item at the row's current adapter position.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import app.base.ItemViewHolder;
import app.notes.text.CategoryManager;
import app.util.DrawableHelper;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;

/**
 * Folder rows for picking a folder, each with its category's colour; a tap on a row goes to the
 * view click listener.
 */
public class CategoryAdapter2 extends BaseListAdapter {

    private OnItemActionListener viewClickListener;

    public CategoryAdapter2(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    public void setViewClickListener(OnItemActionListener viewClickListener) {
        this.viewClickListener = viewClickListener;
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object data) {
        // Any item of another type fails here with a ClassCastException.
        FolderEntity folder = (FolderEntity) data;
        CategoryEntity category = CategoryManager.getInstance().getCategoryOfFolder(folder);
        holder.setText2(R.id.tv_name, folder.getName());
        // A folder with no category leaves the row's compound drawables as they are; the icon is
        // only ever set, not cleared.
        if (category != null) {
            holder.setCompoundDrawables(R.id.tv_name, DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_category, category.obtainColor()), null, null, null);
        }
    }

    @Override
    public void onClick(View view) {
        // The clicked view's tag must hold its ItemViewHolder. A negative position such as -1 is
        // skipped below, as is a missing listener.
        int position = ((ItemViewHolder) view.getTag()).getAdapterPosition();
        if (viewClickListener != null && -1 < position) {
            viewClickListener.onItemAction(view, items.get(position));
        }
    }
}
