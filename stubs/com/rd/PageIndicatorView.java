package com.rd;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview, not served here): a row of
 * one dot a page, the selected one drawn fully opaque and the others faint. With auto visibility
 * on, the view hides itself while there is at most one page. As in the library, the layout's
 * piv_viewPager attribute names the ViewPager whose adapter gives the count and whose current page
 * is selected first; the screens move the selection as pages change.
 */
public class PageIndicatorView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private int count;
    private int selection;
    private boolean autoVisibility = true;
    private int viewPagerId;
    private ViewPager viewPager;
    private final DataSetObserver pageObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setCount(viewPager.getAdapter().getCount());
        }
    };

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 3 * density;
        spacing = 8 * density;
        paint.setColor(0xFFFFFFFF);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("piv_viewPager".equals(attrs.getAttributeName(i))) {
                viewPagerId = attrs.getAttributeResourceValue(i, 0);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View view = viewPagerId == 0 ? null : getRootView().findViewById(viewPagerId);
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            viewPager = (ViewPager) view;
            viewPager.getAdapter().registerDataSetObserver(pageObserver);
            setCount(viewPager.getAdapter().getCount());
            setSelection(viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // each attach registers the observer again, so each detach lets it go
        if (viewPager != null) {
            viewPager.getAdapter().unregisterDataSetObserver(pageObserver);
            viewPager = null;
        }
        super.onDetachedFromWindow();
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        if (selection >= this.count) {
            selection = Math.max(0, this.count - 1);
        }
        updateVisibility();
        requestLayout();
        invalidate();
    }

    public void setSelection(int selection) {
        if (selection >= 0 && selection < count) {
            this.selection = selection;
            invalidate();
        }
    }

    public void setAutoVisibility(boolean autoVisibility) {
        this.autoVisibility = autoVisibility;
        updateVisibility();
    }

    private void updateVisibility() {
        if (autoVisibility) {
            setVisibility(count > 1 ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(count * radius * 2 + Math.max(0, count - 1) * spacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(radius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowWidth = count * radius * 2 + Math.max(0, count - 1) * spacing;
        float x = (getWidth() - rowWidth) / 2f + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setAlpha(i == selection ? 255 : 90);
            canvas.drawCircle(x, y, radius, paint);
            x += radius * 2 + spacing;
        }
    }
}
