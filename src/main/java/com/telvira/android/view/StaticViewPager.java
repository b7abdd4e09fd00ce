/*
 * A pager that pages through the child views it already holds, such as children declared in a
 * layout, instead of views created by an adapter.
 */
package com.telvira.android.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class StaticViewPager extends ViewPager{

    protected StaticViewPager() {
        super(null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The page count is fixed at the number of children present on each attach.
        final int childCount = getChildCount();
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return childCount;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is the container's existing child at that position, and
                // isViewFromObject matches it by identity.
                return container.getChildAt(position);
            }

            @Override
            public void destroyItem(View container, int position, Object object) {
            }
        });
    }

}
