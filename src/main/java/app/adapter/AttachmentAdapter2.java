/*
 * Shows a grid or list of attached files, giving each cell a cover picture chosen from the file's
 * MIME type. Images, and MP4 or AVI videos, are loaded into the cover by Glide, and every other
 * type gets a tinted icon. Taps and long presses are turned back into the bound File and passed to
 * optional callbacks. If no tap callback is set, the base adapter's click handling is used
 * instead.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.NoteEntity;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import app.base.ItemViewHolder;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util.DrawableHelper;
import app.util2.EmptyUtils;
import app.util2.MimeTypes;

public class AttachmentAdapter2 extends BaseListAdapter {

    /**
     * Cover size in pixels. It is applied in onCreateViewHolder only when both values are
     * positive; at 0 the layout's own size is kept.
     */
    private int coverWidth = 0;
    private int coverHeight = 0;
    /**
     * Shared Glide options: a transparent placeholder that is also reused as the error drawable,
     * so a failed load leaves the cell blank and not broken.
     */
    private RequestOptions options = new RequestOptions();
    /**
     * Held only for callers through getNote/setNote; binding never reads it.
     */
    private NoteEntity note;
    private OnItemClickListener clickListener2;
    private OnItemLongClickListener longClickListener4;

    public AttachmentAdapter2(Context context, int itemLayoutId) {
        super(context, itemLayoutId);
        // placeholder() must run before getPlaceholderDrawable() is read, otherwise the error
        // drawable would be null.
        options.placeholder(DrawableHelper.createTransparentDrawable(context)).error(options.getPlaceholderDrawable());
    }

    /**
     * The MIME type picks one of three outcomes: Glide loads the file with CENTER_CROP, or a
     * tinted icon is shown with CENTER, or the attach icon is used as the fallback. Prefix checks
     * ignore case, so "IMAGE/PNG" still counts as an image.
     */
    public void bindCover(ItemViewHolder itemViewHolder, int position, File file) {
        String mimeType = MimeTypes.getMimeTypeFromFile(context, file);
        ImageView coverView = (ImageView) itemViewHolder.findViewCached(R.id.iv_cover);
        // A recycled holder may still have a Glide request pending for an earlier file. Clearing
        // it stops that result from landing on top of the icon or image set below.
        Glide.with(coverView).clear(coverView);
        // An empty or null type, meaning the file could not be classified, falls back to the
        // generic attach icon.
        if (StringUtils.isEmpty(mimeType)) {
            itemViewHolder.setImageScaleType(R.id.iv_cover, ImageView.ScaleType.CENTER);
            itemViewHolder.setImageDrawable2(R.id.iv_cover, DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_attach, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
        } else if (StringUtils.startsWithIgnoreCase(mimeType, "image")) {
            itemViewHolder.setImageScaleType(R.id.iv_cover, ImageView.ScaleType.CENTER_CROP);
            ImageView imageView = (ImageView) itemViewHolder.findViewCached(R.id.iv_cover);
            Glide.with(imageView).load(file).transition(DrawableTransitionOptions.withCrossFade()).apply(options).into(imageView);
        } else if (StringUtils.startsWithIgnoreCase(mimeType, "video")) {
            // Glide is given only these two exact video types, so it can draw a frame as the
            // cover. For example, "video/webm" fails both checks and gets the attach icon.
            if (StringUtils.equalsIgnoreCase("video/mp4", mimeType) || StringUtils.equalsIgnoreCase("video/avi", mimeType)) {
                itemViewHolder.setImageScaleType(R.id.iv_cover, ImageView.ScaleType.CENTER_CROP);
                ImageView imageView = (ImageView) itemViewHolder.findViewCached(R.id.iv_cover);
                Glide.with(imageView).load(file).transition(DrawableTransitionOptions.withCrossFade()).apply(options).into(imageView);
            } else {
                itemViewHolder.setImageScaleType(R.id.iv_cover, ImageView.ScaleType.CENTER);
                itemViewHolder.setImageDrawable2(R.id.iv_cover, DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_attach, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
            }
        } else if (StringUtils.startsWithIgnoreCase(mimeType, "audio")) {
            itemViewHolder.setImageScaleType(R.id.iv_cover, ImageView.ScaleType.CENTER);
            itemViewHolder.setImageDrawable2(R.id.iv_cover, DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_music, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
        } else if (StringUtils.startsWithIgnoreCase(mimeType, "text")) {
            itemViewHolder.setImageScaleType(R.id.iv_cover, ImageView.ScaleType.CENTER);
            itemViewHolder.setImageDrawable2(R.id.iv_cover, DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_plain_text, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
        } else if (StringUtils.startsWithIgnoreCase(mimeType, "application")) {
            if (StringUtils.equalsIgnoreCase("application/json", mimeType)) {
                itemViewHolder.setImageScaleType(R.id.iv_cover, ImageView.ScaleType.CENTER);
                itemViewHolder.setImageDrawable2(R.id.iv_cover, DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_plain_text, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
            } else if (StringUtils.equalsIgnoreCase("application/pdf", mimeType)) {
                itemViewHolder.setImageScaleType(R.id.iv_cover, ImageView.ScaleType.CENTER);
                itemViewHolder.setImageDrawable2(R.id.iv_cover, DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_pdf, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
            } else if (StringUtils.equalsIgnoreCase("application/zip", mimeType)) {
                itemViewHolder.setImageScaleType(R.id.iv_cover, ImageView.ScaleType.CENTER);
                itemViewHolder.setImageDrawable2(R.id.iv_cover, DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_attach, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
            } else {
                itemViewHolder.setImageScaleType(R.id.iv_cover, ImageView.ScaleType.CENTER);
                itemViewHolder.setImageDrawable2(R.id.iv_cover, DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_attach, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
            }
        } else {
            itemViewHolder.setImageScaleType(R.id.iv_cover, ImageView.ScaleType.CENTER);
            itemViewHolder.setImageDrawable2(R.id.iv_cover, DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_attach, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
        }
    }

    public NoteEntity getNote() {
        return note;
    }

    public void setNote(NoteEntity note) {
        this.note = note;
    }

    public void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener2 = clickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener4 = longClickListener;
    }

    @Override
    public void bindItem(ItemViewHolder itemViewHolder, int position, Object obj) {
        // Each item is taken to be a File; any other item type throws ClassCastException here.
        bindCover(itemViewHolder, position, (File) obj);
    }

    @Override
    public void onClick(View v) {
        // With no tap callback set, the base adapter handles the click as it would by default.
        if (EmptyUtils.isNull(clickListener2)) {
            super.onClick(v);
            return;
        }
        // The clicked view's tag must hold its ItemViewHolder. A position of -1 means the holder
        // is no longer tied to an item, for example while it is being removed, and the tap is
        // ignored.
        int position = ((ItemViewHolder) v.getTag()).getAdapterPosition();
        if (-1 < position) {
            try {
                clickListener2.onItemClick(v, this, (File) items.get(position));
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (!EmptyUtils.isNull(longClickListener4)) {
            int position = ((ItemViewHolder) v.getTag()).getAdapterPosition();
            if (-1 < position) {
                try {
                    longClickListener4.onItemLongClick(v, this, (File) items.get(position));
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
        // Returning true consumes every long press, even with no callback set, so no normal click
        // follows a long press.
        return true;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        ItemViewHolder itemViewHolder = super.onCreateViewHolder(parent, position);

        // Both sizes must be positive before the cover's layout params are overwritten. The params
        // object is changed in place before the view is attached, so no new setLayoutParams call
        // is needed.
        if (0 < coverWidth && 0 < coverHeight) {
            ImageView imageView = (ImageView) itemViewHolder.findViewCached(R.id.iv_cover);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = coverWidth;
            layoutParams.height = coverHeight;
        }
        return itemViewHolder;
    }

    /**
     * Receives the tapped view, this adapter and the File at the tapped position.
     */
    public interface OnItemClickListener {

        void onItemClick(View view, AttachmentAdapter2 attachmentAdapter2, File file);
    }

    public interface OnItemLongClickListener {

        void onItemLongClick(View view, AttachmentAdapter2 attachmentAdapter2, File file);
    }
}
