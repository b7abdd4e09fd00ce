/*
 * An inline image span for attachments: it shows a drawable centered on its own line, or a flat
 * divider-colored placeholder until one is set. getSize reserves the drawable's bounds plus
 * padding on both sides and splits its height around the baseline in the font's proportions. draw
 * paints the image, optionally under a translucent red highlight layer. Only the text is parceled,
 * so a restored span has no drawable and is not highlighted.
 */
package com.telvira.android.edit.style;

import com.telvira.android.edit.style.AttachmentSpan;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineBackgroundSpan;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;

import app.util2.EmptyUtils;
import app.notes.text.ThemeUtils;

public class ExtendedDrawableSpan extends AttachmentSpan implements LineBackgroundSpan, LeadingMarginSpan, AlignmentSpan, ExtendedSpan {

    /**
     * Null until setDrawable; draw substitutes the placeholder and keeps it here.
     */
    private Drawable drawable;
    private Rect bounds = new Rect();
    private GradientDrawable placeholder = new GradientDrawable();
    /**
     * Applied on both sides of the drawable horizontally.
     */
    private int padding;
    private boolean highlighted;
    private String label;

    public ExtendedDrawableSpan(String text) {
        this.text = text;
        padding = ThemeUtils.getDimenPixelSize(R.dimen.dp_2);
        placeholder.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        placeholder.setCornerRadius(0);
        placeholder.setColor(ThemeUtils.getDividerColor(BaseApplication.getInstance()));
    }

    public ExtendedDrawableSpan(Parcel in) {
        this(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.save();
        if(EmptyUtils.isNull(drawable)) {
            drawable = getPlaceholder();
        }
        // The padding shift matches the padding on both sides that getSize adds.
        canvas.translate(x + padding, top);
        super.bounds.set(x, top, x + drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());
        if(highlighted) {

            // A highlighted image gets a red rectangle at alpha 100 layered over it, sized to the
            // drawable's bounds.
            GradientDrawable dr = new GradientDrawable();
            dr.setShape(GradientDrawable.RECTANGLE);
            dr.setColor(Color.argb(100, 255, 0, 0));
            Drawable[] drawables = new Drawable[2];
            drawables[0] = drawable;
            drawables[1] = dr;
            LayerDrawable layerDrawable = new LayerDrawable(drawables);
            layerDrawable.setAlpha(255);
            layerDrawable.setBounds(drawable.getBounds());
            layerDrawable.draw(canvas);
        } else {
            drawable.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence text, int start,
            int end, int lnum) {
        // Records the full line rectangle this span sits on each time the line background is
        // drawn.
        bounds.set(left, top, right, bottom);
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int left, int dir, int top, int baseline, int bottom, CharSequence text, int start,
            int end, boolean first, Layout layout) {
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Layout.Alignment getAlignment() {
        // Centers the image line horizontally.
        return Layout.Alignment.ALIGN_CENTER;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return 0;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect rect = new Rect();
        // Sizing reads the drawable's current bounds rather than its intrinsic size.
        if(EmptyUtils.isNull(drawable)) {
            rect.set(getPlaceholder().getBounds());
        } else {
            rect.set(drawable.getBounds());
        }
        if(!EmptyUtils.isNull(fm)) {
            Paint.FontMetrics pfm = paint.getFontMetrics();
            // pfm.top is negative, so ascent is the share of the image height above the baseline:
            // a bottom of 100 with a font top of -30 and bottom of 10 gives ascent -75 and descent
            // 25.
            fm.ascent = (int)((float)rect.bottom * pfm.top / (pfm.bottom - pfm.top));
            fm.top = fm.ascent;
            // Clamped so descent never goes negative.
            fm.descent = Math.max(rect.bottom + fm.ascent, 0);
            fm.bottom = fm.descent;
        }
        // Example: bounds with right 200 and padding 4 give a width of 208.
        return rect.right + padding * 2;
    }

    @Override
    public int getSpanTypeId() {
        return 35;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getPlaceholder() {
        return placeholder;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the single readString in the Parcel constructor.
        dest.writeString(text);
    }

}
