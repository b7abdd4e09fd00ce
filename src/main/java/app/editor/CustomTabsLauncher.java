/*
 * Opens a URL in a Custom Tab styled with the theme's primary colour, with fade animations on
 * entry and exit. launchWithSession ties the tab to an existing CustomTabsSession, while launch
 * builds one without a session. When opening the tab throws, both fall back to a plain view
 * intent, and a failure there is only logged.
 */
package app.editor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.biometric.R;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import app.log.AppLog;

import app.notes.text.ThemeUtils;

public class CustomTabsLauncher {

    /**
     * Eager single instance; the private constructor keeps it the only one.
     */
    private static CustomTabsLauncher instance = new CustomTabsLauncher();

    private CustomTabsLauncher() {
    }

    public static CustomTabsLauncher getInstance() {
        return instance;
    }

    /**
     * Its callbacks only log connect and disconnect events; no client or session is kept from
     * them.
     */
    private CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            AppLog.logMessage("ChromeTabs", "onCustomTabsServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AppLog.logMessage("ChromeTabs", "onServiceDisconnected");
        }
    };

    /**
     * Same steps as launch, except that the builder is bound to the given session.
     */
    public void launchWithSession(Context context, CustomTabsSession session, final String url) {
        // R here is androidx.biometric.R. App resources are referenced through the fully qualified
        // com.telvira.android.R.
        int color = ThemeUtils.getThemeValue(context, R.attr.colorPrimary);
        CustomTabColorSchemeParams desiredColorsAsLightMode = new CustomTabColorSchemeParams.Builder()
            .setToolbarColor(color)
            .setSecondaryToolbarColor(color)
            .setNavigationBarColor(color)
            .build();
        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);
        builder.setDefaultColorSchemeParams(desiredColorsAsLightMode);
        builder.setStartAnimations(context, com.telvira.android.R.anim.fade_in, com.telvira.android.R.anim.fade_out);
        builder.setExitAnimations(context, com.telvira.android.R.anim.fade_in, com.telvira.android.R.anim.fade_out);
        final CustomTabsIntent customTabsIntent = builder.build();
        try {
            // The referrer tells the opened page that this app's package sent the visitor, as an
            // android-app URI.
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
            customTabsIntent.launchUrl(context, Uri.parse(url));
        } catch (Exception e) {
            AppLog.logException(e);
            // Reached when the tab can't be launched, for example when no activity handles the
            // intent; NEW_TASK lets a non-Activity context start the plain view intent.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                context.startActivity(intent);
            } catch (Exception ex) {
                AppLog.logException(ex);
            }
        }
    }

    /**
     * No session is bound, so each call opens a tab with no prior connection.
     */
    public void launch(Context context, final String url) {
        // The same colour fills the toolbar, secondary toolbar and navigation bar, and it is set
        // as the default scheme, so it applies in dark mode too because no other scheme params are
        // given.
        int color = ThemeUtils.getThemeValue(context, R.attr.colorPrimary);
        CustomTabColorSchemeParams desiredColorsAsLightMode = new CustomTabColorSchemeParams.Builder()
            .setToolbarColor(color)
            .setSecondaryToolbarColor(color)
            .setNavigationBarColor(color)
            .build();
        final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setDefaultColorSchemeParams(desiredColorsAsLightMode);
        builder.setStartAnimations(context, com.telvira.android.R.anim.fade_in, com.telvira.android.R.anim.fade_out);
        builder.setExitAnimations(context, com.telvira.android.R.anim.fade_in, com.telvira.android.R.anim.fade_out);
        final CustomTabsIntent customTabsIntent = builder.build();
        try {
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
            // launchUrl starts the activity with the given context; a bad URL or a missing handler
            // throws and lands in the catch.
            customTabsIntent.launchUrl(context, Uri.parse(url));
        } catch (Exception e) {
            AppLog.logException(e);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                context.startActivity(intent);
            } catch (Exception ex) {
                AppLog.logException(ex);
            }
        }
    }

}
