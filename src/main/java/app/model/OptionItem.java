package app.model;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/** One row of an option list: a title, an optional subtitle and icon, the value it stands for and whether it is the chosen one. */
public class OptionItem {

    private String title;
    private String subtitle;
    private Drawable icon;
    private boolean checked;
    private String value;
    private int intValue;

    public OptionItem(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public static OptionItem create(String title, String value, boolean checked) {
        OptionItem item = new OptionItem(title, null);
        item.value = value;
        item.checked = checked;
        return item;
    }

    /** Checked when its title is the one currently shown. */
    public static OptionItem createSelected(String title, CharSequence current) {
        return create(title, title, TextUtils.equals(title, current));
    }

    public static OptionItem ofStringValue(String title, String value, boolean checked) {
        return create(title, value, checked);
    }

    public static OptionItem ofIntValue(String title, int value, boolean checked) {
        OptionItem item = create(title, String.valueOf(value), checked);
        item.intValue = value;
        return item;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getValue() {
        return value;
    }

    public String getCode() {
        return value;
    }

    public String getStringValue() {
        return value;
    }

    public int getIntValue() {
        return intValue;
    }
}
