/*
 * Builds the settings screen, in which most rows open a sub-screen or dialog and the toolbar menu
 * depends on premium state. onPrepareOptionsMenu shows either a deactivate action behind a
 * confirmation or a pulsing get-premium action. onStart refreshes that menu and may show a
 * promotion dialog, using createTime from onCreate and a timestamp kept in preferences.
 * Deactivation sends the stored activation code and, whether it succeeds or fails, resets the
 * theme to the default and cancels activation.
 */
package com.telvira.android.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.network.entity.ActivationCodeEntity;

import app.network.ActivationApi;
import app.animation.PulseAnimator;
import app.callback.ActivationCallback;
import app.callback.DialogCallback;
import app.dialog.ConfirmDialog;
import app.dialog.PromoteDialog;
import app.dialog.RateUsDialog;
import app.notes.text.ThemeManager;
import app.log.AppLog;
import app.util.PreferenceUtils;
import app.premium.PremiumHelper;
import com.telvira.android.helper.ArrowDrawables;
import app.util.DeviceUtils;
import app.util.DrawableHelper;
import app.util.IntentUtils;
import app.util.StringUtil;

public class SettingsActivity extends ExtendedActivity {

    /**
     * Set in onCreate and read in onStart to judge how long the screen has been open.
     */
    private long createTime;

    private void deactivate() {
        // The progress indicator is hidden in both callbacks, so it cannot stay on screen after a
        // reply.
        showProgress();
        ActivationApi.activate(PreferenceUtils.getString("key_activation_code"), new ActivationCallback() {
            @Override
            public void onSuccess(ActivationCodeEntity data) {
                hideProgress();
                ThemeManager.applyDefaultTheme();
                ActivationApi.cancel();
            }

            @Override
            public void onFailure(String message) {
                // Failure still resets the theme and cancels, so the local state ends up
                // deactivated either way; only the toast differs.
                hideProgress();
                ThemeManager.applyDefaultTheme();
                ActivationApi.cancel();
                showToast(getString(R.string.failed));
            }
        });
    }

