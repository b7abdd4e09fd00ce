package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Stand-in for PhotoView's listener of the same name (com.github.chrisbanes:PhotoView, not served
 * here): told when a tap lands on the view but outside the drawn image.
 */
public interface OnOutsidePhotoTapListener {

    void onOutsidePhotoTap(ImageView imageView);
}
