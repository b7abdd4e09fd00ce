/*
 * Marks inline code. The text is drawn in the accent colour without bold, and behind it goes a
 * faint fill with a divider-coloured outline traced from the layout's selection path over the
 * span's range. drawBackground needs a Layout given by the constructor or setLayout; without one
 * it does nothing. A one-line span gets a rectangle, and a multi-line span draws its whole outline
 * once, when the background pass reaches its last line. Only flags goes through a Parcel.
 */
package com.telvira.android.edit.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcel;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.LineBackgroundSpan;

import androidx.core.graphics.ColorUtils;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;

import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;
import app.log.AppLog;

/**
 * 行内代码样式.
 */
public class ExtendedInlineCodeSpan extends BaseStyleSpan implements LineBackgroundSpan, ExtendedSpan {

    /**
     * Read from and written to the Parcel.
     */
    private int flags;
    private Layout layout;

    public ExtendedInlineCodeSpan() {
    }

    public ExtendedInlineCodeSpan(Layout layout) {
        this.layout = layout;
    }

    public ExtendedInlineCodeSpan(Parcel parcel) {
        flags = parcel.readInt();
    }

    /**
     * Uses the span's own start and end in the text, not the per-line range, so each call sees the
     * whole code run.
     */
    private void drawInlineCode(Canvas canvas, Paint paint, CharSequence text, Layout layout, int line) {
        try {
            // Uses black at alpha 10 when the primary colour's luminance is above 0.5, and white
            // at alpha 10 otherwise.
            int alpha = ColorUtils.calculateLuminance(ThemeUtils.getThemeValue(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, R.attr.colorPrimary)) > 0.5 ? Color.argb(10,  0, 0, 0) : Color.argb(10, 255, 255, 255);
            // A copy, so the fill and stroke settings do not leak into the host paint.
            Paint mPaint = new Paint(paint);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(STROKE_WIDTH);
            int start = ((Spanned)text).getSpanStart(this);
            int end = ((Spanned)text).getSpanEnd(this);

            int startLine = layout.getLineForOffset(start);
            int endLine = layout.getLineForOffset(end);
            Path path = new Path();
            // The selection path covers every line the range touches.
            layout.getSelectionPath(start, end, path);
            if (startLine == endLine) {
                RectF rectF = new RectF();
                // isRect copies the path's edges into rectF when the path is a single rectangle;
                // otherwise rectF stays empty.
                path.isRect(rectF);
                canvas.save();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setDither(true);
                mPaint.setColor(alpha);
                canvas.drawRoundRect(rectF, 0, 0, mPaint);
                mPaint.setColor(ThemeUtils.getDividerColor(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context));
                mPaint.setStyle(Paint.Style.STROKE);
                // Corners come from the path effect, since both radii passed below are 0.
                mPaint.setPathEffect(new CornerPathEffect(CORNER_RADIUS));
                canvas.drawRoundRect(rectF, 0, 0, mPaint);
                canvas.restore();
            } else {
                // Each line triggers drawBackground, so the multi-line outline is drawn only once,
                // on the last line.
                if (line == endLine) {
                    mPaint.setPathEffect(new CornerPathEffect(CORNER_RADIUS));

                    Path mPathL = new Path();
                    mPathL.set(path);
                    // The path is shifted left and right by the stroke width and the two copies
                    // are intersected, which narrows it on both sides. For example, a run from 10
                    // to 100 with a stroke of 2 becomes 12 to 98.
                    mPathL.offset(-STROKE_WIDTH, 0);

                    Path mPathR = path;
                    mPathR.offset(STROKE_WIDTH, 0);

                    mPathL.op(mPathR, Path.Op.INTERSECT);
                    canvas.save();
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setDither(true);
                    mPaint.setColor(alpha);
                    canvas.drawPath(mPathL, mPaint);
                    mPaint.setColor(ThemeUtils.getDividerColor(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context));
                    mPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawPath(mPathL, mPaint);
                    canvas.restore();
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline, int bottom, CharSequence text, int start, int end, int lnum) {
        try {
            if (EmptyUtils.isNull(layout)) {
                return;
            }
            // lnum decides whether a multi-line span draws on this line.
            drawInlineCode(canvas, paint, text, layout, lnum);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public int getSpanTypeId() {
        return 29;
    }

    /**
     * Uses the accent colour for drawing; measuring only clears bold, because colour does not
     * change width.
     */
    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setFakeBoldText(false);
        tp.setColor(ThemeUtils.getThemeValue(EmptyUtils.isNull(context) ? BaseApplication.getInstance() : context, R.attr.colorAccent));
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        tp.setFakeBoldText(false);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.flags);
    }
}
