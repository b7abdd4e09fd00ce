/*
 * Settings screen for the extended keyboard row. Three switches write their preferences as soon as
 * they flip, and a height row opens a seek-bar popup that stores a new pixel height. Two
 * drag-sortable lists hold the extended keys and the markdown keys, and any change to how keys
 * look clears and rebinds both lists so rows are rebuilt. Pressing back saves the order of both
 * lists on a background task and finishes with RESULT_OK only after the save returns. The reset
 * menu item restores defaults and reloads both lists half a second later.
 */
package com.telvira.android.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.edit.keyboard.KeyboardKey;
import com.telvira.android.edit.keyboard.KeyboardKeys;

import app.adapter.KeyboardAdapter;
import app.notes.text.ThemeUtils;
import app.listener.ProgressListener;
import app.log.AppLog;
import app.popup.SeekBarPopup;
import app.util.PreferenceUtils;
import app.settings.AppSettings;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import com.telvira.android.helper.ArrowDrawables;
import app.util.DragHelper;
import app.util.ViewHelper;

public class ExtendedKeyboardActivity extends ExtendedActivity {

    private NestedScrollView scrollView;
    private TextView heightText;
    private RecyclerView keyboardRecyclerView;
    private RecyclerView markdownRecyclerView;
    private SwitchCompat alwaysShowSwitch;
    private SwitchCompat contrastSwitch;
    private SwitchCompat backgroundSwitch;
    /**
     * Shared by the switch listeners, the height popup, the reset action and the back handler,
     * which saves the order returned by getItems.
     */
    private KeyboardAdapter keyAdapter;
    private KeyboardAdapter markdownKeyAdapter;

