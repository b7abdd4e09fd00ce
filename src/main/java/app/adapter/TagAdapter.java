/*
 * Holds tags as CharSequence items and shows each one as "#tag", checked when highlighted.
 * highlightAll checks every tag; otherwise a tag is checked only when highlightTags contains it.
 * joinTags, reverseOrder and sortAlphabetically work on items directly and send no change
 * notification, so the caller must refresh the list afterwards.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

import app.base.ItemViewHolder;
import app.util2.EmptyUtils;

import java.text.Collator;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class TagAdapter extends BaseListAdapter {

    private Collection highlightTags;
    private boolean highlightAll;
    /**
     * Gravity for the tag text, start and vertically centred unless changed; it is set again on
     * every bind.
     */
    private int gravity;

    public TagAdapter(Context context, int layoutRes) {
        super(context, layoutRes);
        this.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
    }

    /**
     * Every tag is followed by ";", the last one too, so [a, b] gives "a;b;" and an empty list
     * gives "".
     */
    public String joinTags() {
        StringBuilder builder = new StringBuilder();
        for (CharSequence item : (List<CharSequence>) items) {
            builder.append(item);
            builder.append(";");
        }
        return String.valueOf(builder);
    }

    public void bindTag(ItemViewHolder itemViewHolder, int position, CharSequence item) {
        itemViewHolder.setGravity2(R.id.tv_name, gravity);
        itemViewHolder.setText2(R.id.tv_name, TextUtils.concat("#", item));
        // highlightAll wins; otherwise a non-empty highlightTags must contain the item, using that
        // collection's own equality.
        itemViewHolder.setChecked2(R.id.tv_name, highlightAll || !EmptyUtils.isEmptyCollection(highlightTags) && highlightTags.contains(item));
    }

    public void reverseOrder() {
        Collections.reverse(items);
    }


    public void setHighlightTags(Collection tags) {
        this.highlightTags = tags;
    }

    public void setHighlightAll(boolean highlightAll) {
        this.highlightAll = highlightAll;
    }

    /**
     * Sorts by Collator in the default locale, comparing the String form of each tag, so the order
     * follows that locale's rules rather than raw character codes.
     */
    public void sortAlphabetically() {
        Collator collator = Collator.getInstance(Locale.getDefault());
        Collections.sort(items, new Comparator<CharSequence>() {
            @Override
            public int compare(CharSequence o1, CharSequence o2) {
                return collator.compare(String.valueOf(o1), String.valueOf(o2));
            }
        });
    }

    @Override
    public void bindItem(ItemViewHolder itemViewHolder, int position, Object data) {
        CharSequence item = (CharSequence) data;
        bindTag(itemViewHolder, position, item);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ItemViewHolder itemViewHolder = super.onCreateViewHolder(viewGroup, viewType);
        return itemViewHolder;
    }

}
