/*
 * Lists files for a file browser. Cloud files and device DocumentFiles use the same row layout and
 * share one tinted file icon. bindItem picks the binder by item type. Each card gets its style
 * when its holder is created. The menu button sends the row's item to an optional action listener,
 * while row clicks use the base adapter's listener set through setItemClickListener.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.documentfile.provider.DocumentFile;

import app.base.ItemViewHolder;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util.CardViewHelper;
import app.util.DrawableHelper;
import app.util2.DateFormatUtils;
import app.cloud.CloudFile;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Adapter for cloud file rows, showing name, creation time and size; device files (DocumentFile)
 * show name, last change and size.
 */
public class FileAdapter extends BaseListAdapter {

    /**
     * Built once in the constructor and shared by every row, so binding never creates a drawable.
     */
    private Drawable fileIcon;
    private OnItemActionListener viewClickListener;

    public FileAdapter(Context context, int layoutId) {
        super(context, layoutId);
        fileIcon = DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_file, ThemeUtils.getThemeValue(context, R.attr.textColorTertiary));
    }

    public void bindFile(ItemViewHolder holder, int position, CloudFile file) {
        holder.setImageDrawable2(R.id.iv_icon, fileIcon);
        // The tv_last_modify view shows the creation time for cloud files, formatted as a long
        // date with a short time.
        holder.setText2(R.id.tv_last_modify, DateFormatUtils.formatDateAndTime(DateFormat.LONG, DateFormat.SHORT, file.getCreatedTime()));
        // Formatter output is upper-cased in the default locale, so a size such as "1.2 kB" shows
        // as "1.2 KB".
        holder.setText2(R.id.tv_size, Formatter.formatFileSize(context, file.getSize()).toUpperCase(Locale.getDefault()));
        // A deleted cloud file's whole name, from 0 to its length, is coloured with colorAccent.
        // Any other file gets the plain name, which also replaces a span left by a recycled row.
        if (file.isDeleted()) {
            SpannableStringBuilder spannableString = new SpannableStringBuilder(file.getShortName());
            spannableString.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.setText2(R.id.tv_name, spannableString);
        }
        else {
            holder.setText2(R.id.tv_name, file.getShortName());
        }
    }

    public void bindDocument(ItemViewHolder holder, int position, DocumentFile file) {
        holder.setImageDrawable2(R.id.iv_icon, fileIcon);
        holder.setText2(R.id.tv_last_modify, DateFormatUtils.formatDateAndTime(DateFormat.LONG, DateFormat.SHORT, file.lastModified()));
        // Directories get a blank size instead of a formatted length.
        holder.setText2(R.id.tv_size, file.isDirectory() ? "" : Formatter.formatFileSize(context, file.length()).toUpperCase(Locale.getDefault()));
        holder.setText2(R.id.tv_name, file.getName());
        // Device files have no menu, so the chooser's rows hide the button.
        holder.setVisibility2(R.id.iv_menu, View.GONE);
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object object) {
        // Any item that is not a DocumentFile is cast to CloudFile; any other type throws
        // ClassCastException.
        if (object instanceof DocumentFile) {
            bindDocument(holder, position, (DocumentFile) object);
            return;
        }
        bindFile(holder, position, (CloudFile) object);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // A card styling failure is only logged; the holder is still returned without that style.
        try {
            CardView cardView = (CardView) holder.findViewCached(R.id.card_view);
            CardViewHelper.bindCardStyleWithFlag(cardView, manager, true);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        holder.setOnClickListener2(R.id.iv_menu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // Needs both a listener and a valid position; with either missing, the tap does
                // nothing.
                if (viewClickListener != null && -1 < position) {
                    viewClickListener.onItemAction(v, items.get(position));
                }
            }
        });
        return holder;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        setClickListener(listener);
    }

    public void setViewClickListener(OnItemActionListener listener) {
        this.viewClickListener = listener;
    }

}
