/*
 * Shows one sample note card per theme so the user can preview and apply themes, and tune card
 * elevation, margin and corner radius. onCreate inflates the layout and calls initViews, which
 * builds the sample notes, wires the grid and attaches seek-bar popups that write each value to
 * preferences and then refresh the adapter. Applying a theme from a card or from the chooser
 * dialog is limited to color themes unless the user is premium. A card tap stores the scroll
 * offset under "key_theme_scroll_position", which onCreate reads back and clears, so a newly
 * created activity reopens at the same place.
 */
package com.telvira.android.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.NoteCardAdapter;
import app.dialog.ThemeChooserDialog;
import app.editor.CardDimensions;
import app.listener.ProgressListener;
import app.log.AppLog;
import app.notes.text.ThemeManager;
import app.notes.text.ThemeUtils;
import app.popup.SeekBarPopup;
import app.util.PreferenceUtils;
import app.premium.PremiumHelper;
import com.telvira.android.helper.ArrowDrawables;
import app.util.DeviceUtils;
import app.util.StringUtil;
import app.util.ViewHelper;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.entity.NoteEntity;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ThemesActivity extends ExtendedActivity {

    private NestedScrollView nestedScrollView;
    private RecyclerView recyclerView;
    private NoteCardAdapter adapter;
    private TextView elevationText;
    private TextView marginText;
    private TextView radiusText;
    private ExtendedFloatingActionButton fab;

    /**
     * Builds one NoteEntity per entry of ThemeManager's name map, in the map's key iteration
     * order, each tagged with that theme id so its card renders in that theme. Every entity takes
     * the current time in its constructor, so entities made in the same millisecond share that
     * value.
     */
    private List<NoteEntity> createThemeNotes () {
        List<NoteEntity> entityList = new ArrayList<>();
        String content = StringUtil.lineSeparator + getString(R.string.typography_text);
        Map<Integer, String> themeMap = ThemeManager.getThemeNames();
        for (Integer key : themeMap.keySet()) {
            NoteEntity entity = new NoteEntity(System.currentTimeMillis());
            entity.setFolderId(Long.MAX_VALUE);
            entity.setThemeId(key);
            // Text is a "### " line with the theme name, then a line separator and the shared
            // typography sample; for a theme named "Dark" the card text begins "### Dark".
            entity.setText("### " + themeMap.get(key) + content);
            entityList.add(entity);
        }

        return entityList;
    }

    private void initViews() {
        setupToolbar(R.string.themes);

        nestedScrollView = findViewById(R.id.nested_scroll_view);
        adapter = new NoteCardAdapter(this, R.layout.item_note_list);
        adapter.addAll(createThemeNotes());
        adapter.setDateMode(0);
        adapter.setIntroductionLines(5);
        adapter.setClickListener(new BaseListAdapter.OnItemClickListener<NoteEntity>() {
            @Override
            public void onItemClick(View view, NoteEntity item) {
                // The scroll offset is saved before the theme is applied, so onCreate can restore
                // it later.
                PreferenceUtils.putInt("key_theme_scroll_position", nestedScrollView.getScrollY());
                int themeId = item.getThemeId();
                // Premium users may apply any theme; others may apply only color themes. Otherwise
                // the premium dialog opens in a context wrapped with the tapped card's theme.
                if(PremiumHelper.isPremium() || ThemeManager.isColorTheme(themeId)) {
                    ThemeManager.applyTheme(themeId);
                } else {
                    PremiumHelper.showPremiumDialog(ThemeUtils.wrapContext(ThemesActivity.this, item.getThemeId()));
                }
            }
        });
        adapter.setLongClickListener(new BaseListAdapter.OnItemLongClickListener<NoteEntity>() {
            @Override
            public void onItemLongClick(View view, NoteEntity item) {

            }
        });

        // The list padding reads the same preference key the margin popup writes, falling back to
        // the item_margin dimension in pixels.
        int padding = PreferenceUtils.getInt("key_item_margin", getResources().getDimensionPixelSize(R.dimen.item_margin));
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setPaddingRelative(padding, padding, padding, padding);
        // Two columns on tablets and one elsewhere; onConfigurationChanged applies the same rule
        // again after a configuration change.
        recyclerView.setLayoutManager(ViewHelper.createGridLayoutManager(this, DeviceUtils.isTablet(this) ? 2 : 1));
        recyclerView.setAdapter(adapter);

        elevationText = findViewById(R.id.tv_elevation);
        elevationText.setCompoundDrawablesRelative(null, null, ArrowDrawables.create(this), null);
        // The label shows the stored elevation, or the default elevation dimension in pixels when
        // nothing has been saved yet.
        elevationText.setText(Integer.toString(PreferenceUtils.getInt("key_card_elevation", getResources().getDimensionPixelSize(R.dimen.elevation))));
        findViewById(R.id.layout_elevation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SeekBarPopup popup = new SeekBarPopup(ThemesActivity.this);
                // Elevation ranges from 0 to 30, and the popup starts at the stored value, or at
                // the same default as the label.
                popup.setMax(30);
                popup.setProgress(PreferenceUtils.getInt("key_card_elevation", getResources().getDimensionPixelSize(R.dimen.elevation)));
                popup.initView(ThemesActivity.this);
                popup.showAsDropDown(elevationText, 0, 0, Gravity.END);
                popup.setSeekBarListener(new ProgressListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Every step is written to preferences and shown in the label right away,
                        // but the cards are re-bound only once, in onStopTrackingTouch, when the
                        // drag ends.
                        PreferenceUtils.putInt("key_card_elevation", progress);
                        elevationText.setText(String.valueOf(progress));
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        adapter.refresh();
                    }
                });
            }
        });


        marginText = findViewById(R.id.tv_margin);
        marginText.setCompoundDrawablesRelative(null, null, ArrowDrawables.create(this), null);
        marginText.setText(String.valueOf(PreferenceUtils.getInt("key_item_margin", getResources().getDimensionPixelSize(R.dimen.item_margin))));
        findViewById(R.id.layout_margin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SeekBarPopup popup = new SeekBarPopup(ThemesActivity.this);
                // Margin ranges from 0 to 60. The value is used both as the card setting and as
                // the list padding.
                popup.setMax(60);
                popup.setProgress(PreferenceUtils.getInt("key_item_margin", getResources().getDimensionPixelSize(R.dimen.item_margin)));
                popup.initView(ThemesActivity.this);
                popup.showAsDropDown(marginText, 0, 0, Gravity.END);
                popup.setSeekBarListener(new ProgressListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        PreferenceUtils.putInt("key_item_margin", progress);
                        marginText.setText(String.valueOf(progress));
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The padding is taken from the bar's final progress, which is the last
                        // value onProgressChanged stored. This keeps the list padding equal to the
                        // saved margin.
                        int padding = seekBar.getProgress();
                        recyclerView.setPaddingRelative(padding, padding, padding, padding);
                        adapter.refresh();
                    }
                });
            }
        });


        radiusText = findViewById(R.id.tv_radius);
        radiusText.setCompoundDrawablesRelative(null, null, ArrowDrawables.create(this), null);
        radiusText.setText(String.valueOf(PreferenceUtils.getInt("key_item_radius", getResources().getDimensionPixelSize(R.dimen.item_radius))));
        findViewById(R.id.layout_radius).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SeekBarPopup popup = new SeekBarPopup(ThemesActivity.this);
                // Corner radius ranges from 0 to 60, starting from the stored value or the
                // item_radius dimension.
                popup.setMax(60);
                popup.setProgress(PreferenceUtils.getInt("key_item_radius", getResources().getDimensionPixelSize(R.dimen.item_radius)));
                popup.initView(ThemesActivity.this);
                popup.showAsDropDown(radiusText, 0, 0, Gravity.END);
                popup.setSeekBarListener(new ProgressListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        PreferenceUtils.putInt("key_item_radius", progress);
                        radiusText.setText(String.valueOf(progress));
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        adapter.refresh();
                    }
                });
            }
        });


        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThemeChooserDialog dialog = new ThemeChooserDialog(ThemesActivity.this);
                dialog.setItemListener(new BaseListAdapter.OnItemClickListener<Integer>() {
                    @Override
                    public void onItemClick(View view, Integer item) {
                        dialog.dismiss();
                        // Same gating as a card tap, checked in the other order: color themes
                        // always apply, and other themes need premium. Here the premium dialog
                        // uses the activity's own context, not a theme-wrapped one.
                        if(ThemeManager.isColorTheme(item)) {
                            ThemeManager.applyTheme(item);
                        } else if(PremiumHelper.isPremium()) {
                            ThemeManager.applyTheme(item);
                        } else {
                            PremiumHelper.showPremiumDialog(ThemesActivity.this);
                        }
                    }
                });
                dialog.show();
            }
        });
        // Returning true consumes the long click, so nothing else handles it.
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

    }

    /**
     * Saves the CardDimensions singleton's values, then updates the labels, padding and cards from
     * that same instance, so the screen matches what was saved.
     */
    private void resetSettings() {
        CardDimensions dimensions = CardDimensions.getInstance();
        dimensions.save(this);

        try {
            elevationText.setText(Integer.toString(dimensions.getCardElevation()));
            marginText.setText(Integer.toString(dimensions.getItemMargin()));
            radiusText.setText(Integer.toString(dimensions.getItemRadius()));
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            recyclerView.setPaddingRelative(dimensions.getItemMargin(), dimensions.getItemMargin(), dimensions.getItemMargin(), dimensions.getItemMargin());
            adapter.refresh();
        }

    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Window colors are applied once the window is attached.
        ThemeUtils.applyWindowColors(this);
    }


    @Override
    public void onBackPressed() {
        // Back closes this screen directly with finish.
        finish();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The span count is changed only when the layout manager is a GridLayoutManager.
        if(layoutManager instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) layoutManager;
            if(DeviceUtils.isTablet(this)) {
                manager.setSpanCount(2);
            } else {
                manager.setSpanCount(1);
            }

            // The recycled view pool is cleared so views sized for the old column count are not
            // reused. Then a new layout is requested and the layout animation runs again.
            recyclerView.getRecycledViewPool().clear();
            recyclerView.requestLayout();
            recyclerView.scheduleLayoutAnimation();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);

        try {
            // A failure in initViews is logged, not thrown, so the activity stays open even if
            // setup stopped partway.
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        // restore the scroll position saved when a theme card was tapped, then clear it
        postRunnable(new Runnable() {
            @Override
            public void run() {
                // When no offset was saved, the default 0 keeps the view at the top. Resetting the
                // key means only the next launch after a card tap scrolls.
                nestedScrollView.setScrollY(PreferenceUtils.getInt("key_theme_scroll_position", 0));
                PreferenceUtils.putInt("key_theme_scroll_position", 0);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_themes, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset is handled here, but the item is still passed to super, whose result is returned.
        if (R.id.action_reset == item.getItemId()) {
            resetSettings();
        }
        return super.onOptionsItemSelected(item);
    }
}
