/*
 * Shows synchronization tasks as rows with a name, a size, a date or deleted label, and an icon
 * set by the task's command and status. Size and date come from the task's cloud file when there
 * is one. Without a cloud file they come from the note's local files, and without a note as well
 * they are left blank. The two tints are read from the theme once in the constructor and reused on
 * every bind. The card style is applied once per view holder in onCreateViewHolder rather than on
 * each bind.
 */
package app.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import app.base.ItemViewHolder;
import app.cloud.CloudFile;
import app.cloud.SynchronizeTask;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util.CardViewHelper;
import app.util.DrawableHelper;
import app.util.FileUtils;
import app.util.NoteFiles;
import app.util2.DateFormatUtils;
import app.util2.EmptyUtils;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.NoteEntity;

import java.io.File;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class FileTransferAdapter extends BaseListAdapter {

    /**
     * Tints for the status icon: accentTint is used for status 1, secondaryTint for statuses 0, 2
     * and 3.
     */
    private ColorStateList accentTint;
    private ColorStateList secondaryTint;

    public FileTransferAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
        accentTint = ColorStateList.valueOf(ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent));
        secondaryTint = ColorStateList.valueOf(ThemeUtils.getThemeValue(context, R.attr.textColorSecondary));
    }

    public void bindFileItem(ItemViewHolder itemViewHolder, int position, SynchronizeTask item) {
        item.setProgress(position);
        itemViewHolder.setText2(R.id.tv_name, item.getIdentifier());

        CloudFile cloudFile = item.getCloudItem();
        // A task with no cloud file is described from its local note instead.
        if (EmptyUtils.isNull(cloudFile)) {
            NoteEntity note = item.getNote();
            // With neither a cloud file nor a note, both texts are set to empty, so a recycled row
            // does not keep the previous task's size and date.
            if (EmptyUtils.isNull(note)) {
                itemViewHolder.setText2(R.id.tv_size, "");
                itemViewHolder.setText2(R.id.tv_modification_date, "");
            } else {
                File file = NoteFiles.getNoteFile(note);
                // The size is the total size of the note's file or folder. formatFileSize gives a
                // readable size, and it is upper-cased in the default locale, so a unit such as
                // "kB" is shown as "KB".
                long size = FileUtils.getFolderSize(file);
                itemViewHolder.setText2(R.id.tv_size, Formatter.formatFileSize(context, size).toUpperCase(Locale.getDefault()));
                // A deleted note colours the name with the accent and shows the delete label in
                // place of a date.
                if (note.isDeleted()) {
                    itemViewHolder.setTextColor2(R.id.tv_name, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent));
                    itemViewHolder.setText2(R.id.tv_modification_date, getString(R.string.delete));
                } else {
                    // The primary colour is set again on every non-deleted bind, because a
                    // recycled row may still carry the accent colour from a deleted item.
                    itemViewHolder.setTextColor2(R.id.tv_name, ThemeUtils.getThemeValue(context, R.attr.textColorPrimary));
                    CharSequence text = TextUtils.concat(getString(R.string.modification_date), ": ", DateFormatUtils.formatDate(1, note.getModificationDate()));
                    itemViewHolder.setText2(R.id.tv_modification_date, text);
                }
            }
        } else {
            long size = cloudFile.getSize();
            itemViewHolder.setText2(R.id.tv_size, Formatter.formatFileSize(context, size).toUpperCase(Locale.getDefault()));
            // For cloud files, deletion is judged only by the name ending in "deleted", ignoring
            // case. The date shown is the file's created time, using the same format code 1 as the
            // local branch.
            if (StringUtils.endsWithIgnoreCase(cloudFile.getName(), "deleted")) {
                itemViewHolder.setTextColor2(R.id.tv_name, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent));
                itemViewHolder.setText2(R.id.tv_modification_date, getString(R.string.delete));
            } else {
                itemViewHolder.setTextColor2(R.id.tv_name, ThemeUtils.getThemeValue(context, R.attr.textColorPrimary));
                CharSequence text = TextUtils.concat(getString(R.string.modification_date), ": ", DateFormatUtils.formatDate(1, cloudFile.getCreatedTime()));
                itemViewHolder.setText2(R.id.tv_modification_date, text);
            }
        }

        // Command to icon: 0 gives the done icon, 1 and 4 the download icon, and 2, 3 and any
        // other value the upload icon.
        int command = item.getCommand();
        if (command == 0) {
            itemViewHolder.setImageDrawable2(R.id.iv_icon, DrawableHelper.createIconDrawable(context, R.drawable.ic_done));
        } else if (1 == command) {
            itemViewHolder.setImageDrawable2(R.id.iv_icon, DrawableHelper.createIconDrawable(context, R.drawable.ic_download));
        } else if (4 == command) {
            itemViewHolder.setImageDrawable2(R.id.iv_icon, DrawableHelper.createIconDrawable(context, R.drawable.ic_download));
        } else if (2 == command) {
            itemViewHolder.setImageDrawable2(R.id.iv_icon, DrawableHelper.createIconDrawable(context, R.drawable.ic_upload));
        } else if (3 == command) {
            itemViewHolder.setImageDrawable2(R.id.iv_icon, DrawableHelper.createIconDrawable(context, R.drawable.ic_upload));
        } else {
            itemViewHolder.setImageDrawable2(R.id.iv_icon, DrawableHelper.createIconDrawable(context, R.drawable.ic_upload));
        }

        // Status is applied after the command icon and can replace it: 2 swaps in the done icon
        // and 3 the failed icon. Any other status sets no tint, so the view keeps the tint it
        // already had.
        if (item.getStatus() == 0) {
            itemViewHolder.setImageTintList2(R.id.iv_icon, secondaryTint);
        } else if (1 == item.getStatus()) {
            itemViewHolder.setImageTintList2(R.id.iv_icon, accentTint);
        } else if (2 == item.getStatus()) {
            itemViewHolder.setImageDrawable2(R.id.iv_icon, DrawableHelper.createIconDrawable(context, R.drawable.ic_done));
            itemViewHolder.setImageTintList2(R.id.iv_icon, secondaryTint);
        } else if (3 == item.getStatus()) {
            itemViewHolder.setImageDrawable2(R.id.iv_icon, DrawableHelper.createIconDrawable(context, R.drawable.ic_failed));
            itemViewHolder.setImageTintList2(R.id.iv_icon, secondaryTint);
        }

    }

    @Override
    public void bindItem(ItemViewHolder itemViewHolder, int position, Object data) {
        SynchronizeTask item = (SynchronizeTask) data;
        bindFileItem(itemViewHolder, position, item);
    }


    /**
     * The card is styled once when the holder is created. A failure in the cast or the styling is
     * only logged, and the holder is still returned.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ItemViewHolder itemViewHolder = super.onCreateViewHolder(viewGroup, viewType);

        try {
            CardView cardView = (CardView) itemViewHolder.findViewCached(R.id.card_view);
            CardViewHelper.bindCardStyleWithFlag(cardView, manager, true);
        } catch (Exception e) {
            AppLog.logException(e);
        }

        return itemViewHolder;
    }
}
