/*
 * Shows a short confirmation animation in a transparent popup that neither takes focus nor
 * receives touches, then closes itself. Each show method first lets PopupWindow display the
 * window, then calls startAnimation and logs any failure instead of throwing. startAnimation plays
 * the bundled animated check mark, or, when setDrawable supplied one, that drawable animated
 * through AnimationUtils. When the animation ends it waits animationDelay, dismisses, and then
 * calls the callback from setAnimationCallback. Both setters must be called before showing, since
 * startAnimation reads them at that moment.
 */
package app.popup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.telvira.android.R;

import app.animation.AnimationUtils;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;

public class DoneAnimationPopup extends PopupWindow {

    private Drawable drawable;
    private ImageView doneImage;

    /**
     * Milliseconds between the end of the animation and the automatic dismiss, passed as the
     * postDelayed delay.
     */
    private long animationDelay = 500L;
    /**
     * Optional listener that is told about the end only after the popup has dismissed. Exceptions
     * it throws are logged.
     */
    private Animatable2Compat.AnimationCallback animationCallback;

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        try {
            startAnimation();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff) {
        super.showAsDropDown(anchor, xoff, yoff);
        try {
            startAnimation();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        try {
            startAnimation();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);
        try {
            startAnimation();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public DoneAnimationPopup(Context context) {
        super(context);
        setContentView(LayoutInflater.from(context).inflate(R.layout.dialog_animate_done, null, false));
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not touchable, so touches pass to whatever lies beneath the popup while it animates.
        setTouchable(false);
        setFocusable(false);
        setOutsideTouchable(false);
        initImageView(context);
    }

    private void startAnimation() {
        // without a custom drawable, play the animated check mark; otherwise bounce the given drawable in
        if (EmptyUtils.isNull(drawable)) {
            // This local variable shadows the drawable field; inside this branch it is the freshly
            // created animated check mark.
            AnimatedVectorDrawableCompat drawable = AnimatedVectorDrawableCompat.create(getContentView().getContext(), R.drawable.animated_done);
            drawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                @Override
                public void onAnimationEnd(Drawable animatedDrawable) {
                    // Posting on doneImage delays the dismiss by animationDelay, e.g. 500 ms after
                    // the check mark finishes. Dismiss runs before the callback, so the listener
                    // sees a closed popup.
                    doneImage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                            if (EmptyUtils.isNotNull(animationCallback)) {
                                try {
                                    animationCallback.onAnimationEnd(animatedDrawable);
                                } catch (Exception e) {
                                    AppLog.logException(e);
                                }
                            }
                        }
                    }, animationDelay);
                }
            });
            doneImage.setImageDrawable(drawable);
            doneImage.setVisibility(View.VISIBLE);
            drawable.start();
        } else {
            doneImage.setImageDrawable(this.drawable);
            // A supplied drawable is tinted with the theme's colorAccent, replacing any tint it
            // carried.
            doneImage.setImageTintList(ColorStateList.valueOf(ThemeUtils.getThemeValue(doneImage.getContext(), androidx.biometric.R.attr.colorAccent)));
            doneImage.setVisibility(View.VISIBLE);
            // The drawable is passed to AnimationUtils.scaleWithListener with a bounce
            // interpolator. Its end triggers the same delayed dismiss-then-callback sequence as
            // the check mark.
            AnimationUtils.scaleWithListener(doneImage, 0, 1, new BounceInterpolator(), 1000, 0, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    doneImage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                            if (EmptyUtils.isNotNull(animationCallback)) {
                                try {
                                    // Here drawable refers to the field, the drawable set through
                                    // setDrawable.
                                    animationCallback.onAnimationEnd(drawable);
                                } catch (Exception e) {
                                    AppLog.logException(e);
                                }
                            }
                        }
                    }, animationDelay);
                }
            });
        }
    }

    private void initImageView(Context context) {
        doneImage = getContentView().findViewById(R.id.iv_done);
        // On each layout change of the image, a black drawable with alpha 0 is added to the
        // parent's overlay, sized to the parent's current width and height. Being fully
        // transparent, it draws nothing visible.
        doneImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ViewGroup root = (ViewGroup) doneImage.getParent();
                try {
                    // fully transparent black overlay covering the parent
                    Drawable overlay = new ColorDrawable(Color.BLACK);
                    overlay.setBounds(0, 0, root.getWidth(), root.getHeight());
                    overlay.setAlpha(0);
                    root.getOverlay().add(overlay);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        });
    }

    public void setAnimationCallback(Animatable2Compat.AnimationCallback callback) {
        this.animationCallback = callback;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
