/*
 * Model for one toolbar key. The id, tooltip and icon resource are fixed when the key is built,
 * while order, enabled and active can change later. Keys can only be built through the two
 * factories: create leaves enabled at true, and createWithEnabled sets it explicitly.
 */
package com.telvira.android.edit.keyboard;

import app.base.BaseModel;

public class KeyboardKey extends BaseModel {

    private int iconRes;
    /**
     * Set by the toolbar when a style key is toggled or when the selection's styling is read;
     * decides whether the key's icon gets the accent tint.
     */
    private boolean active;
    private int keyId;
    /**
     * Defaults to true, so a key built through create is shown unless setEnabled(false) is called
     * later; the toolbar skips disabled keys.
     */
    private boolean enabled = true;
    private String tooltip;
    private int order;

    private KeyboardKey(int keyId, String tooltip, int iconRes) {
        this.keyId = keyId;
        this.tooltip = tooltip;
        this.iconRes = iconRes;
    }

    public static KeyboardKey create(int keyId, String tooltip, int iconRes, int order) {
        KeyboardKey key = new KeyboardKey(keyId, tooltip, iconRes);
        key.setOrder(order);
        return key;
    }

    public static KeyboardKey createWithEnabled(int keyId, String tooltip, int iconRes, int order, boolean enabled) {
        KeyboardKey key = new KeyboardKey(keyId, tooltip, iconRes);
        key.setOrder(order);
        key.setEnabled(enabled);
        return key;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getKeyId() {
        return keyId;
    }

    public String getTooltip() {
        return tooltip;
    }

    public int getOrder() {
        return order;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
