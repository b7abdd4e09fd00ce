/*
 * Process-wide holder for list item dimensions. Corner radius and margin come from preferences,
 * with dimension resources as defaults, while elevation comes from a dimension resource. All
 * values stay 0 until load is called, and calling load again refreshes them.
 */
package com.telvira.android.component;

import android.content.Context;

import com.telvira.android.R;

import app.util.PreferenceUtils;

public class ItemStyle {

    private static ItemStyle instance = new ItemStyle();

    private int margin;
    private int elevation;
    private int radius;

    private ItemStyle() {

    }

    public static ItemStyle getInstance() {
        return instance;
    }

    public int getElevation() {
        return elevation;
    }

    public int getMargin() {
        return margin;
    }

    public int getRadius() {
        return radius;
    }

    public void load(Context context) {
        // The resource pixel sizes serve only as fallbacks when the preference keys are unset.
        this.radius = PreferenceUtils.getInt("key_item_radius", context.getResources().getDimensionPixelSize(R.dimen.item_radius));
        this.margin = PreferenceUtils.getInt("key_item_margin", context.getResources().getDimensionPixelSize(R.dimen.item_margin));
        PreferenceUtils.getBoolean("key_elevation_enabled", false);
        this.elevation = context.getResources().getDimensionPixelSize(R.dimen.elevation);
    }
}
