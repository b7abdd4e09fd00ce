/*
 * Writes the given cutout mode straight into the window layout parameters, with no check on its
 * value.
 */
package com.telvira.android.activity;

import android.view.WindowManager;

public abstract class DisplayCutouts {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int layoutInDisplayCutoutMode) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }
}
