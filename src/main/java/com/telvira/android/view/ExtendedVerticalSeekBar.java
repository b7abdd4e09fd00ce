/*
 * Seek bar that is measured and drawn as if turned a quarter turn, so the horizontal bar appears
 * vertical. onMeasure and onSizeChanged swap width and height before calling the superclass,
 * onDraw rotates the canvas, and onTouchEvent maps the touch's Y to progress. A drag starts only
 * when the down lands inside the thumb's bounds. The stored listener then gets start, change and
 * stop callbacks from this class directly.
 */
package com.telvira.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

import app.util.DeviceUtils;
import app.util2.EmptyUtils;

public class ExtendedVerticalSeekBar extends AppCompatSeekBar {

    /**
     * Kept here and never handed to the superclass, so the superclass's own change notifications
     * reach no listener.
     */
    private OnSeekBarChangeListener seekBarListener;

    /**
     * True from a down on the thumb until the next up or other non-move action.
     */
    private boolean tracking;

    private boolean isOnThumb(MotionEvent event){
        Drawable drawable = getThumb();
        if(EmptyUtils.isNull(drawable)){
            return false;
        }
        Rect rect = drawable.getBounds();
        // X and Y are swapped to match the rotated drawing, in which the bar's length runs along
        // Y.
        return rect.contains((int)event.getY(), (int)event.getX());
    }

    @Override
    public void setProgress(int progress) {
        setProgressInternal(progress, false);
    }

    public void setProgressInternal(int progress, boolean fromUser) {
        // Setting the same value notifies no one, but the size refresh below still runs.
        if(progress != getProgress()){
            // Calls the two-argument setter with animation off, which goes past this class's
            // one-argument override.
            super.setProgress(progress, false);
            if(!EmptyUtils.isNull(seekBarListener)){
                seekBarListener.onProgressChanged(this, progress, fromUser);
            }
        }
        // Runs onSizeChanged again with the current size, so the superclass lays out its drawables
        // for the new progress in the swapped frame.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating 90 degrees and shifting by the width maps the horizontal drawing onto the tall
        // view: with width 40, a point at (x, 0) is drawn at (40, x).
        c.rotate(90);
        c.translate(0, -getWidth());
        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped, then reports the result swapped back, so a tall view
        // measures like a wide seek bar.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(isEnabled()){
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(isOnThumb(event)){
                        DeviceUtils.vibrate(30);
                        if(!EmptyUtils.isNull(seekBarListener)){
                            seekBarListener.onStartTrackingTouch(this);
                        }
                        tracking = true;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if(tracking){
                        // Maps Y linearly to progress: with max 100 and height 500, a touch at y
                        // 125 gives 25.
                        int p = (int) (getMax() * event.getY() / getHeight());
                        setProgressInternal(p, true);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                // An up, and any other action such as cancel, ends tracking; stop is reported only
                // if a drag had started.
                default:
                    if(tracking){
                        if(!EmptyUtils.isNull(seekBarListener)){
                            seekBarListener.onStopTrackingTouch(this);
                        }
                    }
                    tracking = false;
                    break;
            }
            // Consumes every event while enabled, so the superclass's own touch handling never
            // runs then.
            return true;
        }else{
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onSeekBarChangeListener) {
        this.seekBarListener = onSeekBarChangeListener;
    }

    protected ExtendedVerticalSeekBar() {
        super(null);
    }

    public ExtendedVerticalSeekBar(Context context) {
        super(context);
    }

    public ExtendedVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
