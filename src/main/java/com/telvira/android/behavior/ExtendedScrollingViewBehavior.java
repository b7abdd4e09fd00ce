/*
 * Keeps the content of a scroll view under an app bar clear of the bottom system inset. On each
 * dependency change, the first child of a NestedScrollView or ScrollView gets its bottom padding
 * set to the first-seen base plus the stable bottom inset. Other child types get only the
 * superclass behavior.
 */
package com.telvira.android.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ScrollView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.AppBarLayout;

import app.log.AppLog;

public class ExtendedScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public ExtendedScrollingViewBehavior() {
        super();
    }

    public ExtendedScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Holds -1 until read; one base is kept per behavior instance.
     */
    private int bottomPadding = -1;

    private void applyBottomInset(CoordinatorLayout coordinatorLayout, ViewGroup viewGroup) {
        // An empty scroll view has nothing to pad and captures no base.
        if (viewGroup.getChildCount() <= 0) {
            return;
        }

        View child = viewGroup.getChildAt(0);
        // The original bottom padding is kept as the base, so repeated calls do not stack
        // the inset.
        if (bottomPadding < 0) {
            bottomPadding = child.getPaddingBottom();
        }

        try {
            WindowInsets rootWindowInsets = coordinatorLayout.getRootWindowInsets();
            int stableInsetBottom = rootWindowInsets.getStableInsetBottom();
            int desiredPaddingBottom = bottomPadding + stableInsetBottom;
            // A base of 16 and an inset of 48 give 64. Padding is set and a layout requested only
            // when the value differs, so repeated changes settle.
            if (child.getPaddingBottom() != desiredPaddingBottom) {
                child.setPaddingRelative(child.getPaddingStart(), child.getPaddingTop(), child.getPaddingEnd(), desiredPaddingBottom);
                child.requestLayout();
            }
        } catch (Exception e) {
            // Any exception from the insets lookup is logged and the padding is left as it was.
            AppLog.logException(e);
        }
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (child instanceof NestedScrollView) {
            NestedScrollView scrollView = (NestedScrollView) child;
            applyBottomInset(parent, scrollView);
        } else if (child instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) child;
            applyBottomInset(parent, scrollView);
        }
        return super.onDependentViewChanged(parent, child, dependency);
    }


    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target,
            int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
    }


}
