/*
 * Lists note attachments as cards. addAttachments turns a note's attachment files into MediaEntity
 * items and inserts them into the list. bindAttachment, reached through bindItem, fills each card
 * with a date and a cover chosen by MIME type. The date is the owning note's creation or
 * modification time, picked by sortType, and a change made with setSortType shows only when cards
 * are bound again. Images and mp4/avi videos are loaded with Glide using the shared
 * requestOptions; every other type gets a tinted icon. indexOfNote and removeNote find and remove
 * items by their owning note.
 */
package app.adapter;

import android.content.Context;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import app.base.BaseModel;
import app.base.ItemViewHolder;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.ui.SortField;
import app.util.CardViewHelper;
import app.util.DrawableHelper;
import app.util2.DateFormatUtils;
import app.util2.MimeTypes;
import com.telvira.android.R;
import com.telvira.android.attachment.AttachmentUtils;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.MediaEntity;
import com.telvira.android.entity.NoteEntity;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AttachmentAdapter extends BaseListAdapter {

    /**
     * CREATION shows the note's creation date; any other SortField value shows the modification
     * date.
     */
    private SortField sortType = SortField.CREATION;
    /**
     * Built once and applied to every Glide load in bindAttachment, so all covers share one
     * placeholder and one error drawable.
     */
    private RequestOptions requestOptions = new RequestOptions();

    public AttachmentAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
        // The transparent placeholder, also shown on error, is set once here and reused by every
        // image load in bindAttachment.
        requestOptions.placeholder(DrawableHelper.createTransparentDrawable(context)).
                error(requestOptions.getPlaceholderDrawable());
    }

    /**
     * Every file is inserted at the same index, so the list is reversed first. If insert shifts
     * later items down, files [a, b, c] become [c, b, a], and inserting c, then b, then a at one
     * index leaves a, b, c in their first order.
     */
    public void addAttachments(NoteEntity note, int index) {
        List<File> cachedFiles = AttachmentUtils.getAttachmentFiles(note);
        Collections.reverse(cachedFiles);
        for (File file : cachedFiles) {
            // The MIME type is worked out from each file when the item is built and stored on it;
            // bindAttachment reads it from the item.
            MediaEntity cached = new MediaEntity(note, file, MimeTypes.getMimeTypeFromFile(context, file));
            insert(cached, index);
        }
    }

    /**
     * Stores the bind position on the item.
     */
    public void bindAttachment(ItemViewHolder itemViewHolder, int position, MediaEntity item) {
        // Records the adapter position on the item every time it is bound, so the stored value
        // follows the card's current position.
        item.setPosition(position);
        NoteEntity note = item.getNoteEntity();
        long timeInMills;
        if (SortField.CREATION == sortType) {
            timeInMills = note.getCreationDate();
        } else {
            timeInMills = note.getModificationDate();
        }

        // The pattern "dd" always gives a two-digit day of the month; the second view shows the
        // full month name and the four-digit year.
        itemViewHolder.setText2(R.id.tv_day, DateFormatUtils.formatWithPattern(timeInMills, "dd"));
        itemViewHolder.setText2(R.id.tv_date, DateFormatUtils.formatWithPattern(timeInMills, "MMMM yyyy"));
        String mimeType = item.getMimeType();
        ImageView coverView = (ImageView) itemViewHolder.findViewCached(R.id.iv_cover);
        // Clears any Glide request still tied to this recycled view, so a load started for an
        // earlier item cannot later overwrite the icon or image set below.
        Glide.with(coverView).clear(coverView);
        // A missing or empty MIME type falls back to the generic attach icon. CENTER keeps the
        // icon at its own size instead of stretching it.
        if (StringUtils.isEmpty(mimeType)) {
            itemViewHolder.setImageScaleType(R.id.iv_cover, ImageView.ScaleType.CENTER);
            itemViewHolder.setImageDrawable2(R.id.iv_cover, DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_attach, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
        } else {
            // Prefix checks ignore case, so "IMAGE/PNG" and "image/png" both match. CENTER_CROP
            // fills the card with the loaded picture.
            if (StringUtils.startsWithIgnoreCase(mimeType, "image")) {
                itemViewHolder.setImageScaleType(R.id.iv_cover, ImageView.ScaleType.CENTER_CROP);
                ImageView imageView = (ImageView) itemViewHolder.findViewCached(R.id.iv_cover);
                Glide.with(imageView).
                        load(item.getFile()).
                        transition(DrawableTransitionOptions.withCrossFade()).
                        apply(requestOptions).
                        into(imageView);
            } else if (StringUtils.startsWithIgnoreCase(mimeType, "video")) {
                // Only mp4 and avi videos, compared ignoring case, get a Glide-loaded cover; any
                // other video type gets the attach icon.
                if (StringUtils.equalsIgnoreCase("video/mp4", mimeType) || StringUtils.equalsIgnoreCase("video/avi", mimeType)) {
                    itemViewHolder.setImageScaleType(R.id.iv_cover, ImageView.ScaleType.CENTER_CROP);
                    ImageView imageView = (ImageView) itemViewHolder.findViewCached(R.id.iv_cover);
                    Glide.with(imageView).
                            load(item.getFile()).
                            transition(DrawableTransitionOptions.withCrossFade()).
                            apply(requestOptions).
                            into(imageView);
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
                // Within application types, JSON shares the plain-text icon, PDF has its own icon,
                // and zip and every other subtype use the attach icon.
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
                // Any major type not matched above, such as "font/ttf", gets the attach icon.
                itemViewHolder.setImageScaleType(R.id.iv_cover, ImageView.ScaleType.CENTER);
                itemViewHolder.setImageDrawable2(R.id.iv_cover, DrawableHelper.createTintedIconDrawable(context, R.drawable.ic_attach, ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
            }
        }

        // The card style is applied again on every bind. A failure in the cast or the styling is
        // only logged, so the rest of the card still shows.
        try {
            CardView cardView = (CardView) itemViewHolder.findViewCached(R.id.card_view);
            CardViewHelper.bindCardStyle(cardView, manager);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * AttachmentUtils picks the image files out of the current items.
     */
    public List getAttachments() {
        return AttachmentUtils.getImageFilesFromMedia(items);
    }

    /**
     * Returns the index in items of the first entry of the note. Several entries can share a note,
     * and only the first match counts. Returns Integer.MIN_VALUE when none matches.
     */
    public int indexOfNote(NoteEntity note) {
        for (int i = 0; i < items.size(); i++) {
            if (BaseModel.equals(((MediaEntity) items.get(i)).getNoteEntity(), note)) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Removes every item that belongs to the note, not just the first. index counts only the items
     * that are kept, so each notifyItemRemoved gets the position the item has at that moment. For
     * [A1, B, A2] with note A, A1 is reported at 0, B moves index to 1, and A2 is then reported at
     * 1.
     */
    public void removeNote(NoteEntity note) {
        Iterator<MediaEntity> iterator = getIterator();
        int index = 0;
        while (iterator.hasNext()) {
            MediaEntity item = iterator.next();
            if (BaseModel.equals(note, item.getNoteEntity())) {
                notifyItemRemoved(index);
                iterator.remove();
            } else {
                index++;
            }
        }
        notifyItemsChanged();
    }

    /**
     * Only stores the value; nothing is redrawn until items are bound again.
     */
    public void setSortType(SortField sortType) {
        this.sortType = sortType;
    }

    /**
     * data must be a MediaEntity, or the cast throws ClassCastException.
     */
    @Override
    public void bindItem(ItemViewHolder itemViewHolder, int position, Object data) {
        MediaEntity item = (MediaEntity) data;
        bindAttachment(itemViewHolder, position, item);
    }

}
