/*
 * Image viewer screen built on a ViewPager with a page indicator. The launch intent is read once
 * in onCreate. Each selected page updates the indicator and shows the file name as the toolbar
 * title. The menu actions open, share or save the file on the current page. Saving copies the file
 * into the shared images collection on a background task and reports either a done dialog or an
 * error popup.
 */
package com.telvira.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;
import com.rd.PageIndicatorView;

import app.adapter.ImagePagerAdapter;
import app.dialog.DoneDialog;
import app.log.AppLog;
import app.mediastore.MediaStoreHelper;
import app.util2.EmptyUtils;
import app.util2.MimeTypes;
import app.popup.DoneAnimationPopup;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.util.DrawableHelper;
import app.util.IntentUtils;

import java.io.File;

/**
 * Pages through the image files in the "key_path_array" extra (or the one in "key_path"), skipping
 * paths that are not images. The screen finishes at once when both extras are absent.
 */
public class GalleryActivity extends ExtendedActivity {

    private ViewPager viewPager;
    private PageIndicatorView pageIndicator;
    private ImagePagerAdapter imagePagerAdapter;

    private void initViews() {
        // Tapping the toolbar behaves like back.
        initToolbar(R.string.image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        pageIndicator = (PageIndicatorView) findViewById(R.id.indicator_view);
        pageIndicator.setAutoVisibility(true);
        imagePagerAdapter = new ImagePagerAdapter(this);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(imagePagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                pageIndicator.setSelection(position);
                String path = imagePagerAdapter.getPath(position);
                updateTitle(path);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The menu item title is passed in and reused as the done dialog's title.
     */
    private void saveToGallery(final CharSequence title, final String path) {
        AsyncTaskRunner.execute(new BackgroundTask<Uri>() {
            @Override
            public Uri doInBackground() {
                File file = new File(path);
                return MediaStoreHelper.saveFileToImages(GalleryActivity.this, file);
            }
        }, new TaskCallback<Uri>() {
            @Override
            public void onResult(Uri uri) {
                hideLoading();
                // A null uri from the media store helper is reported with an error-icon popup
                // centred over the pager instead of the dialog.
                if (EmptyUtils.isNull(uri)){
                    DoneAnimationPopup popup = new DoneAnimationPopup(GalleryActivity.this);
                    popup.setDrawable(DrawableHelper.createIconDrawable(GalleryActivity.this, R.drawable.ic_error));
                    popup.showAtLocation(viewPager, Gravity.CENTER, 0, 0);
                } else {
                    DoneDialog doneDialog = new DoneDialog(GalleryActivity.this);
                    doneDialog.setTitle(title);
                    doneDialog.show();
                }
            }

            @Override
            public void onError() {
                onTaskError();
            }
        });
    }

    private void updateTitle(String path) {
        File file = new File(path);
        // Shows only the last path segment, not the full path.
        getSupportActionBar().setTitle(file.getName());
    }

    @Override
    public void onBackPressed() {
        // Finishes directly rather than going through the base back handling.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        final Intent intent = getIntent();
        if (intent.hasExtra("key_path_array") || intent.hasExtra("key_path")) {
            // The editor opens a single image under "key_path".
            String[] keyPathArray = intent.hasExtra("key_path_array") ? intent.getStringArrayExtra("key_path_array") : new String[]{intent.getStringExtra("key_path")};
            // Paths that do not match the image MIME category are dropped, so the pager may end up
            // empty without the screen finishing.
            for (String keyPath : keyPathArray) {
                if (MimeTypes.matchesCategoryPath(this, keyPath, MimeTypes.MimeCategory.IMAGE)) {
                    imagePagerAdapter.addPath(keyPath);
                }
            }
            // Posted so the starting page is applied after the pager has taken its pages. With
            // three images, "key_index" 2 opens the last page. A value of 3 or -1 leaves the pager
            // on the first page with the default title.
            post(new Runnable() {
                @Override
                public void run() {
                    if (intent.hasExtra("key_index")) {
                        int index = intent.getIntExtra("key_index", 0);
                        if (index < 0 || index > imagePagerAdapter.getCount() - 1) {
                            return;
                        }

                        updateTitle(imagePagerAdapter.getFileName(index));
                        viewPager.setCurrentItem(index, false);
                    }
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An empty pager reports position 0 with a count of 0, so this check skips every action,
        // while the item still goes to the base class.
        int position = viewPager.getCurrentItem();
        if (position < imagePagerAdapter.getCount()) {
            String path = imagePagerAdapter.getPath(position);
            if (R.id.action_open == item.getItemId()) {
                IntentUtils.viewFilePath(this, path);
            } else if (R.id.action_share == item.getItemId()) {
                IntentUtils.shareFilePath(this, path);
            } else if (R.id.action_save_to_gallery == item.getItemId()) {
                saveToGallery(item.getTitle(), path);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // With more than 20 pages the indicator is hidden when the window gains focus. At 20
            // or fewer it is left to its auto visibility.
            if (imagePagerAdapter.getCount() > 20) {
                pageIndicator.setVisibility(View.GONE);
            }
        }
    }
}
