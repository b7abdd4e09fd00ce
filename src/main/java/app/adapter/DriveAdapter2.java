/*
 * Binds storage-account rows (DriveEntity), each with an enable switch. A row whose name matches
 * the Google Drive, Dropbox or OneDrive string, ignoring case, gets that service's icon and name.
 * Every other row is treated as WebDAV: it shows its URL and a menu button. Tapping anywhere on
 * the row clicks the switch, and the switch's change goes with the entity to the optional switch
 * listener. The menu button goes to the optional menu listener; both listeners are set after
 * construction.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import app.base.ItemViewHolder;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util.DrawableHelper;
import app.util2.EmptyUtils;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.DriveEntity;

public class DriveAdapter2 extends BaseListAdapter {

    /**
     * Optional; when null, menu taps are ignored.
     */
    private OnItemActionListener menuListener;
    /**
     * Optional; when null, switch changes are ignored.
     */
    private OnItemCheckListener switchListener;

    public DriveAdapter2(Context context, int layoutId) {
        super(context, layoutId);
    }

    /**
     * Stores the row index on the entity, so code that later receives the entity knows its row.
     */
    public void bindDrive(final ItemViewHolder holder, int position, DriveEntity entity) {
        entity.setPosition(position);
        // Hides the menu before the branches because a recycled holder may still show it from a
        // WebDAV row. Only the WebDAV branch turns it back on.
        holder.setVisibility2(R.id.iv_menu, View.GONE);
        if (getString(R.string.google_drive).equalsIgnoreCase(entity.getName())) {
            holder.setImageResource2(R.id.iv_icon, R.drawable.ic_google_drive);
            holder.setText2(R.id.tv_title, entity.getName());
        }
        else if (getString(R.string.dropbox).equalsIgnoreCase(entity.getName())) {
            holder.setImageResource2(R.id.iv_icon, R.drawable.ic_dropbox);
            holder.setText2(R.id.tv_title, entity.getName());
        }
        else if (getString(R.string.onedrive).equalsIgnoreCase(entity.getName())) {
            holder.setImageResource2(R.id.iv_icon, R.drawable.ic_one_drive);
            holder.setText2(R.id.tv_title, entity.getName());
        }
        else {
            // The WebDAV icon is tinted with textColorTertiary each time a row binds. The title
            // shows the URL, since these entries are told apart by address, not name.
            holder.setImageDrawable2(R.id.iv_icon, DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_webdav, ThemeUtils.getThemeValue(context, R.attr.textColorTertiary)));
            holder.setText2(R.id.tv_title, entity.getUrl());
            holder.setVisibility2(R.id.iv_menu, View.VISIBLE);
        }
        // Every row's switch is set from the entity. If setChecked2 uses
        // CompoundButton.setChecked, a change of state also fires the listener below, which
        // forwards it to switchListener.
        holder.setChecked2(R.id.switch_state, entity.isEnabled());
    }

    public void setSwitchListener(OnItemCheckListener switchListener) {
        this.switchListener = switchListener;
    }

    public void setMenuListener(OnItemActionListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public DriveEntity getItem(int position) {
        // Narrows the base item; a list element that is not a DriveEntity throws
        // ClassCastException.
        return (DriveEntity) super.getItem(position);
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object object) {
        bindDrive(holder, position, (DriveEntity) object);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = super.onCreateViewHolder(parent, viewType);

        holder.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks the switch instead of toggling state here, so a row tap and a direct
                // toggle both take the one checked-change path.
                holder.findViewCached(R.id.switch_state).performClick();
            }
        });

        holder.setOnClickListener2(R.id.iv_menu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!EmptyUtils.isNull(menuListener)) {
                    int position = holder.getAdapterPosition();
                    if (-1 < position) {
                        try {
                            // Listener exceptions are caught and logged, so one failing handler
                            // does not crash the list.
                            menuListener.onItemAction(v, (DriveEntity) items.get(position));
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
            }
        });

        holder.setOnCheckedChangeListener2(R.id.switch_state, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v,  boolean isChecked) {
                if (!EmptyUtils.isNull(switchListener)) {
                    int position = holder.getAdapterPosition();
                    if (-1 < position) {
                        try {
                            // Passes the new checked state along with the entity; this path runs
                            // for row taps too, through performClick.
                            switchListener.onItemCheckChanged(v, (DriveEntity) items.get(position), isChecked);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                }
            }
        });

        return holder;
    }

}
