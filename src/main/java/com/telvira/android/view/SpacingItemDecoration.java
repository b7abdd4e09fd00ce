/*
 * Gives every RecyclerView item the same fixed pixel offsets on each side, whatever its position
 * in the list.
 */
package com.telvira.android.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int left;
    private int top;
    private int right;
    private int bottom;

    public SpacingItemDecoration(int spacing) {
        left = spacing;
        top = spacing;
        right = spacing;
        bottom = spacing;
    }

    public SpacingItemDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Overwrites the superclass result, and the offsets of neighbours add up: with spacing 8,
        // two adjacent items end up 16 pixels apart.
        outRect.set(left, top, right, bottom);
    }

}
