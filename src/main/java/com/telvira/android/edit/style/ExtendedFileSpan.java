/*
 * Draws a file attachment inside text as an outlined, rounded card: a tinted icon chosen from the
 * path's MIME type, then a two-line block with the file name and either the formatted file size or
 * a not-found message. The host Layout arrives through drawLeadingMargin or setLayout. Until it
 * arrives, getSize reports emptyWidth and draw returns at once. getSize and draw each rebuild the
 * inner DynamicLayout through createLayout, so the measured height and the drawn text come from
 * the same content and width. draw also writes the card rectangle into the inherited bounds, which
 * getBounds returns. Only the path goes through a Parcel.
 */
package com.telvira.android.edit.style;

import com.telvira.android.edit.style.AttachmentSpan;
import spans.TypefaceCompat;
import spans.TypefaceSpanFactory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineBackgroundSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;

import app.util.DrawableHelper;
import app.util.StringUtil;
import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;
import app.util2.MimeTypes;
import app.log.AppLog;

import java.io.File;
import java.util.Locale;

import app.paint.TextPaintUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件样式.
 */
@Deprecated
public class ExtendedFileSpan extends AttachmentSpan implements LineBackgroundSpan, LeadingMarginSpan, AlignmentSpan, ExtendedSpan {

    /**
     * Picked once in the constructor from the MIME type, and drawn only on the line where the span
     * starts.
     */
    protected Drawable icon;
    /**
     * Stored by setSpanOffset and returned by getSpanOffset; nothing else in this class reads it.
     */
    private int spanOffset;
    private int spanHeight;

    /**
     * The host text layout. Its width is both the width getSize reports and the card's right edge,
     * and it is replaced on every drawLeadingMargin pass.
     */
    protected Layout layout;
    /**
     * The width getSize reports while no layout is known.
     */
    private int emptyWidth;
    /**
     * Every theme, string-format and colour lookup below falls back to the application instance
     * when this is null.
     */
    protected Context context;
    /**
     * Applied to the inner text only on API levels above O_MR1.
     */
    protected Typeface typeface;

    /**
     * The MIME type is matched by case-insensitive prefix, so "text/html" gets the plain-text icon
     * and "application/json" shares it. An empty or unmatched type gets the generic attach icon.
     * Every icon is tinted with colorControlActivated.
     */
    public ExtendedFileSpan(String path) {
        this.path = path;
        BaseApplication application = BaseApplication.getInstance();
        String mimeType = MimeTypes.getMimeTypeFromPath(application, path);
        if (TextUtils.isEmpty(mimeType)) {
            icon = DrawableHelper.createTintedIconDrawable(application, R.drawable.ic_attach, ThemeUtils.getThemeValue(application, R.attr.colorControlActivated));
        } else if (StringUtils.startsWithIgnoreCase(mimeType, "text")) {
            icon = DrawableHelper.createTintedIconDrawable(application, R.drawable.ic_plain_text, ThemeUtils.getThemeValue(application, R.attr.colorControlActivated));
        } else if (StringUtils.startsWithIgnoreCase(mimeType, "audio")) {
            icon = DrawableHelper.createTintedIconDrawable(application, R.drawable.ic_music,ThemeUtils.getThemeValue(application, R.attr.colorControlActivated));
        } else if (StringUtils.startsWithIgnoreCase(mimeType, "application/json")) {
            icon = DrawableHelper.createTintedIconDrawable(application, R.drawable.ic_plain_text, ThemeUtils.getThemeValue(application, R.attr.colorControlActivated));
        } else if (StringUtils.startsWithIgnoreCase(mimeType, "application/pdf")) {
            icon = DrawableHelper.createTintedIconDrawable(application, R.drawable.ic_pdf,ThemeUtils.getThemeValue(application, R.attr.colorControlActivated));
        } else {
            icon = DrawableHelper.createTintedIconDrawable(application, R.drawable.ic_attach, ThemeUtils.getThemeValue(application, R.attr.colorControlActivated));
        }
    }

    /**
     * Reads the single string that writeToParcel writes, so the two must stay in step.
     */
    public ExtendedFileSpan(Parcel parcel) {
        this(parcel.readString());
    }

