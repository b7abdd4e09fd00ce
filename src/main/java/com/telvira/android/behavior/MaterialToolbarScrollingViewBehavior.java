/*
 * A CoordinatorLayout behavior for a scrolling view below the AppBarLayout that also pushes the
 * child down by the measured height of the view with id material_toolbar. layoutChild and
 * layoutDependsOn only delegate to the parent behavior; the added work happens in onLayoutChild.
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

public class MaterialToolbarScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    /**
     * Constructor for creating the behavior in code; the two-argument one is the form used when
     * the behavior is declared in layout XML.
     */
    public MaterialToolbarScrollingViewBehavior() {

    }

    public MaterialToolbarScrollingViewBehavior(Context context, AttributeSet attrs) {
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
        // The toolbar is looked up in the CoordinatorLayout on every layout pass; when it is
        // absent, the child's margin is left as it is.
        View toolbar = parent.findViewById(R.id.material_toolbar);
        if (!EmptyUtils.isNull(toolbar)) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            // The margin is set before super.onLayoutChild, so the parent lays out the child with
            // it; a toolbar measured at 56 px moves the child's top down by 56 px. The cast
            // expects margin layout params on the child.
            params.topMargin = toolbar.getMeasuredHeight();
        }
        return super.onLayoutChild(parent, child, layoutDirection);
    }
}
