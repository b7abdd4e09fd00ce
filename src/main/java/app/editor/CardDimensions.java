/*
 * Process-wide holder of card elevation, item margin, item radius and background colour. load
 * fills them from stored preferences, with dimension resources as defaults, and reads the theme's
 * surface colour. save overwrites the preferences with the resource defaults.
 */
package app.editor;

import android.content.Context;

import com.telvira.android.R;

import app.util.PreferenceUtils;

public class CardDimensions {

    /**
     * Created eagerly; every getter returns 0 until load has run.
     */
    private static CardDimensions instance = new CardDimensions();

    public static CardDimensions getInstance() {
        return instance;
    }

    private int cardElevation;
    private int itemMargin;
    private int itemRadius;

    public int getCardElevation() {
        return cardElevation;
    }

    public int getItemMargin() {
        return itemMargin;
    }

    public int getItemRadius() {
        return itemRadius;
    }

    private CardDimensions() {
        // private constructor
    }

    /**
     * A stored value wins; the resource size is used only when the key is absent.
     */
    public void load(Context context) {
        this.cardElevation = PreferenceUtils.getInt(
            "key_card_elevation",
            context.getResources().getDimensionPixelSize(R.dimen.elevation)
        );
        this.itemMargin = PreferenceUtils.getInt(
            "key_item_margin",
            context.getResources().getDimensionPixelSize(R.dimen.item_margin)
        );
        this.itemRadius = PreferenceUtils.getInt(
            "key_item_radius",
            context.getResources().getDimensionPixelSize(R.dimen.item_radius)
        );
        // Falls back to 0 when the theme lacks colorSurface.
        this.backgroundColor = com.google.android.material.color.MaterialColors.getColor(context, R.attr.colorSurface, 0);
    }

    // resets the values to the resource defaults and stores them
    public void save(Context context) {
        // backgroundColor is not touched here, so it keeps what the last load read.
        this.cardElevation = context.getResources().getDimensionPixelSize(R.dimen.elevation);
        this.itemMargin = context.getResources().getDimensionPixelSize(R.dimen.item_margin);
        this.itemRadius = context.getResources().getDimensionPixelSize(R.dimen.item_radius);
        PreferenceUtils.putInt("key_card_elevation", this.cardElevation);
        PreferenceUtils.putInt("key_item_margin", this.itemMargin);
        PreferenceUtils.putInt("key_item_radius", this.itemRadius);
    }

    private int backgroundColor;

    /**
     * The cards' colour: the surface colour of the theme load was given.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }
}
