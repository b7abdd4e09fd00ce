/*
 * Places a scrolling view below the toolbar by setting its top margin to the toolbar's measured
 * height before the superclass lays it out; the other overrides only delegate.
 */
package com.telvira.android.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.telvira.android.R;
import com.google.android.material.appbar.AppBarLayout;

import app.util2.EmptyUtils;

public class ExtendedToolbarScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public ExtendedToolbarScrollingViewBehavior() {
        super();
    }

    public ExtendedToolbarScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void layoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        super.layoutChild(parent, child, layoutDirection);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        View toolbar = parent.findViewById(R.id.material_toolbar);
        // With no view of that id, the margin is left unchanged.
        if (!EmptyUtils.isNull(toolbar)) {
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                // Uses the height from the toolbar's last measure pass, which is 0 before it has
                // been measured.
                marginLayoutParams.topMargin = toolbar.getMeasuredHeight();
            }
        }

        // Writing the margin before this call lets the same pass use it.
        return super.onLayoutChild(parent, child, layoutDirection);
    }
}