    private void setupViews() {
        setupToolbar(R.string.settings).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView textView = (TextView) findViewById(R.id.tv_general);
        textView.setCompoundDrawablesRelative(null, null, ArrowDrawables.createArrow(this), null);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, SettingsGeneralActivity.class);
                startActivity(intent);
            }
        });

        textView = (TextView) findViewById(R.id.tv_preview_list);
        textView.setCompoundDrawablesRelative(null, null, ArrowDrawables.createArrow(this), null);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, SettingsPreviewListActivity.class);
                startActivity(intent);
            }
        });

        textView = (TextView) findViewById(R.id.tv_editor);
        textView.setCompoundDrawablesRelative(null, null, ArrowDrawables.createArrow(this), null);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, SettingsEditorActivity.class);
                startActivity(intent);
            }
        });

        textView = (TextView) findViewById(R.id.tv_themes);
        textView.setCompoundDrawablesRelative(null, null, ArrowDrawables.createArrow(this), null);
        // Shows the current theme name; the click is handled by the surrounding layout_themes row,
        // not the text itself.
        textView.setText(ThemeManager.getThemeName());
        findViewById(R.id.layout_themes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, ThemesActivity.class);
                startActivity(intent);
            }
        });

        textView = (TextView) findViewById(R.id.tv_templates);
        textView.setCompoundDrawablesRelative(null, null, ArrowDrawables.createArrow(this), null);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(SettingsActivity.this, TemplatesActivity.class);
               startActivity(intent);
            }
        });

        textView = (TextView) findViewById(R.id.tv_import_export);
        textView.setCompoundDrawablesRelative(null, null, ArrowDrawables.createArrow(this), null);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, ImportExportActivity.class);
                startActivity(intent);
            }
        });

        textView = (TextView) findViewById(R.id.tv_passcode_lock);
        textView.setCompoundDrawablesRelative(null, null, ArrowDrawables.createArrow(this), null);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, PasscodeLockActivity.class);
                startActivity(intent);
            }
        });

        textView = (TextView) findViewById(R.id.tv_rate_us);
        // Rate us and member services use opposite visibility tests on isMainland, so exactly one
        // of the two rows is shown.
        textView.setVisibility(PremiumHelper.isMainland() ? View.GONE : View.VISIBLE);
        textView.setCompoundDrawablesRelative(null, null, ArrowDrawables.createArrow(this), null);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateUsDialog dialog = new RateUsDialog(SettingsActivity.this);
                dialog.show();
            }
        });

        textView = findViewById(R.id.tv_member_services);
        textView.setCompoundDrawablesRelative(null, null, ArrowDrawables.createArrow(this), null);
        textView.setVisibility(PremiumHelper.isMainland() ? View.VISIBLE : View.GONE);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a fixed membership web page instead of a screen in the app.
                IntentUtils.openUrl(SettingsActivity.this, "https://app.example/membership.html");
            }
        });

        textView = (TextView) findViewById(R.id.tv_debug);
        textView.setCompoundDrawablesRelative(null, null, ArrowDrawables.createArrow(this), null);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, DebugActivity.class));
            }
        });

        textView = (TextView) findViewById(R.id.tv_about);
        textView.setCompoundDrawablesRelative(null, null, ArrowDrawables.createArrow(this), null);
        findViewById(R.id.layout_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, LicensesActivity.class);
                startActivity(intent);
            }
        });

        textView = (TextView) findViewById(R.id.tv_version);
        // Appends to the label text from the layout, putting the version name on a new line below
        // it.
        textView.append(StringUtil.lineSeparator);
        textView.append(DeviceUtils.getVersionName());
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        try {
            setupViews();
        } catch (Exception exception) {
            AppLog.logException(exception);
        }
        // Stamped after setup, so the first onStart right after creation sees about zero elapsed
        // time and the 30 second test can only pass on later starts, such as returning from a
        // sub-screen.
        createTime = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (PremiumHelper.isPremium()) {
            MenuItem item = menu.findItem(R.id.action_deactivate);
            // Within the premium branch, deactivate is shown only when the install is also
            // activated.
            item.setVisible(PremiumHelper.isActivated());
            // bindMenuAction returns the view that receives taps, so the click listener is set on
            // that view and not on the item.
            View actionView = bindMenuAction(item, getString(R.string.deactivate), DrawableHelper.createIconDrawable(this, R.drawable.ic_activate));
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(SettingsActivity.this);
                    confirmDialog.setMessage(getString(R.string.deactivate_confirmation));
                    confirmDialog.setListener(new DialogCallback<ConfirmDialog>() {
                        @Override
                        public void onCancel(ConfirmDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onConfirm(ConfirmDialog dialog) {
                            dialog.dismiss();
                            // Deactivation starts only after the dialog is dismissed and the user
                            // confirmed.
                            deactivate();
                        }
                    });
                    confirmDialog.show();
                }
            });
        } else {
            MenuItem menuItem = menu.findItem(R.id.action_get_premium);
            menuItem.setVisible(true);
            View actionView = bindMenuAction(menuItem, getString(R.string.get_premium), DrawableHelper.createIconDrawable(this, R.drawable.ic_premium_edition));
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PremiumHelper.openPurchasePage(SettingsActivity.this);
                }
            });
            Drawable drawable = menuItem.getIcon();
            // A new pulse of 3000 ms starts each time the menu is prepared, which happens on every
            // start and every regained focus.
            PulseAnimator pulseAnimator = new PulseAnimator(drawable);
            pulseAnimator.playPulse(3000L);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-runs onPrepareOptionsMenu so the premium or deactivate action reflects any change
        // made on another screen.
        invalidateOptionsMenu();
        long current = System.currentTimeMillis();
        // Offer the purchase dialog at most once every two days after a 30 second stay
        if ((current - createTime > 30000L) && !PremiumHelper.isPremium() && !PremiumHelper.isGooglePlay() && !PremiumHelper.isAppGallery()) {
            long lastPurchase = PreferenceUtils.getLong("key_last_promote_purchase", 0L);
            // The first qualifying visit only records the time and shows nothing; the dialog can
            // appear from the next qualifying visit on.
            if (0L == lastPurchase) {
                PreferenceUtils.putLong("key_last_promote_purchase", current);
            } else {
                // Two days is 172,800,000 ms: stamped at T, a visit at T plus one day shows
                // nothing, while a visit just after T plus two days shows the dialog and moves the
                // stamp to that time.
                if ((current - lastPurchase) > (2 * 24 * 60 * 60 * 1000L)) {
                    PreferenceUtils.putLong("key_last_promote_purchase", current);
                    PromoteDialog dialog = new PromoteDialog(this);
                    dialog.show();
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Refreshes the menu when focus comes back, such as after a dialog over this screen
            // closes.
            invalidateOptionsMenu();
        }
    }

}
