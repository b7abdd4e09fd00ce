/*
 * Binds the folder rows shown inside one category row: each row shows the folder name, its note
 * count and a check icon whose tint fades between plain and the category color according to the
 * pinned flag. Tapping a row toggles pinned, animates the icon, saves the folder through
 * GreenDaoManager and reports the change to pinListener, ignoring taps within 500 ms of the last
 * accepted toggle. The menu icon and long click pass the folder at the holder's current position
 * to their listeners. setCheckedColor and setIconTint only affect rows bound after they are
 * called.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.recyclerview.widget.RecyclerView;

import app.base.ItemViewHolder;
import app.log.AppLog;
import app.note.query.GreenDaoManager;
import app.note.query.NoteQueryHelper;
import app.util.DrawableHelper;
import app.util2.EmptyUtils;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.FolderEntity;

public class FolderAdapter extends BaseListAdapter {
    /**
     * Tint of the pinned check icon's colored layer; stays 0 until setCheckedColor is called.
     */
    private int checkedColor = 0;
    private OnItemActionListener menuClickListener;
    private OnItemCheckListener pinListener;
    private OnItemLongClickListener longClickListener3;
    private int iconTint;

    public FolderAdapter(Context context, int i) {
        super(context, i);
    }

    /**
     * Builds a two-layer TransitionDrawable for the check icon: layer 0 is ic_done tinted with 0
     * and layer 1 is ic_done tinted with checkedColor, so the pinned state shows as which layer is
     * faded in.
     */
    private void bindFolderViews(ItemViewHolder viewHolder, FolderEntity folderEntity) {
        viewHolder.setItemTag(folderEntity);
        viewHolder.setImageTintList2(R.id.iv_menu, ColorStateList.valueOf(this.iconTint));

        Drawable createTintedIconDrawable = DrawableHelper.createTintedIconDrawable(this.context, R.drawable.ic_done, 0);
        TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{createTintedIconDrawable, DrawableHelper.createTintedIconDrawable(this.context, R.drawable.ic_done, this.checkedColor)});
        transitionDrawable.setBounds(createTintedIconDrawable.getBounds());
        // A new drawable starts on layer 0, so a pinned folder fades to the colored layer over 300
        // ms each time its row is bound.
        if (folderEntity.isPinned()) {
            transitionDrawable.startTransition(300);
        }
        // The count is queried only at bind time, so a changed count shows only after the row is
        // rebound, for example through notifyItemChanged.
        viewHolder.setText2(R.id.tv_count, Long.toString(getNoteCount(folderEntity)));
        viewHolder.setVisibility2(R.id.tv_count, View.VISIBLE);
        viewHolder.setCompoundDrawables(R.id.tv_name, transitionDrawable, null, null, null);
        // The name view's checked state mirrors pinned; the tap handler toggles it together with
        // the drawable and relies on the two matching.
        viewHolder.setChecked2(R.id.tv_name, folderEntity.isPinned());
        viewHolder.setText2(R.id.tv_name, folderEntity.getName());
    }

    private long getNoteCount(FolderEntity folderEntity) {
        return new NoteQueryHelper().countInFolder(folderEntity);
    }

    public void bindFolder(ItemViewHolder viewHolder, int i, FolderEntity folderEntity) {
        // Records the row position on the entity before the views are filled.
        folderEntity.setPosition(i);
        bindFolderViews(viewHolder, folderEntity);
    }

    public void setCheckedColor(int i) {
        this.checkedColor = i;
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

    @Override
    public void bindItem(ItemViewHolder itemViewHolder, int i, Object obj) {
        bindFolder(itemViewHolder, i, (FolderEntity) obj);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        super.onBindViewHolder(viewHolder, i);
    }

    @Override
    public void onClick(View view) {
        if (!EmptyUtils.isNull(this.clickListener)) {
            int adapterPosition = ((ItemViewHolder) view.getTag()).getAdapterPosition();
            if (-1 < adapterPosition) {
                try {
                    this.clickListener.onItemClick(view, (FolderEntity) this.items.get(adapterPosition));
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final ItemViewHolder itemViewHolder = super.onCreateViewHolder(viewGroup, i);
        // The count's padding is set once when the holder is created rather than on every bind.
        itemViewHolder.setViewPadding(R.id.tv_count, 0, 0, this.context.getResources().getDimensionPixelSize(R.dimen.dp_4), 0);
        itemViewHolder.setOnClickListener2(R.id.iv_menu, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!EmptyUtils.isNull(FolderAdapter.this.menuClickListener)) {
                    int adapterPosition = itemViewHolder.getAdapterPosition();
                    if (-1 < adapterPosition) {
                        try {
                            FolderAdapter.this.menuClickListener.onItemAction(view, FolderAdapter.this.items.get(adapterPosition));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
            }
        });
        itemViewHolder.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int adapterPosition = itemViewHolder.getAdapterPosition();
                if (-1 < adapterPosition) {
                    // The time of the last toggle is kept in the view's tag to ignore repeated taps
                    Object tag = view.getTag(Integer.MAX_VALUE);
                    // With no stored time j stays 0, so the first tap always passes the 500 ms
                    // check.
                    long j = 0;
                    if (!EmptyUtils.isNull(tag)) {
                        j = Long.parseLong(tag.toString());
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    // Example: a toggle at 10000 ms stores 10000; a tap at 10300 gives 300 and is
                    // ignored, and a tap at 10600 gives 600 and toggles again.
                    if (currentTimeMillis - j > 500) {
                        AppCompatCheckedTextView appCompatCheckedTextView = (AppCompatCheckedTextView) itemViewHolder.findViewCached(R.id.tv_name);
                        appCompatCheckedTextView.toggle();

                        // The first relative compound drawable is the TransitionDrawable from
                        // bindFolderViews; checked fades to the colored layer and unchecked fades
                        // back.
                        TransitionDrawable transitionDrawable = (TransitionDrawable) appCompatCheckedTextView.getCompoundDrawablesRelative()[0];
                        if (appCompatCheckedTextView.isChecked()) {
                            transitionDrawable.startTransition(300);
                        } else {
                            transitionDrawable.reverseTransition(300);
                        }
                        FolderEntity folderEntity = (FolderEntity) FolderAdapter.this.items.get(adapterPosition);

                        // The entity is updated and saved before pinListener runs, so the listener
                        // sees the new pinned value already stored.
                        folderEntity.setPinned(appCompatCheckedTextView.isChecked());
                        GreenDaoManager.updateEntities(folderEntity);
                        if (!EmptyUtils.isNull(FolderAdapter.this.pinListener)) {
                            try {
                                FolderAdapter.this.pinListener.onItemCheckChanged(appCompatCheckedTextView, folderEntity, appCompatCheckedTextView.isChecked());
                            } catch (Exception e) {
                                AppLog.logException(e);
                            }
                        }
                        // The time is stored only after an accepted toggle, so ignored taps do not
                        // extend the 500 ms window.
                        view.setTag(Integer.MAX_VALUE, currentTimeMillis);
                    }
                }
            }
        });
        itemViewHolder.setItemLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!EmptyUtils.isNull(FolderAdapter.this.longClickListener3)) {
                    int adapterPosition = itemViewHolder.getAdapterPosition();
                    if (-1 < adapterPosition) {
                        try {
                            FolderAdapter.this.longClickListener3.onItemLongClick(view, FolderAdapter.this.items.get(adapterPosition));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
                // Returning true consumes the long press even without a listener, so no pin toggle
                // follows it.
                return true;
            }
        });
        return itemViewHolder;
    }

    @Override
    public void setLongClickListener(BaseListAdapter.OnItemLongClickListener longClickListener) {
        this.longClickListener3 = longClickListener;
    }
}
