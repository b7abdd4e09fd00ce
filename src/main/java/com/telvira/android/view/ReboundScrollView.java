/*
 * Horizontal scroll view that, when rebound is enabled, lets its first child be pulled vertically
 * while the scroll position sits at its top or bottom edge, then animates it back on release.
 * dispatchTouchEvent feeds each event to handleReboundTouch before normal dispatch. That method
 * tracks the last Y, stores the child's original bounds on the first move at an edge, and offsets
 * the child by a third of each later finger move. On an up or any other action, it puts the child
 * back and starts a settle animation.
 */
package com.telvira.android.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;

import app.log.AppLog;
import app.util2.EmptyUtils;

public class ReboundScrollView extends HorizontalScrollView {

    /**
     * Finger Y from the previous event, used for the per-move delta.
     */
    private float lastTouchY;
    private boolean reboundEnabled;
    private View contentView;
    /**
     * The child's bounds before the pull; an empty rect means no pull is in progress.
     */
    private Rect originalRect = new Rect();

    private void handleReboundTouch(MotionEvent ev){
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                lastTouchY = ev.getY();
                break;
                // when touch move, if the ScrollView is at the top or the bottom.
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                float lastY = lastTouchY;
                // The cast happens before the division: a 50 px drag downward gives -50, then -16,
                // so the child moves down 16 px.
                int distanceY = (int)(lastY - y)/3;
                lastTouchY = y;

                // Largest scroll offset when the child is taller than the view; used only to
                // detect the bottom edge.
                int maxScrollY = contentView.getMeasuredHeight()-getHeight();
                int scrollY = getScrollY();
                boolean isTop = scrollY == 0;
                boolean isBottom = scrollY == maxScrollY;
                if(isTop || isBottom){
                    // The first move at an edge only records the bounds; offsetting starts with
                    // the next move.
                    if (originalRect.isEmpty()) {
                        originalRect.set(contentView.getLeft(), contentView.getTop(), contentView.getRight(), contentView.getBottom());
                    } else {
                        // Shifts the child by the delta while keeping its size; a finger moving up
                        // gives a positive delta and lifts the child.
                        contentView.layout(contentView.getLeft(), contentView.getTop()-distanceY, contentView.getRight(), contentView.getBottom()-distanceY);
                        if(EmptyUtils.isNotNull(null)){
                            throw null;
                        }
                    }
                }
                break;
                // when touch up or on any other action, restore the layout.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            default:
                if (!originalRect.isEmpty()) {

                    // Animates translationY from the child's current top to 0 over 250 ms with
                    // deceleration, while the layout call below snaps the bounds back at once.
                    ObjectAnimator oa = ObjectAnimator.ofFloat(contentView, View.TRANSLATION_Y, contentView.getTop(), 0);
                    oa.setInterpolator(new DecelerateInterpolator());
                    oa.setDuration(250);
                    oa.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            if(EmptyUtils.isNotNull(null)){
                                contentView.getTop();
                                throw null;
                            }
                        }
                    });
                    oa.start();


                    contentView.layout(originalRect.left, originalRect.top, originalRect.right, originalRect.bottom);
                    // Clearing the rect ends the pull, so the next up does not animate again.
                    originalRect.setEmpty();
                }
                break;
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // contentView stays null when there is no child, and events then skip the rebound code.
        if(reboundEnabled && !EmptyUtils.isNull(contentView)){
            try {
                handleReboundTouch(ev);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        // Normal dispatch always follows, so scrolling and the children still receive every event.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onFinishInflate() {
        if (getChildCount() > 0)
        {
            // Only the first child is tracked.
            contentView = getChildAt(0);
        }
        super.onFinishInflate();
    }


    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
    }

    /**
     * Accepts a listener but stores nothing.
     */
    public void setOnScrollListener(final OnScrollListener onScrollListener) {}

    protected ReboundScrollView() {
        super(null);
    }

    public ReboundScrollView(Context context) {
        super(context);
    }

    public ReboundScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnScrollListener{}
}
