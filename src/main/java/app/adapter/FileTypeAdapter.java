/*
 * Shows a short format label, such as "Pdf" or "Markdown", for each localized file-type name in
 * the list.
 */
package app.adapter;

import android.content.Context;
import android.view.ViewGroup;

import app.base.ItemViewHolder;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

public class FileTypeAdapter extends BaseListAdapter {

    public FileTypeAdapter(Context context, int layoutId) {
        super(context, layoutId);
    }

    /**
     * Each type is matched exactly against localized string resources, so the list must hold those
     * same strings. A string that matches none leaves tv_type unchanged, and a recycled holder
     * then keeps the previous row's label.
     */
    public void bindType(ItemViewHolder holder, int position, String type) {
        if (getString(R.string.plain_text).equals(type)) {
            holder.setText2(R.id.tv_type, "Txt");
        }
        else if (getString(R.string.rtf).equals(type)) {
            holder.setText2(R.id.tv_type, "Rtf");
        }
        else if (getString(R.string.pdf).equals(type)) {
            holder.setText2(R.id.tv_type, "Pdf");
        }
        else if (getString(R.string.jpeg).equals(type)) {
            holder.setText2(R.id.tv_type, "Jpeg");
        }
        else if (getString(R.string.electronic_publication).equals(type)) {
            holder.setText2(R.id.tv_type, "Epub");
        }
        else if (getString(R.string.html).equals(type)) {
            holder.setText2(R.id.tv_type, "Html");
        }
        else if (getString(R.string.markdown).equals(type)) {
            holder.setText2(R.id.tv_type, "Markdown");
        }
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object object) {
        bindType(holder, position, (String) object);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Adds nothing to the base holder.
        ItemViewHolder holder = super.onCreateViewHolder(parent, viewType);
        return holder;
    }

}
