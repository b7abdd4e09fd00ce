/*
 * Restyles a Material bottom-sheet dialog into a full-screen, transparent, bottom-anchored window.
 * The sheet gets rounded corners, inset-aware padding, side margins that depend on screen size and
 * a configurable half-expanded ratio. applyWindowStyle does that work; it runs from
 * onAttachedToWindow, and again, posted to the decor view, whenever the global layout listener
 * sees the orientation differ from the stored value. onStart registers that listener and opens the
 * sheet half-expanded, and onStop removes it, so the listener is active only while the dialog is
 * started. The remaining methods are helpers for subclasses: resources, posting, sheet state,
 * messages, activity launch and padding.
 */
package app.base;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import app.log.AppLog;
import app.notes.text.FontManager;
import app.notes.text.ThemeManager;
import app.notes.text.ThemeUtils;
import app.util.BackgroundHelper;
import app.util.DeviceUtils;
import app.util2.EmptyUtils;

public abstract class BaseBottomSheetDialog extends BottomSheetDialog {
  /**
   * Static, so it holds the runtime class name of whichever dialog, of any subclass, ran onCreate
   * most recently.
   */
  public static String className;

  protected Context context;
  /**
   * Read only inside applyWindowStyle, so a new ratio takes effect at the next attach or
   * orientation change, not immediately.
   */
  protected float halfExpandedRatio = 0.75f;

  /**
   * Both insets are captured in applyWindowStyle and read later by the slide callback to size the
   * sheet's padding.
   */
  protected int stableInsetBottom;
  protected int stableInsetTop;

