/*
 * Shows a list of category rows, each with its own nested RecyclerView of folders run by a
 * FolderAdapter. bindCategory fills a row and records its holder in holders under the category id.
 * The expand, collapse, click, add, remove and refresh methods look the row up there and change
 * the nested list directly, so they only affect categories that currently have a bound row.
 * Expanding or collapsing flips the category's expanded flag, saves it through GreenDaoManager and
 * animates the nested list, and later binds read that flag to set the list's visibility. Listeners
 * and the icon tint must be set before rows are created, because onCreateViewHolder copies them
 * into each inner adapter.
 */
package app.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.animation.HeightAnimationUtils;
import app.base.ItemViewHolder;
import app.log.AppLog;
import app.note.query.GreenDaoManager;
import app.notes.text.CategoryManager;
import app.notes.text.ThemeUtils;
import app.util.DragHelper;
import app.util.DrawableHelper;
import app.util.ViewHelper;
import app.util2.EmptyUtils;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;

import java.util.HashMap;
import java.util.Map;

public class CategoryFolderAdapter extends BaseListAdapter {

    /**
     * Maps a category id to the holder most recently bound for it. The category and folder methods
     * below find their row through this map and do nothing when no holder is currently bound for
     * that id.
     */
    private Map holders = new HashMap(24);
    /**
     * Tint for the menu icon of each category row, also handed to each inner FolderAdapter when
     * its row is created.
     */
    private int iconTint;
    /**
     * The same instance is passed to every inner adapter, so it receives a category from a
     * category row's menu icon and a folder from a folder row's menu icon.
     */
    private OnItemActionListener menuClickListener;
    private OnItemCheckListener pinListener;
    private OnItemClickListener itemClickListener;
    /**
     * Used for long clicks on category rows and, through onCreateViewHolder, for long clicks on
     * the folder rows of every inner adapter.
     */
    private OnItemLongClickListener longClickListener2;
    /**
     * Attached to every nested folder list; when two folder rows are swapped by dragging, it
     * exchanges their ordered values and saves both entities.
     */
    private DragHelper.DragListener orderListener = new DragHelper.DragListener() {
        @Override
        public void onItemsSwapped(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder2) {
            try {
                FolderAdapter folderAdapter = (FolderAdapter) recyclerView.getAdapter();
                FolderEntity folderEntity = (FolderEntity) folderAdapter.getItem(viewHolder.getLayoutPosition());
                FolderEntity folderEntity2 = (FolderEntity) folderAdapter.getItem(viewHolder2.getLayoutPosition());
                // Swaps the two ordered values through a temporary: if the dragged folder had 3
                // and the other had 5, they end with 5 and 3.
                long ordered = folderEntity2.getOrdered();
                folderEntity2.setOrdered(folderEntity.getOrdered());
                folderEntity.setOrdered(ordered);

                GreenDaoManager.updateEntities(folderEntity, folderEntity2);
            } catch (Exception e) {
                // Failures such as a position with no item are logged and not rethrown, so a
                // failed swap never interrupts the drag.
                AppLog.logException(e);
            }
        }
    };

    public CategoryFolderAdapter(Context context, int i) {
        super(context, i);
    }

