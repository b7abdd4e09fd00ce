/*
 * Watches layout passes of the activity's content to work out how much of the window the soft
 * keyboard covers. attachTo resets state and installs a global layout listener. On each pass, that
 * listener records the top system inset and calls updateKeyboardState, which resizes the content
 * when the visible height changes and calls the ToggleListener only when the visible state flips.
 * attachTo must run before any updateKeyboardState call, since that method needs contentView.
 */
package com.telvira.android.edit.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import app.util2.EmptyUtils;
import app.listener.ToggleListener;
import app.log.AppLog;

/**
 * Process-wide singleton that tracks soft-keyboard visibility and shrinks the activity content to
 * the visible area. Each attachTo replaces the previous layout listener and contentView.
 */
public class KeyboardVisibilityObserver {

    private static KeyboardVisibilityObserver instance = new KeyboardVisibilityObserver();
    private boolean keyboardVisible;
    private int topInset;
    private View contentView;
    private int lastHeight;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public static KeyboardVisibilityObserver getInstance() {
        return instance;
    }

    private KeyboardVisibilityObserver() {
    }

    public void attachTo(Activity activity, ToggleListener listener) {
        if (contentView != null && layoutListener != null) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        // Resetting means the new activity's first layout pass always resizes; if the keyboard is
        // already hidden, no onToggle(false) is sent.
        keyboardVisible = false;
        lastHeight = 0;
        // The decor view's first child is the view that gets resized.
        contentView = ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                WindowInsets insets = contentView.getRootWindowInsets();

                if (!EmptyUtils.isNull(insets)) {
                    // When insets are unavailable, topInset keeps its previous value.
                    topInset = insets.getSystemWindowInsetTop();
                }

                try {
                    updateKeyboardState(listener);
                } catch (Exception e) {
                    AppLog.logException(e);
                }

            }
        };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void updateKeyboardState(ToggleListener listener) {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        int visibleHeight = r.bottom - r.top;

        int rootHeight = contentView.getRootView().getHeight();

        // Shrink the content view to the visible area while the keyboard covers more than a fifth of the screen
        if (visibleHeight != lastHeight) {
            // Acting only on a changed visible height stops the requestLayout below from resizing
            // again on each pass it triggers.
            lastHeight = visibleHeight;
            ViewGroup.LayoutParams params = contentView.getLayoutParams();

            int heightDiff = rootHeight - visibleHeight;

            if (heightDiff > rootHeight / 5) {
                // For a 2000 px root and 1200 px visible, the difference of 800 exceeds 400, so
                // the height becomes 1200 plus topInset.
                params.height = rootHeight - heightDiff + topInset;
            } else {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            contentView.requestLayout();
        }

        int heightDiff = rootHeight - visibleHeight;
        // Visibility uses a separate 100 dp threshold, e.g. 275 px at density 2.75, so a
        // difference between 100 dp and a fifth of the root counts as visible without a resize.
        float f = contentView.getResources().getDisplayMetrics().density * 100;
        if (heightDiff > f) {
            if (!keyboardVisible) {
                keyboardVisible = true;
                // The flag is updated before the call, so a failing listener is logged and is not
                // called again for the same change.
                try {
                    listener.onToggle(true);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
        else {
            if (keyboardVisible) {
                keyboardVisible = false;
                try {
                    listener.onToggle(false);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
    }
}
