/*
 * Shows a horizontally scrolling list inside a rounded, surface-colored popup that takes focus and
 * never asks for the keyboard. The caller supplies the list adapter through setAdapter, which also
 * picks the list background. A click routed to onClick closes the popup.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

import app.util.DrawableHelper;
import app.util.ViewHelper;
import app.base.BasePopupWindow;
import app.notes.text.ThemeUtils;

public class CategoryColorPopup extends BasePopupWindow implements View.OnClickListener {

    private RecyclerView recyclerView;

    public CategoryColorPopup(Context context) {
        this(context, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public CategoryColorPopup(Context context, int width) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_choose_category_color, null, false), width, ViewGroup.LayoutParams.WRAP_CONTENT);
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
        setBackgroundColorRounded(ThemeUtils.getThemeValue(context, R.attr.colorSurface));
        setFocusable(true);
        recyclerView = findContentView(R.id.recycler_view);
        // Item spacing comes from the dp_0 dimension resource, between items laid out
        // horizontally.
        recyclerView.addItemDecoration(ViewHelper.createSpacingItemDecoration(ThemeUtils.getDimenPixelSize(R.dimen.dp_0)));
        recyclerView.setLayoutManager(ViewHelper.createOrientedLinearLayoutManager(context, RecyclerView.HORIZONTAL));
    }

    public void setAdapter(BaseListAdapter adapter) {
        this.recyclerView.setAdapter(adapter);
        // The background is chosen only once, when the adapter is set: an empty adapter shows the
        // empty-state drawable, otherwise the background is transparent. Items added later do not
        // switch it.
        this.recyclerView.setBackground(adapter.isEmpty() ? DrawableHelper.createEmptyStateDrawable(getContentView().getContext()) : new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Routes the one-argument form through the offset overload with zero offsets.
        showAsDropDown(anchor, 0, 0);
    }
}