  /**
   * Last orientation seen; onCreate sets the baseline so the first layout passes do not trigger a
   * restyle.
   */
  protected int orientation;
  /**
   * Runs on every layout pass of the decor view but acts only when the orientation value changed,
   * e.g. portrait (1) to landscape (2), then stores the new value so later passes with the same
   * orientation do nothing.
   */
  protected ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
    @Override
    public void onGlobalLayout() {
        int currentOrientation = getResources().getConfiguration().orientation;
        if (orientation != currentOrientation) {
            orientation = currentOrientation;
            // The restyle is posted instead of run inline so layout parameters are not changed
            // inside the layout callback, and any exception it throws is logged rather than
            // crashing.
            post(new Runnable() {
              @Override
              public void run() {
                  try {
                      applyWindowStyle();
                  } catch (Exception e) {
                    AppLog.logException(e);
                  }
              }
            });
        }
    }
  };

  /**
   * Both methods have empty bodies, so this object reacts to nothing unless a subclass replaces
   * it.
   */
  protected ComponentCallbacks componentCallbacks = new ComponentCallbacks() {
    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onLowMemory() {
    }
  };

  public BaseBottomSheetDialog(Context context) {
    this(context, ThemeManager.getThemeId());
  }

  public BaseBottomSheetDialog(Context context, int theme) {
    super(context, theme);
    this.context = context;
    // Touches outside the sheet do not dismiss it, while cancelling with back stays enabled.
    setCanceledOnTouchOutside(false);
    setCancelable(true);
  }

  /**
   * Must run after the decor view is attached, because getRootWindowInsets returns null before
   * that; this is why both callers catch exceptions.
   */
  private void applyWindowStyle() {
      Window window = getWindow();
      // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for the transparent status and navigation
      // bar colours set below to take effect; -1 is MATCH_PARENT for both dimensions.
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setLayout(-1, -1);
      window.setBackgroundDrawable(new ColorDrawable(0));
      window.setStatusBarColor(0);
      window.setNavigationBarColor(0);
      window.setGravity(Gravity.BOTTOM);
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.windowAnimations = R.style.DialogSlideAnimation;
      attributes.alpha = 1.0f;
      attributes.dimAmount = 0.4f;
      window.setAttributes(attributes);
      WindowInsets windowInsets = window.getDecorView().getRootWindowInsets();
      stableInsetTop = windowInsets.getStableInsetTop();
      stableInsetBottom = windowInsets.getStableInsetBottom();
      FrameLayout bottomSheetLayout = (FrameLayout) findViewById(R.id.design_bottom_sheet);
      // Bottom padding equals the stable bottom inset so sheet content stays above the navigation
      // bar, since the ancestors are told below not to apply insets themselves.
      bottomSheetLayout.setPadding(bottomSheetLayout.getPaddingLeft(), bottomSheetLayout.getPaddingTop(), bottomSheetLayout.getPaddingRight(), stableInsetBottom);
      bottomSheetLayout.setBackgroundResource(R.drawable.shape_bottom_sheet);
      View parentView = bottomSheetLayout;
      // Clearing fitsSystemWindows on every ancestor keeps them from adding their own inset
      // padding on top of the manual padding set here.
      while (parentView.getParent() instanceof View) {
          parentView = (View) parentView.getParent();
          parentView.setFitsSystemWindows(false);
      }
      final int radius = ThemeUtils.getDimenPixelSize(R.dimen.dp_24);
      double screenSize = DeviceUtils.getScreenSize(context);
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bottomSheetLayout.getLayoutParams();
      // The sheet is taller than the display by both insets plus the corner radius; e.g. insets of
      // 63 and 126, a display of 2200 and a radius of 72 give 2461 px.
      layoutParams.height = stableInsetTop + getResources().getDisplayMetrics().heightPixels + stableInsetBottom + radius;
      // Side margins grow with the value from DeviceUtils.getScreenSize. Above 9 gives 200 dp for
      // tablets or 100 dp otherwise, above 7 gives 100 or 50, and anything else gives 100 or 0.
      // For example, 8.0 on a non-tablet gives 50 dp on each side.
      if (screenSize > 9) {
          if (DeviceUtils.isTablet(context)) {
              layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.dp_200));
              layoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.dp_200));
          } else {
              layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.dp_100));
              layoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.dp_100));
          }
      } else if (screenSize > 7) {
          if (DeviceUtils.isTablet(context)) {
              layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.dp_100));
              layoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.dp_100));
          } else {
              layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.dp_50));
              layoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.dp_50));
          }
      } else {
          if (DeviceUtils.isTablet(context)) {
              layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.dp_100));
              layoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.dp_100));
          } else {
              layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.dp_0));
              layoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.dp_0));
          }
      }
      bottomSheetLayout.setLayoutParams(layoutParams);
      // Rounds all four corners of the sheet's first child by clipping it to an outline built from
      // the view's own width and height whenever the outline is queried.
      View childAt = bottomSheetLayout.getChildAt(0);
      childAt.setClipToOutline(true);
      childAt.setOutlineProvider(new ViewOutlineProvider() {
          @Override
          public void getOutline(View view, Outline outline) {
              outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
          }
      });
      BottomSheetBehavior behaviorSheet = BottomSheetBehavior.from(bottomSheetLayout);
      behaviorSheet.setHalfExpandedRatio(halfExpandedRatio);
      // Each call adds another callback, so after orientation changes several callbacks apply the
      // same padding.
      behaviorSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
          @Override
          public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            // Top padding grows with the upward slide, e.g. offset 0.5 with an 80 px top inset
            // gives 40 px; offsets of zero or below, seen while collapsing or hiding, leave the
            // padding untouched.
            if (slideOffset > 0) {
              int padding = (int)(slideOffset * BaseBottomSheetDialog.this.stableInsetTop);
              bottomSheet.setPaddingRelative(bottomSheet.getPaddingLeft(), padding, bottomSheet.getPaddingRight(), BaseBottomSheetDialog.this.stableInsetBottom);
            }
          }

          @Override
          public void onStateChanged(@NonNull View bottomSheet, int newState) {
          }
      });
  }

  /**
   * Makes the list background transparent when EmptyUtils.isEmptyArray rejects the adapter or the
   * adapter has zero items; getItemCount is reached only when the first check passes.
   */
  public void updateEmptyState(RecyclerView recyclerView) {
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    BackgroundHelper.applyTransparentBackground(recyclerView, EmptyUtils.isEmptyArray(adapter) || adapter.getItemCount() == 0);
  }

  /**
   * Falls back to getContext() when the context field is reported missing, which covers calls made
   * before the constructor assigns it.
   */
  public Resources getResources() {
    if (EmptyUtils.isNull(context)) {
      context = getContext();
    }
    return context.getResources();
  }

  public String getString2(int resId) {
    return getResources().getString(resId);
  }

  /**
   * Zero-delay post onto the decor view's message queue, sharing the error handling of
   * postDelayed3.
   */
  public void post(Runnable runnable) {
    postDelayed3(runnable, 0);
  }

  /**
   * If there is no window or decor view, the exception is logged and the runnable is dropped
   * rather than run.
   */
  public void postDelayed3(Runnable runnable, long delayMillis) {
    try {
      getWindow().getDecorView().postDelayed(runnable, delayMillis);
    } catch (Exception e) {
      AppLog.logException(e);
    }
  }

  /**
   * Only stores the value; applyWindowStyle is what hands it to the behavior.
   */
  public void setHalfExpandedRatio(float halfExpandedRatio) {
    this.halfExpandedRatio = halfExpandedRatio;
  }

  /**
   * Looks the sheet up again on each call; a missing sheet or a state the behavior rejects is
   * logged instead of thrown.
   */
  public void setBottomSheetState(int state) {
    try {
      FrameLayout bottomSheetLayout = (FrameLayout) findViewById(R.id.design_bottom_sheet);
      BottomSheetBehavior behaviorSheet = BottomSheetBehavior.from(bottomSheetLayout);
      behaviorSheet.setState(state);
    } catch (Exception e) {
      AppLog.logException(e);
    }
  }

  /**
   * Null or empty messages are ignored. Without a coordinator_layout view, the message falls back
   * to a long Toast on the application context. Otherwise a long Snackbar gets the theme's
   * colorPrimary background, colorOnPrimary text, unlimited lines and a pixel text size from
   * FontManager.
   */
  public void showMessage(CharSequence message) {
    if (!TextUtils.isEmpty(message)) {
      View target = findViewById(R.id.coordinator_layout);
      if (EmptyUtils.isNull(target)) {
        Toast.makeText(BaseApplication.getInstance(), message, Toast.LENGTH_LONG).show();
      } else {
        int color = ThemeUtils.getThemeValue(context, R.attr.colorOnPrimary);
        Snackbar snackbar = Snackbar.make(target, message, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(color);
        View view = snackbar.getView();
        view.setBackgroundColor(ThemeUtils.getThemeValue(context, R.attr.colorPrimary));
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setTextColor(color);
        textView.setMaxLines(Integer.MAX_VALUE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontManager.getDimension(context, R.attr.font_button));
        snackbar.show();
      }
    }
  }

  /**
   * Launch failures, such as no activity matching the intent, are logged instead of propagating to
   * the caller.
   */
  public void startActivitySafely(Intent intent) {
    if (EmptyUtils.isNull(context)) {
      context = getContext();
    }
    try {
      context.startActivity(intent);
    } catch (Exception e) {
      AppLog.logException(e);
    }
  }

  /**
   * Skips the update, and the layout request it would trigger, when all four values already match
   * the view's current left, top, right and bottom padding.
   */
  public void setPaddingIfChanged(View view, int start, int top, int end, int bottom) {
    if (view.getPaddingLeft() != start
      || view.getPaddingTop() != top
      || view.getPaddingRight() != end
      || view.getPaddingBottom() != bottom) {
      view.setPaddingRelative(start, top, end, bottom);
      view.requestLayout();
    }
  }

  /**
   * First styling pass, made here because the window insets exist only once the dialog is
   * attached.
   */
  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    try {
        applyWindowStyle();
     } catch (Exception e) {
        AppLog.logException(e);
     }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Records the baseline orientation that the global layout listener compares against.
      this.orientation = getResources().getConfiguration().orientation;
      className = getClass().getName();
  }

  @Override
  protected void onStart() {
    super.onStart();
    try {
        // Registered on each start and removed in onStop, so restarting the dialog does not stack
        // listeners.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    } catch (Exception e) {
        AppLog.logException(e);
    }
    // Every start reopens the sheet half-expanded, at the ratio applied by applyWindowStyle.
    getBehavior().setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
  }

  @Override
  protected void onStop() {
    super.onStop();
    try {
      getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
    } catch (Exception e) {
        AppLog.logException(e);
    }
  }
}
