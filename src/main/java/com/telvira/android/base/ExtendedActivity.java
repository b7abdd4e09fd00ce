package com.telvira.android.base;

import android.animation.AnimatorInflater;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.telvira.android.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.callback.UnlockCallback;
import app.dialog.ProgressDialogFragment;
import app.dialog.UnlockDialogFragment;
import app.event.MessageEvent;
import app.log.AppLog;
import app.notes.text.ThemeManager;
import app.notes.text.ThemeUtils;
import app.settings.AppSettings;
import app.util.BackgroundHelper;
import app.util.PreferenceUtils;
import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Base of the app's screens: applies the chosen theme and font, finds the toolbar
 * (R.id.material_toolbar) and app bar (R.id.app_bar_layout) of the content view, receives
 * MessageEvents from the EventBus, and offers progress, messages, empty-state backgrounds,
 * system-bar insets and the passcode lock. Several members are older names of one job; they
 * delegate to one another so a subclass overriding any of them is reached.
 */
public class ExtendedActivity extends AppCompatActivity {

    public static final String TAG = "ExtendedActivity";

    /**
     * The simple name of the running screen, for logs and fragment tags.
     */
    protected String tag = getClass().getSimpleName();

    protected Toolbar toolbar;

    protected AppBarLayout appBarLayout;

    /**
     * Height of the system navigation bar; bottomInset is the same room seen from a list's bottom.
     */
    protected int navigationBarHeight;

    protected int bottomInset;

    protected int toolbarHeight;

    /**
     * Room a page keeps free at its bottom: a bar of toolbar height plus the navigation bar.
     */
    protected int viewHeight;

    private ProgressDialogFragment progressDialog;

    /**
     * How many fragments and dialogs reported themselves shown, less those hidden.
     */
    private int shownCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The font style goes on before the theme style, as in BaseApplication, so the theme wins
        // for attributes both define.
        try {
            getTheme().applyStyle(ThemeManager.getFontId(), true);
            getTheme().applyStyle(ThemeManager.getThemeId(), true);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        navigationBarHeight = id > 0 ? resources.getDimensionPixelSize(id) : 0;
        bottomInset = navigationBarHeight;
        toolbarHeight = ThemeUtils.getThemeDimenPixelSize(this, R.attr.actionBarSize);
        viewHeight = toolbarHeight + bottomInset;
        applyFullScreenLayout(getWindow());
    }

    /**
     * Registers for MessageEvent after the subclass's onCreate, unless the subclass registered
     * itself there (the editor and SynchronizeActivity do).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        hideProgress();
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onContentChanged(getWindow().getDecorView());
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onContentChanged(getWindow().getDecorView());
    }

    private void onContentChanged(View root) {
        toolbar = root.findViewById(R.id.material_toolbar);
        appBarLayout = root.findViewById(R.id.app_bar_layout);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        setupElevation();
    }

    /**
     * Receives every MessageEvent posted while the screen exists. Subclasses override it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
    }

    public void postEvent(Object event) {
        try {
            EventBus.getDefault().post(event);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    // Window and system bars.

    /**
     * Called from onCreate. The default hands over to setFullscreen, which a subclass may
     * override instead.
     */
    public void applyFullScreenLayout(Window window) {
        setFullscreen(window);
    }

