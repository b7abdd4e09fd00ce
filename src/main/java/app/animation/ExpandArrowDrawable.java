/*
 * Builds the drawables for an expand/collapse arrow indicator. Static right and down arrows are
 * tinted with the given color and animated by sweeping their drawable level. A pair of animated
 * vector drawables, tinted with the theme's tertiary text color, play the collapse and expand
 * transitions. All four are created once in the constructor and reused: callers put the getters'
 * drawables into views, then trigger collapse, expand or the level animations on those same
 * instances.
 */
package app.animation;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;

import com.telvira.android.R;

import app.util.DrawableHelper;
import app.notes.text.ThemeUtils;

public class ExpandArrowDrawable {

    private AnimatedVectorDrawable collapsedToExpanded;
    private AnimatedVectorDrawable expandedToCollapsed;
    private Drawable rightArrow;
    private Drawable downArrow;

    public ExpandArrowDrawable(Context context) {
        // Uses the theme's colorOnPrimary attribute as the arrow tint.
        this(context, ThemeUtils.getThemeValue(context, R.attr.colorOnPrimary));
    }


    /**
     * backgroundColor tints only the right and down arrows; the animated vectors always use
     * textColorTertiary, resolved here from the theme.
     */
    public ExpandArrowDrawable(Context context, int backgroundColor) {

        rightArrow = DrawableHelper.createTintedIconDrawable(context, R.drawable.layer_list_arrow_right_rotate, backgroundColor);
        downArrow = DrawableHelper.createTintedIconDrawable(context, R.drawable.layer_list_arrow_down_rotate, backgroundColor);

        int textColorTertiary = ThemeUtils.getThemeValue(context, R.attr.textColorTertiary);
        // The cast requires the helper to return an AnimatedVectorDrawable for this resource. Any
        // other type throws ClassCastException during construction.
        collapsedToExpanded = (AnimatedVectorDrawable) DrawableHelper.createTintedIconDrawable(context, R.drawable.animated_vector_arrow_collapsed_to_expanded, textColorTertiary);
        expandedToCollapsed = (AnimatedVectorDrawable) DrawableHelper.createTintedIconDrawable(context, R.drawable.animated_vector_arrow_expanded_to_collapsed, textColorTertiary);
    }

    /**
     * Replays the vector animation on the shared instance, so it only shows where the drawable
     * from getExpandedToCollapsed is displayed.
     */
    public void collapse() {
        expandedToCollapsed.start();
    }

    public void expand() {
        collapsedToExpanded.start();
    }

    // <editor-fold defaultstate="collapsed" desc="Getters">
    public AnimatedVectorDrawable getCollapsedToExpanded() {
        return collapsedToExpanded;
    }

    public AnimatedVectorDrawable getExpandedToCollapsed() {
        return expandedToCollapsed;
    }

    public Drawable getDownArrow() {
        return downArrow;
    }

    public Drawable getRightArrow() {
        return rightArrow;
    }
    // </editor-fold>


    public void animateDownArrow(AnimatorListenerAdapter animatorListenerAdapter) {
        // 10000 is the maximum drawable level, so this sweeps the full level range in 300 ms. What
        // the drawable shows at each level depends on its resource.
        ObjectAnimator downArrowAnimator = ObjectAnimator.ofInt(downArrow, "level", 0, 10000);
        downArrowAnimator.addListener(animatorListenerAdapter);
        downArrowAnimator.setDuration(300L).start();
    }

    /**
     * Same sweep on the right arrow. The adapter receives the callbacks of this one run only.
     */
    public void animateRightArrow(AnimatorListenerAdapter animatorListenerAdapter) {
        ObjectAnimator rightArrowAnimator = ObjectAnimator.ofInt(rightArrow, "level", 0, 10000);
        rightArrowAnimator.addListener(animatorListenerAdapter);
        rightArrowAnimator.setDuration(300L).start();
    }


}
