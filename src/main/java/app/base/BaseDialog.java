/*
 * Base dialog that wraps its content view in a rounded, inset surface background whose margins
 * depend on screen size and orientation, inside a window that spans the full width. The view
 * passed to the setContentView overrides gets an id made in onCreate, and its colour is kept. When
 * orientation changes, the global-layout listener (added in onStart, removed in onStop) or the
 * configuration callback finds that view again and rebuilds the inset. onStart applies gravity, a
 * transparent window background, dimming and the keyboard flag from the stored fields, so those
 * setters must run before the dialog starts. Helpers post to the decor view, post EventBus events
 * and start activities, logging exceptions instead of throwing them.
 */
package app.base;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;

import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util.BackgroundHelper;
import app.util2.EmptyUtils;
import org.greenrobot.eventbus.EventBus;

public abstract class BaseDialog extends AppCompatDialog {

    protected Context context;
    protected CharSequence subtitle;
    protected boolean focusable;
    /**
     * Last orientation seen, as a Configuration.ORIENTATION_* value; it is set in onCreate,
     * updated by both orientation handlers, and chooses the inset branch in applyInsetBackground.
     */
    protected int orientation;
    protected int gravity = Gravity.CENTER;
    /**
     * Generated in onCreate and given to the content view, so the orientation handlers can find
     * that view with findViewById.
     */
    protected int contentViewId;
    /**
     * Background colour last passed to setContentViewWithColor, reused when the inset is rebuilt
     * after rotation.
     */
    protected int surfaceColor;
    protected CharSequence title;


    public BaseDialog(@NonNull Context context) {
        this(context, R.style.DialogTranslucent);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Inflated with no parent, so the layout_* attributes on the XML root are not applied; the
        // view then takes the same path as setContentView(View).
        View view = LayoutInflater.from(context).inflate(layoutResID, null);
        setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        // The theme's colorSurface becomes the background colour.
        setContentViewWithColor(view, ThemeUtils.getThemeValue(context, R.attr.colorSurface));
    }

