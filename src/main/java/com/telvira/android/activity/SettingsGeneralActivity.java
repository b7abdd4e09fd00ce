/*
 * Builds the general settings screen, where each control is first filled from the stored setting
 * and then writes the user's changes back through AppSettings, PreferenceUtils, FontManager or
 * ThemeManager. Most rows act on their own: switches save at once, and the width, font size and
 * date format rows open a popup or menu dialog whose callback saves the choice and refreshes the
 * row's label. Importing a font spans two methods. The font dialog's positive button starts
 * FileChooserActivity with request code 10001, and onActivityResult handles that code by copying
 * the picked file into the notes "assets" directory, storing its path and recreating all
 * activities so the new typeface shows everywhere.
 */
package com.telvira.android.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.telvira.android.R;
import app.settings.AppSettings;
import com.telvira.android.application.BaseApplication;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.helper.AppInfoHelper;
import com.telvira.android.helper.ArrowDrawables;
import app.util.FileUtils2;

import app.adapter.OptionAdapter;
import app.adapter.OptionAdapter2;
import app.notes.text.FontManager;
import app.util.PreferenceUtils;
import app.log.AppLog;
import app.dialog.FontChooserDialog;
import app.dialog.MenuDialog;
import app.popup.SeekBarPopup;
import app.model.OptionItem;
import app.callback.DialogCallback;
import app.listener.ProgressListener;
import app.notes.text.ThemeManager;
import widget.WidgetNotificationManager;
import app.mediastore.MediaStoreHelper;
import app.util.NoteFiles;
import app.util2.DateFormatUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Settings.
 */
public class SettingsGeneralActivity extends ExtendedActivity {

