/*
 * Opens a web address in a Custom Tab styled with the theme's primary color and fade animations.
 * If building or launching the tab throws, it falls back to a plain ACTION_VIEW intent. A single
 * shared instance is created eagerly and reached through getInstance. Exceptions from either
 * attempt are logged instead of rethrown.
 */
package com.telvira.android.component;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import com.telvira.android.R;

import app.appearance.ThemeColors;
import app.log.AppLog;

public class ChromeTabsHelper {

    /**
     * The instance is created when the class loads, so getInstance never returns null.
     */
    private static ChromeTabsHelper instance = new ChromeTabsHelper();
    /**
     * These connection callbacks only log connect and disconnect events.
     */
    private CustomTabsServiceConnection openTabConnection = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
            AppLog.logMessage("ChromeTabs", "onCustomTabsServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            AppLog.logMessage("ChromeTabs", "onServiceDisconnected");
        }
    };

    /**
     * The private constructor keeps the static field as the only instance.
     */
    private ChromeTabsHelper() {
    }

    public static ChromeTabsHelper getInstance() {
        return instance;
    }

    public void openUrl(Context context, String url) throws ActivityNotFoundException {
        try{
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            // Both toolbar colors resolve the same theme attribute, so the primary and secondary
            // toolbars match.
            builder.setToolbarColor(ThemeColors.resolveColor(R.attr.colorPrimary));
            builder.setSecondaryToolbarColor(ThemeColors.resolveColor(R.attr.colorPrimary));
            builder.setStartAnimations(context, R.anim.fade_in, R.anim.fade_out);
            builder.setExitAnimations(context, R.anim.fade_in, R.anim.fade_out);
            CustomTabsIntent customTabsIntent = builder.build();
            // The referrer is an android-app URI built from this package name, so the opened page
            // can see which app launched it.
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + context.getPackageName()));
            customTabsIntent.launchUrl(context, Uri.parse(url));
        } catch (Exception e) {
            AppLog.logException(e);
            // This fallback runs whenever anything in the Custom Tab path throws, such as an
            // ActivityNotFoundException from launchUrl.
            try {
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                browser.addFlags(268435456);
                browser.setAction(Intent.ACTION_VIEW);
                context.startActivity(browser);
            } catch (Exception ex) {
                // If no activity can view the URL either, the failure is only logged and nothing
                // opens.
                AppLog.logException(ex);
            }
        }
    }

}
