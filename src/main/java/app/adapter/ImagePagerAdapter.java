/*
 * Shows image files one page at a time in a ViewPager, each on a zoomable PhotoView. Paths are
 * added with addPath, and each page is built only when the pager asks for it. Glide loads the file
 * with a time-based signature. getItemPosition returns POSITION_NONE, so each notifyDataSetChanged
 * rebuilds every page.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import app.glide.VersionSignature;
import app.log.AppLog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    /**
     * Raw list of String paths; the getters cast each element back to String.
     */
    private List paths = new ArrayList<>();
    /**
     * Stored when set, and only handed to pages built afterwards.
     */
    private OnOutsidePhotoTapListener outsideTapListener;

    public ImagePagerAdapter(Context context) {
    }

    /**
     * Appends a path and notifies the pager; with POSITION_NONE, the pages already built are
     * rebuilt too.
     */
    public void addPath(String path) {
        paths.add(path);
        notifyDataSetChanged();
    }

    public String getPath(int position) {
        return (String) paths.get(position);
    }

    /**
     * Returns the last path segment, for example "a.jpg" for "/x/a.jpg"; the file need not exist.
     */
    public String getFileName(int position) {
        String path = (String) paths.get(position);
        File file = new File(path);
        return file.getName();
    }

    @NonNull
    @Override
    public View instantiateItem(@NonNull ViewGroup container, int position) {
        PhotoView photoView = new PhotoView(container.getContext());
        photoView.setZoomable(true);
        // Zoom ranges from 1x to 5x, and CENTER_INSIDE fits the whole image in the page.
        photoView.setMinimumScale(1.0f);
        photoView.setMaximumScale(5.0f);
        photoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        photoView.setOnOutsidePhotoTapListener(outsideTapListener);

        String path = (String) paths.get(position);
        try {
            File file = new File(path);
            // A missing file leaves the page blank, but the view is still added and returned, so
            // the page count stays equal to the number of paths.
            if (file.exists()) {
                RequestOptions imageOptions = new RequestOptions();
                // The signature is built from the current time and so differs on every load. Glide
                // includes the signature in its cache key, so an earlier cached result for the
                // same file is not reused.
                Glide.with(photoView).load(file).transition(DrawableTransitionOptions.withCrossFade()).apply(imageOptions.signature(new VersionSignature(System.currentTimeMillis()))).into(photoView);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }

        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return photoView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // Each page's key object is the PhotoView itself, so the two are compared by identity.
        return view == o;
    }

    public void setOutsideTapListener(OnOutsidePhotoTapListener outsideTapListener) {
        this.outsideTapListener = outsideTapListener;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
