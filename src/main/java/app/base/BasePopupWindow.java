/*
 * Base popup window that dismisses on outside touch, fades in over 300 ms, takes the dialog
 * elevation and records the orientation at construction. Helpers build rounded backgrounds, find
 * or post to views in the content, blur the hosting activity on newer platform levels, and stretch
 * an already shown popup over the whole screen with dimming behind it.
 */
package app.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.transition.Fade;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.telvira.android.R;

import app.log.AppLog;
import app.notes.text.ThemeUtils;

public abstract class BasePopupWindow extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Orientation read from the resources at construction; it is not refreshed on rotation.
     */
    protected int orientation;

    public BasePopupWindow(Context context) {
        super(context);
        setOutsideTouchable(true);
        setEnterFade(300L);
        setElevation(ThemeUtils.getDimenPixelSize(R.dimen.dialog_elevation));
        orientation = (context.getResources().getConfiguration()).orientation;
    }

    public BasePopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
        setOutsideTouchable(true);
        setEnterFade(300L);
        setElevation(ThemeUtils.getDimenPixelSize(R.dimen.dialog_elevation));
        orientation = (contentView.getResources().getConfiguration()).orientation;
    }

    public GradientDrawable createRoundedDrawable(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    public <T extends View> T findContentView(int id) {
        // The return type is inferred from the caller; a mismatched type fails with
        // ClassCastException at the call site.
        return getContentView().findViewById(id);
    }

    @Override
    public void onGlobalLayout() {

    }

    public void postToContent(Runnable runnable) {
        // Needs a content view to have been set first.
        getContentView().post(runnable);
    }

    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);
    }

    public void setBackgroundColorRounded(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        // Uses the shared dialog corner radius dimension.
        gradientDrawable.setCornerRadius(ThemeUtils.getDimenPixelSize(R.dimen.dialog_radius));
        gradientDrawable.setGradientType(GradientDrawable.RECTANGLE);
        setBackgroundDrawable(gradientDrawable);
    }

    public void setBackgroundColorAndRadius(int color, int radius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(radius);
        gradientDrawable.setGradientType(GradientDrawable.RECTANGLE);
        setBackgroundDrawable(gradientDrawable);
    }


    /**
     * Fades in over the given number of milliseconds; the constructors pass 300.
     */
    public void setEnterFade(long duration) {
        Fade enterTransition = new Fade();
        enterTransition.setDuration(duration);
        enterTransition.setMode(android.transition.Fade.IN);
        setEnterTransition(enterTransition);
    }

    public void applyBlurEffect(Context context) {
        // RenderEffect exists from API 31 on, hence the SDK check; a context that is not an
        // Activity skips the blur.
        if (Build.VERSION.SDK_INT > 30 && context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            try {
                // Blurs the whole activity decor view by the dp_12 dimension on both axes,
                // clamping at the edges.
                window.getDecorView().setRenderEffect(RenderEffect.createBlurEffect(context.getResources().getDimension(R.dimen.dp_12), context.getResources().getDimension(R.dimen.dp_12), Shader.TileMode.CLAMP));
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    public void applyFullScreenLayout() {
        View contentView = getContentView();
        // For a shown popup, the content's root is the view the popup added to the window manager,
        // so its layout params are WindowManager.LayoutParams. Call this after showing; otherwise
        // the cast or updateViewLayout throws and the error is logged.
        ViewGroup rootView = (ViewGroup) contentView.getRootView();
        try {
            DisplayMetrics displayMetrics = contentView.getResources().getDisplayMetrics();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) rootView.getLayoutParams();
            params.alpha = 1;
            params.dimAmount = 0.4f;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.gravity = Gravity.CENTER;
            // Sized to the display in pixels and centred, so the popup covers the screen while
            // FLAG_DIM_BEHIND dims what lies behind.
            params.width = displayMetrics.widthPixels;
            params.height = displayMetrics.heightPixels;
            WindowManager wm = (WindowManager) contentView.getContext().getSystemService(Context.WINDOW_SERVICE);
            wm.updateViewLayout(rootView, params);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
