/*
 * Debug screen with a switch that turns app logging on or off and a row that shows the crash log's
 * size and opens the log file. Turning logging off also clears the log and refreshes the size
 * label. The options menu opens LaboratoryActivity.
 */
package com.telvira.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvira.android.R;
import app.settings.AppSettings;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.helper.ArrowDrawables;
import app.util.CrashLogger;
import app.util.IntentUtils;

import app.appearance.ThemeColors;

import java.io.File;

public class DebugActivity extends ExtendedActivity {

    private SwitchCompat debugSwitch;
    private TextView shareSizeView;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        setToolbarTitle(R.string.debug);

        debugSwitch = findViewById(R.id.switch_debug);
        // The switch starts from the stored logging setting, and each toggle writes it back.
        debugSwitch.setChecked(AppSettings.isLoggable());
        debugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.performHapticFeedback(buttonView);
                AppSettings.setLoggable(isChecked);
                if (!isChecked) {
                    // Clears the log on disable, then updates the label so it shows the emptied
                    // size right away.
                    CrashLogger.clearLog();
                    shareSizeView.setText(Formatter.formatFileSize(DebugActivity.this, CrashLogger.getLogSize()));
                }
            }
        });

        long size = CrashLogger.getLogSize();
        shareSizeView = (TextView) findViewById(R.id.tv_share);
        shareSizeView.setText(Formatter.formatFileSize(this, size).toLowerCase());
        // The arrow tint shows whether there is anything to open: the tertiary text color when the
        // log is 0 bytes and the accent color otherwise.
        shareSizeView.setCompoundDrawables(null, null, ArrowDrawables.getTintedArrowDrawable(this, ThemeColors.resolveColor(size == 0L ? R.attr.textColorTertiary : R.attr.colorAccent)), null);
        findViewById(R.id.layout_share_log).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = CrashLogger.getLogFile();
                // Opens the log only when the file exists, so a tap with no log does nothing.
                if (file.exists()) {
                    IntentUtils.viewFile(DebugActivity.this, file);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_debug, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_laboratory == item.getItemId()) {
            startActivity(new Intent(this, LaboratoryActivity.class));
        }
        // Every item, including the laboratory one, still passes through to super.
        return super.onOptionsItemSelected(item);
    }
}
