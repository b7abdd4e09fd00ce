/*
 * Drives a home-screen widget with six quick-launch buttons: video, photo, audio, sketch,
 * attachments and text note. Each button holds a broadcast PendingIntent aimed back at this
 * receiver with a custom action string. onReceive turns that action into a start of WidgetActivity
 * with the same action, so a tap goes button, then broadcast, then onReceive, then activity. The
 * button wiring is built in two places with the same shape: refreshWidgetViews updates every
 * placed instance through the provider's ComponentName, and onUpdate updates the ids the system
 * passes in. Both hand the work to AsyncTaskRunner and log failures through AppLog instead of
 * throwing.
 */
package com.telvira.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.telvira.android.R;
import com.telvira.android.activity.WidgetActivity;

import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;

import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;

import app.util.BitmapHelper;

/**
 * The action strings set on the button intents must match the strings compared in onReceive
 * exactly; a mismatch means the tap is logged but nothing is launched.
 */
public class ExtendedWidgetWithoutName extends AppWidgetProvider {

    /**
     * Starts the activity with an options bundle built by ActivityOptionsCompat.makeBasic; every
     * launch branch in onReceive goes through here.
     */
    private void startActivityWithIntent(Context context, final Intent intent) {
        Bundle bundle = ActivityOptionsCompat.makeBasic().toBundle();
        ContextCompat.startActivity(context, intent, bundle);
    }

    /**
     * Rebinds all six buttons on every placed instance of this widget; it needs only a Context
     * because it finds instances by ComponentName rather than taking ids.
     */
    public static void refreshWidgetViews(final Context context) {
        // The background step only returns true; the real view work is in the onPreExecute
        // callback, so it runs wherever AsyncTaskRunner invokes that callback.
        AsyncTaskRunner.execute(new BackgroundTask<Boolean>() {
            @Override
            public Boolean doInBackground() {
                return true;
            }
        }, new TaskCallback<Boolean>() {
            @Override
            public void onPreExecute() {
                // The outer try catches failures before the per-button blocks, such as building
                // the ComponentName or RemoteViews, logs them and returns.
                try {
                    final ComponentName componentName = new ComponentName(context, ExtendedWidgetWithoutName.class);
                    AppWidgetManager instance = AppWidgetManager.getInstance(context);
                    // One RemoteViews is reused for all buttons, so each later updateAppWidget
                    // call also carries the bitmaps and click handlers set by the earlier blocks.
                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_without_name);
                    // Accent colour from the current theme, used to tint every button icon the
                    // same way.
                    int color = ThemeUtils.getThemeColorWithAlpha(context, 245,R.attr.colorAccent);
                    // The ids only decide whether to go on; the updates themselves go to the
                    // ComponentName, which covers every instance.
                    int[] ids = instance.getAppWidgetIds(componentName);
                    // nothing to refresh when no widget is placed
                    if(EmptyUtils.isEmptyArray(ids)){
                        return;
                    }

                    // Each button has its own try, so a failing icon or intent is logged and the
                    // remaining buttons are still bound.
                    try{
                        Intent intent = new Intent(context, ExtendedWidgetWithoutName.class);
                        // Extras are not part of PendingIntent matching, and onReceive sets this
                        // flag itself on the activity intent, so its value here does not reach
                        // WidgetActivity.
                        intent.putExtra("key_animate_result", true);
                        intent.setAction("action.TAKE_VIDEO");
                        views.setImageViewBitmap(R.id.iv_video, BitmapHelper.getTintedBitmap(context, R.drawable.ic_take_video, color));
                        // All six buttons use request code 0 and still get distinct
                        // PendingIntents, because Intent matching compares actions and each action
                        // differs. On SDK above 30 (Android 12 and later) a mutability flag is
                        // mandatory, so FLAG_IMMUTABLE is passed; older versions get no flags.
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT>30?PendingIntent.FLAG_IMMUTABLE:0);
                        views.setOnClickPendingIntent(R.id.iv_video, pendingIntent);
                        // The partial views are pushed after each button, so if a later block
                        // throws, the buttons bound so far are already on screen.
                        instance.updateAppWidget(componentName, views);
                    }catch(Exception e1){
                        AppLog.logException(e1);
                    }

                    try{
                        Intent intent = new Intent(context, ExtendedWidgetWithoutName.class);
                        intent.putExtra("key_animate_result", true);
                        intent.setAction("action.TAKE_PHOTO");
                        views.setImageViewBitmap(R.id.iv_photo, BitmapHelper.getTintedBitmap(context, R.drawable.ic_take_photo, color));
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT>30?PendingIntent.FLAG_IMMUTABLE:0);
                        views.setOnClickPendingIntent(R.id.iv_photo, pendingIntent);
                        instance.updateAppWidget(componentName, views);
                    }catch(Exception e2){
                        AppLog.logException(e2);
                    }

                    try{
                        Intent intent = new Intent(context, ExtendedWidgetWithoutName.class);
                        intent.putExtra("key_animate_result", true);
                        intent.setAction("action.RECORD_AUDIO");
                        views.setImageViewBitmap(R.id.iv_audio, BitmapHelper.getTintedBitmap(context, R.drawable.ic_record_audio, color));
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT>30?PendingIntent.FLAG_IMMUTABLE:0);
                        views.setOnClickPendingIntent(R.id.iv_audio, pendingIntent);
                        instance.updateAppWidget(componentName, views);
                    }catch(Exception e3){
                        AppLog.logException(e3);
                    }

                    // The sketch intent carries no extra; onReceive ignores incoming extras, so
                    // the launched activity still receives the flag.
                    try{
                        Intent intent = new Intent(context, ExtendedWidgetWithoutName.class);
                        intent.setAction("action.ADD_SKETCH");
                        views.setImageViewBitmap(R.id.iv_sketch, BitmapHelper.getTintedBitmap(context, R.drawable.ic_sketch, color));
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT>30?PendingIntent.FLAG_IMMUTABLE:0);
                        views.setOnClickPendingIntent(R.id.iv_sketch, pendingIntent);
                        instance.updateAppWidget(componentName, views);
                    }catch(Exception e4){
                        AppLog.logException(e4);
                    }

