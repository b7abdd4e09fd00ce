/*
 * Static helpers that start one-shot property animations on views and drawables: alpha fades and
 * uniform scaling. Each helper builds its animators, uses 300 ms unless the caller passes a
 * duration, and starts at once without returning the animator, so a caller can only react through
 * a listener. The scale helpers animate SCALE_X and SCALE_Y from the same pair of values, so
 * scaling is always uniform. scaleBounce and scale are fixed-parameter shortcuts to
 * scaleWithInterpolator.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import app.util2.EmptyUtils;

public abstract class AnimationUtils {

    /**
     * Starts at alpha 0.3 rather than 0, so on the first frame the view jumps to 30 % opacity and
     * then eases to fully opaque.
     */
    public static void fadeIn(View view, Animator.AnimatorListener animatorListener) {
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 0.3f, 1f);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeIn.addListener(animatorListener);
        fadeIn.setDuration(300L).start();
    }

    /**
     * Drawable alpha is an int from 0 to 255, so the "alpha" property is animated by name with
     * ofInt instead of View.ALPHA. An empty or absent array returns before any set is built.
     */
    public static void fadeInDrawables(Drawable... drawables) {
        if (EmptyUtils.isEmptyArray(drawables)) {
            return;
        }
        List<Animator> animators = new ArrayList<>();
        for (Drawable drawable : drawables) {
            animators.add(ObjectAnimator.ofPropertyValuesHolder(drawable, PropertyValuesHolder.ofInt("alpha", 0, 255)));
        }
        AnimatorSet animatorSet = new AnimatorSet();
        // An interpolator set on the AnimatorSet is passed down to each child animator.
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.playTogether(animators);
        animatorSet.setDuration(300L).start();
    }

    /**
     * Ends at alpha 0 but leaves visibility unchanged, so the view still takes up its space and
     * remains in the layout.
     */
    public static void fadeOut(View view, Animator.AnimatorListener animatorListener) {
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.0f);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeIn.addListener(animatorListener);
        fadeIn.setDuration(300L).start();
    }

    /** Grows the view from 80 % back to full size with a bounce. */
    public static void scaleBounce(View view) {
        scaleWithInterpolator(view, new BounceInterpolator(), 300L, 0L, 0.8f, 1f);
    }

    /**
     * The same from and to values drive both axes. For example, 1f to 0.5f halves the width and
     * the height together, linearly over 300 ms.
     */
    public static void scale(View view, float fromX, float toX) {
        scaleWithInterpolator(view, new LinearInterpolator(), 300L, 0L, fromX, toX);
    }

    /**
     * Unlike scaleWithInterpolator, the listener goes on the set, so its callbacks fire once for
     * the pair of axis animators. The start delay elapses before both axes begin.
     */
    public static void scaleWithListener(View view, float fromX, float toX, Interpolator interpolator, long duration, long startDelay, Animator.AnimatorListener animatorListener) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, fromX, toX);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, fromX, toX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(animatorListener);
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setInterpolator(interpolator);
        animatorSet.setDuration(duration);
        animatorSet.setStartDelay(startDelay);
        animatorSet.start();
    }

    /**
     * Takes any TimeInterpolator but offers no listener, so the caller cannot tell when the
     * scaling ends.
     */
    public static void scaleWithInterpolator(View view, TimeInterpolator interpolator, long duration, long startDelay, float fromX, float toX) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, fromX, toX);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, fromX, toX);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(interpolator);
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(duration);
        animatorSet.setStartDelay(startDelay);
        animatorSet.start();
    }

}