    /**
     * Builds the file name, a line separator and a second line, then wraps them at the available
     * width minus four unit sizes. For example, with 1000 px available and a unit of 40, the width
     * is 840; any width under 160 clamps to 0.
     */
    private DynamicLayout createLayout(int availableWidth, Paint paint) {
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getFileName());
        stringBuilder.setSpan(new StyleSpan(Typeface.NORMAL), 0, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        String newline = StringUtil.lineSeparator;
        stringBuilder.append(newline);
        File file = new File(path);
        if(file.exists()) {
            int foregroundStart = stringBuilder.length();
            // The formatted size is upper-cased in the default locale before it is appended.
            String size = Formatter.formatFileSize(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, file.length()).toUpperCase(Locale.getDefault());
            stringBuilder.append(size);
            stringBuilder.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, R.attr.textColorTertiary)), foregroundStart, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String strFileNotExist = ThemeUtils.getString(R.string.file_does_not_exist);
            stringBuilder.append(strFileNotExist);
        }
        // Both spans start at the first separator, so they also cover the not-found message, which
        // gets no colour span of its own above.
        stringBuilder.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, R.attr.textColorTertiary)), TextUtils.indexOf(stringBuilder, newline), stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stringBuilder.setSpan(new RelativeSizeSpan(0.85f), TextUtils.indexOf(stringBuilder, newline), stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The four reserved units leave room for the icon and the gap that draw places before the
        // text.
        int contentWidth = availableWidth - (TextPaintUtils.getUnitSize() * 4);
        int maxWidth = contentWidth < 0 ? 0 : contentWidth;
        // Android 9及以上应用自定义字体.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 && !EmptyUtils.isNull(typeface)) {
            TypefaceCompat.ensureInitialized();
            Object span = TypefaceSpanFactory.createSpan(typeface);
            // SPAN_EXCLUSIVE_INCLUSIVE covers the whole builder, including the second line.
            stringBuilder.setSpan(span, 0, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        // A fresh paint copies only the text size from the host paint, so host colour or style
        // changes do not reach the inner text.
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(paint.getTextSize());
        textPaint.setColor(ThemeUtils.getThemeValue(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, R.attr.textColorPrimary));
        // The spacing multiplier is 1, 1 px extra is added per line, and font padding is included.
        return new DynamicLayout(stringBuilder, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
    }

    /**
     * Returns the rectangle that draw last filled.
     */
    @Override
    public RectF getBounds() {
        return bounds;
    }

    @Override
    public int getSpanHeight() {
        return spanHeight;
    }

    /**
     * Returns the part after the last separator, so "/a/b/report.txt" gives "report.txt". Because
     * the index must be above 0, "/report.txt" comes back whole, and a null or empty path is
     * returned unchanged.
     */
    @Override
    public String getFileName() {
        if (!TextUtils.isEmpty(path)) {
            int index = path.lastIndexOf(File.separator);
            if (index > 0) {
                return path.substring(index + 1);
            }
        }
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Icon, text block and border each sit in their own try, so a failure in one still lets the
     * others draw.
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        if (EmptyUtils.isNull(layout)) {
            return;
        }
        int lineWidth = layout.getWidth();
        if (lineWidth <= 0) {
            return;
        }

        // The icon is 1.25 unit sizes square, for example 50 px for a unit of 40.
        int drawabeSize = (int) (TextPaintUtils.getUnitSize() * 1.25f);
        // Wrapped lines of the span skip the icon but still get text and border.
        boolean isEquals = ((Spanned)text).getSpanStart(this) == start;

        if (isEquals) {
            canvas.save();
            try {
                // The icon sits two-thirds of its size right of x and is centred vertically. For
                // example, top 0, bottom 200 and size 50 give a y offset of 75.
                canvas.translate(x + (drawabeSize * 2) / 3, top + (bottom - top - drawabeSize) / 2);
                icon.setBounds(0, 0, drawabeSize, drawabeSize);
                icon.draw(canvas);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            canvas.restore();
        } else {
            AppLog.logMessage("ExtendedFileSpan", "not equals...");
        }

        try {
            // The layout is rebuilt on every draw, so a changed size or a deleted file shows on
            // the next redraw.
            DynamicLayout dynamicLayout = createLayout(lineWidth, paint);
            int translateY = (bottom - top - dynamicLayout.getHeight()) / 2;
            canvas.save();
            // The text starts two icon sizes right of x, for example 100 px for an icon of 50.
            canvas.translate(x + (drawabeSize * 2), top + translateY);
            dynamicLayout.draw(canvas);
            canvas.restore();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        try {
            TextPaint textPaint = new TextPaint();
            textPaint.setAntiAlias(true);
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setStrokeWidth(STROKE_WIDTH);
            // The border uses the accent colour when selected and the divider colour otherwise.
            textPaint.setColor(selected ? ThemeUtils.getThemeValue(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, R.attr.colorAccent) : ThemeUtils.getDividerColor(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context));
            // The rectangle is inset by twice the stroke width horizontally and once vertically,
            // and its right edge is the layout width rather than x plus a width.
            bounds.set(x + textPaint.getStrokeWidth() * 2f, top + textPaint.getStrokeWidth(), lineWidth - textPaint.getStrokeWidth() * 2f, bottom - textPaint.getStrokeWidth());
            canvas.drawRoundRect(bounds, CORNER_RADIUS, CORNER_RADIUS, textPaint);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lnum) {
    }

    /**
     * Only records the layout for getSize and draw; getLeadingMargin returns 0, so no indent is
     * added.
     */
    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int y, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        this.layout = layout;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    @Override
    public int getSpanOffset() {
        return spanOffset;
    }

    @Override
    public Layout.Alignment getAlignment() {
        return Layout.Alignment.ALIGN_CENTER;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return 0;
    }

    /**
     * The line height becomes the inner block height plus PADDING/4*5. With block height 100, font
     * top -40, bottom 10 and a PADDING of 8, topYOffset is 100*-40/50 = -80, ascent is -70 and
     * descent is max(30,0)+10 = 40, so the line is 110 tall.
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        if(!EmptyUtils.isNull(fontMetricsInt) && !EmptyUtils.isNull(layout)) {
            int bitmapH = createLayout(layout.getWidth(), paint).getHeight();
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            int topYOffset = (int) (bitmapH * fontMetrics.top / (fontMetrics.bottom - fontMetrics.top));
            fontMetricsInt.ascent = topYOffset + PADDING / 4 * 5;
            fontMetricsInt.descent = Math.max(bitmapH + fontMetricsInt.ascent, 0) + PADDING / 4 * 5;
            fontMetricsInt.top = fontMetricsInt.ascent;
            fontMetricsInt.bottom = fontMetricsInt.descent;
        }
        return EmptyUtils.isNull(layout) ? emptyWidth : layout.getWidth();
    }

    @Override
    public int getSpanTypeId() {
        return 37;
    }

    @Override
    public void setSpanHeight(int heightInPixels) {
        this.spanHeight = heightInPixels;
    }

    @Override
    public void setSpanOffset(int offset) {
        this.spanOffset = offset;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    public void setEmptyWidth(int emptyWidth) {
        this.emptyWidth = emptyWidth;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Only the path is written; the Parcel constructor derives the icon again from it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

}
