/*
 * RecyclerView linear layout manager whose constructors pass straight through to
 * LinearLayoutManager. The one-argument form gives a vertical, non-reversed list.
 */
package com.telvira.android.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class ExtendedLinearLayoutManager extends LinearLayoutManager {

    public ExtendedLinearLayoutManager(Context context) {
        super(context);
    }

    public ExtendedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
