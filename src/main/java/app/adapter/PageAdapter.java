/*
 * Keeps an ordered list of drawable resource ids, and each addImage appends one and refreshes the
 * pager. instantiateItem builds a new ImageView per page and adds it to the container, and
 * destroyItem removes that same view. isViewFromObject matches them by identity because the page's
 * key object is the view itself.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter that shows each drawable resource as one page, in the order added.
 */
public class PageAdapter extends PagerAdapter {

    private final Context context;
    private final List<Integer> images = new ArrayList<>();

    public PageAdapter(Context context) {
        this.context = context;
    }

    public void addImage(int drawableRes) {
        images.add(drawableRes);
        // ViewPager expects this call whenever getCount changes; without it the pager falls out of
        // step with the list.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public View instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageResource(images.get(position));
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }
}
