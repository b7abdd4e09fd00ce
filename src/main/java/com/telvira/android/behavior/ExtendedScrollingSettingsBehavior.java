/*
 * Adapts a settings list under an app bar to larger screens and to the bottom system inset. On
 * each dependency change, the first child of a NestedScrollView gets side padding chosen from the
 * screen's inch value and tablet flag. Its direct MaterialCardView children get an 8 dp corner
 * radius, and its bottom padding becomes the first-seen base plus the stable bottom inset. The
 * base padding and screen size are read once and reused.
 */
package com.telvira.android.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.telvira.android.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.card.MaterialCardView;

import app.util.DeviceUtils;
import app.log.AppLog;

/**
 * Behavior class for react to AppBarLayout's scroll changes.
 */
public class ExtendedScrollingSettingsBehavior extends AppBarLayout.ScrollingViewBehavior {

    public ExtendedScrollingSettingsBehavior() {
        super();
    }

    public ExtendedScrollingSettingsBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Holds -1 until the first dependency change reads the content's bottom padding.
     */
    private int bottomPadding = -1;
    /**
     * Stays 0 until it is first computed from DeviceUtils, then reused.
     */
    private double screenSize;

    @Override
    protected void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        super.layoutChild(parent, child, layoutDirection);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent,
                                          View child, View dependency) {
        if (child instanceof NestedScrollView) {
            NestedScrollView scrollView = (NestedScrollView) child;
            if (scrollView.getChildCount() > 0) {
                // Only the scroll view's first child is adjusted.
                View rv = scrollView.getChildAt(0);
                // The bottom padding read on the first call is kept as the base, so the inset below is not
                // stacked onto padding that already includes it.
                if (bottomPadding < 0) {
                    bottomPadding = rv.getPaddingBottom();
                }

                if (screenSize == 0) {
                    screenSize = DeviceUtils.getScreenInches(rv.getContext());
                }

                // Above 9, tablets get 200 dp side padding and others 100 dp; above 7 up to 9,
                // tablets get 100 dp and others 50 dp; at 7 or below, side padding is untouched.
                // These setPadding calls also zero the top and bottom padding, and the bottom is
                // restored after the branches.
                if (screenSize > 9) {
                    if (DeviceUtils.isTablet(rv.getContext())) {
                        rv.setPadding(rv.getResources().getDimensionPixelSize(R.dimen.dp_200), 0, rv.getResources().getDimensionPixelSize(R.dimen.dp_200), 0);
                    } else {
                        rv.setPadding(rv.getResources().getDimensionPixelSize(R.dimen.dp_100), 0, rv.getResources().getDimensionPixelSize(R.dimen.dp_100), 0);
                    }
                    if (rv instanceof ViewGroup) {
                        ViewGroup vg = (ViewGroup) rv;
                        for (int i = 0; i < vg.getChildCount(); i++) {
                            View view = vg.getChildAt(i);
                            if (view instanceof MaterialCardView) {
                                MaterialCardView cardView = (MaterialCardView) view;
                                // Only direct children are visited, so deeper cards keep their
                                // radius.
                                cardView.setRadius(cardView.getResources().getDimensionPixelSize(R.dimen.dp_8));
                            }
                        }
                    }
                } else if (screenSize > 7) {
                    if (DeviceUtils.isTablet(rv.getContext())) {
                        rv.setPadding(rv.getResources().getDimensionPixelSize(R.dimen.dp_100), 0, rv.getResources().getDimensionPixelSize(R.dimen.dp_100), 0);
                    } else {
                        rv.setPadding(rv.getResources().getDimensionPixelSize(R.dimen.dp_50), 0, rv.getResources().getDimensionPixelSize(R.dimen.dp_50), 0);
                    }
                    if (rv instanceof ViewGroup) {
                        ViewGroup vg = (ViewGroup) rv;
                        for (int i = 0; i < vg.getChildCount(); i++) {
                            View view = vg.getChildAt(i);
                            if (view instanceof MaterialCardView) {
                                MaterialCardView cardView = (MaterialCardView) view;
                                cardView.setRadius(cardView.getResources().getDimensionPixelSize(R.dimen.dp_8));
                            }
                        }
                    }
                }
                // Runs for every screen size; any exception from the insets lookup is logged and
                // the bottom padding is left as it was.
                try {
                    WindowInsets rootWindowInsets = parent.getRootWindowInsets();
                    int bottomInset = rootWindowInsets.getStableInsetBottom();
                    // A base of 24 and an inset of 48 give bottom padding 72.
                    applyPadding(rv, rv.getPaddingLeft(), rv.getPaddingTop(), rv.getPaddingRight(), bottomPadding + bottomInset);
                } catch(Exception e) {
                    AppLog.logException(e);
                }
            }
        }

        return super.onDependentViewChanged(parent, child, dependency);
    }

    /**
     * Applies padding only when some side differs, so repeated dependency changes do not request a
     * layout each time. setPaddingRelative treats left and right as start and end.
     */
    public void applyPadding(View view, int left, int top, int right, int bottom) {
        if (view.getPaddingLeft() != left
                || view.getPaddingTop() != top
                || view.getPaddingRight() != right
                || view.getPaddingBottom() != bottom) {
            view.setPaddingRelative(left, top, right, bottom);
            view.requestLayout();
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target,
            int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
    }

    /**
     * Adds nothing to the superclass layout; all the padding work happens in
     * onDependentViewChanged.
     */
    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        return super.onLayoutChild(parent, child, layoutDirection);
    }

}
