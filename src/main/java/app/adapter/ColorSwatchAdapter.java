/*
 * Draws one color swatch per row from a color string, with the swatch equal to selectedColor shown
 * outlined. Other swatches get a pressed-state outline and a slightly faded fill. The
 * StateListDrawable is rebuilt on every bind.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

import app.base.ItemViewHolder;
import app.notes.text.ThemeUtils;

public class ColorSwatchAdapter extends BaseListAdapter {

    /**
     * Compared with each parsed item color. It starts at 0, so before it is set only a fully
     * transparent black item counts as selected.
     */
    private int selectedColor;

    public ColorSwatchAdapter(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    public void bindSwatch(ItemViewHolder holder, int position, String colorText) {
        // Color.parseColor throws IllegalArgumentException on text it cannot parse, so each item
        // must be a valid color string.
        int color = Color.parseColor(colorText);
        if (color == selectedColor) {
            holder.setBackground2(R.id.view_color, createSwatchDrawable(color, ThemeUtils.getDimenPixelSize(R.dimen.dp_24), true));
        } else {
            holder.setBackground2(R.id.view_color, createSwatchDrawable(color, ThemeUtils.getDimenPixelSize(R.dimen.dp_24), false));
        }
    }

    public void setSelectedColor(int color) {
        this.selectedColor = color;
    }

    /**
     * The selected swatch has one always-matching state with the stroke. An unselected swatch
     * shows the stroke and a fill at alpha 200 only while pressed: for pure red this is argb(200,
     * 255, 0, 0).
     */
    private StateListDrawable createSwatchDrawable(int color, int swatchSize, boolean selected) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.setBounds(0, 0, swatchSize, swatchSize);

        if(selected) {
            GradientDrawable drawable = new GradientDrawable();
            // A dash gap of 0 with dash width 8 draws the 8-pixel stroke as a solid line.
            drawable.setStroke(8, Color.parseColor("#25000000"), 8, 0);
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(color);
            drawable.setBounds(0, 0, swatchSize, swatchSize);
            stateListDrawable.addState(new int[]{}, drawable);
        } else {
            GradientDrawable drawablePressed = new GradientDrawable();
            drawablePressed.setStroke(8, Color.parseColor("#25000000"), 8, 0);
            drawablePressed.setShape(GradientDrawable.RECTANGLE);
            drawablePressed.setColor(Color.argb(200, Color.red(color), Color.green(color), Color.blue(color)));
            drawablePressed.setBounds(0, 0, swatchSize, swatchSize);
            // The pressed state is added before the empty state set because StateListDrawable uses
            // the first matching entry, and the empty set matches every state.
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);

            GradientDrawable drawableNormal = new GradientDrawable();
            drawableNormal.setShape(GradientDrawable.RECTANGLE);
            drawableNormal.setColor(color);
            drawableNormal.setBounds(0, 0, swatchSize, swatchSize);
            stateListDrawable.addState(new int[]{}, drawableNormal);
        }
        return stateListDrawable;
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object data) {
        bindSwatch(holder, position, (String) data);
    }

}
