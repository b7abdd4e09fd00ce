/*
 * Shows templates as cards with a trimmed name and, optionally, their content and a menu icon.
 * saveOrder writes the current list order back to every template. maxLines and highlightSelected
 * are applied when a holder is created and showContent on each bind, so the first two must be set
 * before rows exist. Clicks are routed in onClick as for notes: the menu icon's tag is the
 * template, and other views are expected to carry their holder.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.TemplateEntity;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.base.ItemViewHolder;
import app.log.AppLog;
import app.notes.text.TemplateUtils;
import app.util.CardViewHelper;

public class TemplateAdapter extends BaseListAdapter implements CompoundButton.OnCheckedChangeListener {

    private int maxLines = Integer.MAX_VALUE;
    private boolean showContent;
    private boolean highlightSelected;

    private OnItemActionListener menuListener;

    public TemplateAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    public void bindTemplate(final ItemViewHolder holder, int position, TemplateEntity template) {
        holder.setViewTag(R.id.iv_menu, template);
        // trimToEmpty turns a null name into "" and strips surrounding whitespace.
        holder.setTextWithStyle(R.id.tv_name, StringUtils.trimToEmpty(template.getName()), TextView.BufferType.NORMAL, 3);

        // Content is only converted when it will be visible; the menu icon follows the same flag.
        if (showContent) {
            holder.setText2(R.id.tv_content, TemplateUtils.toEditable(template));
        }

        holder.setVisibility2(R.id.tv_content, showContent ? View.VISIBLE : View.GONE);
        holder.setVisibility2(R.id.iv_menu, showContent ? View.VISIBLE : View.GONE);
    }

    /**
     * Stores each template's list index as its order and saves it, so [A, B, C] become 0, 1 and 2.
     * Every template is saved, even those whose index did not change.
     */
    public void saveOrder() {
        List<TemplateEntity> templates = getItems();
        for(int i = 0; i < templates.size(); i++) {
            TemplateEntity template = templates.get(i);
            template.setOrdered(i);
            TemplateUtils.saveTemplate(template);
        }
    }

    public void setShowContent(boolean showContent) {
        this.showContent = showContent;
    }

    public void setHighlightSelected(boolean highlightSelected) {
        this.highlightSelected = highlightSelected;
    }

    public void setMenuListener(OnItemActionListener menuListener) {
        this.menuListener = menuListener;
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object data) {
        bindTemplate(holder, position, (TemplateEntity) data);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    @Override
    public void onClick(View v) {
        if (R.id.iv_menu == v.getId()) {
            try {
                menuListener.onItemAction(v, (TemplateEntity) v.getTag());
            } catch (Exception e) {
                AppLog.logException(e);
            }
        } else {
            try {
                // The outer catch logs a clicked view whose tag is not an ItemViewHolder;
                // NO_POSITION taps are skipped.
                int clickPosition = ((ItemViewHolder) v.getTag()).getAdapterPosition();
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
        holder.setMaxLines2(R.id.tv_content, maxLines);
        // The highlight flag is baked in at creation, so changing it later affects only newly
        // created rows.
        CardViewHelper.bindCardStyleWithFlag((CardView) holder.findViewCached(R.id.card_view), manager, highlightSelected);

        return holder;
    }

}
