/*
 * Starts a circular reveal on a view after a fixed one-second delay. Any exception while building
 * or starting it is logged, not thrown.
 */
package app.animation;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;

import app.log.AppLog;

public abstract class RevealAnimator {

    public static void reveal(View view, int duration, Animator.AnimatorListener animatorListener) {
        try {
            // get the center for the clipping circle
            int revealXY = view.getMeasuredWidth();
            float startRadius = 0;
            float endRadius = Math.max(revealXY, view.getMeasuredHeight());

            // The measured width is the centre's x and also its y. For a 200×120 view the circle
            // grows from (200, 200) to radius max(200, 120) = 200.
            Animator animator = ViewAnimationUtils.createCircularReveal(view, revealXY, revealXY, startRadius, endRadius);
            animator.addListener(animatorListener);
            animator.setStartDelay(1000L);
            animator.setDuration(duration).start();
        } catch (Exception e) {
            AppLog.logException(e);
        }

    }

}