                    try{
                        Intent intent = new Intent(context, ExtendedWidgetWithoutName.class);
                        intent.putExtra("key_animate_result", true);
                        intent.setAction("action.SELECT_FILES");
                        views.setImageViewBitmap(R.id.iv_attachments, BitmapHelper.getTintedBitmap(context, R.drawable.ic_attach, color));
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT>30?PendingIntent.FLAG_IMMUTABLE:0);
                        views.setOnClickPendingIntent(R.id.iv_attachments, pendingIntent);
                        instance.updateAppWidget(componentName, views);
                    }catch(Exception e5){
                        AppLog.logException(e5);
                    }

                    try
                    {
                        Intent intent = new Intent(context, ExtendedWidgetWithoutName.class);
                        intent.putExtra("key_animate_result", true);
                        intent.setAction("action.CREATE_NOTE");
                        views.setImageViewBitmap(R.id.iv_text, BitmapHelper.getTintedBitmap(context, R.drawable.ic_text, color));
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT>30?PendingIntent.FLAG_IMMUTABLE:0);
                        views.setOnClickPendingIntent(R.id.iv_text, pendingIntent);
                        instance.updateAppWidget(componentName, views);
                    }catch(Exception e6){
                        AppLog.logException(e6);
                    }
                }catch(Exception e7){
                    // Logs anything thrown outside the per-button blocks; nothing propagates to
                    // the caller.
                    AppLog.logException(e7);
                }
            }
            // No work remains once the views are applied, so the result is ignored.
            @Override
            public void onPostExecute(Boolean aBoolean) {

            }
        });
    }

    /**
     * Dispatches on the intent's action. Each of the six custom actions launches WidgetActivity,
     * and the standard update broadcast rebinds all instances. Any other action, including null,
     * is only logged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets AppWidgetProvider handle its standard broadcasts before the custom actions are
        // checked.
        super.onReceive(context, intent);
        String action = intent.getAction();
        AppLog.logMessage(ExtendedWidgetWithoutName.class.getSimpleName(),"action is "+action);
        // Calling equals on the constant avoids a NullPointerException when the intent has no
        // action.
        if("action.TAKE_VIDEO".equals(action)){
            Intent videoIntent = new Intent(context, WidgetActivity.class);
            videoIntent.setAction("action.TAKE_VIDEO");
            // NEW_TASK is required to start an activity from a receiver's Context, which has no
            // task of its own. CLEAR_TASK, which works only together with NEW_TASK, clears any
            // existing task for the activity first, so it starts fresh.
            videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Set unconditionally, whether or not the tapped button's intent carried it.
            videoIntent.putExtra("key_animate_result", true);
            startActivityWithIntent(context, videoIntent);
        }
        /**
         * 打开照相机
         */
        else if("action.TAKE_PHOTO".equals(action)){
            Intent cameraIntent = new Intent(context, WidgetActivity.class);
            cameraIntent.setAction("action.TAKE_PHOTO");
            cameraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            cameraIntent.putExtra("key_animate_result", true);
            startActivityWithIntent(context, cameraIntent);

        } else if("action.RECORD_AUDIO".equals(action)){
            Intent audioIntent = new Intent(context, WidgetActivity.class);
            audioIntent.setAction("action.RECORD_AUDIO");
            audioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            audioIntent.putExtra("key_animate_result", true);
            startActivityWithIntent(context, audioIntent);
        } else if("action.ADD_SKETCH".equals(action)){
            // Reuses the variable name from the audio branch but launches the sketch action.
            Intent audioIntent = new Intent(context, WidgetActivity.class);
            audioIntent.setAction("action.ADD_SKETCH");
            audioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            audioIntent.putExtra("key_animate_result", true);
            startActivityWithIntent(context, audioIntent);
        } else if("action.SELECT_FILES".equals(action)){
            Intent audioIntent = new Intent(context, WidgetActivity.class);
            audioIntent.setAction("action.SELECT_FILES");
            audioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            audioIntent.putExtra("key_animate_result", true);
            startActivityWithIntent(context, audioIntent);
        } else if("action.CREATE_NOTE".equals(action)){
            Intent noteIntent = new Intent(context, WidgetActivity.class);
            noteIntent.setAction("action.CREATE_NOTE");
            noteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            noteIntent.putExtra("key_animate_result", true);
            startActivityWithIntent(context, noteIntent);
        }
        else if ("android.appwidget.action.APPWIDGET_UPDATE".equals(action)) {

            try {
                AppWidgetManager instance = AppWidgetManager.getInstance(context);
                // Fetches every id registered for this provider rather than reading ids from the
                // broadcast's extras, so all placed instances are rebound.
                onUpdate(context,instance ,instance.getAppWidgetIds(new android.content.ComponentName(context, ExtendedWidgetWithoutName.class)));
            }catch(Exception e){
                AppLog.logException(e);
            }
        }
    }

    /**
     * Rebinds the six buttons for each id the framework passes in, doing the work inside the
     * background step of AsyncTaskRunner.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
         AsyncTaskRunner.execute(new BackgroundTask<Boolean>() {
             @Override
             public Boolean doInBackground() {
                   // A null appWidgetIds makes the loop throw; this outer catch logs it and leaves
                   // the widgets unchanged.
                   try{
                       // As in refreshWidgetViews, one RemoteViews is shared across buttons and
                       // across ids, so each id receives the full set of bindings built up so far.
                       RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_without_name);
                       int color = ThemeUtils.getThemeColorWithAlpha(context, 245,R.attr.colorAccent);

                       // Each id gets six updateAppWidget calls, one per button; with N ids that
                       // is 6×N calls, for example 12 for two placed widgets.
                       for (int appWidgetId : appWidgetIds) {

                           // A failure in this per-button try is logged, and the loop moves on to
                           // the next button and then the next id.
                           try{
                               Intent intent = new Intent(context, ExtendedWidgetWithoutName.class);
                               intent.putExtra("key_animate_result", true);
                               intent.setAction("action.TAKE_VIDEO");
                               remoteViews.setImageViewBitmap(R.id.iv_video, BitmapHelper.getTintedBitmap(context, R.drawable.ic_take_video, color));
                               PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT>30?PendingIntent.FLAG_IMMUTABLE:0);

                               remoteViews.setOnClickPendingIntent(R.id.iv_video, pendingIntent);
                               appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                           }catch(Exception e1){
                               AppLog.logException(e1);
                           }

                           try{
                               Intent intent = new Intent(context, ExtendedWidgetWithoutName.class);
                               intent.putExtra("key_animate_result", true);
                               intent.setAction("action.TAKE_PHOTO");
                               remoteViews.setImageViewBitmap(R.id.iv_photo, BitmapHelper.getTintedBitmap(context, R.drawable.ic_take_photo, color));
                               PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT>30?PendingIntent.FLAG_IMMUTABLE:0);
                               remoteViews.setOnClickPendingIntent(R.id.iv_photo, pendingIntent);
                               appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                           }catch(Exception e2){
                               AppLog.logException(e2);
                           }

                           try{
                               Intent intent = new Intent(context, ExtendedWidgetWithoutName.class);
                               intent.putExtra("key_animate_result", true);
                               intent.setAction("action.RECORD_AUDIO");
                               remoteViews.setImageViewBitmap(R.id.iv_audio, BitmapHelper.getTintedBitmap(context, R.drawable.ic_record_audio, color));
                               PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT>30?PendingIntent.FLAG_IMMUTABLE:0);
                               remoteViews.setOnClickPendingIntent(R.id.iv_audio, pendingIntent);
                               appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                           }catch(Exception e3){
                               AppLog.logException(e3);
                           }

                           try{
                               Intent intent = new Intent(context, ExtendedWidgetWithoutName.class);
                               intent.setAction("action.ADD_SKETCH");
                               remoteViews.setImageViewBitmap(R.id.iv_sketch, BitmapHelper.getTintedBitmap(context, R.drawable.ic_sketch, color));
                               PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT>30?PendingIntent.FLAG_IMMUTABLE:0);
                               remoteViews.setOnClickPendingIntent(R.id.iv_sketch, pendingIntent);
                               appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                           }catch(Exception e4){
                               AppLog.logException(e4);
                           }


                           // The text-note button is bound before attachments here, the reverse of
                           // refreshWidgetViews; the order only matters for which buttons are
                           // already shown if a later block fails.
                           try{

                               Intent intent = new Intent(context, ExtendedWidgetWithoutName.class);
                               intent.putExtra("key_animate_result", true);
                               intent.setAction("action.CREATE_NOTE");
                               remoteViews.setImageViewBitmap(R.id.iv_text, BitmapHelper.getTintedBitmap(context, R.drawable.ic_text, color));
                               PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT>30?PendingIntent.FLAG_IMMUTABLE:0);
                               remoteViews.setOnClickPendingIntent(R.id.iv_text, pendingIntent);
                               appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                           }catch(Exception e6){
                               AppLog.logException(e6);
                           }


                           try{
                               Intent intent = new Intent(context, ExtendedWidgetWithoutName.class);
                               intent.putExtra("key_animate_result", true);
                               intent.setAction("action.SELECT_FILES");
                               remoteViews.setImageViewBitmap(R.id.iv_attachments, BitmapHelper.getTintedBitmap(context, R.drawable.ic_attach, color));
                               PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT>30?PendingIntent.FLAG_IMMUTABLE:0);
                               remoteViews.setOnClickPendingIntent(R.id.iv_attachments, pendingIntent);
                               appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                           }catch(Exception e5){
                               AppLog.logException(e5);
                           }

                       }

                   }catch(Exception e){
                       AppLog.logException(e);
                   }
                 // Always true; the callback below ignores it.
                 return  true;
             }
         }, new TaskCallback<Boolean>() {
             // Both callbacks are empty because all view work happens in doInBackground.
             @Override
             public void onPreExecute() {

             }

             @Override
             public void onPostExecute(Boolean aBoolean) {

             }
         });
    }
}
