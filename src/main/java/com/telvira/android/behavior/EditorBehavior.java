/*
 * Keeps the editor's text and cursor visible above a keyboard container inside a
 * CoordinatorLayout. The first onLayoutChild looks up the app bar, scroll view, keyboard container
 * and edit text by id. Every pass then stores the top inset, app bar height and keyboard height in
 * fields. A null tag on the keyboard container makes the scroll view's bottom margin absorb the
 * keyboard height, and any other tag makes the edit text's margin absorb it. Both paths then post
 * a runnable that scrolls toward the line holding the selection start.
 */
package com.telvira.android.behavior;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.telvira.android.R;
import com.telvira.android.view.ExtendedEditText;
import com.telvira.android.view.ExtendedNestedScrollView;
import com.google.android.material.appbar.AppBarLayout;

import app.log.AppLog;
import app.settings.AppSettings;
import app.util2.EmptyUtils;

public class EditorBehavior extends AppBarLayout.ScrollingViewBehavior {

    public EditorBehavior() {
        super();
    }

    public EditorBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Guards the one-time view lookups and edit text padding; the view fields stay null until the
     * first layout.
     */
    private boolean initialized;
    private ExtendedEditText editText;
    private ExtendedNestedScrollView scrollView;
    private AppBarLayout appBarLayout;
    private View keyboardContainer;
    /**
     * These three fields are refreshed on every layout pass, and the posted scroll runnables read
     * them later.
     */
    private int systemTopInset;
    private int keyboardHeight;
    private int appBarHeight;


    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        boolean handled = super.onLayoutChild(parent, child, layoutDirection);

        if (!initialized) {
            appBarLayout = parent.findViewById(R.id.bar_layout);
            scrollView = parent.findViewById(R.id.nested_scroll_view);
            keyboardContainer = parent.findViewById(R.id.keyboard_container);
            editText = parent.findViewById(R.id.et_content);
            // Bottom padding is three times the top padding plus the stable bottom inset, so top
            // padding 16 and inset 48 give 96.
            editText.setPaddingRelative(editText.getPaddingLeft(),
                    editText.getPaddingTop(),
                    editText.getPaddingRight(),
                    editText.getPaddingTop() * 3 + parent.getRootWindowInsets().getStableInsetBottom());
            initialized = true;
        }

        WindowInsets rootWindowInsets = appBarLayout.getRootWindowInsets();
        systemTopInset = EmptyUtils.isNull(rootWindowInsets) ? 0 : rootWindowInsets.getSystemWindowInsetTop();
        appBarHeight = appBarLayout.getMeasuredHeight();
        keyboardHeight = keyboardContainer.getMeasuredHeight();

        AppLog.logMessage("EditorBehavior", "layout child......");
        try {
            // Exceptions from either mode are logged, so the layout pass still returns the
            // superclass result.
            if (EmptyUtils.isNull(keyboardContainer.getTag())) {
                adjustScrollViewMargin();
            } else {
                adjustEditTextAndScroll();
            }
        } catch(Exception e) {
            AppLog.logException(e);
        }
        return handled;
    }

    /**
     * Sets the edit text's bottom margin to the keyboard height while the container is visible,
     * and to 0 otherwise. setLayoutParams is called only when the margin changes, because it
     * requests another layout that re-enters onLayoutChild.
     */
    private void adjustEditTextAndScroll() {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) editText.getLayoutParams();
        if (keyboardContainer.getVisibility() == View.VISIBLE) {
            if (marginLayoutParams.bottomMargin != keyboardHeight) {
                marginLayoutParams.bottomMargin = keyboardHeight;
                editText.setLayoutParams(marginLayoutParams);
            }
        } else {
            if (marginLayoutParams.bottomMargin != 0) {
                marginLayoutParams.bottomMargin = 0;
                editText.setLayoutParams(marginLayoutParams);
            }
        }

        if (TextUtils.isEmpty(editText.getText())) {
            return;
        }

        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();
        if (!editText.isCursorVisible() || selectionStart <= 0 || selectionEnd <= 0) {
            return;
        }

        // A zero delay still defers the scroll until after the current layout pass.
        keyboardContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Layout layout = editText.getLayout();
                    int line = layout.getLineForOffset(selectionStart);
                    int original = layout.getLineBottom(line);
                    int lineHeight = editText.getLineHeight();
                    // Target that puts the cursor line's bottom at the view's bottom edge: line
                    // bottom 2000, top padding 16 and height 1200 give 816. With scrollY 900 and
                    // keyboard 300 the threshold is 600, so it proceeds, and adding a 50 px line
                    // and the keyboard scrolls to 1166.
                    int preScrollY = original + editText.getPaddingTop() - scrollView.getHeight();
                    if (preScrollY > scrollView.getScrollY() - keyboardHeight) {
                        preScrollY += lineHeight;
                        if (AppSettings.isScrollableToolbar()) {
                            // With a scrollable toolbar, the app bar's Y plus its height minus the
                            // top inset is added, so Y -100, height 200 and inset 60 add 40.
                            preScrollY += (int) appBarLayout.getY() + appBarHeight - systemTopInset;
                        }
                        scrollView.animateScrollTo(0,  preScrollY + keyboardHeight);
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }, 0L);
    }

    /**
     * While the keyboard is visible, it scrolls to the cursor when the margin changes, or on every
     * pass if the extended keyboard always shows. While the keyboard is hidden, it scrolls on
     * every pass.
     */
    private void adjustScrollViewMargin() {
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
        if (keyboardContainer.getVisibility() == View.VISIBLE) {
            if (marginLayoutParams.bottomMargin != keyboardHeight) {
                marginLayoutParams.bottomMargin = keyboardHeight;
                scrollView.setLayoutParams(marginLayoutParams);
                scrollToCursor();
            } else {
                if (AppSettings.isExtendedKeyboardAlwaysShowEnabled()) {
                    scrollToCursor();
                }
            }
        } else {
            if (marginLayoutParams.bottomMargin != 0) {
                marginLayoutParams.bottomMargin = 0;
                scrollView.setLayoutParams(marginLayoutParams);
            }
            scrollToCursor();
        }
    }

    /**
     * Unlike adjustEditTextAndScroll, the final target does not add the keyboard height, since
     * here the keyboard space is taken out of the scroll view's own margin.
     */
    private void scrollToCursor() {
        if (TextUtils.isEmpty(editText.getText())) {
            return;
        }

        if (!editText.isCursorVisible()) {
            return;
        }

        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();
        if (selectionStart <= 0 || selectionEnd <= 0) {
            return;
        }

        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Layout layout = editText.getLayout();
                    // The edit text has no Layout until it has been laid out.
                    if (EmptyUtils.isNull(layout)) {
                        return;
                    }

                    int line = layout.getLineForOffset(selectionStart);
                    int original = layout.getLineBottom(line);
                    int lineHeight = editText.getLineHeight();
                    int preScrollY = original + lineHeight + editText.getPaddingTop() - scrollView.getHeight();
                    int scrollY = scrollView.getScrollY() - keyboardHeight;
                    if (preScrollY <= scrollY) {
                        return;
                    }

                    if (AppSettings.isScrollableToolbar()) {
                        preScrollY += (int) appBarLayout.getY() + appBarHeight - systemTopInset;
                    }

                    scrollView.animateScrollTo(0, preScrollY);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }, 0L);
    }

}