    /**
     * Inserts a new folder at the top of its category's nested list, then resizes the list to fit
     * it; nothing happens if the category has no bound row.
     */
    public void addFolderToCategory(FolderEntity folderEntity) {
        try {
            CategoryEntity categoryOfFolder = CategoryManager.getInstance().getCategoryOfFolder(folderEntity);
            ItemViewHolder itemViewHolder = (ItemViewHolder) this.holders.get(categoryOfFolder.getId());
            if (!EmptyUtils.isNull(itemViewHolder)) {
                RecyclerView recyclerView = (RecyclerView) itemViewHolder.findViewCached(R.id.recycler_view);
                ((FolderAdapter) recyclerView.getAdapter()).insert(folderEntity, 0);
                // Both specs are UNSPECIFIED with size 0, so the list measures at its full content
                // height, which is then written into the layout params as a fixed height.
                recyclerView.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));

                ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                layoutParams.height = recyclerView.getMeasuredHeight();
                recyclerView.setLayoutParams(layoutParams);
            }
        } catch (Exception e) {
            // A folder whose category can't be found ends here as a logged exception rather than a
            // crash.
            AppLog.logException(e);
        }

    }

    /**
     * Acts only when the category has a bound row and is expanded, so repeated calls neither
     * re-run the animation nor save the entity again.
     */
    public void collapseCategory(CategoryEntity categoryEntity) {
        try {
            ItemViewHolder itemViewHolder = (ItemViewHolder) this.holders.get(categoryEntity.getId());
            if (!EmptyUtils.isNull(itemViewHolder) && categoryEntity.isExpanded()) {
                categoryEntity.setExpanded(false);

                // The flag is saved before the animation starts, so a later bindCategory reads
                // collapsed and hides the list without animating.
                GreenDaoManager.updateEntities(categoryEntity);
                RecyclerView recyclerView = (RecyclerView) itemViewHolder.findViewCached(R.id.recycler_view);
                // An alpha animator from 1 to 0 on the same list is passed along with it to the
                // height collapse.
                HeightAnimationUtils.collapse(recyclerView, ObjectAnimator.ofFloat(recyclerView, View.ALPHA, 1.0F, 0.0F));
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void refreshCategory(CategoryEntity categoryEntity) {
        // Uses the position stored on the entity by its last bindCategory rather than looking the
        // category up again.
        notifyItemChanged(categoryEntity.getPosition());
    }

    /**
     * Mirror of collapseCategory: acts only when a row is bound and the category is collapsed,
     * saves the expanded flag, then expands the list with an alpha animator from 0 to 1.
     */
    public void expandCategory(CategoryEntity categoryEntity) {
        try {
            ItemViewHolder itemViewHolder = (ItemViewHolder) this.holders.get(categoryEntity.getId());
            if (!EmptyUtils.isNull(itemViewHolder) && !categoryEntity.isExpanded()) {
                categoryEntity.setExpanded(true);

                GreenDaoManager.updateEntities(categoryEntity);
                RecyclerView recyclerView = (RecyclerView) itemViewHolder.findViewCached(R.id.recycler_view);
                HeightAnimationUtils.expand(recyclerView, ObjectAnimator.ofFloat(recyclerView, View.ALPHA, 0.0F, 1.0F));
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Runs for every category row bind: records position and holder, sets the name and icon, and
     * reloads the nested folder list from CategoryManager.
     */
    public void bindCategory(ItemViewHolder itemViewHolder, int i, CategoryEntity categoryEntity) {
        categoryEntity.setPosition(i);
        // A recycled holder may still be mapped under the id of the category it showed before;
        // dropping that entry keeps each holder under one id, so calls for the old category find
        // no row instead of changing this one.
        this.holders.values().remove(itemViewHolder);
        this.holders.put(categoryEntity.getId(), itemViewHolder);
        itemViewHolder.setItemTag(categoryEntity);

        itemViewHolder.setText2(R.id.tv_name, categoryEntity.getName());
        itemViewHolder.setImageTintList2(R.id.iv_menu, ColorStateList.valueOf(this.iconTint));
        // Type 0 gets ic_category and type 1 gets ic_tags, both tinted with the category color;
        // any other type keeps whatever left drawable the view already had.
        if (categoryEntity.getType() == 0) {
            itemViewHolder.setCompoundDrawables(R.id.tv_name, DrawableHelper.createTintedIconDrawable(this.context, R.drawable.ic_category, categoryEntity.obtainColor()), null, null, null);
        } else if (1 == categoryEntity.getType()) {
            itemViewHolder.setCompoundDrawables(R.id.tv_name, DrawableHelper.createTintedIconDrawable(this.context, R.drawable.ic_tags, categoryEntity.obtainColor()), null, null, null);
        }
        RecyclerView recyclerView = (RecyclerView) itemViewHolder.findViewCached(R.id.recycler_view);
        FolderAdapter folderAdapter = (FolderAdapter) recyclerView.getAdapter();
        // Set on every bind because the recycled inner adapter may last have shown another
        // category's folders in another color.
        folderAdapter.setCheckedColor(categoryEntity.obtainColor());
        // Clearing first stops folders from the holder's previous category, or from this
        // category's last bind, from piling up with the new ones.
        folderAdapter.clear2();

        CategoryManager categoryManager = CategoryManager.getInstance();
        // For any type other than 0 or 1 the nested list stays empty, which also makes a tap on
        // the row go to itemClickListener instead of expanding.
        if (categoryEntity.getType() == 0) {
            folderAdapter.addAll(categoryManager.getFoldersOfCategory(categoryEntity));
        } else if (1 == categoryEntity.getType()) {
            folderAdapter.addAll(categoryManager.getTags());
        }
        // Visibility comes straight from the saved flag, so a fresh bind shows the final state
        // without animation.
        recyclerView.setVisibility(categoryEntity.isExpanded() ? View.VISIBLE : View.GONE);
    }

    /**
     * Simulates a tap on the row header, which runs the container listener from
     * onCreateViewHolder: toggling expansion, or passing the click on when the category has no
     * folders.
     */
    public void clickCategory(CategoryEntity categoryEntity) {
        try {
            ItemViewHolder itemViewHolder = (ItemViewHolder) this.holders.get(categoryEntity.getId());
            if (!EmptyUtils.isNull(itemViewHolder)) {
                itemViewHolder.findViewCached(R.id.layout_container).performClick();
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Removes a folder from its category's nested list; if that empties the list the category is
     * collapsed, otherwise the list is re-measured to its new content height.
     */
    public void removeFolder(FolderEntity folderEntity) {
        try {
            CategoryEntity categoryOfFolder = CategoryManager.getInstance().getCategoryOfFolder(folderEntity);
            ItemViewHolder itemViewHolder = (ItemViewHolder) this.holders.get(categoryOfFolder.getId());
            if (!EmptyUtils.isNull(itemViewHolder)) {
                RecyclerView recyclerView = (RecyclerView) itemViewHolder.findViewCached(R.id.recycler_view);
                FolderAdapter folderAdapter = (FolderAdapter) recyclerView.getAdapter();
                folderAdapter.remove(folderEntity);

                if (folderAdapter.isEmpty()) {
                    collapseCategory(categoryOfFolder);
                } else {
                    recyclerView.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                    ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                    layoutParams.height = recyclerView.getMeasuredHeight();
                    recyclerView.setLayoutParams(layoutParams);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Redraws one folder row in place; indexOf gives a negative value when the folder isn't in the
     * list, and that case is skipped.
     */
    public void refreshFolder(FolderEntity folderEntity) {
        try {
            ItemViewHolder itemViewHolder = (ItemViewHolder) this.holders.get(CategoryManager.getInstance().getCategoryOfFolder(folderEntity).getId());
            if (!EmptyUtils.isNull(itemViewHolder)) {
                FolderAdapter folderAdapter = (FolderAdapter) ((RecyclerView) itemViewHolder.findViewCached(R.id.recycler_view)).getAdapter();
                int indexOf = folderAdapter.indexOf(folderEntity);
                if (0 <= indexOf) {
                    folderAdapter.notifyItemChanged(indexOf);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }

    }

    public void setIconTint(int i) {
        this.iconTint = i;
    }

    public void setMenuClickListener(OnItemActionListener onItemActionListener) {
        this.menuClickListener = onItemActionListener;
    }

    public void setPinListener(OnItemCheckListener onItemCheckListener) {
        this.pinListener = onItemCheckListener;
    }

    /**
     * Called by the base adapter for each row; every item in this adapter is expected to be a
     * CategoryEntity.
     */
    @Override
    public void bindItem(ItemViewHolder itemViewHolder, int i, Object obj) {
        bindCategory(itemViewHolder, i, (CategoryEntity) obj);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        super.onBindViewHolder(viewHolder, i);
    }

    /**
     * Expects the clicked view's tag to be its ItemViewHolder; a position of -1 means the holder
     * has no current position, and such clicks are dropped.
     */
    @Override
    public void onClick(View view) {
        if (!EmptyUtils.isNull(this.itemClickListener)) {
            int adapterPosition = ((ItemViewHolder) view.getTag()).getAdapterPosition();
            if (-1 < adapterPosition) {
                try {
                    this.itemClickListener.onItemClick(view, this.items.get(adapterPosition));
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Each category row gets its own FolderAdapter configured with the listeners and tint held
        // at this moment; setting them here later does not reach inner adapters already created.
        final ItemViewHolder itemViewHolder = super.onCreateViewHolder(viewGroup, i);
        final FolderAdapter folderAdapter = new FolderAdapter(this.context, R.layout.item_category_folder);
        folderAdapter.setMenuClickListener(this.menuClickListener);
        folderAdapter.setLongClickListener(this.longClickListener2);
        folderAdapter.setPinListener(this.pinListener);
        folderAdapter.setIconTint(this.iconTint);

        RecyclerView recyclerView = (RecyclerView) itemViewHolder.findViewCached(R.id.recycler_view);
        recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(this.context));
        recyclerView.setItemAnimator(ViewHelper.createItemAnimator());
        // With an unlimited view cache the nested list keeps every folder row it creates instead
        // of recycling them.
        recyclerView.setItemViewCacheSize(Integer.MAX_VALUE);
        recyclerView.setPaddingRelative(0, 0, 0, 0);
        recyclerView.setAdapter(folderAdapter);

        // Drag reordering in each nested list reports swaps to orderListener, which saves the new
        // order.
        DragHelper dragHelper = new DragHelper(recyclerView);
        dragHelper.setHighlightColor(ThemeUtils.getThemeValue(this.context, androidx.biometric.R.attr.colorControlHighlight));
        dragHelper.setDragListener(this.orderListener);
        dragHelper.attach();
        itemViewHolder.setOnClickListener2(R.id.iv_menu, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!EmptyUtils.isNull(CategoryFolderAdapter.this.menuClickListener)) {
                    int adapterPosition = itemViewHolder.getAdapterPosition();
                    if (-1 < adapterPosition) {
                        try {
                            CategoryFolderAdapter.this.menuClickListener.onItemAction(view, CategoryFolderAdapter.this.items.get(adapterPosition));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
            }
        });
        // Tapping the header reads the category from items at the holder's current position rather
        // than from the bound tag.
        itemViewHolder.setOnClickListener2(R.id.layout_container, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int adapterPosition = itemViewHolder.getAdapterPosition();
                if (-1 < adapterPosition) {
                    CategoryEntity categoryEntity = (CategoryEntity) CategoryFolderAdapter.this.items.get(adapterPosition);
                    // A category without folders has nothing to expand, so the click is passed on
                    if (folderAdapter.isEmpty()) {
                        if (!EmptyUtils.isNull(CategoryFolderAdapter.this.itemClickListener)) {
                            try {
                                CategoryFolderAdapter.this.itemClickListener.onItemClick(view, categoryEntity);
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    } else if (categoryEntity.isExpanded()) {
                        CategoryFolderAdapter.this.collapseCategory(categoryEntity);
                    } else {
                        CategoryFolderAdapter.this.expandCategory(categoryEntity);
                    }
                }
            }
        });
        // Returning true consumes the long press even when no listener is set, so the header's
        // click, and with it the expand toggle, does not also fire.
        itemViewHolder.setOnLongClickListener2(R.id.layout_container, new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!EmptyUtils.isNull(CategoryFolderAdapter.this.longClickListener2)) {
                    int adapterPosition = itemViewHolder.getAdapterPosition();
                    if (-1 < adapterPosition) {
                        try {
                            CategoryFolderAdapter.this.longClickListener2.onItemLongClick(view, CategoryFolderAdapter.this.items.get(adapterPosition));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
                return true;
            }
        });
        return itemViewHolder;
    }

    @Override
    public void setClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    @Override
    public void setLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.longClickListener2 = onItemLongClickListener;
    }
}
