/*
 * Base dialog fragment that shows its view in a non-cancelable translucent dialog, sizes the
 * window to fractions of the display and wraps the view in a rounded, inset surface background.
 * onCreate records the context and class name, onCreateDialog builds the dialog from that context,
 * onViewCreated sets the background, and onStart applies the fade animation, gravity,
 * transparency, dimming and the width and height ratios. After a configuration change the window
 * is resized once the view lays out again. An optional dismiss listener runs after the fragment's
 * own dismiss handling.
 */
package app.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;

import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;
import org.greenrobot.eventbus.EventBus;

public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Static, so it holds the simple name of whichever subclass ran onCreate last, shared across
     * all instances.
     */
    public static String className;
    /**
     * Set in onCreate; onCreateDialog and applyInsetBackground both rely on it.
     */
    protected Context context;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Fractions of the display width and height given to the window; 1.0 fills that dimension.
     */
    protected float widthRatio = 1.0F;
    protected float heightRatio = 1.0F;
    protected int gravity = Gravity.CENTER;


    public GradientDrawable createRoundedDrawable(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setGradientType(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    public void notifyActivityShown() {
        // Skipped when not added, since then there is no host activity to notify.
        if (isAdded()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof ExtendedActivity) {
                ((ExtendedActivity) activity).notifyShown();
            }
        }
    }

    public void postEvent(Object object) {
        try {
            EventBus.getDefault().post(object);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void applyInsetBackground(View view) {
        int refElevation = getResources().getDimensionPixelSize(R.dimen.dialog_elevation);
        int surfaceColor = ThemeUtils.getThemeValue(context, R.attr.colorSurface);
        int dialogRadius = getResources().getDimensionPixelSize(R.dimen.dialog_radius);
        int orientation = getResources().getConfiguration().orientation;
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // In landscape each side inset is half the gap between the display's sides, so
            // 2400x1080 gives 660 per side; portrait uses 3*(refElevation/2) with integer division
            // first, so a refElevation of 8 gives 12.
            int del = Math.abs(displayMetrics.widthPixels - displayMetrics.heightPixels);
            view.setBackground(new InsetDrawable(createRoundedDrawable(surfaceColor, dialogRadius), del / 2, 2 * refElevation, del / 2, 2 * refElevation));
        } else {
            view.setBackground(new InsetDrawable(createRoundedDrawable(surfaceColor, dialogRadius), 3 * (refElevation / 2), 2 * refElevation, 3 * (refElevation / 2), 4 * refElevation));
        }
        ViewCompat.setElevation(view, refElevation);
    }

    /**
     * Takes effect at the next onStart or configuration change.
     */
    public void setHeightRatio(float heightRatio) {
        this.heightRatio = heightRatio;
    }

    /**
     * Holds one listener; a later call replaces it, and null turns it off.
     */
    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void notifyActivityHidden() {
        if (isAdded()) {
            FragmentActivity activity = getActivity();
            if (activity instanceof ExtendedActivity) {
                ((ExtendedActivity) activity).notifyHidden();
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final View contentView = getView();
        // Waits for the view's next layout so the window is sized from display metrics read after
        // the new configuration applies; the listener removes itself, so it runs once per change.
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                contentView.removeOnLayoutChangeListener(this);
                Window window = getDialog().getWindow();
                DisplayMetrics dm = new DisplayMetrics();
                window.getWindowManager().getDefaultDisplay().getMetrics(dm);
                WindowManager.LayoutParams params = window.getAttributes();
                // Truncated to int: a 1080-pixel width with a widthRatio of 0.9 gives 972.
                params.width = (int) (dm.widthPixels * widthRatio);
                params.height = (int) (dm.heightPixels * heightRatio);
                window.setAttributes(params);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        className = getClass().getSimpleName();
        context = getContext();
        // Back presses and outside taps do not dismiss; onCreateDialog repeats this on the dialog
        // itself.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Built from the context captured in onCreate, using the translucent style.
        Dialog dialog = new Dialog(context, R.style.DialogTranslucent);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The listener runs after super's dismiss handling, and its exceptions are logged so they
        // don't escape the dismiss.
        super.onDismiss(dialog);
        if (!EmptyUtils.isNull(dismissListener)) {
            try {
                dismissListener.onDismiss(dialog);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            Window window = getDialog().getWindow();
            window.setWindowAnimations(R.style.DialogFadeAnimation);
            // Transparent, so only the inset drawable from applyInsetBackground shows.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(gravity);
            DisplayMetrics dm = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(dm);
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = 1;
            params.dimAmount = 0.4f;
            // Same ratio sizing as after a configuration change; with the default ratios the
            // window covers the whole display.
            params.width = (int) (dm.widthPixels * widthRatio);
            params.height = (int) (dm.heightPixels * heightRatio);
            window.setAttributes(params);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the rounded inset background on the root view as soon as it exists.
        applyInsetBackground(view);
    }
}
