package com.rm.freedrawview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for FreeDrawView (com.rm:freedrawview, not served here): draws the paths the finger
 * makes, each with the colour, width and alpha set when it was begun; clears them all; and gives
 * the drawing, background included, as a bitmap.
 */
public class FreeDrawView extends View {

    /** Receives the drawing made by {@link #getDrawScreenshot}. */
    public interface DrawCreatorListener {
        void onDrawCreated(Bitmap draw);

        void onDrawCreationError();
    }

    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path currentPath;

    public FreeDrawView(Context context) {
        this(context, null);
    }

    public FreeDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        currentPaint.setStyle(Paint.Style.STROKE);
        currentPaint.setStrokeJoin(Paint.Join.ROUND);
        currentPaint.setStrokeCap(Paint.Cap.ROUND);
        currentPaint.setColor(0xFF000000);
        setPaintWidthDp(4);
    }

    public void setPaintColor(int color) {
        // setColor also sets the alpha, so the alpha set before is kept
        int alpha = currentPaint.getAlpha();
        currentPaint.setColor(color);
        currentPaint.setAlpha(alpha);
    }

    public void setPaintWidthDp(float dp) {
        currentPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    public void setPaintAlpha(int alpha) {
        currentPaint.setAlpha(alpha);
    }

    /** Removes every path drawn so far. */
    public void clearDrawAndHistory() {
        paths.clear();
        paints.clear();
        currentPath = null;
        invalidate();
    }

    /** Draws the view, background and paths, into a bitmap of its size and hands it over. */
    public void getDrawScreenshot(DrawCreatorListener listener) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            listener.onDrawCreationError();
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        listener.onDrawCreated(bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new Path();
                currentPath.moveTo(x, y);
                // a tap alone leaves a dot
                currentPath.lineTo(x + 0.1f, y);
                paths.add(currentPath);
                paints.add(new Paint(currentPaint));
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        currentPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    currentPath.lineTo(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                currentPath = null;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }
}
