/*
 * Displays image files full screen as swipeable pages, with the current file's name and a page
 * indicator. setImages loads the files and jumps to a start page. Each page change posts showPage
 * to the content view, which updates the name and either the dot indicator or a text counter,
 * depending on the page count. As its own global layout listener, the popup keeps the full-screen
 * layout while orientation matches the inherited value, and resizes to the display after a
 * rotation. Tapping outside a photo or on the content background dismisses it.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.telvira.android.R;
import com.rd.PageIndicatorView;
import com.github.chrisbanes.photoview.OnOutsidePhotoTapListener;

import app.adapter.ImagePagerAdapter;
import app.base.BasePopupWindow;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GalleryPopup extends BasePopupWindow  {

    private ViewPager viewPager;
    private TextView fileNameView;

    private ImagePagerAdapter adapter;
    private TextView indicatorView;
    // above this page count a text indicator is used instead of the dots
    private int indicatorThreshold = 16;
    private PageIndicatorView pageIndicator;

    public GalleryPopup(Context context) {
        super(context);
        setFocusable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Called before the dismiss listener is set; that listener undoes the render effect on the
        // decor view.
        applyBlurEffect(context);
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // clear the render effect on the activity's decor view
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && context instanceof Activity) {
                    ((Activity) context).getWindow().getDecorView().setRenderEffect(null);
                }
            }
        });
        setContentView(LayoutInflater.from(context).inflate(R.layout.popup_gallery, null, false));
        initView(context);
    }

    @Override
    public void dismiss() {
        getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.dismiss();
    }

    public void initView(Context context) {
        adapter = new ImagePagerAdapter(context);
        adapter.setOutsideTapListener(new OnOutsidePhotoTapListener() {
            @Override
            public void onOutsidePhotoTap(ImageView imageView) {
                dismiss();
            }
        });
        viewPager = findContentView(R.id.view_pager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // do nothing.
            }

            @Override
            public void onPageSelected(int position) {
                // Posting defers the label update until the pager has finished handling the
                // selection.
                postToContent(new Runnable() {
                    @Override
                    public void run() {
                        showPage(position);
                    }
                });
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // do nothing.
            }
        });
        fileNameView = findContentView(R.id.tv_file_name);
        indicatorView = findContentView(R.id.tv_indicator);
        pageIndicator = findContentView(R.id.indicator_view);
        getContentView().getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setImages(List<File> files, int index) {
        // Paths are appended to whatever the adapter already holds, so count includes files from
        // earlier calls.
        for (File file : files) {
            adapter.addPath(file.getAbsolutePath());
        }
        int count = adapter.getCount();
        // With the threshold of 16, 20 pages hide the dots and show the text counter. 16 or fewer
        // keep the dots with auto visibility.
        if (indicatorThreshold < count) {
            pageIndicator.setAutoVisibility(false);
            pageIndicator.setVisibility(View.GONE);
            indicatorView.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setAutoVisibility(true);
            indicatorView.setVisibility(View.GONE);
        }
        // An index outside 0..count-1, which includes any index when there are no images, returns
        // before the pager, dot count and labels are set. E.g. count 3 accepts 0 to 2.
        if (index < 0 || index > count - 1) {
            return;
        }
        viewPager.setCurrentItem(index, true);
        pageIndicator.setCount(count);
        showPage(index);
    }

    public void showPage(int page) {
        fileNameView.setText(adapter.getFileName(page));
        int count = adapter.getCount();
        if (indicatorThreshold < count) {
            // Pages are shown 1-based: page index 2 of 20 reads "3 / 20".
            indicatorView.setText(StringUtils.join(new Serializable[]{page + 1, " / ", count}));
        } else {
            pageIndicator.setSelection(page);
        }
    }

    @Override
    public void onGlobalLayout() {
        int orientationNow = getContentView().getResources().getConfiguration().orientation;
        if (orientation == orientationNow) {
            applyFullScreenLayout();
        } else {
            try {
                DisplayMetrics displayMetrics = getContentView().getResources().getDisplayMetrics();
                // After a rotation the window is resized to the display's current pixel size. If
                // update throws, the popup closes instead.
                update(displayMetrics.widthPixels, displayMetrics.heightPixels);
            } catch (Exception e) {
                dismiss();
            }
        }
    }

    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);
        // Pads the content by the system window insets, keeping it clear of the system bars.
        contentView.setFitsSystemWindows(true);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
