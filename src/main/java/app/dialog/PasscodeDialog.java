/*
 * Shows a full-screen, non-cancelable passcode pad. A three-column keypad in a RecyclerView feeds
 * onKeyPressed, which records up to four digits in a list and redraws one of four dot views for
 * each entry or deletion. Checking the digits is left to the holder of the dialog: it exposes them
 * through getDigits and getMode and reports taps through the close and confirm listeners. The
 * layout is recomputed on view creation and on each configuration change while started. It
 * switches keypad direction and padding by orientation and screen size, and can replace the
 * background with a blurred snapshot of the host activity.
 */
package app.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.google.android.flexbox.AlignContent;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayout;

import app.adapter.PasscodeAdapter;
import app.base.BaseDialogFragment;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util.BitmapHelper;
import app.util.DeviceUtils;
import app.util.DrawableHelper;
import app.util.ViewHelper;
import app.util2.EmptyUtils;
import app.settings.AppSettings;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.model.KeyInput;

import java.util.LinkedList;

public class PasscodeDialog extends BaseDialogFragment implements BaseListAdapter.OnItemClickListener {

    private View.OnClickListener closeListener, confirmListener;
    protected FlexboxLayout flexboxLayout;
    protected ImageView closeButton;
    protected LinearLayout passcodeLayout;
    /**
     * Entered digits in order, never more than four; the dots in passcodeLayout at indices below
     * its size are drawn filled.
     */
    protected LinkedList<Integer> digits = new LinkedList<>();
    /**
     * mode defaults to 1, in which the confirm key does nothing and the description keeps its
     * layout text; dotColor is set in onAttach, before onCreateView uses it.
     */
    protected int mode = 1, dotColor;
    protected PasscodeAdapter passcodeAdapter;
    protected RecyclerView recyclerView;
    protected TextView descriptionView, titleView;

    /**
     * Registered in onStart and removed in onStop, so the layout follows rotation only while the
     * dialog is started.
     */
    private ComponentCallbacks configCallbacks = new ComponentCallbacks() {

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // The fragment root is passed so that a blurred background, if enabled, is applied to
            // it again.
            View root = getView();
            updateLayout(root);
        }

