/*
 * Nested scroll view with a fixed-length animated vertical scroll, weaker flings and a capped
 * vertical overscroll distance. animateScrollTo drives scrollTo from an integer ValueAnimator and
 * falls back to smoothScrollTo if setting up the animation throws. The two listener setters accept
 * listeners but keep nothing.
 */
package com.telvira.android.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

import app.log.AppLog;
import app.util2.EmptyUtils;

/**
 * An extended NestedScrollView, which supports more actions.
 */
public class ExtendedNestedScrollView extends NestedScrollView {

    public ExtendedNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Animate to scroll to the specified location.
     * @param endX final horizontal position to scroll to
     * @param endY final vertical position to scroll to
     */
    public void animateScrollTo(int endX, int endY){

        try {
            int startY = getScrollY();


            // The check looks only at Y, so a call that changes only endX does nothing.
            if(startY == endY){
                return;
            }

            // Interpolates scrollY from its current value to endY; every frame jumps straight to
            // endX while Y moves.
            ValueAnimator va = ValueAnimator.ofInt(startY, endY);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        // An exception during a frame is logged, and the animation carries on with
                        // the next frame.
                        int y = (int)animation.getAnimatedValue();
                        scrollTo(endX, y);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            });
            // Each animation lasts 400 ms, whatever the distance.
            va.setDuration(400).start();
        }catch (Exception e){
            // Any failure while building or starting the animator falls back to the view's own
            // smooth scroll to the same point.
            smoothScrollTo(endX, endY);
        }

    }

    @Override
    public void fling(int velocityY) {
        // Flings at 70% of the requested velocity: 2000 becomes 1400, and the cast truncates
        // toward zero.
        super.fling((int)(velocityY*0.7));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // no listener is stored, so these checks run against null
        if(!EmptyUtils.isNull(null)){
            try {
                throw null;
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        if(!EmptyUtils.isNull(null)){
            if(oldt > t && oldt-t > 40){
                throw null;
            }else if(oldt < t && t-oldt > 40){
                throw null;
            }
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Passes every value through except the maximum vertical overscroll, which is always 200
        // px.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, 200, isTouchEvent);
    }

    /**
     * Accepts a listener but stores nothing.
     */
    public void setScrollDirectionListener(ScrollDirectionListener scrollDirectionListener) {}

    /**
     * Accepts a listener but stores nothing.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {}

    public interface ScrollDirectionListener{}

    public interface ScrollViewListener{}
}
