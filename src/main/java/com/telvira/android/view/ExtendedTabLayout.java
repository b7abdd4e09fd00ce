/*
 * Tab layout that makes the TextViews inside each added tab's view non-clickable, and that can
 * apply one typeface to the text of every tab. Both operations find a tab's view as the child at
 * the tab's position inside the layout's first child, then scan that view's direct children for
 * TextViews. Any exception during the lookup is logged, and the tab is left as it was.
 */
package com.telvira.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;

import app.log.AppLog;

public class ExtendedTabLayout extends TabLayout {

    @Override
    public void addTab(@NonNull Tab tab) {
        // The superclass adds the tab's view first, so the lookup by position can find it; each of
        // the four addTab variants does the same.
        super.addTab(tab);
        disableTabClick(tab);
    }

    @Override
    public void addTab(@NonNull Tab tab, int position) {
        super.addTab(tab, position);
        disableTabClick(tab);
    }

    @Override
    public void addTab(@NonNull Tab tab, boolean setSelected) {
        super.addTab(tab, setSelected);
        disableTabClick(tab);
    }

    @Override
    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        disableTabClick(tab);
    }

    public ExtendedTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Disable user clicks.
     * @param tab The tab which want to disable
     */
    public void disableTabClick(Tab tab){
        try {
            // The first child holds one view per tab, in position order; a tab at position 2 is
            // its third child.
            ViewGroup tabView = (ViewGroup) (((ViewGroup) getChildAt(0)).getChildAt(tab.getPosition()));
            for (int j=0; j < tabView.getChildCount(); j++) {
                View childView = tabView.getChildAt(j);
                if (childView instanceof TextView) {
                    // Only direct TextView children are changed; the tab view itself keeps its
                    // clickability.
                    childView.setClickable(false);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Sets typeface of all {@link com.google.android.material.tabs.TabLayout.Tab}.
     * @param typeface The typeface will be set
     */
    public void setTabTypeface(Typeface typeface) {
        // Covers the tabs present now; tabs added later keep their default typeface.
        int tabLength = getTabCount();
        for (int i = 0; i < tabLength; i++) {
            Tab tab = getTabAt(i);
            try {
                ViewGroup tabView = (ViewGroup) (((ViewGroup) getChildAt(0)).getChildAt(tab.getPosition()));
                for (int j=0; j < tabView.getChildCount(); j++) {
                    View childView = tabView.getChildAt(j);
                    // The NORMAL style applies the given typeface with no synthetic bold or
                    // italic.
                    if (childView instanceof TextView) {
                        ((TextView) childView).setTypeface(typeface, Typeface.NORMAL);
                    }
                }
            } catch (Exception e) {
                // A failure on one tab is logged, and the loop goes on to the next tab.
                AppLog.logException(e);
            }
        }
    }

}
