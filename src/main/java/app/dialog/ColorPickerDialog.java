/*
 * Shows a color wheel in a small translucent dialog and reports one color once the user confirms
 * it. onCreate wraps a ColorWheelView in a centered LinearLayout with 24dp margins. The wheel
 * previews the color under the finger in its center disk and calls back only when a press is
 * lifted inside that disk. The dialog then forwards the color to its listener and dismisses
 * itself. setInitialColor must be called before the dialog is shown, because the color is read
 * only in onCreate; the listener is read when a color is picked and is called without a null
 * check.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.telvira.android.R;

import app.base.BaseDialog;
import app.notes.text.ThemeUtils;

public class ColorPickerDialog extends BaseDialog {

    private ColorListener listener;
    private int initialColor;

    public ColorPickerDialog(Context context) {
        super(context, R.style.DialogTranslucent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);
        final int padding = getResourcesSafely().getDimensionPixelSize(R.dimen.dp_24);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, padding, padding, padding);
        LinearLayout container = new LinearLayout(context);
        container.setGravity(Gravity.CENTER);
        container.addView(new ColorWheelView(context, new ColorListener() {
            @Override
            public void onColorSelected(int color) {
                // The listener runs before dismiss, so it is called while the dialog is still
                // showing.
                listener.onColorSelected(color);
                dismiss();
            }
        }, initialColor), params);
        setContentView(container);
    }


    public void setListener(ColorListener listener) {
        this.listener = listener;
    }

    public void setInitialColor(int initialColor) {
        this.initialColor = initialColor;
    }

    public interface ColorListener {
        void onColorSelected(int color);
    }

    private static class ColorWheelView extends View {

        private int halfWidth, halfHeight;
        private Paint wheelPaint, centerPaint;
        private int[] colors;
        private int centerRadius;
        private boolean touchInside;
        private boolean dragging;
        private ColorListener listener;

        ColorWheelView(Context context, ColorListener listener, int color) {
            super(context);
            // Starting and ending with red lets the sweep close without a seam where the circle
            // wraps around.
            this.colors = new int[]{Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
            this.listener = listener;
            // Half sizes of the view; onMeasure doubles them to get a fixed square.
            halfWidth = ThemeUtils.getDimenPixelSize(R.dimen.dp_100);
            halfHeight = ThemeUtils.getDimenPixelSize(R.dimen.dp_100);
            centerRadius = ThemeUtils.getDimenPixelSize(R.dimen.dp_32);

            wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Centered at the origin, which onDraw moves to the middle of the view with
            // canvas.translate; null positions spread the seven colors evenly around the circle.
            wheelPaint.setShader(new SweepGradient(0, 0, colors, null));
            wheelPaint.setStyle(Paint.Style.FILL);

            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The center disk starts with the initial color and afterwards shows whatever the last
            // touch on the wheel picked.
            centerPaint.setColor(color);
            // Width of the ring drawn while a press is held on the disk; the ring's radius also
            // grows by this width.
            centerPaint.setStrokeWidth(ThemeUtils.getDimenPixelSize(R.dimen.dp_4));
        }

        /**
         * Linear blend of two channel values, rounded to the nearest integer; blending 0 to 255 at
         * progress 0.5 gives 0 + round(127.5) = 128.
         */
        private int interpolate(int decor, int to, float progress) {
            return decor + Math.round(progress * (to - decor));
        }

        /**
         * Offsets are clamped to the ends. With 7 stops and 0.5, the scaled offset is 3.0, which
         * gives stop 3 (CYAN).
         */
        private int colorAt(int[] palette, float unitOffset) {
            if (unitOffset <= 0f) {
                return palette[0];
            } else if (unitOffset >= 1f) {
                return palette[palette.length - 1];
            }
            // Splits the offset into a stop index and a fraction; for 0.25 the scaled value is
            // 1.5, so MAGENTA is blended halfway to BLUE, giving alpha 255, red 255 +
            // round(-127.5) = 128, green 0, blue 255.
            unitOffset *= (palette.length - 1);
            int leftIndex = (int) unitOffset;
            unitOffset -= leftIndex;
            int leftColor = palette[leftIndex];
            // leftIndex + 1 stays in range because offsets of 1 or more returned above, which
            // keeps the scaled value below length - 1.
            int rightColor = palette[leftIndex + 1];
            return Color.argb(interpolate(Color.alpha(leftColor), Color.alpha(rightColor), unitOffset),
                    interpolate(Color.red(leftColor), Color.red(rightColor), unitOffset),
                    interpolate(Color.green(leftColor), Color.green(rightColor), unitOffset),
                    interpolate(Color.blue(leftColor), Color.blue(rightColor), unitOffset));
        }


        @Override
        protected void onDraw(Canvas canvas) {
            // wheelPaint's stroke width is never set here, so with the default the radius equals
            // halfWidth and the filled oval covers the whole view.
            float radius = halfWidth - 0.5f * wheelPaint.getStrokeWidth();
            canvas.translate(halfWidth, halfWidth);
            canvas.drawOval(new RectF(-radius, -radius, radius, radius), wheelPaint);
            canvas.drawCircle(0, 0, centerRadius, centerPaint);
            if (dragging) {
                // setAlpha changes the paint's color, so the color is saved first and restored
                // afterwards, keeping the alpha out of the value later reported.
                int color = centerPaint.getColor();
                centerPaint.setStyle(Paint.Style.STROKE);
                if (touchInside) {
                    // Fully opaque while the finger is still over the disk and half opaque (0x80)
                    // once it has slid off, showing whether lifting now would confirm.
                    centerPaint.setAlpha(0xff);
                } else {
                    centerPaint.setAlpha(0x80);
                }
                canvas.drawCircle(0, 0, centerRadius + centerPaint.getStrokeWidth(), centerPaint);
                centerPaint.setStyle(Paint.Style.FILL);
                centerPaint.setColor(color);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's measure specs and always asks for twice the half sizes.
            setMeasuredDimension(halfWidth * 2, halfHeight * 2);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Shifts touch coordinates so the origin is the wheel's center, matching the
            // translated canvas.
            float x = event.getX() - halfWidth;
            float y = event.getY() - halfHeight;
            boolean inCenter = Math.hypot(x, y) <= centerRadius;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only a press on the center disk starts a drag, which is the one path that
                    // can end in a reported color.
                    dragging = inCenter;
                    if (dragging) {
                        touchInside = true;
                        invalidate();
                        break;
                    }
                    // a touch outside the center picks a color like a move
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        // Redraws only when the finger crosses the disk edge, not on every move.
                        if (touchInside != inCenter) {
                            touchInside = inCenter;
                            invalidate();
                        }
                    } else {
                        // On screen, atan2 yields (-π, π] going clockwise because y grows
                        // downward, the same direction the sweep runs; dividing by 2π and adding 1
                        // to negatives maps it to [0, 1). A touch straight below the center gives
                        // π/2, a unit of about 0.25, so it picks the MAGENTA–BLUE midpoint.
                        // Distance is ignored.
                        float angle = (float) Math.atan2(y, x);
                        float unit = angle / 6.283185F;
                        if (unit < 0) {
                            unit += 1;
                        }
                        centerPaint.setColor(colorAt(colors, unit));
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        // Only a release over the disk reports the color; sliding off first ends
                        // the drag silently.
                        if (inCenter) {
                            listener.onColorSelected(centerPaint.getColor());
                        }
                        dragging = false;
                        invalidate();
                    }
                    break;
            }
            // Always consumes the event so the view keeps receiving the rest of the gesture.
            return true;
        }
    }

}
