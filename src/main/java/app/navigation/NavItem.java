/*
 * Holds one drawer row's title, icon resource, visibility and tint colour, each changed through
 * its setter; an item starts visible, and its id has no setter.
 */
package app.navigation;

import android.view.View;

/** A fixed row of the navigation drawer. A tint colour of 0 leaves the icon untinted. */
public class NavItem {

    /**
     * Starts as View.NO_ID, and no method here changes it, so getId returns View.NO_ID for every
     * item.
     */
    private int id = View.NO_ID;
    private String title;
    private int iconRes;
    private boolean visible = true;
    private int tintColor;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getTintColor() {
        return tintColor;
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
    }
}