    public void updateEmptyState(RecyclerView recyclerView) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // Passes true when EmptyUtils.isEmptyArray reports the adapter empty or it has zero items,
        // false otherwise; the || short-circuits, so getItemCount is only asked when the first
        // check is false.
        BackgroundHelper.applyTransparentBackground(recyclerView, EmptyUtils.isEmptyArray(adapter) || adapter.getItemCount() == 0);
    }

    public GradientDrawable createRoundedDrawable(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    public GradientDrawable createRoundedDrawableWithRadii(int color, float[] radii) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.RECTANGLE);
        drawable.setCornerRadii(radii);
        drawable.setColor(color);
        return drawable;
    }


    public Resources getResourcesSafely() {
        // Falls back to getContext() when the field is null and stores the result, so later calls
        // skip the fallback.
        if (EmptyUtils.isNull(context)) {
            context = getContext();
        }
        return context.getResources();
    }

    public String getStringById(int id) {
        return getResourcesSafely().getString(id);
    }

    public void postToDecor(Runnable runnable) {
        postDelayedToDecor(runnable, 0);
    }

    public void postDelayedToDecor(Runnable runnable, long delayMillis) {
        try {
            // An exception while reaching the window or decor view is logged instead of thrown,
            // and the runnable is then not queued.
            getWindow().getDecorView().postDelayed(runnable, delayMillis);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void postEvent(Object object) {
        try {
            EventBus.getDefault().post(object);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void applyInsetBackground(View view, int bgColor) {
        int refElevation = getResourcesSafely().getDimensionPixelSize(R.dimen.dialog_elevation);
        int dialogRadius = getResourcesSafely().getDimensionPixelSize(R.dimen.dialog_radius);
        // Only the size bucket is kept, so large and xlarge both compare as at least
        // SCREENLAYOUT_SIZE_LARGE.
        int screenLayout = (getResourcesSafely().getConfiguration()).screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // If screen is large or xlarge.
        if (Configuration.SCREENLAYOUT_SIZE_LARGE <= screenLayout) {
            DisplayMetrics displayMetrics = getResourcesSafely().getDisplayMetrics();
            // The gap between the screen's long and short side drives the side insets, keeping the
            // card narrower than the full-width window; for example 2560x1600 gives del 960, so
            // landscape insets are 2*960/3 = 640 per side and portrait insets 960/3 = 320.
            int del = Math.abs(displayMetrics.widthPixels - displayMetrics.heightPixels);
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                view.setBackground(new InsetDrawable(createRoundedDrawable(bgColor, dialogRadius), (2 * del) / 3, 4 * refElevation, (2 * del) / 3, 6 * refElevation));
            } else {
                view.setBackground(new InsetDrawable(createRoundedDrawable(bgColor, dialogRadius), del / 3, 6 * refElevation, del / 3, 6 * refElevation));
            }
        } else {
            if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
                DisplayMetrics displayMetrics = getResourcesSafely().getDisplayMetrics();
                int del = Math.abs(displayMetrics.widthPixels - displayMetrics.heightPixels);
                // On a smaller screen in landscape each side takes half the gap: 2400x1080 gives
                // del 1320 and insets of 660 left and right, so the card is as wide as the screen
                // is tall.
                view.setBackground(new InsetDrawable(createRoundedDrawable(bgColor, dialogRadius), del / 2, refElevation, del / 2, 2 * refElevation));
            } else {
                // Integer division runs before the multiply: a refElevation of 5 gives side insets
                // of 3*2 = 6, not 7, with top 10 and bottom 20.
                view.setBackground(new InsetDrawable(createRoundedDrawable(bgColor, dialogRadius), 3 * (refElevation / 2), 2 * refElevation, 3 * (refElevation / 2), 4 * refElevation));
            }
        }
        ViewCompat.setElevation(view, refElevation);
    }

    public void setContentViewWithColor(View view, int bgColor) {
        // Calls super directly, because this class's setContentView(View) leads back here and
        // would recurse.
        super.setContentView(view);
        // Needs onCreate to have run first; before that contentViewId is still 0, and the
        // orientation handlers look the view up by the id generated later.
        view.setId(contentViewId);
        surfaceColor = bgColor;
        applyInsetBackground(view, bgColor);
    }

    /**
     * Read only in onStart, so a change takes effect the next time the dialog starts.
     */
    public void setFocusable2(boolean focusable) {
        this.focusable = focusable;
    }

    /**
     * Applied to the window in onStart only.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Only stores the title for subclasses; super is not called, so the window title stays
        // unset.
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void startActivitySafely(Intent intent) {
        if (EmptyUtils.isNull(context)) {
            context = getContext();
        }
        try {
            // Failures such as ActivityNotFoundException are logged rather than thrown.
            context.startActivity(intent);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // View.generateViewId gives an id that won't clash with ids from resources.
        contentViewId = View.generateViewId();
        // Baseline for the orientation handlers, which act only when the current orientation
        // differs from this value.
        orientation = getResourcesSafely().getConfiguration().orientation;
    }

    /**
     * Reads the orientation from the context's resources rather than from newConfig. When it
     * differs, it stores the new value and posts the inset rebuild to the decor view, so the
     * rebuild runs after the current message instead of inside the callback.
     */
    protected ComponentCallbacks configChangeCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(@NonNull Configuration newConfig) {
            // Re-apply the inset background once the orientation has changed.
            int newOrientation = context.getResources().getConfiguration().orientation;
            if (orientation != newOrientation) {
                orientation = newOrientation;
                postDelayedToDecor(new Runnable() {
                    @Override
                    public void run() {
                        View dialogView = findViewById(contentViewId);
                        applyInsetBackground(dialogView, surfaceColor);
                    }
                }, 0);
            }
        }

        @Override
        public void onLowMemory() {

        }
    };

    /**
     * Fires on every global layout pass of the decor view, which happens often; the orientation
     * comparison limits the inset rebuild to passes where orientation actually changed.
     */
    protected ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int newOrientation = context.getResources().getConfiguration().orientation;
            if (orientation != newOrientation) {
                orientation = newOrientation;
                postToDecor(new Runnable() {
                    @Override
                    public void run() {
                        // Looked up when the runnable runs rather than captured earlier, so it
                        // uses whichever view carries contentViewId at that moment.
                        View dialogView = findViewById(contentViewId);
                        applyInsetBackground(dialogView, surfaceColor);
                    }
                });
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        try {
            Window window = getWindow();
            // Added on each start and removed in onStop, so showing the dialog again does not
            // stack listeners.
            window.getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            window.setGravity(gravity);
            // A transparent window background leaves only the rounded inset drawable on the
            // content view visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The window spans the full width, and the side insets of the background form the
            // visible margins.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // With focusable true the flag is cleared so the dialog can use the soft keyboard;
            // otherwise it is set, which for a focusable window stops it from interacting with the
            // input method.
            if (focusable) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            } else {
                window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            }
            WindowManager.LayoutParams params = window.getAttributes();
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.alpha = 1.f;
            // Dims what lies behind the window by 0.4 on the platform's 0 to 1 scale.
            params.dimAmount = 0.4f;
            window.setAttributes(params);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Pairs with the add in onStart; any exception here is logged.
            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