    /**
     * Only handles the font file picked through FileChooserActivity; results for any other request
     * code fall to the default branch and do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed picks end here, so the current font stays as it was.
        if(RESULT_OK != resultCode)
        {
            return;
        }

        switch (requestCode)
        {
            // Matches the request code passed to startActivityForResult in the font dialog's
            // positive callback.
            case 10001:
                Uri uri;
                try
                {
                    uri = intent.getData();
                    AppLog.logMessage(TAG, "uri is " + uri);
                    // The display name comes from the content provider, so it is reduced to its
                    // last path segment before being joined to the assets directory.
                    String originName = MediaStoreHelper.getDisplayName(this, uri);
                    File directory = NoteFiles.getDirectory("assets");
                    File file = new File(directory, new File(originName).getName());
                    // Compares canonical paths so that a name which still resolves outside the
                    // assets directory, such as "..", is logged and dropped before anything is
                    // written.
                    if(!directory.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
                    {
                        AppLog.logMessage(TAG, "invalid file name " + originName);
                        return;
                    }
                    InputStream inputStream = getContentResolver().openInputStream(uri);
                    // The file is copied under its display name, so picking a font with the same
                    // name as an earlier import writes over that copy.
                    FileUtils2.copyStreamToFile(inputStream, file);
                    // The font path is stored only if the copy left a file behind.
                    if(file.exists())
                    {
                        FontManager.setFontPath(this, file.getAbsolutePath());
                        // Recreating every activity reloads their views so the new typeface is
                        // used on screens that are already open.
                        BaseApplication.getInstance().recreateAllActivities();
                    }
                }
                catch (Exception e)
                {
                    AppLog.logException(e);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Closes this screen without calling super.onBackPressed.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_general);
        Toolbar toolbar = setupToolbar(R.string.general);
        View titleView = setToolbarTitle(toolbar, toolbar.getTitle());
        // A long press on the toolbar title is a hidden action that only works when
        // AppSettings.isLoggable is true.
        titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(AppSettings.isLoggable())
                {
                    // Replaces the toolbar title with the string from
                    // AppInfoHelper.getSignatureSha1, which stays until the screen is rebuilt.
                    toolbar.setTitle(AppInfoHelper.getSignatureSha1(SettingsGeneralActivity.this));
                }
                // Returning false leaves the long press unconsumed, so other handling of it still
                // runs.
                return false;
            }
        });

        SwitchCompat notificationSwitch = findViewById(R.id.switch_notification);
        // Each switch is set before its listener is attached, so loading the stored state does not
        // fire the handler and write the value back.
        notificationSwitch.setChecked(AppSettings.isCreateNoteFromNotificationBar());
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppSettings.performHapticFeedback(buttonView);
                // Writes the preference key directly, then shows the notification or cancels it to
                // match the new state.
                PreferenceUtils.putBoolean("key_create_note_from_notification_bar", isChecked);
                WidgetNotificationManager notificationCreator = WidgetNotificationManager.getInstance();
                if(isChecked)
                {
                    notificationCreator.showNotification();
                }
                else
                {
                    notificationCreator.cancelNotification("NotificationWidgets", 10001);
                }
            }
        });

        // One arrow drawable instance is shared as the right-hand icon of every navigation row
        // below.
        Drawable ad = ArrowDrawables.getArrowDrawable(this);

        TextView previewListView = findViewById(R.id.tv_preview_list);
        previewListView.setCompoundDrawables(null, null, ad, null);
        previewListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsGeneralActivity.this, SettingsPreviewListActivity.class);
                startActivity(intent);
            }
        });

        TextView editorView = findViewById(R.id.tv_editor);
        editorView.setCompoundDrawables(null, null, ad, null);
        editorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsGeneralActivity.this, SettingsEditorActivity.class);
                startActivity(intent);
            }
        });

        SwitchCompat animationSwitch = findViewById(R.id.switch_animation);
        animationSwitch.setChecked(AppSettings.isNavigationAnimationEnabled());
        animationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.performHapticFeedback(buttonView);
                AppSettings.setNavigationAnimationEnabled(isChecked);
            }
        });

        SwitchCompat style = findViewById(R.id.switch_bold);
        style.setChecked(AppSettings.isNavigationBoldEnabled());
        style.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.performHapticFeedback(buttonView);
                AppSettings.setNavigationBoldEnabled(isChecked);
            }
        });

        TextView widthView = findViewById(R.id.tv_width);
        widthView.setCompoundDrawables(null, null, ad, null);
        // Shows the stored navigation width as a plain number.
        widthView.setText(String.valueOf(AppSettings.getNavigationWidthValue(this)));
        findViewById(R.id.layout_width).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The seek bar range starts at zero, so the allowed range from
                // AppSettings.getNavigationMinimumWidth up to the screen width is shifted down by
                // the minimum.
                DisplayMetrics ds = getResources().getDisplayMetrics();
                int minimum = AppSettings.getNavigationMinimumWidth(SettingsGeneralActivity.this);
                int maximum = ds.widthPixels;
                int width = AppSettings.getNavigationWidthValue(SettingsGeneralActivity.this);
                SeekBarPopup popup = new SeekBarPopup(SettingsGeneralActivity.this);
                // Example: with a minimum of 200 and a screen 1080 pixels wide, the bar spans 0 to
                // 880, and a stored width of 500 starts the thumb at 300.
                popup.setMax(maximum - minimum);
                popup.setProgress(width - minimum);
                popup.initView(SettingsGeneralActivity.this);
                popup.showAsDropDown(widthView, 0, 0, Gravity.RIGHT);
                popup.setSeekBarListener(new ProgressListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean user)
                    {
                        // Adds the minimum back, so progress 300 in that example saves 500. Each
                        // change is saved at once, whether or not the user made it, and the label
                        // follows.
                        int v = minimum + progress;
                        PreferenceUtils.putInt("key_navigation_width", v);
                        widthView.setText(String.valueOf(v));
                    }
                });
            }
        });

        TextView fontView = findViewById(R.id.tv_font);
        fontView.setText(FontManager.getFontName(this));
        fontView.setCompoundDrawables(null, null, ad, null);
        findViewById(R.id.layout_font).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FontChooserDialog fontDialog = new FontChooserDialog(SettingsGeneralActivity.this);
                // Choosing a listed font stores its path and rebuilds every activity so the change
                // shows everywhere.
                fontDialog.setItemListener(new BaseListAdapter.OnItemClickListener<String>() {
                    @Override
                    public void onItemClick(View v, String path)
                    {
                        FontManager.setFontPath(SettingsGeneralActivity.this, path);
                        BaseApplication.getInstance().recreateAllActivities();
                    }
                });
                fontDialog.setActionListener(new DialogCallback<FontChooserDialog>() {
                    @Override
                    public void onNegative(FontChooserDialog dialog)
                    {
                        // The negative button writes an empty font path and recreates activities
                        // in the same way.
                        dialog.dismiss();
                        FontManager.setFontPath(SettingsGeneralActivity.this, "");
                        BaseApplication.getInstance().recreateAllActivities();
                    }

                    @Override
                    public void onPositive(FontChooserDialog dialog)
                    {
                        // The positive button closes the dialog and starts the file picker,
                        // limited to a font MIME type and the otf and ttf extensions. The result
                        // comes back through onActivityResult.
                        dialog.dismiss();
                        ArrayList<String> extensions = new ArrayList<>();
                        extensions.add("otf");
                        extensions.add("ttf");
                        Intent intent = new Intent(SettingsGeneralActivity.this, FileChooserActivity.class);
                        intent.putExtra("key_mime_type", "fonts/*");
                        intent.putStringArrayListExtra("key_file_extension", extensions);
                        // This request code must match the case label in onActivityResult, or the
                        // picked file is ignored.
                        startActivityForResult(intent, 10001);
                    }
                });
                fontDialog.show();
            }
        });

        TextView fontSizeView = findViewById(R.id.tv_font_size);
        fontSizeView.setCompoundDrawables(null, null, ad, null);
        // The label comes from ThemeManager's current font id rather than from FontManager.
        fontSizeView.setText(ThemeManager.getFontName(this, ThemeManager.getFontId()));
        findViewById(R.id.layout_font_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MenuDialog optionDialog = new MenuDialog(SettingsGeneralActivity.this);
                optionDialog.setTitle(getString(R.string.font_size));
                BaseListAdapter adapter = new OptionAdapter(SettingsGeneralActivity.this, R.layout.item_option);
                // The font size items come from FontManager.getFontSizeStyles, and the click
                // listener receives each item as an Integer.
                adapter.addAll(FontManager.getFontSizeStyles());
                adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<Integer>() {
                    @Override
                    public void onItemClick(View v, Integer res)
                    {
                        optionDialog.dismiss();
                        // Applies the chosen size through ThemeManager after the menu is closed.
                        ThemeManager.applyFont(res);
                    }
                });
                optionDialog.setAdapter(adapter);
                optionDialog.show();
            }
        });

        TextView dateFormatView = findViewById(R.id.tv_date_format);
        dateFormatView.setCompoundDrawables(null, null, ad, null);
        dateFormatView.setText(DateFormatUtils.formatNow(AppSettings.getDateFormat()));
        findViewById(R.id.layout_date_format).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current pattern each time the menu opens, so the radio mark matches
                // the last saved choice.
                String dateFormat = AppSettings.getDateFormat();
                MenuDialog optionDialog = new MenuDialog(SettingsGeneralActivity.this);
                optionDialog.setTitle(getString(R.string.date_format));
                OptionAdapter2 adapter = new OptionAdapter2(SettingsGeneralActivity.this, R.layout.item_option);
                adapter.setShowRadio(true);
                // Each option's title is the current date formatted with its pattern, and its
                // subtitle holds the pattern itself, so comparing items by subtitle marks the
                // saved pattern.
                adapter.setSelectedItem(new OptionItem(DateFormatUtils.formatNow(dateFormat), dateFormat));
                // Three fixed patterns are offered. They differ only in the order of year, month
                // and day.
                adapter.add(new OptionItem(DateFormatUtils.formatNow("yyyy/MM/dd"), "yyyy/MM/dd"));
                adapter.add(new OptionItem(DateFormatUtils.formatNow("dd/MM/yyyy"), "dd/MM/yyyy"));
                adapter.add(new OptionItem(DateFormatUtils.formatNow("MM/dd/yyyy"), "MM/dd/yyyy"));
                adapter.setOnItemClickListener(new BaseListAdapter.OnItemClickListener<OptionItem>() {
                    @Override
                    public void onItemClick(View v, OptionItem item)
                    {
                        optionDialog.dismiss();
                        // The subtitle is the pattern, so it is what gets saved, and the label is
                        // rebuilt from it.
                        PreferenceUtils.putString("key_date_format", item.getSubtitle());
                        dateFormatView.setText(DateFormatUtils.formatNow(item.getSubtitle()));
                    }
                });
                optionDialog.setAdapter(adapter);
                optionDialog.show();
            }
        });

        SwitchCompat hapticFeedbackSwitch = findViewById(R.id.switch_haptic);
        hapticFeedbackSwitch.setChecked(AppSettings.isHapticFeedbackEnabled());
        hapticFeedbackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // As with the other switches, feedback is played first and the new state is saved
                // afterwards.
                AppSettings.performHapticFeedback(buttonView);
                AppSettings.setHapticFeedbackEnabled(isChecked);
            }
        });
    }
}
