/*
 * Lets the user tune the note editor and shows each change live on a sample text. initViews binds
 * every switch and row to its stored value in AppSettings or EditorSettings; each row opens a
 * SeekBarPopup whose listener writes the new value back and applies it to introductionText at
 * once. The preview is built in stages: onCreate sets the text as an editable buffer, onResume
 * inserts a leading zero-width character and styles words and hash tags, and refreshImageSpan
 * hangs a scaled picture on that first character. onWindowFocusChanged and the image and margin
 * controls call refreshImageSpan again. The reset menu item restores the three size values to
 * their defaults.
 */
package com.telvira.android.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.edit.style.ExtendedDrawableSpan;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import app.notes.text.EditorSettings;
import app.notes.text.ThemeUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.listener.ProgressListener;

import app.log.AppLog;

import app.popup.SeekBarPopup;

import app.settings.AppSettings;

import app.span.BlockSpan;

import com.telvira.android.helper.ArrowDrawables;
import app.util.DeviceUtils;
import app.util.DrawableHelper;
import app.util.StringUtil;

public class SettingsEditorActivity extends ExtendedActivity {

    /**
     * These views are looked up once in initViews; the listeners, resetToDefaults and
     * refreshImageSpan all read them afterwards, so none of those may run before initViews.
     */
    private SwitchCompat autoSaveSwitch;
    private SwitchCompat editLockSwitch;
    private TextView introductionText;
    private SwitchCompat smallImageSwitch;
    private TextView textSizeText;
    private TextView lineSpacingText;
    private TextView lineMarginText;
    private ExtendedFloatingActionButton floatingButton;

