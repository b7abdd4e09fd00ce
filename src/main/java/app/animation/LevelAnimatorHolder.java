/*
 * Wraps one ObjectAnimator that drives a drawable's level from 0 to 10000, for a looping effect
 * that can be started and stopped. attach must run before setDuration2, resume or stop, because
 * they all use the animator it creates. The listener can be set or replaced at any time, because
 * the adapter reads the field on each callback.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;

import app.log.AppLog;
import app.util2.EmptyUtils;

public class LevelAnimatorHolder {

    private ObjectAnimator levelAnimator;
    private Drawable drawable;
    private Animator.AnimatorListener listener;

    public void attach(Drawable drawable) {
        this.drawable = drawable;
        levelAnimator = ObjectAnimator.ofInt(drawable, "level", 0, 10000);
        // Each sweep takes one second by default. Every forwarded callback skips a null listener
        // and logs an exception thrown by the listener, so the exception does not reach the
        // animation framework.
        levelAnimator.setDuration(1000L).addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!EmptyUtils.isNull(listener)) {
                    try {
                        listener.onAnimationEnd(animation);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                if (!EmptyUtils.isNull(listener)) {
                    try {
                        listener.onAnimationRepeat(animation);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (!EmptyUtils.isNull(listener)) {
                    try {
                        listener.onAnimationStart(animation);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
    }

    public void setListener(Animator.AnimatorListener listener) {
        this.listener = listener;
    }

    public void setDuration2(long duration) {
        levelAnimator.setDuration(duration);
    }

    /**
     * A paused animator is restarted with start; an animator that is already running is left
     * alone, so repeated calls are harmless.
     */
    public void resume() {
        if (levelAnimator.isPaused()) {
            levelAnimator.start();
        } else if (!levelAnimator.isStarted()) {
            /**
             * Repeat until stopped.
             */
            levelAnimator.setRepeatCount(ValueAnimator.INFINITE);
            // Infinite repeat is set again on every fresh start because stop resets the repeat
            // count to 0.
            levelAnimator.start();
        }
    }

    /**
     * The repeat count is cleared first so that end finishes the current run at level 10000
     * instead of looping on.
     */
    public void stop() {
        levelAnimator.setRepeatCount(0);
        levelAnimator.end();
    }

}
