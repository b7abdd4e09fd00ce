package controller;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.telvira.android.R;

import app.animation.LevelAnimatorHolder;

/**
 * The synchronise action's menu icon, which turns while a sync runs. attach must come before
 * getIcon, start and stop.
 */
public class SyncController {

    private LevelAnimatorHolder animator = new LevelAnimatorHolder();
    private Drawable icon;

    public void attach(Activity activity) {
        icon = ContextCompat.getDrawable(activity, R.drawable.layer_list_synchronize).mutate();
        animator.attach(icon);
    }

    public Drawable getIcon() {
        return icon;
    }

    public void start() {
        animator.resume();
    }

    public void stop() {
        animator.stop();
    }
}
