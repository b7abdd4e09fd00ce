/*
 * Binds notes as cards, each with a date block, a category-and-folder line, and a nested grid of
 * the note's attachments. onCreateViewHolder gives each card its own AttachmentAdapter2, layout
 * manager and click handlers. bindNote reuses that nested adapter by pointing it at the current
 * note and replacing its files. sortType picks the date and spanCount the number of grid columns;
 * both are read at bind time, so their setters take effect on the next bind. indexOfNoteId and
 * removeNote find notes in items.
 */
package app.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseModel;
import app.base.ItemViewHolder;
import app.notes.text.CategoryManager;
import app.notes.text.FolderManager;
import app.notes.text.ThemeUtils;
import app.popup.FilePreviewPopup;
import app.popup.GalleryPopup;
import app.ui.SortField;
import app.util.CardViewHelper;
import app.util.IntentUtils;
import app.util.StringUtil;
import app.util.ViewHelper;
import app.util2.DateFormatUtils;
import app.util2.EmptyUtils;
import app.util2.MimeTypes;
import com.telvira.android.R;
import com.telvira.android.attachment.AttachmentUtils;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NoteAdapter extends BaseListAdapter {

    private SortField sortType;
    /**
     * Column count for each card's attachment grid, 3 by default. It is used when a grid is
     * created and checked again on every bind.
     */
    private int spanCount;

    public NoteAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
        this.sortType = SortField.CREATION;
        this.spanCount = 3;
    }

    /**
     * Builds two lines: the full month name, then the year in the tertiary text colour. The year
     * span covers the whole year string and is kept when it is appended.
     */
    private Spannable buildDateSpan(long timeInMills) {
        SpannableString year = new SpannableString(DateFormatUtils.formatWithPattern(timeInMills, "yyyy"));
        year.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(context, R.attr.textColorTertiary)), 0, year.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder date = new SpannableStringBuilder(DateFormatUtils.formatWithPattern(timeInMills, "MMMM"));
        date.append(StringUtil.lineSeparator);
        date.append(year);
        return date;
    }

    /**
     * Gives "Category · Folder", with only the category name drawn in the category's colour. The
     * span is set while the builder holds just that name, and EXCLUSIVE_EXCLUSIVE keeps text
     * appended later from taking the colour. With no folder, or no category for it, the result is
     * empty and the folder name is not shown either.
     */
    private Spannable buildMetadata(NoteEntity note) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        FolderEntity folder = FolderManager.getInstance().getFolderById(note.getFolderId());
        if (!EmptyUtils.isNull(folder)) {
            CategoryEntity category = CategoryManager.getInstance().getCategoryOfFolder(folder);
            if (!EmptyUtils.isNull(category)) {
                builder.append(category.getName());
                builder.setSpan(new ForegroundColorSpan(category.obtainColor()), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                builder.append(' ').append('\u00b7').append(' ');
                builder.append(folder.getName());
            }
        }
        return builder;
    }

    public void bindNote(ItemViewHolder itemViewHolder, int position, NoteEntity note) {
        note.setPosition(position);
        long timeInMills;
        if (SortField.CREATION == sortType) {
            timeInMills = note.getCreationDate();
        } else {
            timeInMills = note.getModificationDate();
        }
        itemViewHolder.setText2(R.id.tv_day, DateFormatUtils.formatWithPattern(timeInMills, "dd"));
        // Format code 3 is passed through to DateFormatUtils as it stands.
        itemViewHolder.setText2(R.id.tv_time, DateFormatUtils.formatTime(3, timeInMills));
        itemViewHolder.setText2(R.id.tv_date, buildDateSpan(timeInMills));

        // These casts depend on onCreateViewHolder having installed an AttachmentAdapter2 and the
        // grid layout manager on this nested list.
        RecyclerView recyclerView = (RecyclerView) itemViewHolder.findViewCached(R.id.recycler_view);
        AttachmentAdapter2 adapter = (AttachmentAdapter2) recyclerView.getAdapter();
        // The note is set before the files, so the click handlers, which read getNote from the
        // nested adapter, always see the note now shown on the card.
        adapter.setNote(note);
        adapter.replaceAll(AttachmentUtils.getAttachmentFiles(note));

        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        int oldSpanCount = layoutManager.getSpanCount();
        // A recycled card may have been built with an older column count, for example 3 after
        // setSpanCount(4). The layout manager is then updated, the recycled view pool is cleared
        // so attachment views laid out for the old count are not reused, and a new layout is
        // requested.
        if (oldSpanCount != spanCount) {
            layoutManager.setSpanCount(spanCount);
            recyclerView.getRecycledViewPool().clear();
            recyclerView.requestLayout();
        }
        itemViewHolder.setText2(R.id.tv_metadata, buildMetadata(note));
    }

    /**
     * Returns the index in items, or Integer.MIN_VALUE when the id is absent.
     */
    public int indexOfNoteId(long noteId) {
        // BaseModel.equals compares each note with the bare id.
        for (int i = 0; i < items.size(); i++) {
            NoteEntity note = (NoteEntity) items.get(i);
            if (BaseModel.equals(note, noteId)) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Removes every matching note. index counts only the notes that are kept, so each
     * notifyItemRemoved reports the position the note has right then, after earlier removals have
     * shifted the list.
     */
    public void removeNote(NoteEntity note) {
        Iterator<NoteEntity> iterator = getIterator();
        int index = 0;
        while (iterator.hasNext()) {
            NoteEntity item = iterator.next();
            if (BaseModel.equals(note, item)) {
                notifyItemRemoved(index);
                iterator.remove();
            } else {
                index++;
            }
        }
        notifyItemsChanged();
    }

    public void setSortType(SortField sortType) {
        this.sortType = sortType;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    @Override
    public void bindItem(ItemViewHolder itemViewHolder, int position, Object data) {
        NoteEntity note = (NoteEntity) data;
        bindNote(itemViewHolder, position, note);
    }

    /**
     * Work done once per card: styling, the nested adapter and listeners, the decoration and the
     * layout manager. The handlers take the note from the adapter they are given rather than from
     * a captured variable, so they still work after the card is bound to another note.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ItemViewHolder itemViewHolder = super.onCreateViewHolder(viewGroup, viewType);
        CardView cardView = (CardView) itemViewHolder.findViewCached(R.id.card_view);
        CardViewHelper.bindCardStyle(cardView, manager);
        AttachmentAdapter2 adapter = new AttachmentAdapter2(context, R.layout.item_attachment_image);
        adapter.setOnItemClickListener(new AttachmentAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AttachmentAdapter2 attachmentAdapter, File res) {
                // A tap on an image opens a gallery of all the note's image files, starting at the
                // tapped file; if that list is empty nothing opens. Other files are handed to
                // IntentUtils.viewFile.
                if (MimeTypes.matchesCategoryFile(context, res, MimeTypes.MimeCategory.IMAGE)) {
                    NoteEntity noteEntity = attachmentAdapter.getNote();
                    List<File> files = AttachmentUtils.getImageFiles(context, noteEntity);
                    if (files.size() > 0) {
                        GalleryPopup galleryPopup = new GalleryPopup(context);
                        galleryPopup.setImages(files, AttachmentUtils.indexOfFile(files, res));
                        galleryPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
                    }
                } else {
                    IntentUtils.viewFile(context, res);
                }
            }
        });

        // 长按预览附件
        adapter.setOnItemLongClickListener(new AttachmentAdapter2.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, AttachmentAdapter2 attachmentAdapter, File res) {
                view.postInvalidateDelayed(500);
                // A long press checks the MIME type by its prefix; anything that is not an image
                // opens FilePreviewPopup with that type.
                String mimeType = MimeTypes.getMimeTypeFromFile(context, res);
                if (StringUtils.startsWithIgnoreCase(mimeType, "image")) {
                    NoteEntity noteEntity = attachmentAdapter.getNote();
                    List<File> files = AttachmentUtils.getImageFiles(context, noteEntity);
                    GalleryPopup galleryPopup = new GalleryPopup(context);
                    galleryPopup.setImages(files, AttachmentUtils.indexOfFile(files, res));
                    galleryPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
                } else {
                    FilePreviewPopup popup = new FilePreviewPopup(context, res, mimeType);
                    popup.showAtLocation(view, Gravity.CENTER, 0, 0);
                }
            }
        });

        RecyclerView recyclerView = (RecyclerView) itemViewHolder.findViewCached(R.id.recycler_view);
        // The decoration is added only here because each addItemDecoration call adds one more
        // decoration; doing it in bindNote would make the spacing grow with every rebind.
        recyclerView.addItemDecoration(ViewHelper.createSpacingItemDecoration(ThemeUtils.getDimenPixelSize(R.dimen.dp_2)));
        // The grid starts with the current spanCount; bindNote corrects it if spanCount changes
        // later.
        recyclerView.setLayoutManager(ViewHelper.createGridLayoutManager(context, spanCount));
        recyclerView.setItemAnimator(ViewHelper.createItemAnimator());
        recyclerView.setAdapter(adapter);
        return itemViewHolder;
    }

}
