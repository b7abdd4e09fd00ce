/*
 * RecyclerView grid layout manager that only passes the span count to GridLayoutManager.
 */
package com.telvira.android.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class ExtendedGridLayoutManager extends GridLayoutManager {

    public ExtendedGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
