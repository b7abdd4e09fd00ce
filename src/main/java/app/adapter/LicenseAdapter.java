/*
 * Shows open-source license entries in card rows with name, URL and license text. The card style
 * is applied once, when each holder is created.
 */
package app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import app.base.ItemViewHolder;
import app.log.AppLog;
import app.model.LicenseItem;
import app.util.CardViewHelper;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

public class LicenseAdapter extends BaseListAdapter {

    public LicenseAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    /**
     * All three fields are set on every bind, so a recycled row never shows stale text.
     */
    public void bindLicense(ItemViewHolder holder, int position, LicenseItem licenseItem) {
        holder.setText2(R.id.tv_name, licenseItem.getName());
        holder.setText2(R.id.tv_url, licenseItem.getUrl());
        holder.setText2(R.id.tv_license, licenseItem.getLicense());
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object object) {
        bindLicense(holder, position, (LicenseItem) object);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder = super.onCreateViewHolder(parent, viewType);
        try {
            // A styling failure is only logged; the row still shows, just without that card style.
            CardView cardView = (CardView) holder.findViewCached(R.id.card_view);
            CardViewHelper.bindCardStyleWithFlag(cardView, manager, true);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return holder;
    }

}
