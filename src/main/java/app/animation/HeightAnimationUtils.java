/*
 * Animates a view's layout height to collapse it to nothing or expand it to its natural height,
 * optionally playing caller-supplied animators in the same 250 ms set. Both paths use
 * heightAnimator, which rewrites layoutParams.height on each frame so the parent lays the view out
 * again step by step. collapse sets the view to GONE when the set ends; expand makes it VISIBLE
 * first and measures it to find the target height.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import app.log.AppLog;
import app.util2.EmptyUtils;

public abstract class HeightAnimationUtils {

    public static void collapse(final View source, Animator... animators) {
        List<Animator> animatorList = new ArrayList<>();
        // Starts from the current laid-out height, so a view that has not been laid out animates
        // from 0 to 0.
        animatorList.add(heightAnimator(source, source.getHeight(), 0));
        for (Animator animator : animators) {
            animatorList.add(animator);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateInterpolator());
        // After this, layoutParams.height stays at 0, which is harmless because expand always
        // restarts from 0.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                source.setVisibility(View.GONE);
            }
        });
        animatorSet.playTogether(animatorList);
        animatorSet.setDuration(250L).start();
    }

    /**
     * Returned unstarted so that callers can put it in a set. If there are no layout params, or
     * any other exception occurs, it is logged on each frame instead of thrown.
     */
    public static ValueAnimator heightAnimator(final View source, int fromHeight, int toHeight) {
        ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (!EmptyUtils.isNull(source)) {
                    try {
                        int height = (int) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = source.getLayoutParams();
                        layoutParams.height = height;
                        source.setLayoutParams(layoutParams);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
        return animator;
    }

    public static void expand(final View source, Animator... animators) {
        source.setVisibility(View.VISIBLE);
        // Measure the height of a view.
        source.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        List<Animator> animatorList = new ArrayList<>();
        // The target comes from the UNSPECIFIED measure above, which ignores the parent's width,
        // so text that wraps may measure shorter than its final layout. Height stays fixed at this
        // value afterwards rather than wrap_content.
        animatorList.add(heightAnimator(source, 0, source.getMeasuredHeight()));
        for (Animator animator : animators) {
            animatorList.add(animator);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.playTogether(animatorList);
        animatorSet.setDuration(250L).start();
    }


}
