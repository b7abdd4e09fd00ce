/*
 * Lists notes by title alone, writing each note's bind position into the entity and showing the
 * title FileNameUtils builds for it.
 */
package app.adapter;

import android.content.Context;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.NoteEntity;

import app.base.ItemViewHolder;
import app.util.FileNameUtils;

public class NoteTitleAdapter extends BaseListAdapter {

    public NoteTitleAdapter(Context context, int itemLayoutId) {
        super(context, itemLayoutId);
    }

    public void bindNote(ItemViewHolder itemViewHolder, int position, NoteEntity entity) {
        // Stores the adapter position on the entity, so later code working from the entity knows
        // where that note is in this list.
        entity.setPosition(position);

        itemViewHolder.setText2(R.id.tv_title, FileNameUtils.getTitle(entity));
    }

    @Override
    public void bindItem(ItemViewHolder itemViewHolder, int position, Object obj) {
        bindNote(itemViewHolder, position, (NoteEntity) obj);
    }
}
