/*
 * RecyclerView staggered-grid layout manager that passes span count and orientation unchanged to
 * its superclass.
 */
package com.telvira.android.view;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class ExtendedStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    public ExtendedStaggeredGridLayoutManager(int spanCount, int orientation) {
        super(spanCount, orientation);
    }
}
