/*
 * Holds the page size, margin and font size used to generate PDF pages. The printable area is the
 * page size minus the margin on both sides. The Context constructor takes the screen's pixel size
 * and sets the margin to one twelfth of the width, leaving the font size at 0. The no-argument
 * constructor leaves every field at 0 until the setters are called, as PdfPrintAdapter does.
 */
package com.telvira.android.export;

import android.content.Context;
import android.util.DisplayMetrics;

public class PdfPageConfig {

    private int width;
    private int height;
    private int margin;
    private float fontSize;

    public PdfPageConfig() {

    }

    public PdfPageConfig(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        this.width = displayMetrics.widthPixels;
        this.height = displayMetrics.heightPixels;
        // Integer division: a 1080 px wide screen gives a 90 px margin and a printable width of
        // 900.
        this.margin = this.width / 12;
    }

    /**
     * The margin counts at the top and the bottom; if it is more than half the height, the result
     * is negative.
     */
    public int getPrintableHeight() {
        return this.height - this.margin * 2;
    }

    public int getPrintableWidth() {
        return this.width - this.margin * 2;
    }

    public int getHeight() {
        return height;
    }

    public int getMargin() {
        return margin;
    }

    public float getFontSize() {
        return fontSize;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
