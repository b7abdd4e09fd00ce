/*
 * Performs a two-stage 3D flip that swaps two views at the midpoint. flip rotates animatedView
 * from angles[0] to angles[1] with acceleration. When that ends, a FlipRunnable posted to the view
 * hides hiddenView, shows shownView, and rotates from angles[2] to angles[3] with deceleration.
 * The class is a lazily created singleton that keeps no per-flip state.
 */
package app.animation;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import app.util2.EmptyUtils;

public class FlipAnimator {

    private static FlipAnimator instance;

    private FlipAnimator() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public final static synchronized FlipAnimator getInstance() {
        if (EmptyUtils.isNull(instance)) {
            instance = new FlipAnimator();
        }
        return instance;
    }

    /**
     * angles needs at least four entries. The pivot is the view's centre from its current size, so
     * an unlaid-out view of size 0 pivots at (0, 0). With reverse set to true, the first half
     * moves away in depth from 0 to 310.
     */
    public void flip(final View animatedView, final View hiddenView, final View shownView, final float[] angles) {
        Rotate3dAnimation rotateAnim = new Rotate3dAnimation(angles[0], angles[1], animatedView.getWidth() / 2.0f, animatedView.getHeight() / 2.0f, 310.0f, true);
        rotateAnim.setInterpolator(new AccelerateInterpolator());
        rotateAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Posting runs the second half on a later pass of the view's message queue, rather
                // than starting a new animation from inside the end callback.
                animatedView.post(new FlipRunnable(animatedView, hiddenView, shownView, new float[]{angles[2], angles[3]}));
            }
        });
        rotateAnim.setDuration(300L);
        animatedView.startAnimation(rotateAnim);
    }

    private class FlipRunnable implements Runnable {

        private float[] angles;
        private View animatedView;
        private View hiddenView;
        private View shownView;

        public FlipRunnable(View animatedView, View hiddenView, View shownView, float[] angles) {
            this.animatedView = animatedView;
            this.hiddenView = hiddenView;
            this.shownView = shownView;
            this.angles = angles;
        }

        public void run() {
            hiddenView.setVisibility(View.GONE);
            shownView.setVisibility(View.VISIBLE);

            // reverse is false, so depth returns from 310 to 0 as the view turns back to face the
            // user.
            Rotate3dAnimation rotateAnim = new Rotate3dAnimation(angles[0], angles[1], animatedView.getWidth() / 2.0f, animatedView.getHeight() / 2.0f, 310.0f, false);
            rotateAnim.setInterpolator(new DecelerateInterpolator());
            rotateAnim.setDuration(300L);
            animatedView.startAnimation(rotateAnim);
        }
    }

}
