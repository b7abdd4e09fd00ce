/*
 * Asks the launcher to pin a home-screen widget for the given provider class. It does nothing
 * where the launcher cannot pin widgets, and it logs any failure instead of throwing.
 */
package app.util;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.log.AppLog;

public abstract class AppWidgetHelper {

    public static void requestPinAppWidget(Context context, Class cls) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Pin requests are supported only by some launchers, so on the others the call returns
        // silently.
        if (!appWidgetManager.isRequestPinAppWidgetSupported()) {
            return;
        }
        Intent pinnedShortcutCallbackIntent = new Intent();
        Bundle options = new Bundle();
        try {
            ComponentName componentName = new ComponentName(context, cls);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any matching earlier pending
            // callback before creating this one, and FLAG_IMMUTABLE stops the system from filling
            // in the empty intent.
            PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            appWidgetManager.requestPinAppWidget(componentName, options, successCallback);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
