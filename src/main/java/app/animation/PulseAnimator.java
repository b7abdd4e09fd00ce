/*
 * Fades a Drawable's or View's alpha down and back up as one pulse. playPulse builds two opposite
 * alpha animators and chains them in the set with play(low).after(high), so the fade-down named
 * high runs first, then the fade-up. A target of any other type adds no animators.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.drawable.Drawable;
import android.view.View;

public class PulseAnimator {

    private Object target;
    /**
     * Created once per instance and shared by every playPulse call.
     */
    private AnimatorSet animatorSet = new AnimatorSet();

    public PulseAnimator(Object target) {
        this.target = target;
    }

    public void playPulse(long duration) {
        if (target instanceof Drawable) {
            // Drawable alpha is an int from 0 to 255; 25 is about 10 %, matching the 0.10 used for
            // views.
            ObjectAnimator pulseLowAnimator = ObjectAnimator.ofPropertyValuesHolder((Drawable) target, PropertyValuesHolder.ofInt("alpha", 25, 255));
            ObjectAnimator pulseHighAnimator = ObjectAnimator.ofPropertyValuesHolder((Drawable) target, PropertyValuesHolder.ofInt("alpha", 255, 25));
            animatorSet.play(pulseLowAnimator).after(pulseHighAnimator);
        } else if (target instanceof View) {
            ObjectAnimator pulseLowAnimator = ObjectAnimator.ofFloat((View) target, View.ALPHA, 0.10f, 1.0f);
            ObjectAnimator pulseHighAnimator = ObjectAnimator.ofFloat((View) target, View.ALPHA, 1.0f, 0.10f);
            animatorSet.play(pulseLowAnimator).after(pulseHighAnimator);
        }

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        // The set's duration applies to each child, so a pulse takes twice the value: 500 gives a
        // 1000 ms pulse.
        animatorSet.setDuration(duration).start();
    }

}
