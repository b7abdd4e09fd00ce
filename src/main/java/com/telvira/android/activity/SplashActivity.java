/*
 * Shows a fullscreen splash screen that, after its first layout, plays a one-second circular
 * reveal of a cover view centred on the floating action button, then opens the home screen.
 * Tapping the button and the end of the reveal both call openHome, so whichever comes first moves
 * on. The window setup and widget refresh run before super.onCreate, and a failure in them is only
 * logged.
 */
package com.telvira.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.widget.ExtendedWidgetProvider;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import app.log.AppLog;

public class SplashActivity extends ExtendedActivity implements View.OnClickListener {

    private ExtendedFloatingActionButton floatingActionButton;
    private View cover;
    private CoordinatorLayout coordinatorLayout;

    @Override
    public void onClick(View v) {
        openHome();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            // The no-title feature has to be requested before setContentView, so this comes ahead
            // of the layout being set.
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            ExtendedWidgetProvider.refreshWidgets(this);
        } catch (Exception e) {
            AppLog.logException(e);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        cover = findViewById(R.id.cover);
        floatingActionButton = (ExtendedFloatingActionButton) findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(this);
        coordinatorLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
                // The listener removes itself first, so the reveal runs on the first layout pass
                // only and later layout changes do not restart it.
                coordinatorLayout.removeOnLayoutChangeListener(this);
                try {
                    // The button's bounds are known only after layout. Its centre is the midpoint
                    // of its edges; for example, left 800 and right 960 give x 880.
                    int x = (floatingActionButton.getLeft() + floatingActionButton.getRight()) / 2;
                    int y = (floatingActionButton.getTop() + floatingActionButton.getBottom()) / 2;
                    float startRadius = 0;
                    // The end radius is the distance from the centre to the origin; for example, x
                    // 300 and y 400 give 500.
                    float endRadius = (float) Math.hypot(x, y);
                    Animator animator = ViewAnimationUtils.createCircularReveal(cover, x, y, startRadius, endRadius);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            openHome();
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The cover becomes visible only once the reveal begins, so it never
                            // flashes in fully before the animation.
                            cover.setVisibility(View.VISIBLE);
                        }
                    });
                    animator.setDuration(1000);
                    animator.start();
                } catch (Exception e) {
                    // If the reveal cannot be built or started, the user goes straight to home
                    // instead of staying on the splash.
                    openHome();
                }
            }
        });
    }

    public void openHome() {
        // A tap during the reveal has opened home already, so the reveal's end opens nothing.
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing takes the splash off the back stack and makes isFinishing true for the check
        // above.
        finish();
    }

}