    /**
     * Needs setContentView to have run first, since every lookup goes through findViewById. Each
     * control starts from the stored setting, and its listener saves the change and updates the
     * preview.
     */
    private void initViews() {
        setToolbarTitle(R.string.editor);
        autoSaveSwitch = findViewById(R.id.switch_automatically_save_note);
        autoSaveSwitch.setChecked(AppSettings.isEditorAutomaticallySaveEnabled());
        autoSaveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                AppSettings.setEditorAutomaticallySaveEnabled(checked);
                // The hint is shown only when auto-save is switched on, not when it is switched
                // off.
                if (checked) {
                    SettingsEditorActivity.this.showMessage(SettingsEditorActivity.this.getString(R.string.automatically_save_hint), SettingsEditorActivity.this.getString(R.string.got_it));
                }
            }
        });

        editLockSwitch = findViewById(R.id.switch_edit_lock);
        editLockSwitch.setChecked(AppSettings.isEditorLockEnabled());
        editLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                AppSettings.setEditorLockEnabled(checked);
                // The floating button follows the lock setting at once; onStart repeats the same
                // check whenever the screen comes back.
                if (checked) {
                    SettingsEditorActivity.this.floatingButton.show();
                } else {
                    SettingsEditorActivity.this.floatingButton.hide();
                }
            }
        });

        introductionText = findViewById(R.id.tv_introduction);
        // The preview starts with the stored size, padding and spacing. Padding goes on both start
        // and end, and spacing is extra space with the existing multiplier kept.
        int padding = EditorSettings.getLinePadding();
        introductionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, EditorSettings.getTextSize(this));
        introductionText.setPaddingRelative(padding, introductionText.getPaddingTop(), padding, introductionText.getPaddingBottom());
        introductionText.setLineSpacing(EditorSettings.getLineSpacing(), introductionText.getLineSpacingMultiplier());
        // The text is set as an EDITABLE buffer so that getEditableText returns a buffer that
        // applyTextStyles and refreshImageSpan can change in place.
        introductionText.setText(R.string.typography_text, TextView.BufferType.EDITABLE);

        textSizeText = findViewById(R.id.tv_text_size);
        textSizeText.setCompoundDrawablesRelative(null, null, ArrowDrawables.createArrow(this), null);
        // The label shows the pixel size cut down to an int, the same unit the popup uses.
        textSizeText.setText(Integer.toString((int) EditorSettings.getTextSize(this)));
        findViewById(R.id.layout_text_size).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The seek bar works as an offset from the minimum. For example, with a minimum of
                // 12 px and a maximum of 30 px, max is 18, and a current size of 16 px gives
                // progress 4.
                float font_maximum = SettingsEditorActivity.this.getResources().getDimensionPixelSize(R.dimen.font_maximum);
                float font_minimum = SettingsEditorActivity.this.getResources().getDimensionPixelSize(R.dimen.font_minimum);
                float textSize = EditorSettings.getTextSize(SettingsEditorActivity.this);
                final SeekBarPopup seekBarPopup = new SeekBarPopup(SettingsEditorActivity.this);
                seekBarPopup.setMax((int) (font_maximum - font_minimum));
                seekBarPopup.setProgress((int) (textSize - font_minimum));
                seekBarPopup.initView(SettingsEditorActivity.this);
                seekBarPopup.showAsDropDown(SettingsEditorActivity.this.textSizeText, 0, 0, Gravity.END);
                seekBarPopup.setSeekBarListener(new ProgressListener() {
                    // This reads the same dimension as font_minimum, so the label and the stored
                    // size both come out as minimum plus progress.
                    float minimumSize = SettingsEditorActivity.this.getResources().getDimensionPixelSize(R.dimen.font_minimum);
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                        SettingsEditorActivity.this.textSizeText.setText(Integer.toString((int) minimumSize + i));
                        // Progress 4 over a 12 px minimum stores and applies 16 px. The size is
                        // set in raw pixels to match the stored unit.
                        float f = font_minimum + i;
                        EditorSettings.setTextSize(f);
                        SettingsEditorActivity.this.introductionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
                    }
                });
            }
        });

        lineSpacingText = findViewById(R.id.tv_line_spacing);
        lineSpacingText.setCompoundDrawablesRelative(null, null, ArrowDrawables.createArrow(this), null);
        lineSpacingText.setText(String.valueOf((int) EditorSettings.getLineSpacing()));
        findViewById(R.id.layout_line_height).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Spacing ranges from the dp_0 dimension up to dp_20 in pixels, again stored as
                // minimum plus progress.
                float minLineSpacing = ThemeUtils.getDimenPixelSize(R.dimen.dp_0);
                float lineSpacing = EditorSettings.getLineSpacing();
                final SeekBarPopup seekBarPopup = new SeekBarPopup(SettingsEditorActivity.this);
                seekBarPopup.setMax(SettingsEditorActivity.this.getResources().getDimensionPixelSize(R.dimen.dp_20) - (int) minLineSpacing);
                seekBarPopup.setProgress((int) (lineSpacing - minLineSpacing));
                seekBarPopup.initView(SettingsEditorActivity.this);
                seekBarPopup.showAsDropDown(SettingsEditorActivity.this.lineSpacingText, 0, 0, Gravity.END);
                seekBarPopup.setSeekBarListener(new ProgressListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                        SettingsEditorActivity.this.lineSpacingText.setText(Integer.toString((int) minLineSpacing + i));
                        float f = minLineSpacing + i;
                        EditorSettings.setLineSpacing(f);
                        // Only the added spacing changes; the preview's line spacing multiplier is
                        // passed back unchanged.
                        SettingsEditorActivity.this.introductionText.setLineSpacing(f, SettingsEditorActivity.this.introductionText.getLineSpacingMultiplier());
                    }
                });
            }
        });

        lineMarginText = findViewById(R.id.tv_line_margin);
        lineMarginText.setCompoundDrawablesRelative(null, null, ArrowDrawables.createArrow(this), null);
        lineMarginText.setText(String.valueOf(EditorSettings.getLinePadding()));
        findViewById(R.id.layout_line_margin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SeekBarPopup seekBarPopup = new SeekBarPopup(SettingsEditorActivity.this);
                // Tablets allow a wider margin (dp_200 instead of dp_60). Progress equals the
                // padding itself, with no offset.
                seekBarPopup.setMax(DeviceUtils.isTablet(SettingsEditorActivity.this) ? SettingsEditorActivity.this.getResources().getDimensionPixelSize(R.dimen.dp_200) : SettingsEditorActivity.this.getResources().getDimensionPixelSize(R.dimen.dp_60));
                seekBarPopup.setProgress(EditorSettings.getLinePadding());
                seekBarPopup.initView(SettingsEditorActivity.this);
                seekBarPopup.showAsDropDown(SettingsEditorActivity.this.lineMarginText, 0, 0, Gravity.END);
                seekBarPopup.setSeekBarListener(new ProgressListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                        SettingsEditorActivity.this.lineMarginText.setText(Integer.toString(i));
                        SettingsEditorActivity.this.introductionText.setPaddingRelative(i, SettingsEditorActivity.this.introductionText.getPaddingTop(), i, SettingsEditorActivity.this.introductionText.getPaddingBottom());
                        EditorSettings.setLinePadding(i);
                        // The preview's current width is recorded along with the new padding. The
                        // image is then rebuilt because the space between the paddings has
                        // changed.
                        EditorSettings.setEditorWidth(SettingsEditorActivity.this.introductionText.getWidth());
                        SettingsEditorActivity.this.refreshImageSpan();
                    }
                });
            }
        });

        smallImageSwitch = findViewById(R.id.switch_small_image);
        smallImageSwitch.setChecked(AppSettings.isEditorSmallImageEnabled());
        smallImageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                AppSettings.setEditorSmallImageEnabled(checked);
                // The image's width depends on this switch, so the span is rebuilt on every
                // toggle.
                SettingsEditorActivity.this.refreshImageSpan();
            }
        });
        floatingButton = findViewById(R.id.fab);
    }

    /**
     * For each of text size, spacing and padding, this saves the default, updates its label and
     * applies it to the preview, in that order. Any exception is logged rather than thrown.
     */
    private void resetToDefaults() {
        try {
            int defaultTextSize = EditorSettings.getDefaultTextSize(this);
            float textSize = (float) defaultTextSize;
            EditorSettings.setTextSize(textSize);
            textSizeText.setText(Integer.toString(defaultTextSize));
            introductionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            int defaultLineSpacing = EditorSettings.getDefaultLineSpacing();
            float lineSpacing = (float) defaultLineSpacing;
            EditorSettings.setLineSpacing(lineSpacing);
            lineSpacingText.setText(Integer.toString(defaultLineSpacing));
            introductionText.setLineSpacing(lineSpacing, introductionText.getLineSpacingMultiplier());
            int defaultLinePadding = EditorSettings.getDefaultLinePadding();
            EditorSettings.setLinePadding(defaultLinePadding);
            lineMarginText.setText(Integer.toString(defaultLinePadding));
            introductionText.setPaddingRelative(defaultLinePadding, introductionText.getPaddingTop(), defaultLinePadding, introductionText.getPaddingBottom());
            // The width is recorded after the default padding is applied, as the margin listener
            // does.
            EditorSettings.setEditorWidth(introductionText.getWidth());
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Replaces the image span on the preview's first character, the zero-width character that
     * applyTextStyles puts there. The placeholder's size is worked out inside getPlaceholder from
     * the current view width, padding and small-image switch.
     */
    private void refreshImageSpan() {
        try {
            ExtendedDrawableSpan extendedDrawableSpan = new ExtendedDrawableSpan("") {
                @Override
                public Drawable getPlaceholder() {
                    VectorDrawable vectorDrawable = (VectorDrawable) SettingsEditorActivity.this.getDrawable(R.drawable.ic_dream);
                    // Example: with a measured width of 900 px and small images on, the width
                    // becomes 600. Padding of 30 on each side leaves 540, and any result under 100
                    // is raised to 100.
                    int width = introductionText.getMeasuredWidth();
                    if (smallImageSwitch.isChecked()) {
                        width = (width * 2) / 3;
                    }
                    int width2 = width - introductionText.getPaddingStart() - introductionText.getPaddingEnd();
                    if (width2 < 100) {
                        width2 = 100;
                    }
                    // The height keeps the drawable's aspect ratio. An intrinsic size of 200 by
                    // 100 drawn 540 wide gives a height of floor(100 * 540 / 200) = 270.
                    int h = (int) Math.floor(vectorDrawable.getIntrinsicHeight() * ((float) width2 / vectorDrawable.getIntrinsicWidth()));
                    int dimensionPixelSize = SettingsEditorActivity.this.getResources().getDimensionPixelSize(R.dimen.dp_8);
                    // The picture is inset by dp_8 at top and bottom inside those bounds, which
                    // leaves a gap above and below it.
                    InsetDrawable insetDrawable = new InsetDrawable(vectorDrawable, 0, dimensionPixelSize, 0, dimensionPixelSize);
                    insetDrawable.setBounds(0, 0, width2, h);
                    return insetDrawable;
                }
            };
            Editable editableText = introductionText.getEditableText();
            // Old image spans are removed first so that repeated refreshes leave a single image
            // span.
            for(ExtendedDrawableSpan span : editableText.getSpans(0, editableText.length(), ExtendedDrawableSpan.class)) {
                editableText.removeSpan(span);
            }
            // The span covers only index 0 to 1, so the text needs at least one character, which
            // applyTextStyles provides.
            editableText.setSpan(extendedDrawableSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Nothing is done on an empty buffer. Checking for the leading zero-width character keeps
     * repeat calls from inserting it again.
     */
    private void applyTextStyles(Editable editable) {
        if(TextUtils.isEmpty(editable)) return;
        // a leading zero-width space carries the preview image span
        if ('\u200b' != editable.charAt(0)) {
            editable.insert(0, String.valueOf('\u200b'));
            // A line separator right after the zero-width character puts the image on a line of
            // its own, above the sample text.
            editable.insert(1, StringUtil.lineSeparator);
        }

        String[] words = {"consectetur", "dolore magna"};
        // Each word's first match is styled: the first word in bold italic, the second with a
        // strikethrough.
        for(CharSequence word : words) {
            int start = TextUtils.indexOf(editable, word);
            CharacterStyle characterStyle;
            if(TextUtils.equals(word, words[0])) {
                characterStyle = new StyleSpan(Typeface.BOLD_ITALIC);
            } else {
                characterStyle = new StrikethroughSpan();
            }
            editable.setSpan(characterStyle, start, start + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (TextUtils.isEmpty(editable)) {
            return;
        }
        // Flag 2 is Pattern.CASE_INSENSITIVE. The lazy pattern matches word characters between a
        // pair of hashes, such as "#note#", and each match gets a block span in the theme accent
        // colour with white.
        Matcher matcher = Pattern.compile("#\\w+?#", 2).matcher(editable);
        while (matcher.find()) {
            // Each match is wrapped separately, so one failed span is logged and the loop goes on
            // to the next match.
            try {
                int start2 = matcher.start();
                int end = matcher.end();
                AppLog.logMessage(TAG, "find tag, start is " + start2 + ", end is " + end);
                editable.setSpan(new BlockSpan(ThemeUtils.getThemeValue(this, R.attr.colorAccent), Color.WHITE), start2, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        // Back simply closes the screen. Settings are already saved by the listeners, so there is
        // nothing to store on leaving.
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before initViews looks up its views. A failure during setup is
        // logged instead of crashing the screen.
        setContentView(R.layout.activity_settings_editor);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings_editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reset is handled here, and the item is still passed to the superclass so its default
        // handling also runs.
        if (R.id.action_reset == item.getItemId()) {
            resetToDefaults();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Styling runs on every resume. The zero-width prefix check stops the image line from
            // being inserted more than once.
            applyTextStyles(introductionText.getEditableText());
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This brings the floating button back in line with the lock setting each time the screen
        // becomes visible.
        if (AppSettings.isEditorLockEnabled()) {
            floatingButton.show();
        } else {
            floatingButton.hide();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Once the window has focus the preview has been measured, so getMeasuredWidth in the
        // placeholder returns a real width rather than zero.
        if(hasFocus) {
            refreshImageSpan();
        }
    }
}
