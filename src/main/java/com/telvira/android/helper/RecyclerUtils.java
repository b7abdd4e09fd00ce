/*
 * Builds preconfigured RecyclerView helpers (layout managers, an item animator, a spacing
 * decoration) through static factories that each return a new instance. It also forces a TextView
 * to rebuild its text layout after its content changes.
 */
package com.telvira.android.helper;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.log.AppLog;

import com.telvira.android.view.ExtendedLinearLayoutManager;
import com.telvira.android.view.SpacingItemDecoration;

import java.lang.reflect.Method;

/**
 * 创建recycler行需要的对象。
 */
public class RecyclerUtils {

    /**
     * In the default vertical orientation, span is the column count, so span 3 lays items out
     * three per row.
     */
    public static GridLayoutManager createGridLayoutManager(Context context, int span) {
        GridLayoutManager layoutManager = new GridLayoutManager(context, span);
        return layoutManager;
    }

    public static DefaultItemAnimator createItemAnimator() {
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        // With this on, items reported as changed cross-fade from the old view to the new one
        // instead of updating in place.
        itemAnimator.setSupportsChangeAnimations(true);
        return itemAnimator;
    }

    public static LinearLayoutManager createLinearLayoutManager(Context context) {
        // The subclass is returned as the base type, so callers see only the LinearLayoutManager
        // API.
        LinearLayoutManager layoutManager = new ExtendedLinearLayoutManager(context);
        return layoutManager;
    }

    public static StaggeredGridLayoutManager createStaggeredGridLayoutManager(int span) {
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(span, StaggeredGridLayoutManager.VERTICAL);
        // Lets the manager shift items between columns to close gaps that open as items are
        // scrolled or resized.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        return layoutManager;
    }

    public static RecyclerView.ItemDecoration createSpacingItemDecoration(int space) {
        return new SpacingItemDecoration(space);
    }

    /**
     * TextView的info信息有变时，需进行刷新。
     */
    public static void refreshTextView(final TextView textView) {
        try {
            // nullLayouts is a private TextView method reached by reflection. Clearing the cached
            // layouts makes the next measure rebuild them. Any reflective failure is only logged
            // and leaves the view unchanged.
            Method nullLayouts = TextView.class.getDeclaredMethod("nullLayouts");
            nullLayouts.setAccessible(true);
            nullLayouts.invoke(textView);
            textView.requestLayout();
            textView.invalidate();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }
}
