/*
 * Picks RecyclerView layout managers and item layouts for note lists from the device form and
 * orientation reported by DeviceUtils. Tablets get more columns than phones, and landscape gets
 * more than portrait.
 */
package app.ui;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;

import app.util.DeviceUtils;
import app.util.ViewHelper;

public abstract class LayoutManagers {

    /**
     * Always a grid: tablet landscape has 5 columns, tablet portrait 3, phone landscape 3 and
     * phone portrait 2.
     */
    public static RecyclerView.LayoutManager getDefaultLayoutManager(Context context) {
        RecyclerView.LayoutManager layoutManager;
        if (DeviceUtils.isTablet(context)) {
            if (DeviceUtils.isLandscape(context)) {
                layoutManager = ViewHelper.createGridLayoutManager(context, 5);
            } else {
                layoutManager = ViewHelper.createGridLayoutManager(context, 3);
            }
        } else {
            if (DeviceUtils.isLandscape(context)) {
                layoutManager = ViewHelper.createGridLayoutManager(context, 3);
            } else {
                layoutManager = ViewHelper.createGridLayoutManager(context, 2);
            }
        }
        return layoutManager;
    }

    /**
     * Only type 1 gets a staggered grid, with the same column counts as getDefaultLayoutManager;
     * any other type, including 2, gets a linear list.
     */
    public static RecyclerView.LayoutManager getLayoutManagerForType(Context context, int noteListType) {
        RecyclerView.LayoutManager layoutManager;
        if (DeviceUtils.isTablet(context)) {
            // 1 = masonry
            if (1 == noteListType) {
                if (DeviceUtils.isLandscape(context)) {
                    layoutManager = ViewHelper.createStaggeredGridLayoutManager(5);
                } else {
                    layoutManager = ViewHelper.createStaggeredGridLayoutManager(3);
                }
            } else {
                layoutManager = ViewHelper.createLinearLayoutManager(context);
            }
        } else {
            if (1 == noteListType) {
                if (DeviceUtils.isLandscape(context)) {
                    layoutManager = ViewHelper.createStaggeredGridLayoutManager(3);
                } else {
                    layoutManager = ViewHelper.createStaggeredGridLayoutManager(2);
                }
            } else {
                layoutManager = ViewHelper.createLinearLayoutManager(context);
            }
        }
        return layoutManager;
    }

    public static int getNoteLayoutId(int noteListType) {
        // Type 1 maps to the masonry item, 2 to the timeline item and any other value to the list
        // item.
        return 1 == noteListType ? R.layout.item_note_masonry :
            2 == noteListType ? R.layout.item_note_timeline : R.layout.item_note_list;
    }

}
