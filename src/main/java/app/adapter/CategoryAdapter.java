/*
 * Shows note categories as rows, each with a nested list of its folders, or, in select mode, as a
 * flat list where the chosen category gets a check mark. Every row's view holder gets its own
 * private FolderAdapter and RecyclerView in onCreateViewHolder, and bindCategory refills that
 * nested adapter from CategoryManager on each bind. Folder taps go to menuListener. Category taps
 * go to clickListener only in select mode. The row menu or a tap on an empty row opens
 * showCreateFolderDialog, which creates the folder, appends it to that row's nested list and posts
 * a "create_folder" MessageEvent.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;

import app.base.ItemViewHolder;
import app.callback.DialogCallback;
import app.note.query.NoteQueryHelper;
import app.dialog.FolderDialog;
import app.event.MessageEvent;
import app.log.AppLog;
import app.notes.text.CategoryManager;
import app.notes.text.ThemeUtils;
import app.util.DrawableHelper;
import app.util.ViewHelper;
import app.util2.EmptyUtils;

public class CategoryAdapter extends BaseListAdapter {

    /**
     * Only matters for tag rows (type 1): when false, their nested list is cleared on bind and
     * left empty.
     */
    private boolean includeAll;
    /**
     * Read in onCreateViewHolder, so it must be set before rows are created; rows created earlier
     * keep their menu icon visibility and click handling.
     */
    private boolean showMenu;
    /**
     * Read both when a row is created (click handling, hidden folder list) and on every bind, so
     * it should be set before the first row is created.
     */
    private boolean selectMode;

    /**
     * A single drawable shared by all rows; only the row matching selectedCategory shows it,
     * re-tinted with that category's color each time.
     */
    private Drawable doneIcon;

    private OnItemActionListener menuListener;
    private CategoryEntity selectedCategory;

    /**
     * Handed to every row's nested FolderAdapter on bind, so one folder is marked across all
     * categories.
     */
    private FolderEntity selectedFolder;

    public CategoryAdapter(Context context, int layoutResId) {
        super(context, layoutResId);

        doneIcon = DrawableHelper.createIconDrawable(context, R.drawable.ic_done);

    }

    /**
     * Sets the name and, for type 0 or 1, a tinted category or tags icon. Then it either places
     * the select-mode check on tv_count or refills the row's nested folder list.
     */
    public void bindCategory(ItemViewHolder holder, int position, CategoryEntity category) {
        holder.setText2(R.id.tv_name, category.getName());

        if (category.getType() == 0) {
            holder.setCompoundDrawables(R.id.tv_name, DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_category, category.obtainColor()), null, null, null);
        } else if (1 == category.getType()) {
            holder.setCompoundDrawables(R.id.tv_name, DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_tags, category.obtainColor()), null, null, null);
        }

        if (selectMode) {
            // With no selected category, every row clears its check, so a recycled row never keeps
            // an old mark.
            if (EmptyUtils.isNull(selectedCategory)) {
                holder.setCompoundDrawables(R.id.tv_count, null, null, null, null);
            } else if (selectedCategory.getId().equals(category.getId())) {
                // The tint is set on the shared doneIcon just before attaching it, so it takes the
                // color of the category being bound.
                DrawableCompat.setTintList(doneIcon, ColorStateList.valueOf(category.getColor()));
                holder.setCompoundDrawables(R.id.tv_count, null, null, doneIcon, null);
            } else {
                holder.setCompoundDrawables(R.id.tv_count, null, null, null, null);
            }
        } else {
            // folder list.
            RecyclerView recyclerView = holder.findViewCached(R.id.recycler_view);
            // The cast holds because onCreateViewHolder always installs a FolderAdapter on this
            // RecyclerView before any bind.
            FolderAdapter folderAdapter = (FolderAdapter) recyclerView.getAdapter();
            folderAdapter.setSelectedFolder(selectedFolder);
            folderAdapter.setIconColor(category.getColor());
            // The holder may be reused for another category, so the old folders are dropped before
            // the new ones are added; a type other than 0 or 1 leaves the list empty.
            folderAdapter.clear2();

            CategoryManager categoryManager = CategoryManager.getInstance();
            if (category.getType() == 0) {
                folderAdapter.addAll(categoryManager.getFoldersOfCategory(category));
            } else if (1 == category.getType() && includeAll) {
                folderAdapter.addAll(categoryManager.getTags());
            }
        }
    }

    public void setIncludeAll(boolean includeAll) {
        this.includeAll = includeAll;
    }

    public void setShowMenu(boolean showMenu) {
        this.showMenu = showMenu;
    }

    public void setMenuListener(OnItemActionListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public void setSelectedCategory(CategoryEntity selectedCategory) {
        this.selectedCategory = selectedCategory;
    }

    public void setSelectedFolder(FolderEntity selectedFolder) {
        this.selectedFolder = selectedFolder;
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object data) {
        bindCategory(holder, position, (CategoryEntity) data);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Row styling, the nested adapter and all click handlers are set up once per holder here,
        // not per bind; this is why showMenu and selectMode must be set first.
        ItemViewHolder holder = super.onCreateViewHolder(parent, viewType);

        holder.setBackgroundResource2(R.id.layout_container, R.drawable.selector_item);
        holder.setViewPadding(R.id.layout_container, ThemeUtils.getDimenPixelSize(R.dimen.dp_16), 0, ThemeUtils.getDimenPixelSize(R.dimen.dp_16), 0);
        holder.setViewPadding(R.id.tv_name, ThemeUtils.getDimenPixelSize(R.dimen.dp_6), 0, ThemeUtils.getDimenPixelSize(R.dimen.dp_6), 0);
        holder.setCompoundDrawablePadding2(R.id.tv_name, ThemeUtils.getDimenPixelSize(R.dimen.dp_16));
        holder.setVisibility2(R.id.iv_menu, showMenu ? View.VISIBLE : View.GONE);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.getLayoutParams2(R.id.iv_menu);
        params.setMarginEnd(ThemeUtils.getDimenPixelSize(R.dimen.dp_4));
        
        // Each row owns its nested adapter. Its folder clicks are sent to menuListener with the
        // FolderEntity, not to clickListener, and exceptions from the listener are logged.
        FolderAdapter folderAdapter = new FolderAdapter(context, R.layout.item_category_folder);
        folderAdapter.setClickListener(new OnItemClickListener<FolderEntity>() {
            @Override
            public void onItemClick(View view, FolderEntity folder) {
                if(!EmptyUtils.isNull(menuListener)) {
                    try {
                        menuListener.onItemAction(view, folder);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
        RecyclerView recyclerView = holder.findViewCached(R.id.recycler_view);
        recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(context));
        recyclerView.setAdapter(folderAdapter);

        // In select mode the folder list is hidden and a tap on the row hands the CategoryEntity
        // at the current adapter position to clickListener.
        if(selectMode) {
            holder.setTextColor2(R.id.tv_name, ThemeUtils.getThemeValue(context, R.attr.textColorPrimary));
            holder.setVisibility2(R.id.recycler_view, View.GONE);
            holder.setOnClickListener2(R.id.layout_container, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!EmptyUtils.isNull(clickListener)) {
                        int position = holder.getAdapterPosition();
                        // getAdapterPosition returns NO_POSITION (-1) while the row is being
                        // removed or relaid out, and such taps are ignored.
                        if (RecyclerView.NO_POSITION < position) {
                            try {
                                clickListener.onItemClick(v, items.get(position));
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                    }
                }
            });
        }
        else {
            holder.setTextColor2(R.id.tv_name, ThemeUtils.getThemeValue(context, R.attr.textColorTertiary));
            holder.setOnClickListener2(R.id.layout_container, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on a row whose nested list has no folders opens the create-folder
                    // dialog, but only when the menu is shown.
                    if(folderAdapter.isEmpty() && showMenu) {
                        int position = holder.getAdapterPosition();
                        if (RecyclerView.NO_POSITION < position) {
                            showCreateFolderDialog(holder, (CategoryEntity) items.get(position));
                        }
                    } else {
                        recyclerView.getVisibility();
                    }
                }
            });
        }

        if (showMenu) {
            holder.setOnClickListener2(R.id.iv_menu, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The popup is anchored to the tapped menu icon. Its only item is added in
                    // code below, so no menu resource is inflated.
                    PopupMenu popupMenu = new PopupMenu(ThemeUtils.wrapContext(context, R.style.PopupMenuStyle), v, Gravity.START);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            if (R.id.action_create_new_folder == id) {

                                int position = holder.getAdapterPosition();
                                if (RecyclerView.NO_POSITION < position) {
                                    showCreateFolderDialog(holder, (CategoryEntity) items.get(position));
                                }
                            }
                            // Returning true consumes every item click, including ids other than
                            // the create action.
                            return true;
                        }
                    });

                    popupMenu.getMenu().add(0, R.id.action_create_new_folder, 0, R.string.new_folder);
                    popupMenu.show();
                }
            });
        }

        return holder;
    }

    /**
     * Lists the folders of one category row. Its selection and icon tint are pushed in by the
     * outer bindCategory before its items are refilled.
     */
    private class FolderAdapter extends BaseListAdapter {

        private Drawable plainIcon;
        private Drawable tintedIcon;
        private FolderEntity selectedFolder;

        FolderAdapter(Context context, int layoutResId) {
            super(context, layoutResId);

            // A fully transparent check keeps the same drawable width as the tinted one, so names
            // line up whether or not a folder is marked.
            plainIcon = DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_done, Color.TRANSPARENT);
            tintedIcon = DrawableHelper.createIconDrawable(context, R.drawable.ic_done);
        }

        /**
         * Runs a fresh NoteQueryHelper count for each bind of each folder row.
         */
        private long countNotes(FolderEntity folder) {
            return new NoteQueryHelper().countInFolder(folder);
        }

        public void bindFolder(ItemViewHolder holder, int position, FolderEntity folder) {
            // Stores the list index on the entity itself, so the entity reflects where it was last
            // bound.
            folder.setPosition(position);

            holder.setText2(R.id.tv_name, folder.getName());
            holder.setText2(R.id.tv_count, Long.toString(countNotes(folder)));

            // Only the folder whose id equals selectedFolder's id gets the tinted check; a null
            // selection marks none.
            if (EmptyUtils.isNull(selectedFolder)) {
                holder.setCompoundDrawables(R.id.tv_name, plainIcon, null, null, null);
            }
            else if (folder.getId().equals(selectedFolder.getId())) {
                holder.setCompoundDrawables(R.id.tv_name, tintedIcon, null, null, null);
            } else {
                holder.setCompoundDrawables(R.id.tv_name, plainIcon, null, null, null);
            }
        }

        public void setIconColor(int color) {
            // Tints the adapter's own tintedIcon instance, so each category row's check takes that
            // row's category color.
            tintedIcon.setTintList(ColorStateList.valueOf(color));
        }

        public void setSelectedFolder(FolderEntity folder) {
            this.selectedFolder = folder;
        }

        @Override
        public void bindItem(ItemViewHolder holder, int position, Object data) {
            bindFolder(holder, position, (FolderEntity)data);
        }

        @Override
        public void onClick(View v) {
            if(!EmptyUtils.isNull(clickListener)) {
                // Expects the clicked view's tag to be its ItemViewHolder, and resolves the item
                // through the current adapter position.
                int position = ((ItemViewHolder) v.getTag()).getAdapterPosition();
                if (RecyclerView.NO_POSITION < position) {
                    try {
                        clickListener.onItemClick(v, items.get(position));
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemViewHolder holder = super.onCreateViewHolder(parent, viewType);

            holder.setBackgroundResource2(R.id.layout_container, R.drawable.selector_item);
            holder.setViewPadding(R.id.layout_container, ThemeUtils.getDimenPixelSize(R.dimen.dp_16), 0, ThemeUtils.getDimenPixelSize(R.dimen.dp_16), 0);
            holder.setTextColor2(R.id.tv_name, ThemeUtils.getThemeValue(context, R.attr.textColorPrimary));
            holder.setViewPadding(R.id.tv_name, ThemeUtils.getDimenPixelSize(R.dimen.dp_6), 0, ThemeUtils.getDimenPixelSize(R.dimen.dp_6), 0);
            holder.setCompoundDrawablePadding2(R.id.tv_name, ThemeUtils.getDimenPixelSize(R.dimen.dp_16));
            holder.setViewPadding(R.id.tv_count, ThemeUtils.getDimenPixelSize(R.dimen.dp_8), 0, ThemeUtils.getDimenPixelSize(R.dimen.dp_8), 0);
            holder.setVisibility2(R.id.iv_menu, View.GONE);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.getLayoutParams2(R.id.iv_menu);
            params.setMarginEnd(ThemeUtils.getDimenPixelSize(R.dimen.dp_4));

            return holder;
        }
    }

    /**
     * The holder is captured, so on confirm the new folder is appended to the nested list of the
     * row the dialog was opened from.
     */
    final void showCreateFolderDialog(final ItemViewHolder holder, final CategoryEntity category) {
        FolderDialog dialog = new FolderDialog(context);
        dialog.setListener(new DialogCallback<FolderDialog>() {
            @Override
            public void onCancel(FolderDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onConfirm(FolderDialog dialog) {
                String name = dialog.getInputText();
                // An empty name keeps the dialog open and brings the keyboard back instead of
                // creating anything.
                if (TextUtils.isEmpty(name)) {
                    dialog.showKeyboard();
                } else {
                    dialog.dismiss();

                    CategoryManager categoryManager = CategoryManager.getInstance();
                    FolderEntity folder = categoryManager.createFolder(category, name, false);

                    RecyclerView recyclerView = holder.findViewCached(R.id.recycler_view);
                    FolderAdapter folderAdapter = (FolderAdapter) recyclerView.getAdapter();
                    // Appending directly shows the folder at once without a rebind, which would
                    // otherwise refill the list from CategoryManager.
                    folderAdapter.add(folder);

                    // Other components learn about the new folder through the default EventBus,
                    // carrying the created FolderEntity.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent("create_folder", folder));
                }
            }
        });
        dialog.show();
    }
}
