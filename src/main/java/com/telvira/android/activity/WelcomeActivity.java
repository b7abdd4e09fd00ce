/*
 * Shows an onboarding pager of six images with a page indicator that follows the selected page.
 * initViews creates the adapter and the pager, and onCreate then adds the images and posts a move
 * to the first page, which runs on a later turn of the message loop. Exceptions from initViews are
 * logged instead of ending the activity.
 */
package com.telvira.android.activity;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;
import com.rd.PageIndicatorView;

import app.adapter.PageAdapter;

import app.log.AppLog;

public class WelcomeActivity extends ExtendedActivity {

    private PageAdapter pagerAdapter;
    private PageIndicatorView indicatorView;
    private ViewPager viewPager;

    private void initViews() {
        indicatorView = findViewById(R.id.indicator_view);
        indicatorView.setAutoVisibility(true);

        pagerAdapter = new PageAdapter(this);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only page selection moves the indicator, so it changes when a page is selected
                // rather than tracking the drag.
                indicatorView.setSelection(position);
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        // Images are added after the adapter is set on the pager, and their order here is the page
        // order.
        pagerAdapter.addImage(R.drawable.ic_undraw_handcrafts_add_files);
        pagerAdapter.addImage(R.drawable.ic_undraw_handcrafts_bookmark);
        pagerAdapter.addImage(R.drawable.ic_undraw_handcrafts_to_do);
        pagerAdapter.addImage(R.drawable.ic_undraw_handcrafts_document);
        pagerAdapter.addImage(R.drawable.ic_undraw_handcrafts_computer);
        pagerAdapter.addImage(R.drawable.ic_undraw_handcrafts_pinned_file);
        post(new Runnable() {
            @Override
            public void run() {
                // Passing false switches to the first page without a scroll animation.
                viewPager.setCurrentItem(0, false);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void applyElevationNone() {
        // Overrides the base elevation handling so the toolbar uses the no-elevation background
        // selector.
        setToolbarBackground(R.drawable.selector_elevation_none);
    }
}
