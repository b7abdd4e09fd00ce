/*
 * Routes app launch from behind a splash screen. It installs the splash, starts MainActivity or
 * HomeActivity with a fade depending on the bottom-navigation setting, forwards the open-drawer
 * flag, and finishes itself in onStart so it does not stay in the back stack.
 */
package com.telvira.android.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;

import com.telvira.android.R;

import app.util2.EmptyUtils;
import app.settings.AppSettings;

public class LaunchActivity extends AppCompatActivity {

    /**
     * Returns false when there is no launch intent or the intent has no key_open_drawer extra.
     */
    private boolean shouldOpenDrawer() {
        boolean result = false;
        Intent intent = getIntent();
        if (!EmptyUtils.isNull(intent)) {
            result = intent.getBooleanExtra("key_open_drawer", false);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // The condition returns true on every check, so it never releases the splash; it ends when
        // this activity finishes in onStart, and the exit listener does nothing.
        splashScreen.setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition() {
            @Override
            public boolean shouldKeepOnScreen() {
                return true;
            }
        });
        splashScreen.setOnExitAnimationListener(new SplashScreen.OnExitAnimationListener() {
            @Override
            public void onSplashScreenExit(SplashScreenViewProvider splashScreenViewProvider) {
            }
        });

        if (AppSettings.isBottomNavigationMode()) {
            Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
            intent.putExtra("key_open_drawer", shouldOpenDrawer());
            startActivity(intent,
                    ActivityOptionsCompat.makeCustomAnimation(LaunchActivity.this, R.anim.fade_in, R.anim.fade_out).toBundle());
        } else {
            Intent intent = new Intent(LaunchActivity.this, HomeActivity.class);
            intent.putExtra("key_open_drawer", shouldOpenDrawer());
            startActivity(intent,
                    ActivityOptionsCompat.makeCustomAnimation(LaunchActivity.this, R.anim.fade_in, R.anim.fade_out).toBundle());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Finishing here, after the next activity was started in onCreate, removes this one from
        // the stack so Back does not return to it.
        finish();
    }
}
