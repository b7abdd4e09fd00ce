/*
 * Configures the keys of the extended keyboard. Each row shows the key's icon, plus a switch
 * labelled with the key's tooltip. Toggling the switch writes the enabled flag straight onto the
 * KeyboardKey in items. Key size comes from the keyboard height setting when a holder is created.
 * Icon colour comes from the contrast setting when the adapter is built and whenever
 * updateIconColor is called.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import app.base.ItemViewHolder;
import com.telvira.android.view.ViewBackgrounds;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.settings.AppSettings;
import app.util.DrawableHelper;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.edit.keyboard.KeyboardKey;

public class KeyboardAdapter extends BaseListAdapter {

    /**
     * Cached tint. A change to the high-contrast setting shows only after updateIconColor is
     * called and the rows are bound again.
     */
    private int iconColor;

    public KeyboardAdapter(Context context, int layoutId) {
        super(context, layoutId);
        updateIconColor();
    }

    public void bindKey(ItemViewHolder holder, int position, KeyboardKey item) {
        ImageView ivKey = (ImageView) holder.findViewCached(R.id.iv_key);
        // Each bind builds a new tinted drawable of dp_16 size from the key's icon resource.
        ivKey.setImageDrawable(DrawableHelper.createTintedDrawable(context, item.getIconRes(), this.iconColor, ThemeUtils.getDimenPixelSize(R.dimen.dp_16)));
        holder.setChecked2(R.id.switch_state, item.isEnabled());
        holder.setText2(R.id.switch_state, item.getTooltip());
        // With the extended-key background on, the key gets a themed ripple background; otherwise
        // its background is transparent. Both branches set elevation to zero.
        if (AppSettings.isExtendedKeyBackgroundEnabled()) {
            ivKey.setElevation(ThemeUtils.getDimenPixelSize(R.dimen.dp_0));
            ivKey.setBackground(ViewBackgrounds.createThemedRippleDrawable(context, 255, AppSettings.isExtendedKeyBackgroundEnabled()));
        }
        else {
            ivKey.setElevation(ThemeUtils.getDimenPixelSize(R.dimen.dp_0));
            ivKey.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void updateIconColor() {
        if (AppSettings.isExtendedKeyHighContrastEnabled()) {
            // High contrast uses textColorSecondary; normal mode uses the fainter
            // textColorTertiary.
            this.iconColor = ThemeUtils.getThemeValue(context, R.attr.textColorSecondary);
        }
        else {
            this.iconColor = ThemeUtils.getThemeValue(context, R.attr.textColorTertiary);
        }
    }

    @Override
    public void bindItem(ItemViewHolder holder, int position, Object object) {
        bindKey(holder, position, (KeyboardKey) object);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ItemViewHolder holder = super.onCreateViewHolder(parent, viewType);
        int padding = ThemeUtils.getDimenPixelSize(R.dimen.dp_4);
        int size = AppSettings.getExtendedKeyboardHeight(context);
        // The key is 1.5 times as wide as it is tall, rounded. For example, a height of 40 px
        // gives a width of 60 px. Math.round returns a long, hence the int cast.
        int width = (int) Math.round(size * 1.5);
        ImageView ivKey = (ImageView) holder.findViewCached(R.id.iv_key);
        ivKey.setPaddingRelative(padding, padding, padding, padding);
        ViewGroup.LayoutParams layoutParams = ivKey.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = size;
        // Sets the layout params back on the view so the changed size takes effect.
        ivKey.setLayoutParams(layoutParams);

        holder.setOnCheckedChangeListener2(R.id.switch_state, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int position = holder.getAdapterPosition();
                if (-1 < position) {
                    try {
                        KeyboardKey keyboardKey = (KeyboardKey) items.get(position);
                        // Only changes the in-memory key object; nothing in this adapter saves the
                        // flag.
                        keyboardKey.setEnabled(isChecked);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });

        holder.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A row tap clicks the switch, so the enabled flag changes through the same
                    // listener as a direct toggle.
                    holder.findViewCached(R.id.switch_state).performClick();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        });

        return holder;
    }

}
