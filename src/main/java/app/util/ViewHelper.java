/*
 * Factory and tweak helpers for RecyclerView and other views. They build flexbox, grid, linear and
 * staggered layout managers using the Extended subclasses, plus an item animator and divider or
 * spacing decorations. There is also a shake animation and two reflection helpers that reach
 * private framework members, logging and leaving the view unchanged if those members are not
 * found. The grid and staggered builders fall back to two columns when the span count is zero or
 * less.
 */
package app.util;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.log.AppLog;

import com.telvira.android.R;
import com.telvira.android.view.ExtendedGridLayoutManager;
import com.telvira.android.view.ExtendedLinearLayoutManager;
import com.telvira.android.view.ExtendedStaggeredGridLayoutManager;
import com.telvira.android.view.SpacingItemDecoration;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class ViewHelper {

    public static FlexboxLayoutManager createFlexboxLayoutManager(Context context, int flexDirection, int justifyContent) {
        // Items wrap onto new lines and stretch to the tallest item in each line; justifyContent
        // takes a flexbox JustifyContent constant.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(context, flexDirection);
        flexboxLayoutManager.setJustifyContent(justifyContent);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager.setAlignItems(AlignItems.STRETCH);
        return flexboxLayoutManager;
    }

    public static GridLayoutManager createGridLayoutManager(Context context, int spanCount) {
        // A span count of 0 or a negative value falls back to 2 columns.
        if (spanCount > 0) {
            return new ExtendedGridLayoutManager(context, spanCount);
        } else {
            return new ExtendedGridLayoutManager(context, 2);
        }
    }

    public static DefaultItemAnimator createItemAnimator() {
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        // Allows the cross-fade animation when an item changes in place.
        defaultItemAnimator.setSupportsChangeAnimations(true);
        return defaultItemAnimator;
    }

    public static LinearLayoutManager createLinearLayoutManager(Context context) {
        return new ExtendedLinearLayoutManager(context);
    }

    public static LinearLayoutManager createOrientedLinearLayoutManager(Context context, int orientation) {
        LinearLayoutManager linearLayoutManager = new ExtendedLinearLayoutManager(context);
        linearLayoutManager.setOrientation(orientation);
        return linearLayoutManager;
    }

    public static StaggeredGridLayoutManager createStaggeredGridLayoutManager(int spanCount) {
        if (spanCount <= 0) {
            spanCount = 2;
        }
        StaggeredGridLayoutManager staggeredGridLayoutManager
                = new ExtendedStaggeredGridLayoutManager(spanCount, RecyclerView.VERTICAL);
        // Lets the manager move items between spans to close gaps left when items resize or are
        // removed.
        staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
        return staggeredGridLayoutManager;
    }

    /** Draws a drawable between the items: its caller passes the drawable's resource id. */
    public static RecyclerView.ItemDecoration createGridItemDecoration(Context context, int dp) {
        // VERTICAL orientation draws a horizontal divider line below each item of a vertically
        // scrolling list.
        DividerItemDecoration decoration = new DividerItemDecoration(context, RecyclerView.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(context, dp));
        return decoration;
    }

    public static RecyclerView.ItemDecoration createSpacingItemDecoration(int spacing) {
        return new SpacingItemDecoration(spacing);
    }

    public static RecyclerView.ItemDecoration createPaddingItemDecoration(int left, int top, int right, int bottom) {
        // Each side takes its own spacing value, unlike the single-value form above.
        return new SpacingItemDecoration(left, top, right, bottom);
    }

    /**
     * Shaking the views.
     */
    public static void shakeView(View view) {
        // Offsets alternate between -8dp and +8dp at fractions 0.1 to 0.9 and start and end at
        // rest. The view swings sideways three full times within 500 ms.
        int dp8 = view.getResources().getDimensionPixelOffset(R.dimen.dp_8);
        Keyframe keyframe0 = Keyframe.ofFloat(0.0f, 0.0f);
        Keyframe keyframe1 = Keyframe.ofFloat(0.1f, -dp8);
        Keyframe keyframe2 = Keyframe.ofFloat(0.26f, dp8);
        Keyframe keyframe3 = Keyframe.ofFloat(0.42f, -dp8);
        Keyframe keyframe4 = Keyframe.ofFloat(0.58f, dp8);
        Keyframe keyframe5 = Keyframe.ofFloat(0.74f, -dp8);
        Keyframe keyframe6 = Keyframe.ofFloat(0.9f, dp8);
        Keyframe keyframe7 = Keyframe.ofFloat(1.0f, 0.0f);
        PropertyValuesHolder pvhRotation = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X, keyframe0, keyframe1, keyframe2, keyframe3, keyframe4, keyframe5, keyframe6, keyframe7);
        ObjectAnimator rotation = ObjectAnimator.ofPropertyValuesHolder(view, pvhRotation).setDuration(500);
        rotation.setRepeatMode(ValueAnimator.REVERSE);
        // With a repeat count of 0 the animation plays exactly once.
        rotation.setRepeatCount(0);
        rotation.start();
    }

    /**
     * Forces the TextView to rebuild its layouts through the hidden nullLayouts() method.
     */
    public static void relayoutTextView(TextView tv) {
        try {
            // nullLayouts is a private TextView method. If the platform lacks or blocks it, the
            // exception is logged and the view keeps its current layouts.
            Method nullLayouts = TextView.class.getDeclaredMethod("nullLayouts");
            nullLayouts.setAccessible(true);
            nullLayouts.invoke(tv);
            // Once the cached layouts are dropped, requestLayout and invalidate make the view
            // measure and draw again, which builds new layouts.
            tv.requestLayout();
            tv.invalidate();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Multiplies the drawer's edge-swipe zone by edgeScale, so an edge size of 20px with scale 3
     * becomes 60px and the drawer can be dragged open from farther into the screen.
     */
    public static void scaleDrawerEdge(DrawerLayout drawerLayout, int drawerGravity, int edgeScale) {
        try {
            // Only the exact values Gravity.START and Gravity.END are handled; any other value,
            // such as Gravity.LEFT, does nothing.
            if (Gravity.START == drawerGravity) {
                Field dragField = drawerLayout.getClass().getDeclaredField("mLeftDragger");
                dragField.setAccessible(true);
                ViewDragHelper viewDragHelper = (ViewDragHelper) dragField.get(drawerLayout);
                Field edgeSizeField = viewDragHelper.getClass().getDeclaredField("mEdgeSize");
                edgeSizeField.setAccessible(true);
                int mEdgeSize = edgeSizeField.getInt(viewDragHelper);
                // Each call multiplies the current size again, so two calls with scale 2 make the
                // edge four times wider.
                edgeSizeField.setInt(viewDragHelper, mEdgeSize * edgeScale);
            } else if (Gravity.END == drawerGravity) {
                // Same steps for the end-side dragger, which is stored in mRightDragger.
                Field dragField = drawerLayout.getClass().getDeclaredField("mRightDragger");
                dragField.setAccessible(true);
                ViewDragHelper viewDragHelper = (ViewDragHelper) dragField.get(drawerLayout);
                Field edgeSizeField = viewDragHelper.getClass().getDeclaredField("mEdgeSize");
                edgeSizeField.setAccessible(true);
                int mEdgeSize = edgeSizeField.getInt(viewDragHelper);
                edgeSizeField.setInt(viewDragHelper, mEdgeSize * edgeScale);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
