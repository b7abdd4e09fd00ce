/*
 * Binds three preview-list settings to rows on one screen: a style row that opens a radio-button
 * menu, a cover switch, and a text-lines row that opens a seek-bar popup. Each control reads its
 * stored value in onCreate and writes every change straight back through AppSettings or
 * PreferenceUtils. The matching label is updated at the same time, with no save step.
 */
package com.telvira.android.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.helper.ArrowDrawables;

import app.adapter.OptionAdapter2;
import app.dialog.MenuDialog;
import app.listener.ProgressListener;
import app.model.OptionItem;
import app.popup.SeekBarPopup;
import app.settings.AppSettings;
import app.util.PreferenceUtils;

/**
 * Preview-list settings: the list's layout style, a single cover image instead of the
 * attachment row, and the number of preview text lines. The note lists read them on start.
 */
public class SettingsPreviewListActivity extends ExtendedActivity {

    /**
     * Kept as a field because the picker's click handler runs after onCreate and must refresh this
     * label with the newly stored style name.
     */
    private TextView styleText;

    private void showStylePicker() {
        final MenuDialog menuDialog = new MenuDialog(this);
        menuDialog.setTitle(getString(R.string.style));
        OptionAdapter2 adapter = new OptionAdapter2(this, R.layout.item_option);
        // The stored style is read once. Each option is checked only when its value equals it, so
        // a stored 0, 1 or 2 checks exactly that option and any other value checks none.
        int style = AppSettings.getPreviewListStyle();
        // 0 list, 1 masonry, 2 timeline, as AppSettings.getPreviewListStyleName names them.
        adapter.add(OptionItem.ofIntValue(getString(R.string.list), 0, 0 == style));
        adapter.add(OptionItem.ofIntValue(getString(R.string.masonry), 1, 1 == style));
        adapter.add(OptionItem.ofIntValue(getString(R.string.timeline), 2, 2 == style));
        adapter.setShowRadio(true);
        adapter.setClickListener(new BaseListAdapter.OnItemClickListener<OptionItem>() {
            @Override
            public void onItemClick(View v, OptionItem item) {
                menuDialog.dismiss();
                // The label is rebuilt from AppSettings after the write, so it shows what was
                // stored. For example, picking masonry stores 1 and the row then reads that
                // style's name.
                AppSettings.setPreviewListStyle(item.getIntValue());
                styleText.setText(AppSettings.getPreviewListStyleName(SettingsPreviewListActivity.this));
            }
        });
        menuDialog.setAdapter(adapter);
        menuDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_preview_list);
        setupToolbar(R.string.preview_list);

        styleText = findViewById(R.id.tv_style);
        styleText.setCompoundDrawablesRelative(null, null, ArrowDrawables.create(this), null);
        styleText.setText(AppSettings.getPreviewListStyleName(this));
        findViewById(R.id.layout_style).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStylePicker();
            }
        });

        SwitchCompat coverSwitch = findViewById(R.id.switch_cover);
        // Cover mode 1 shows the first image or video as one cover; 0 shows the attachment row.
        coverSwitch.setChecked(1 == AppSettings.getPreviewListImageStyle());
        // The listener is attached after setChecked, so setting the starting state neither
        // vibrates nor writes the setting back.
        coverSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.performHapticFeedback(buttonView);
                AppSettings.setPreviewListImageStyle(isChecked ? 1 : 0);
            }
        });

        TextView linesText = findViewById(R.id.tv_text_lines);
        linesText.setCompoundDrawablesRelative(null, null, ArrowDrawables.create(this), null);
        linesText.setText(String.valueOf(PreferenceUtils.getInt("key_preview_list_text_lines", 7)));
        findViewById(R.id.layout_text_lines).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on every click and seeded with the value stored at that
                // moment.
                SeekBarPopup popup = new SeekBarPopup(SettingsPreviewListActivity.this);
                popup.setMax(20);
                popup.setProgress(PreferenceUtils.getInt("key_preview_list_text_lines", 7));
                popup.initView(SettingsPreviewListActivity.this);
                popup.showAsDropDown(linesText, 0, 0, Gravity.END);
                // The listener is attached after setProgress, so seeding the popup does not write
                // anything. Each later change is stored and shown in the label at once.
                popup.setSeekBarListener(new ProgressListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        PreferenceUtils.putInt("key_preview_list_text_lines", progress);
                        linesText.setText(String.valueOf(progress));
                    }
                });
            }
        });
    }
}
