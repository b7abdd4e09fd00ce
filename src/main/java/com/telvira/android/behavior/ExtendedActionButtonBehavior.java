/*
 * Keeps a floating button above the bottom system inset and any dependent view, and hides it while
 * content scrolls down. Its bottom margin is the first-seen margin plus the stable bottom inset.
 * Dependency changes translate it upward, and nested scrolls slide it off and back, with its
 * clickable flag marking which of the two states it is in.
 */
package com.telvira.android.behavior;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.util2.EmptyUtils;

public class ExtendedActionButtonBehavior extends CoordinatorLayout.Behavior<View> {

    public ExtendedActionButtonBehavior() {
    }

    public ExtendedActionButtonBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int cachedBottomMargin = -1;
    /**
     * When false, onStartNestedScroll rejects every nested scroll, so the hide animation never
     * starts.
     */
    private boolean enabled = true;

    /**
     * Uses the child's own bounds as its dodge rect.
     */
    @Override
    public boolean getInsetDodgeRect(@NonNull CoordinatorLayout parent, @NonNull View child,
                                     @NonNull Rect rect) {
        rect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        return super.getInsetDodgeRect(parent, child, rect);
    }

    @Override
    public void onAttachedToLayoutParams(@NonNull CoordinatorLayout.LayoutParams params) {
        // Bottom dodging is only a default; dodge edges set in the layout are kept.
        if (params.dodgeInsetEdges == Gravity.NO_GRAVITY) {
            params.dodgeInsetEdges = Gravity.BOTTOM;
        }
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull View child,
                                          @NonNull View dependency) {
        // Moves the button up by the dependency's height less its downward translation, and never
        // down. A 120 px dependency at translation 0 gives -120, and one translated by 150 gives
        // 0.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        return true;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // The first layout's margin is cached so the inset is added to the base margin.
        if (cachedBottomMargin == -1) {
            cachedBottomMargin = layoutParams.bottomMargin;
        }

        WindowInsets rootWindowInsets = parent.getRootWindowInsets();
        if (!EmptyUtils.isNull(rootWindowInsets)) {
            int insetBottom = rootWindowInsets.getStableInsetBottom();
            // A 16 px base and a 48 px inset give 64 on every pass; with no root insets the margin
            // stays as it was.
            layoutParams.bottomMargin = cachedBottomMargin + insetBottom;
            parent.requestLayout();
        }
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child,
            View directTargetChild, View target, int axes, int type) {
        if (!enabled) {
            return false;
        }

        // 2 is ViewCompat.SCROLL_AXIS_VERTICAL, so only a purely vertical scroll is accepted
        // outright.
        if (2 == axes) {
            return true;
        }

        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target,
                axes, type);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target,
            int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type,
            int[] consumed) {
        if (child.isShown()) {
            // A down-scroll translates the button by its height plus bottom margin over 300 ms,
            // and an up-scroll returns it to 0. The clickable check keeps each animation from
            // restarting on every scroll event.
            if (dyConsumed > 0 && child.isClickable()) {
                child.setClickable(false);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                child.animate().translationY(child.getHeight() + layoutParams.bottomMargin).setDuration(300);
            } else if (dyConsumed < 0 && !child.isClickable()) {
                child.setClickable(true);
                child.animate().translationY(0).setDuration(300);
            }
        }
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, type, consumed);
    }

}