    /**
     * Colours the status bar with the theme's primary colour and sets its icons for the theme.
     */
    public void setFullscreen(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ThemeUtils.getThemeValue(this, R.attr.colorPrimary));
        updateStatusBar(false);
    }

    /**
     * Themes with a light toolbar (reverseStatusBar) draw dark status bar icons. Reversed, for
     * example while the drawer's scrim covers the toolbar, the icons turn light again.
     */
    public void updateStatusBar(boolean reverse) {
        View decorView = getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (ThemeUtils.isReverseStatusBar(this) && !reverse) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * A see-through window that shows the screen below, for screens that only host dialogs.
     */
    public void makeTranslucent() {
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        overridePendingTransition(0, 0);
    }

    // Toolbar and title.

    /**
     * Shows the title and a back arrow that acts as the back key. Returns the toolbar, or null
     * when the content has none.
     */
    public Toolbar setupToolbar(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        return toolbar;
    }

    public Toolbar setupToolbar(int titleRes) {
        return setupToolbar(getString(titleRes));
    }

    public Toolbar initToolbar(int titleRes) {
        return setupToolbar(titleRes);
    }

    public Toolbar setupActionBar(int titleRes) {
        return setupToolbar(titleRes);
    }

    public void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    public void setActionBarTitle(int titleRes) {
        setToolbarTitle(titleRes);
    }

    public void setTitleRes(int titleRes) {
        setToolbarTitle(titleRes);
    }

    /**
     * Sets the title and returns the toolbar's view that shows it, or null if none does.
     */
    public View setToolbarTitle(Toolbar toolbar, CharSequence title) {
        toolbar.setTitle(title);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && title.equals(((TextView) child).getText())) {
                return child;
            }
        }
        return null;
    }

    // Elevation of the app bar: one hook under several names. Each default hands over to the
    // next, so the override a subclass wrote runs; the last applies the theme's animator.

    public void setupElevation() {
        updateElevation();
    }

    public void updateElevation() {
        applyNoElevation();
    }

    public void applyNoElevation() {
        applyElevationNone();
    }

    public void applyElevationNone() {
        applyStateListAnimator(ThemeUtils.getThemeResourceId(this, R.attr.stateListAnimator));
    }

    /**
     * Gives the app bar the state-list animator (elevation per state) of the resource; 0 removes
     * it.
     */
    public void applyStateListAnimator(int animatorRes) {
        if (appBarLayout == null) {
            return;
        }
        try {
            appBarLayout.setStateListAnimator(animatorRes == 0 ? null : AnimatorInflater.loadStateListAnimator(this, animatorRes));
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void setElevationDrawable(int animatorRes) {
        applyStateListAnimator(animatorRes);
    }

    public void setToolbarBackground(int animatorRes) {
        applyStateListAnimator(animatorRes);
    }

    // Progress: one dialog under several names.

    public void showProgress() {
        if (progressDialog == null && !isFinishing() && !getSupportFragmentManager().isStateSaved()) {
            progressDialog = new ProgressDialogFragment();
            progressDialog.setIndeterminate(true);
            // Shown synchronously, so a hide that follows at once finds it attached.
            progressDialog.showNow(getSupportFragmentManager(), ProgressDialogFragment.class.getSimpleName());
        }
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    public void showLoading() {
        showProgress();
    }

    public void showProgressDialog() {
        showProgress();
    }

    public void hideLoading() {
        hideProgress();
    }

    public void dismissProgress() {
        hideProgress();
    }

    public void dismissLoading() {
        hideProgress();
    }

    public void dismissProgressDialog() {
        hideProgress();
    }

    /**
     * A background task failed: the progress goes away and the failure is told.
     */
    public void onTaskError() {
        hideProgress();
        showError();
    }

    public void showError() {
        showMessage(R.string.failed);
    }

    // Messages.

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }

    public void showMessage(int messageRes) {
        showMessage(getString(messageRes));
    }

    /**
     * The message stays until its action, labelled actionText, is tapped.
     */
    public void showMessage(String message, String actionText) {
        showConfirmDialog(message, actionText, null);
    }

    public void showMessage(int messageRes, int actionRes) {
        showMessage(getString(messageRes), getString(actionRes));
    }

    public void showMessageDialog(String message, String actionText) {
        showMessage(message, actionText);
    }

    /**
     * The message stays until its action is tapped; the tap runs listener (if any) and closes it.
     */
    public void showConfirmDialog(CharSequence message, String actionText, final View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(actionText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        snackbar.show();
    }

    public void showActionMessage(CharSequence message, String actionText, View.OnClickListener listener) {
        showConfirmDialog(message, actionText, listener);
    }

    // Menu items shown as a labelled action.

    /**
     * Shows the item as its icon and title, and returns that view for the caller's click listener.
     */
    public View bindMenuAction(MenuItem item, String title, Drawable icon) {
        int padding = getResources().getDimensionPixelSize(R.dimen.dp_8);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        TextView actionView = new AppCompatTextView(this);
        actionView.setText(title);
        actionView.setGravity(Gravity.CENTER_VERTICAL);
        actionView.setCompoundDrawablesRelative(icon, null, null, null);
        actionView.setCompoundDrawablePadding(padding);
        actionView.setPaddingRelative(padding, 0, 2 * padding, 0);
        actionView.setBackgroundResource(R.drawable.selector_button_with_radius);
        item.setTitle(title);
        item.setIcon(icon);
        item.setActionView(actionView);
        return actionView;
    }

    /**
     * As bindMenuAction; a tap on the view is a tap on the action view the screen gave the item.
     */
    public View setMenuItem(final MenuItem item, String title, Drawable icon) {
        final View ownView = item.getActionView();
        View actionView = bindMenuAction(item, title, icon);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ownView.performClick();
            }
        });
        return actionView;
    }

    // Posting work to the main thread.

    public void post(Runnable runnable) {
        getWindow().getDecorView().post(runnable);
    }

    public void postRunnable(Runnable runnable) {
        post(runnable);
    }

    /**
     * The runnable runs once the screen's first frame is queued, after onCreate has returned.
     */
    public void runWhenReady(Runnable runnable) {
        post(runnable);
    }

    public void runOnInit(Runnable runnable) {
        post(runnable);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        getWindow().getDecorView().postDelayed(runnable, delayMillis);
    }

    public void runDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    // Lists: padding and the empty state.

    /**
     * An empty list shows the empty-state picture; a filled one is transparent.
     */
    public void updateEmptyState(RecyclerView recyclerView) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        toggleEmptyView(recyclerView, adapter == null || adapter.getItemCount() == 0);
    }

    public void updateEmptyView(RecyclerView recyclerView) {
        updateEmptyState(recyclerView);
    }

    public void toggleEmptyView(View view, boolean isEmpty) {
        BackgroundHelper.applyTransparentBackground(view, isEmpty);
    }

    public void clearSelection() {
        View focus = getCurrentFocus();
        if (focus != null) {
            focus.clearFocus();
        }
    }

    /**
     * The list fades in after its content changed.
     */
    public void runEntryAnimation(RecyclerView recyclerView) {
        updateEmptyState(recyclerView);
        recyclerView.setAlpha(0.0F);
        recyclerView.animate().alpha(1.0F).setDuration(300);
    }

    public Drawable getEmptyBackground() {
        return BackgroundHelper.createEmptyBackground(this);
    }

    public Drawable getDefaultBackground() {
        return BackgroundHelper.createColorDrawable(ThemeUtils.getThemeValue(this, R.attr.colorBackground));
    }

    public Drawable getListBackground() {
        return getDefaultBackground();
    }

    public Drawable getBackgroundDrawable() {
        return getDefaultBackground();
    }

    public void setPaddingIfChanged(View view, int left, int top, int right, int bottom) {
        // Padding and layout are only reset when some value differs.
        if (view.getPaddingStart() != left || view.getPaddingTop() != top
                || view.getPaddingEnd() != right || view.getPaddingBottom() != bottom) {
            view.setPaddingRelative(left, top, right, bottom);
            view.requestLayout();
        }
    }

    public void applyPadding(View view, int left, int top, int right, int bottom) {
        setPaddingIfChanged(view, left, top, right, bottom);
    }

    public void setViewPadding(View view, int left, int top, int right, int bottom) {
        setPaddingIfChanged(view, left, top, right, bottom);
    }

    // Fragments and dialogs report when they cover the screen.

    public void notifyShown() {
        shownCount++;
    }

    public void notifyHidden() {
        if (shownCount > 0) {
            shownCount--;
        }
    }

    // Start, back and lock.

    /**
     * The platform's back: finishes this screen.
     */
    public void handleBackPress() {
        super.onBackPressed();
    }

    /**
     * Called when a screen's start-up work is done. Screens override it to add their own.
     */
    public void onStartupComplete() {
    }

    /**
     * With a passcode set, the unlock dialog covers the screen until the right code is entered.
     */
    public void showPasscodeLock() {
        if (AppSettings.isPasscodeEnabled()) {
            UnlockDialogFragment dialog = new UnlockDialogFragment();
            dialog.setCallback(new UnlockCallback() {
                @Override
                public void onSuccess(UnlockDialogFragment unlockDialog) {
                    unlockDialog.dismiss();
                }

                @Override
                public void onFailure(UnlockDialogFragment unlockDialog) {
                }
            });
            dialog.show(getSupportFragmentManager(), UnlockDialogFragment.class.getSimpleName());
        }
    }

    // First-run prompts.

    /**
     * Once, points at the toolbar's drawer button.
     */
    public void showDrawerHint() {
        View target = null;
        if (toolbar != null) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    target = toolbar.getChildAt(i);
                }
            }
        }
        showPromptOnce(target, "key_drawer_hint_shown", R.string.drawer_hint);
    }

    /**
     * Once, points at the new-note button.
     */
    public void checkPrompt(FloatingActionButton button) {
        showPromptOnce(button, "key_new_note_prompt_shown", R.string.new_note);
    }

    private void showPromptOnce(View target, String key, int textRes) {
        if (target == null || PreferenceUtils.getBoolean(key, false)) {
            return;
        }
        PreferenceUtils.putBoolean(key, true);
        new MaterialTapTargetPrompt.Builder(this)
                .setTarget(target)
                .setPrimaryText(textRes)
                .setBackgroundColour(ThemeUtils.getThemeValue(this, R.attr.colorAccent))
                .setPrimaryTextColour(ThemeUtils.getThemeValue(this, R.attr.colorOnAccent))
                .show();
    }

    public void setRecyclerPadding(View view, int left, int top, int right, int bottom) {
        setPaddingIfChanged(view, left, top, right, bottom);
    }
}
