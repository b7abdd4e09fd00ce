/*
 * Makes a ViewPager page vertically: touch events get their axes swapped in proportion to the view
 * size before the base pager handles them, then swapped back, and scroll queries are rotated to
 * match.
 */
package com.telvira.android.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 上下滑动的ViewPager
 */
public class VerticalViewPager extends ViewPager {

    protected VerticalViewPager() {
        super(null);
    }

    public VerticalViewPager(Context context) {
        super(context);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Mutates ev in place and scales each axis by the other's size, so a 400x800 view turns a
     * touch at (100, 600) into (300, 200), and a second call gives back (100, 600).
     */
    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();

        float swappedX = (ev.getY() / height) * width;
        float swappedY = (ev.getX() / width) * height;

        ev.setLocation(swappedX, swappedY);

        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean returnValue = super.onInterceptTouchEvent(swapXY(ev));
        // Undoes the swap, because ev is the caller's own object and must leave with its real
        // coordinates.
        swapXY(ev);
        return returnValue;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean returnValue = super.onTouchEvent(swapXY(ev));
        swapXY(ev);
        return returnValue;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return super.canScrollHorizontally(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return false;
    }

}
