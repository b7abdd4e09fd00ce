/*
 * View pager whose swiping can be turned off, and which applies its page transformer itself rather
 * than through ViewPager. setPageTransformer gives the superclass null and keeps the transformer
 * here. onPageScrolled then calls it for each non-decor child with that child's offset in page
 * widths. Touch handling is gated by the scrollable flag, and any exception it throws is logged
 * and treated as not handled.
 */
package com.telvira.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import app.log.AppLog;
import app.util2.EmptyUtils;

public class ExtendedViewPager extends ViewPager {

    private PageTransformer pageTransformer;
    private boolean scrollable;

    /**
     * After clearing, onPageScrolled stops transforming, but transforms already applied to
     * children stay in place.
     */
    public void clearPageTransformer(){
        this.pageTransformer = null;
    }

    public int getViewWidth(){
        // Width inside the padding, used as the page width when offsets are scaled.
        return getMeasuredWidth()-(getPaddingLeft()+getPaddingRight());
    }
    public ExtendedViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.scrollable = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            // When swiping is off, the superclass is skipped and the event is reported as not
            // handled.
            result = scrollable&&super.onTouchEvent(ev);
        }catch (Exception e){
            AppLog.logException(e);
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            result = scrollable&&super.onInterceptTouchEvent(ev);
        }catch (Exception e){
            AppLog.logException(e);
        }
        return result;
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);

        if(!EmptyUtils.isNull(pageTransformer)){
            int scrollX = getScrollX();
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                try {
                    final View child = getChildAt(i);
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();

                    if (lp.isDecor) continue;

                    // Offset of the page relative to the current scroll, in page widths: left
                    // 2160, scrollX 1080 and width 1080 give 1, one page to the right; the page in
                    // view gets 0.
                    final float transformPos = (float) (child.getLeft() - scrollX) / getViewWidth();
                    pageTransformer.transformPage(child, transformPos);
                } catch (Exception e) {
                    AppLog.logException(e);
                    // After one failure, the remaining children are left untransformed for this
                    // scroll step.
                    break;
                }
            }
        }

    }

    /**
     * Set whether this {@link ExtendedViewPager} scrollable or not.
     * @param scrollable Determines whether this {@link ExtendedViewPager} scrollable or not.
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public void setPageTransformer(boolean reverseDrawingOrder, PageTransformer transformer) {
        // Passing null means the superclass neither calls a transformer nor changes the children's
        // drawing order, so reverseDrawingOrder has no effect here.
        super.setPageTransformer(reverseDrawingOrder, null);
        this.pageTransformer = transformer;
    }
}
