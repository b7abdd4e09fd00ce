package app.navigation;

import android.view.View;

/**
 * One fixed row of the drawer (Today, Attachments, Favorites, Trash, Dark mode, Settings).
 */
public class NavItem {

    private int id = View.generateViewId();
    private CharSequence title;
    private int iconRes;
    private boolean visible = true;
    private int tintColor;

    public int getId() {
        return id;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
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