        @Override
        public void onLowMemory() {

        }
    };

    public void setCloseListener(View.OnClickListener listener) {
        this.closeListener = listener;
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    /**
     * Draws a hollow or filled circle of 10 dp with a 1.5 dp stroke, then pops it in by scaling
     * both axes from 0.6 to 1.0 over 750 ms with an overshoot, which briefly grows the dot past
     * full size.
     */
    public void drawDot(ImageView imageView, int color, Paint.Style style) {
        try {
            Drawable drawable;
            ShapeDrawable oval = new ShapeDrawable(new OvalShape());
            oval.setIntrinsicWidth(getResources().getDimensionPixelSize(R.dimen.dp_10));
            oval.setIntrinsicHeight(getResources().getDimensionPixelSize(R.dimen.dp_10));
            drawable = oval;
            Paint paint = oval.getPaint();
            paint.setStyle(style);
            paint.setColor(color);
            paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.dp_1) * 1.5f);
            imageView.setImageDrawable(drawable);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
            		ObjectAnimator.ofFloat(imageView, ImageView.SCALE_X, 0.6f, 1.0f), 
            		ObjectAnimator.ofFloat(imageView, ImageView.SCALE_Y, 0.6f, 1.0f));
             animatorSet.setInterpolator(new OvershootInterpolator(2.0f));
             animatorSet.setDuration(750);
             animatorSet.start(); 
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Works only after onCreateView has assigned descriptionView.
     */
    public void setDescription(String description) {
        this.descriptionView.setText(description);
    }

    public void onCancelClick(View v) {

    }

    @Override
    public void onItemClick(View view, Object object) {
        // Each adapter item carries a KeyInput, which is passed on together with the clicked view.
        onKeyPressed(view, (KeyInput) object);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // Translucent system bars and no layout limits let the window, sized to match the
            // screen, draw under the status and navigation bars.
            Window window = getDialog().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

            View decorView = window.getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);

            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
            window.setAttributes(attributes);
        } catch (Exception ex) {
            AppLog.logException(ex);
        } finally {
            // Runs in finally so the four empty dots are built even when window setup throws; it
            // relies on passcodeLayout from onCreateView, which runs before this callback.
            resetDots();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Theme text color at alpha 200 of 255, shared by the dots and the website label.
        this.dotColor = ThemeUtils.getThemeColorWithAlpha(context, 200, R.attr.textColorPrimary);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps cannot close the dialog, which leaves closing to the close
        // listener.
        setCancelable(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_passcode, container, false);
        root.setBackgroundColor(ThemeUtils.getThemeValue(context, R.attr.colorSurface));
        this.titleView = root.findViewById(R.id.tv_title);
        this.titleView.setCompoundDrawablesRelative(DrawableHelper.createIconDrawable(context, R.drawable.ic_logo), null, null, null);
        this.titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.dp_12));
        this.closeButton = root.findViewById(R.id.iv_primary_button);
        this.closeButton.setImageResource(R.drawable.ic_dismiss);
        this.closeButton.setVisibility(View.VISIBLE);
        this.closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a listener the close button does nothing.
                if (EmptyUtils.isNotNull(closeListener)) {
                    closeListener.onClick(v);
                }
            }
        });
        this.flexboxLayout = root.findViewById(R.id.flexbox_layout);
        this.descriptionView = root.findViewById(R.id.tv_description);
        this.passcodeLayout = root.findViewById(R.id.layout_passcode);
        this.passcodeAdapter = new PasscodeAdapter(context, R.layout.item_passcode, false);
        this.passcodeAdapter.addAll(PasscodeAdapter.createKeys());
        this.passcodeAdapter.setClickListener(this);
        this.recyclerView = root.findViewById(R.id.recycler_view);
        this.recyclerView.setLayoutManager(ViewHelper.createGridLayoutManager(context, 3));
        this.recyclerView.setAdapter(this.passcodeAdapter);
        TextView website = root.findViewById(R.id.tv_website);
        website.setTextColor(dotColor);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // requireContext throws when the fragment is detached; the exception is logged instead
            // of raised.
            requireContext().registerComponentCallbacks(configCallbacks);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            requireContext().unregisterComponentCallbacks(configCallbacks);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // mode 2 sets a new passcode, mode 3 changes the existing one
        switch (mode) {
            case 2:
                this.descriptionView.setText(R.string.set_passcode);
                break;
            case 3:
                this.descriptionView.setText(R.string.change_passcode);
                break;
        }

        // The description and the adapter both read mode only here, so setMode takes effect only
        // when called before the view is created.
        this.passcodeAdapter.setMode(mode);

        updateLayout(view);
    }

    public void updateLayout(View view) {
        // Landscape puts the dot row and keypad side by side with small key padding; portrait
        // stacks them, aligned toward the end, with larger key padding.
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            this.flexboxLayout.setFlexDirection(FlexDirection.ROW);
            this.flexboxLayout.setAlignContent(AlignContent.CENTER);
            this.flexboxLayout.setAlignItems(AlignItems.CENTER);
            this.passcodeAdapter.setPadding(ThemeUtils.getDimenPixelSize(R.dimen.dp_2));
        } else {
            this.flexboxLayout.setFlexDirection(FlexDirection.COLUMN);
            this.flexboxLayout.setAlignContent(AlignContent.FLEX_END);
            this.flexboxLayout.setAlignItems(AlignItems.CENTER);
            this.passcodeAdapter.setPadding(ThemeUtils.getDimenPixelSize(R.dimen.dp_16));
        }

        int padding = ThemeUtils.getDimenPixelSize(R.dimen.dp_32);
        double d = DeviceUtils.getScreenSizeInches(context);
        if (DeviceUtils.isLandscape(context)) {
            this.recyclerView.setPaddingRelative(padding, padding, padding, padding);
        } else {
            // Portrait bottom padding grows with the screen diagonal: 10 inches gives four times
            // 32 dp, 8 inches twice, and 6 inches once; landscape uses 32 dp on all sides.
            if (9.0 < d) {
                this.recyclerView.setPaddingRelative(padding, padding, padding, 4 * padding);
            } else {
                if (7.0 < d) {
                    this.recyclerView.setPaddingRelative(padding, padding, padding, 2 * padding);
                } else {
                    this.recyclerView.setPaddingRelative(padding, padding, padding, padding);
                }
            }
        }

        // Refreshes the keys so they pick up the padding set above.
        this.passcodeAdapter.notifyItemsChanged();

        // blur a snapshot of the activity window and use it as background
        if (AppSettings.isBlurryBackgroundOnLockScreenEnabled()) {
            final View root = getActivity().getWindow().getDecorView();
            // The snapshot is taken 500 ms later on the UI thread, where the drawing cache is
            // built and copied. Only blurring the copy runs in the background.
            root.postDelayed(new Runnable() {

                @Override
                public void run() {
                    root.setDrawingCacheEnabled(true);
                    root.buildDrawingCache();
                    Bitmap snapshot = null;
                    try {
                        Bitmap cache = root.getDrawingCache();
                        if (EmptyUtils.isNotNull(cache)) {
                            snapshot = cache.copy(cache.getConfig(), false);
                        }
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
                    final Bitmap copy = snapshot;
                    AsyncTaskRunner.execute(new BackgroundTask<Bitmap>() {

                        @Override
                        public Bitmap doInBackground() {
                            // If no snapshot could be taken, a solid bitmap in the surface color
                            // is used, so a background is applied either way.
                            if (EmptyUtils.isNull(copy)) {
                                return BitmapHelper.createSolidBitmap(context, ThemeUtils.getThemeValue(context, R.attr.colorSurface));
                            } else {
                                return BitmapHelper.blurBitmap(context, copy);
                            }
                        }
                    }, new TaskCallback<Bitmap>() {

                        @Override
                        public void onPreExecute() {

                        }

                        @Override
                        public void onPostExecute(Bitmap result) {
                            applyBackground(result);
                        }

						public void applyBackground(Bitmap result) {
							try {
								// The cache is released once the result arrives; the background
								// task works on its own copy.
								root.destroyDrawingCache();
								// view is the root passed to updateLayout, so the blurred image
								// replaces the background color set in onCreateView.
								view.setBackground(new BitmapDrawable(getResources(), result));
							} catch (Exception ex) {
							    AppLog.logException(ex);
							}
						}
                    });
                }
            }, 500);
        }
    }

    public int getMode() {
        return mode;
    }

    /**
     * Returns the list itself, not a copy, so changes by the caller affect what onKeyPressed and
     * resetDots see.
     */
    public LinkedList<Integer> getDigits() {
        return digits;
    }

    public void shake() {
        ViewHelper.shakeView(passcodeLayout);
    }

    /**
     * Example with digits [3, 7]: delete redraws the dot at index 1 as a hollow circle and leaves
     * [3], while a digit press fills the dot at index 2 and adds the digit as the third entry. At
     * four digits further presses only vibrate, as does delete on an empty list.
     */
    public void onKeyPressed(View v, KeyInput input) {
        // key 11 deletes the last digit, key 10 confirms
        if (11 == input.getCode()) {
            if (0 < this.digits.size()) {
                // The dot is redrawn before the removal because its index is taken from the
                // current size.
                drawDot((ImageView) this.passcodeLayout.getChildAt(this.digits.size() - 1), dotColor, Paint.Style.STROKE);
                this.digits.removeLast();
            } else {
                DeviceUtils.vibrate(DeviceUtils.DEFAULT_VIBRATION);
            }
        } else if (10 == input.getCode()) {
            // In mode 1, or any mode other than 2 and 3, the confirm key is ignored.
            if (2 == this.mode || 3 == this.mode) {
                if (EmptyUtils.isNotNull(this.confirmListener)) {
                    this.confirmListener.onClick(v);
                }
            }
        } else {
            if (4 > this.digits.size()) {
                // Any code other than 10 and 11 is stored as a digit value.
                drawDot((ImageView) this.passcodeLayout.getChildAt(this.digits.size()), dotColor, Paint.Style.FILL_AND_STROKE);
                this.digits.add(input.getCode());
            } else DeviceUtils.vibrate(DeviceUtils.DEFAULT_VIBRATION);
        }
    }

    /**
     * Rebuilds the four dots as 30 dp hollow circles with 10 dp padding and clears the digits, so
     * the view and the list start in step; calling it again replaces the dots instead of adding
     * more.
     */
    public void resetDots() {
        int iconSize = getResources().getDimensionPixelSize(R.dimen.dp_30);
        int padding = getResources().getDimensionPixelSize(R.dimen.dp_10);
        if (0 < this.passcodeLayout.getChildCount()) {
            this.passcodeLayout.removeAllViews();
        }
        for (int index = 0; index < 4; index++) {
            ImageView imageView = new AppCompatImageView(context);
            imageView.setPaddingRelative(padding, padding, padding, padding);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.width = iconSize;
            layoutParams.height = iconSize;
            this.passcodeLayout.addView(imageView, layoutParams);
            drawDot(imageView, dotColor, Paint.Style.STROKE);
        }
        this.digits.clear();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