    private void initViews() { 
        initToolbar(R.string.extended_keyboard);

        // Each switch gets its stored state before its listener is attached, so restoring that
        // state neither writes the preference back nor touches the adapters, which are only
        // created further down in this method.
        alwaysShowSwitch = (SwitchCompat) findViewById(R.id.switch_always_show);
        alwaysShowSwitch.setChecked(AppSettings.isExtendedKeyboardAlwaysShowEnabled());
        alwaysShowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setExtendedKeyboardAlwaysShowEnabled(isChecked);
            }
        });

        contrastSwitch = (SwitchCompat) findViewById(R.id.switch_contrast);
        contrastSwitch.setChecked(AppSettings.isExtendedKeyHighContrastEnabled());
        contrastSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setExtendedKeyHighContrastEnabled(isChecked);
                // The icon colour is recomputed before each list is told to rebind, so rebound
                // rows pick up the colour for the new setting.
                keyAdapter.updateIconColor();
                keyAdapter.notifyItemsChanged();
                markdownKeyAdapter.updateIconColor();
                markdownKeyAdapter.notifyDataSetChanged();
            }
        });

        backgroundSwitch = (SwitchCompat) findViewById(R.id.switch_background);
        backgroundSwitch.setChecked(AppSettings.isExtendedKeyBackgroundEnabled());
        backgroundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a rebind is needed here; unlike the contrast switch, no icon colour is
                // recomputed.
                AppSettings.setExtendedKeyBackgroundEnabled(isChecked);
                keyAdapter.notifyItemsChanged();
                markdownKeyAdapter.notifyDataSetChanged();
            }
        });
        scrollView = (NestedScrollView) findViewById(R.id.nested_scroll_view);

        heightText = (TextView) findViewById(R.id.tv_height);
        heightText.setCompoundDrawablesRelative(null, null, ArrowDrawables.createArrowDrawable(this), null);
        heightText.setText(String.valueOf(AppSettings.getExtendedKeyboardHeight(this)));

        View layout = findViewById(R.id.layout_extended_key_height);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup works in offsets from the minimum: the bar runs from 0 to max minus
                // min, and the current height is shown as height minus min. If the two dimensions
                // resolve to 40 and 80 px and the stored height is 56, the bar spans 0..40
                // starting at 16, and moving it to 24 stores 64.
                final int minHeight = ThemeUtils.getDimenPixelSize(R.dimen.dp_20);
                int maxHeight = ThemeUtils.getDimenPixelSize(R.dimen.dp_40);
                int height = AppSettings.getExtendedKeyboardHeight(ExtendedKeyboardActivity.this);
                SeekBarPopup popup = new SeekBarPopup(ExtendedKeyboardActivity.this);
                popup.setMax(maxHeight - minHeight);
                popup.setProgress(height - minHeight);
                popup.initView(ExtendedKeyboardActivity.this);
                popup.showAsDropDown(heightText, 0, 0, Gravity.RIGHT | Gravity.END);
                popup.setSeekBarListener(new ProgressListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        int height = minHeight + progress;
                        // Written on every progress callback, so dragging the bar stores each
                        // intermediate height, and the label follows it.
                        PreferenceUtils.putInt("key_extended_keyboard_height", height);
                        heightText.setText(String.valueOf(height));

                        // Posted so the lists are rebuilt after the callback returns. Clearing the
                        // recycled pool and removing the laid-out views makes the adapters create
                        // fresh rows instead of reusing ones sized for the old height.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                keyboardRecyclerView.getRecycledViewPool().clear();
                                keyboardRecyclerView.removeAllViewsInLayout();
                                keyAdapter.notifyItemsChanged();

                                markdownRecyclerView.getRecycledViewPool().clear();
                                markdownRecyclerView.removeAllViewsInLayout();
                                markdownKeyAdapter.notifyItemsChanged();
                            }
                        });
                    }
                });
            }
        });

        // Both lists share the same setup: the same row layout, a linear layout manager, no view
        // cache, and a drag helper with the theme's control highlight and the adapter's own
        // background colour.
        keyAdapter = new KeyboardAdapter(this, R.layout.item_extended_key_with_switch);
        keyAdapter.addAll(KeyboardKeys.loadExtendedKeys(this));
        keyboardRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_keyboard);
        keyboardRecyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(this));
        // With a cache size of zero no detached rows are kept aside, so a rebind after a setting
        // change reaches every row.
        keyboardRecyclerView.setItemViewCacheSize(0);
        keyboardRecyclerView.setAdapter(keyAdapter);
        DragHelper dragHelper = new DragHelper(keyboardRecyclerView);
        dragHelper.setHighlightColor(ThemeUtils.getThemeValue(this, R.attr.colorControlHighlight));
        dragHelper.setBackgroundColor(keyAdapter.getManager().getBackgroundColor());
        dragHelper.setDragListener(new DragHelper.DragListener() {
            @Override
            public void onDragged(RecyclerView recyclerView, RecyclerView.ViewHolder fromViewHolder, RecyclerView.ViewHolder toViewHolder) {
                // Item lookups by layout position are wrapped so that a failure while dragging is
                // logged rather than thrown out of the drag callback.
                try {
                    BaseListAdapter adapter = (BaseListAdapter) recyclerView.getAdapter();
                    KeyboardKey fromKey = (KeyboardKey) adapter.getItem(fromViewHolder.getLayoutPosition());
                    KeyboardKey toKey = (KeyboardKey) adapter.getItem(toViewHolder.getLayoutPosition());
                } catch (Exception e) {
                    AppLog.logException(e);
                }

            }
        });
        dragHelper.start();

        markdownKeyAdapter = new KeyboardAdapter(this, R.layout.item_extended_key_with_switch);
        markdownKeyAdapter.addAll(KeyboardKeys.loadExtendedMarkdownKeys(this));
        markdownRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_markdown_keys);
        markdownRecyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(this));
        markdownRecyclerView.setItemViewCacheSize(0);
        markdownRecyclerView.setAdapter(markdownKeyAdapter);
        DragHelper dragHelper2 = new DragHelper(markdownRecyclerView);
        dragHelper2.setHighlightColor(ThemeUtils.getThemeValue(this, R.attr.colorControlHighlight));
        dragHelper2.setBackgroundColor(markdownKeyAdapter.getManager().getBackgroundColor());
        dragHelper2.setDragListener(new DragHelper.DragListener() {
            @Override
            public void onDragged(RecyclerView recyclerView, RecyclerView.ViewHolder fromViewHolder, RecyclerView.ViewHolder toViewHolder) {
                try {
                    BaseListAdapter adapter = (BaseListAdapter) recyclerView.getAdapter();
                    KeyboardKey fromKey = (KeyboardKey) adapter.getItem(fromViewHolder.getLayoutPosition());
                    KeyboardKey toKey = (KeyboardKey) adapter.getItem(toViewHolder.getLayoutPosition());
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        });
        dragHelper2.start();

    }

    @Override
    public void onBackPressed() {
        // The result is set up front with the launching intent, so the caller receives RESULT_OK
        // once the screen finishes.
        setResult(RESULT_OK, getIntent());

        // The base back behaviour is not called; the screen closes only from onResult, after both
        // key orders are saved under "key_extended_keys" and "key_extended_markdown_keys". On
        // failure onTaskError runs, and this method does not finish the screen itself.
        AsyncTaskRunner.execute(new BackgroundTask<String>() {
            @Override
            public String doInBackground() {
                KeyboardKeys.saveKeyOrder("key_extended_keys", keyAdapter.getItems());
                KeyboardKeys.saveKeyOrder("key_extended_markdown_keys", markdownKeyAdapter.getItems());
                return null;
            }
        }, new TaskCallback<String>() {
            @Override
            public void onResult(String s) {
                hideLoading();
                finish();
            }

            @Override
            public void onError() {
                onTaskError();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extended_keyboard);
        // A failure while building the views is logged instead of crashing the screen.
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_extended_keyboard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (R.id.action_reset == item.getItemId()){
            // Resets the stored keys, then shows the value of getMinimumTouchSize as the height
            // label.
            KeyboardKeys.resetKeys(this);
            heightText.setText(String.valueOf(AppSettings.getMinimumTouchSize(this)));
            // Reload both key lists after the reset, with a delay
            heightText.postDelayed(new Runnable() {
                @Override
                public void run() {
                        // Clearing the pool and removing the laid-out views before replaceAll
                        // makes every row be rebuilt from the freshly loaded keys rather than
                        // recycled.
                        keyboardRecyclerView.getRecycledViewPool().clear();
                        keyboardRecyclerView.removeAllViewsInLayout();
                        keyAdapter.replaceAll(KeyboardKeys.loadExtendedKeys(ExtendedKeyboardActivity.this));

                        markdownRecyclerView.getRecycledViewPool().clear();
                        markdownRecyclerView.removeAllViewsInLayout();
                        markdownKeyAdapter.replaceAll(KeyboardKeys.loadExtendedMarkdownKeys(ExtendedKeyboardActivity.this));
                }
            }, 500);
        }
        // Every item, reset included, is also passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
            // Returns the scroll view to the top each time the screen starts.
            scrollView.fullScroll(View.FOCUS_UP);
    }
}
