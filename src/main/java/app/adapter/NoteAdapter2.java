/*
 * Shows notes as cards with editable content text, attachment rendering, a star, a date and a
 * colored "category · folder" line. Display options are plain fields read on each bind. Clicks are
 * routed in onClick: the menu icon carries its NoteEntity as a tag for menuListener, and the card
 * carries its holder as a tag so clickListener gets the item at the current position.
 */
package app.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.attachment.AttachmentDetector;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.CategoryEntity;
import com.telvira.android.entity.FolderEntity;
import com.telvira.android.entity.NoteEntity;

import java.text.DateFormat;

import app.base.ItemViewHolder;
import app.log.AppLog;
import app.notes.text.CategoryManager;
import app.notes.text.FolderManager;
import app.notes.text.NoteActions;
import app.ui.SortField;
import app.util.CardViewHelper;
import app.util2.DateFormatUtils;
import app.util2.EmptyUtils;

public class NoteAdapter2 extends BaseListAdapter {

    private boolean shortDate;
    private boolean hideMenu;
    private boolean hideMetadata;
    private boolean hideStarred;
    /**
     * CREATION shows the creation date; any other SortField shows the modification date.
     */
    private SortField dateType = SortField.CREATION;

    private int maxLines = 10;

    private OnItemActionListener menuListener;

    public NoteAdapter2(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    /**
     * Returns an empty span when the note's folder or that folder's category is not found.
     * Otherwise, for category "Work" and folder "Ideas" it gives "Work · Ideas", with only "Work"
     * colored.
     */
    private Spannable buildCategoryPath(NoteEntity note) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        FolderManager folderManager = FolderManager.getInstance();
        FolderEntity folder = folderManager.getFolderById(note.getFolderId());
        if (!EmptyUtils.isNull(folder)) {
            // category path.
            CategoryManager categoryManager = CategoryManager.getInstance();
            CategoryEntity category = categoryManager.getCategoryOfFolder(folder);
            if (!EmptyUtils.isNull(category)) {
                String categoryName = category.getName();
                sb.append(categoryName);
                // The span covers the builder before the separator is appended, so only the
                // category name takes the category color.
                sb.setSpan(new ForegroundColorSpan(category.obtainColor()), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(' ').append('·').append(' ').append(folder.getName());
            }
        }

        return sb;
    }

    private void bindDate(ItemViewHolder holder, NoteEntity note) {
        long time;
        if (SortField.CREATION == dateType) {
            time = note.getCreationDate();
        } else {
            time = note.getModificationDate();
        }

        // shortDate true uses formatDate with DateFormat.LONG; false uses formatTime with
        // DateFormat.SHORT.
        if (shortDate) {
            holder.setText2(R.id.tv_date_time, DateFormatUtils.formatDate(DateFormat.LONG, time));
        } else {
            holder.setText2(R.id.tv_date_time, DateFormatUtils.formatTime(DateFormat.SHORT, time));
        }
    }

    public void bindNote(final ItemViewHolder holder, int position, final NoteEntity note) {
        note.setPosition(position);

        holder.setViewTag(R.id.iv_menu, note);
        // INVISIBLE rather than GONE keeps the menu icon's space, so the layout does not shift
        // when it is hidden.
        holder.setVisibility2(R.id.iv_menu, hideMenu ? View.INVISIBLE : View.VISIBLE);

        holder.setMaxLines2(R.id.tv_content, maxLines);
        holder.setTextWithBufferType(R.id.tv_content, NoteActions.loadEditable(note), TextView.BufferType.EDITABLE);

        // Deferred with a zero delay onto the view's queue, so attachment detection runs after
        // this bind has set the content text.
        holder.postDelayed2(R.id.tv_content, new Runnable() {
            @Override
            public void run() {
                TextView textView = holder.getView(R.id.tv_content);
                new AttachmentDetector(note).refreshAndInvalidate(textView);
            }
        }, 0);

        if (hideStarred) {
            holder.setVisibility2(R.id.iv_starred, View.GONE);
        } else {
            holder.setVisibility2(R.id.iv_starred, note.isStarred() ? View.VISIBLE : View.GONE);
        }

        bindDate(holder, note);

        if(hideMetadata) {
            holder.setVisibility2(R.id.tv_metadata, View.GONE);
        } else {
            holder.setVisibility2(R.id.tv_metadata, View.VISIBLE);
            holder.setText2(R.id.tv_metadata, buildCategoryPath(note));
        }

        // A failure while styling the card is logged, so the rest of the bind still shows.
        try {
            CardViewHelper.bindCardStyle((CardView) holder.findViewCached(R.id.card_view), manager);
        } catch (Exception e) {
            AppLog.logException(e);
        }

    }

    /**
     * Linear scan by id. It returns Integer.MIN_VALUE rather than -1 when no note matches, so
     * callers must test for that value.
     */
    public int findPosition(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (((NoteEntity) items.get(i)).getId() == id) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    public void setShortDate(boolean shortDate) {
        this.shortDate = shortDate;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void setHideMenu(boolean hideMenu) {
        this.hideMenu = hideMenu;
    }

    public void setHideMetadata(boolean hideMetadata) {
        this.hideMetadata = hideMetadata;
    }

    public void setMenuListener(OnItemActionListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setDateType(SortField dateType) {
        this.dateType = dateType;
    }

    public void setHideStarred(boolean hideStarred) {
        this.hideStarred = hideStarred;
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object data) {
        bindNote(holder, position, (NoteEntity) data);
    }

    @Override
    public void onClick(View v) {
        // The menu icon's tag is the NoteEntity set in bindNote. Any other clicked view is
        // expected to be the card, whose tag is its holder.
        if (R.id.iv_menu == v.getId()) {
            try {
                menuListener.onItemAction(v, (NoteEntity) v.getTag());
            } catch (Exception e) {
                AppLog.logException(e);
            }
        } else {
            try {
                int clickPosition = ((ItemViewHolder) v.getTag()).getAdapterPosition();
                // Skips taps while the position is NO_POSITION (-1); the outer catch logs a failed
                // tag cast or null tag.
                if (RecyclerView.NO_POSITION < clickPosition) {
                    try {
                        clickListener.onItemClick(v, items.get(clickPosition));
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder = super.onCreateViewHolder(parent, viewType);

        holder.setOnClickListener2(R.id.iv_menu, this);

        CardView cardView = holder.getView(R.id.card_view);
        // The card is tagged with its own holder so onClick can look up the current adapter
        // position.
        cardView.setTag(holder);
        cardView.setOnClickListener(this);
        cardView.setOnLongClickListener(this);

        return holder;
    }

}
