/*
 * Shows one cloud drive per row: an icon and title chosen by matching the drive's name against
 * three string resources, and either a delete icon or an "unauthorized" label depending on whether
 * the drive is enabled.
 */
package app.adapter;

import android.content.Context;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.DriveEntity;

import app.base.ItemViewHolder;
import app.notes.text.ThemeUtils;
import app.util.DrawableHelper;

public class DriveAdapter extends BaseListAdapter {

    public DriveAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    public void bindDrive(ItemViewHolder holder, int position, DriveEntity drive) {
        // Records the row index on the entity, so the entity carries its last bound position.
        drive.setPosition(position);

        // Matching ignores case. A name that matches none of the three sets neither icon nor title
        // here.
        if (getString(R.string.google_drive).equalsIgnoreCase(drive.getName())) {
            holder.setImageResource2(R.id.iv_icon, R.drawable.ic_google_drive);
            holder.setText2(R.id.tv_title, drive.getName());
        } else if (getString(R.string.dropbox).equalsIgnoreCase(drive.getName())) {
            holder.setImageResource2(R.id.iv_icon, R.drawable.ic_dropbox);
            holder.setText2(R.id.tv_title, drive.getName());
        } else if (getString(R.string.onedrive).equalsIgnoreCase(drive.getName())) {
            holder.setImageResource2(R.id.iv_icon, R.drawable.ic_one_drive);
            holder.setText2(R.id.tv_title, drive.getName());
        }

        // An enabled drive gets primary text and a delete icon with empty state text. A disabled
        // one gets secondary text and the unauthorized label with no icon.
        if (drive.isEnabled()) {
            holder.setTextColor2(R.id.tv_title, ThemeUtils.getThemeValue(context, R.attr.textColorPrimary));

            holder.setCompoundDrawables(R.id.tv_state, null, null, DrawableHelper.createIconDrawable(context, R.drawable.ic_delete), null);
            holder.setText2(R.id.tv_state, "");
        } else {
            holder.setTextColor2(R.id.tv_title, ThemeUtils.getThemeValue(context, R.attr.textColorSecondary));

            holder.setCompoundDrawables(R.id.tv_state, null, null, null, null);
            holder.setText2(R.id.tv_state, getString(R.string.unauthorized));
        }
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object data) {
        bindDrive(holder, position, (DriveEntity) data);
    }

}
