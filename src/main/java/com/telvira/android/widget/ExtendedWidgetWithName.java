/*
 * Home-screen widget provider that draws a title and a row of tool icons, and turns taps on them
 * into activity launches. Both refreshWidgets and onUpdate build one RemoteViews from the
 * widget_with_name layout. They theme the container, divider and title, tint each icon bitmap with
 * the same on-primary color, and attach a broadcast PendingIntent that targets this same class
 * with its own action string. onReceive maps each of those action strings to an explicit activity
 * intent. It sends the widget update and options-changed broadcasts back into onUpdate with the
 * ids of every placed instance. Adding a tool means adding a matching block to both update paths
 * and a branch in onReceive.
 */
package com.telvira.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;

import com.telvira.android.R;
import com.telvira.android.activity.LaunchActivity;
import com.telvira.android.activity.WidgetActivity;

import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;

import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;

import app.util.BitmapHelper;

/**
 * Holds no fields, so every refresh rebuilds the views from the Context and current theme values;
 * nothing is cached between broadcasts.
 */
public class ExtendedWidgetWithName extends AppWidgetProvider {

    /**
     * Starts the activity with an empty basic ActivityOptions bundle. The context here is the
     * receiver's, not an Activity, so every caller adds FLAG_ACTIVITY_NEW_TASK, which Android
     * requires when starting an activity from a non-activity context.
     */
    private void startActivityFromIntent(Context context, Intent intent) {
        ContextCompat.startActivity(context, intent, ActivityOptionsCompat.makeBasic().toBundle());
    }

    /**
     * Static entry point for other code to repaint all instances of this widget. The background
     * call() does nothing but return true, and handleResult is empty. All view building lives in
     * the onPreExecute hook, so it runs wherever AsyncTaskRunner invokes that hook, not in call().
     */
    public static void refreshWidgets(final Context context) {
        AsyncTaskRunner.execute(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        }, new TaskCallback<Boolean>() {
            @Override
            public void onPreExecute() {
                try {
                    // A ComponentName covers all instances of this provider, so
                    // updateAppWidget(name, ...) below pushes the same views to each placed widget
                    // at once.
                    ComponentName name = new ComponentName(context, ExtendedWidgetWithName.class);
                    AppWidgetManager manager = AppWidgetManager.getInstance(context);
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_with_name);

                    // Computed once and reused for the title text and every icon tint, so all
                    // foreground elements match.
                    int contentTextColor = ThemeUtils.getThemeColorWithAlpha(context, 245, R.attr.colorOnPrimary);
                    try {
                        // Explicit intent aimed back at this receiver; a tap on the title arrives
                        // in onReceive as action.LAUNCH.
                        Intent intent = new Intent(context, ExtendedWidgetWithName.class);
                        intent.setAction("action.LAUNCH");
                        // setViewOutlinePreferredRadiusDimen exists only from API 31, so calling
                        // it on older devices would throw. Below 31 the corners stay as the layout
                        // draws them.
                        if (Build.VERSION.SDK_INT >= 31) {
                            remoteViews.setViewOutlinePreferredRadiusDimen(R.id.widget_container, R.dimen.dp_16);
                        }
                        remoteViews.setInt(R.id.widget_container, "setBackgroundColor", ThemeUtils.getThemeColorWithAlpha(context, 245, R.attr.colorPrimary));
                        remoteViews.setInt(R.id.horizontal_line, "setBackgroundColor", ThemeUtils.getThemeValue(context, R.attr.colorControlHighlight));
                        remoteViews.setTextColor(R.id.tv_title, contentTextColor);
                        // All PendingIntents here use request code 0. They still stay distinct
                        // because Intent.filterEquals compares the action, and each button uses a
                        // different one; extras are not compared. From API 31 a mutability flag is
                        // mandatory, which is why FLAG_IMMUTABLE is chosen when SDK_INT > 30.
                        remoteViews.setOnClickPendingIntent(R.id.tv_title, PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT > 30? PendingIntent.FLAG_IMMUTABLE : 0));
                    } catch (Exception e) {
                        // A failure in the header styling is only logged. The icon blocks below
                        // still run, leaving a widget whose title may be unstyled or unclickable.
                        AppLog.logException(e);
                    }

                    // No widget instance placed, nothing to update
                    if(EmptyUtils.isEmptyArray(manager.getAppWidgetIds(name))) {
                        return;
                    }

                    // Each icon sits in its own try, so a bitmap or intent failure skips only that
                    // icon. remoteViews is shared and keeps accumulating actions, so each
                    // updateAppWidget call sends everything set so far. That means six pushes per
                    // refresh, with the last one carrying the complete view.
                    try {
                        Intent intent = new Intent(context, ExtendedWidgetWithName.class);
                        // onReceive never reads this extra from the broadcast. It sets
                        // key_animate_result on the activity intent itself for every tool action.
                        intent.putExtra("key_animate_result", true);
                        intent.setAction("action.TAKE_VIDEO");
                        // The tinted bitmap is stored inside the RemoteViews and sent to the host
                        // with it. Bitmap size therefore adds to the parcel passed on each of the
                        // six updates.
                        remoteViews.setImageViewBitmap(R.id.iv_video, BitmapHelper.getTintedBitmap(context, R.drawable.ic_take_video, contentTextColor));
                        remoteViews.setOnClickPendingIntent(R.id.iv_video, PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT > 30? PendingIntent.FLAG_IMMUTABLE : 0));
                        manager.updateAppWidget(name, remoteViews);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }

                    try {
                        Intent intent = new Intent(context, ExtendedWidgetWithName.class);
                        intent.putExtra("key_animate_result", true);
                        intent.setAction("action.TAKE_PHOTO");
                        remoteViews.setImageViewBitmap(R.id.iv_photo, BitmapHelper.getTintedBitmap(context, R.drawable.ic_take_photo, contentTextColor));
                        remoteViews.setOnClickPendingIntent(R.id.iv_photo, PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT > 30? PendingIntent.FLAG_IMMUTABLE : 0));
                        manager.updateAppWidget(name, remoteViews);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }

                    try {
                        Intent intent = new Intent(context, ExtendedWidgetWithName.class);
                        intent.putExtra("key_animate_result", true);
                        intent.setAction("action.RECORD_AUDIO");
                        remoteViews.setImageViewBitmap(R.id.iv_audio, BitmapHelper.getTintedBitmap(context, R.drawable.ic_record_audio, contentTextColor));
                        remoteViews.setOnClickPendingIntent(R.id.iv_audio, PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT > 30? PendingIntent.FLAG_IMMUTABLE : 0));
                        manager.updateAppWidget(name, remoteViews);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }

                    try {
                        Intent intent = new Intent(context, ExtendedWidgetWithName.class);
                        // Unlike the other tool intents, this one carries no key_animate_result
                        // extra. The WidgetActivity intent built for action.ADD_SKETCH in
                        // onReceive gets it anyway.
                        intent.setAction("action.ADD_SKETCH");
                        remoteViews.setImageViewBitmap(R.id.iv_sketch, BitmapHelper.getTintedBitmap(context, R.drawable.ic_sketch, contentTextColor));
                        remoteViews.setOnClickPendingIntent(R.id.iv_sketch, PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT > 30? PendingIntent.FLAG_IMMUTABLE : 0));
                        manager.updateAppWidget(name, remoteViews);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }

                    try {
                        Intent intent = new Intent(context, ExtendedWidgetWithName.class);
                        intent.putExtra("key_animate_result", true);
                        intent.setAction("action.SELECT_FILES");
                        remoteViews.setImageViewBitmap(R.id.iv_attachments, BitmapHelper.getTintedBitmap(context, R.drawable.ic_attach, contentTextColor));
                        remoteViews.setOnClickPendingIntent(R.id.iv_attachments, PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT > 30? PendingIntent.FLAG_IMMUTABLE : 0));
                        manager.updateAppWidget(name, remoteViews);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }

                    try {
                        Intent intent = new Intent(context, ExtendedWidgetWithName.class);
                        intent.putExtra("key_animate_result", true);
                        intent.setAction("action.CREATE_NOTE");
                        remoteViews.setImageViewBitmap(R.id.iv_text, BitmapHelper.getTintedBitmap(context, R.drawable.ic_text, contentTextColor));
                        remoteViews.setOnClickPendingIntent(R.id.iv_text, PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT > 30? PendingIntent.FLAG_IMMUTABLE : 0));
                        manager.updateAppWidget(name, remoteViews);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                } catch (Exception e) {
                    // Catches failures outside the per-block tries, such as building the
                    // RemoteViews or getting the AppWidgetManager; the refresh is then abandoned
                    // with only a log entry.
                    AppLog.logException(e);
                }
            }

            // Nothing to do with the result, since the background step carries no data.
            @Override
            public void handleResult(Boolean result) {

            }
        });
    }

    /**
     * Receives both the system widget broadcasts and the click broadcasts created by the
     * PendingIntents above, because those intents name this class explicitly.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // AppWidgetProvider.onReceive already calls onUpdate for ACTION_APPWIDGET_UPDATE when the
        // broadcast carries widget ids. That action therefore reaches onUpdate through this call
        // as well as through the branch at the end of this method.
        super.onReceive(context, intent);
        // The action may be null. Every comparison below calls equals on the string constant, so a
        // null action matches no branch and the method ends after logging.
        String action = intent.getAction();
        AppLog.logMessage("ExtendedWidgetWithName", "action is " + action);

        // The title tap opens LaunchActivity. NEW_TASK | CLEAR_TASK wipes any existing task for
        // that activity, so the app starts from a fresh root instead of resuming where it was.
        // NO_ANIMATION suppresses the transition.
        if("action.LAUNCH".equals(action)) {
            Intent startIntent = new Intent(context, LaunchActivity.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityFromIntent(context, startIntent);
        } else if("action.TAKE_VIDEO".equals(action)) {
            Intent startIntent = new Intent(context, WidgetActivity.class);
            startIntent.setAction("action.TAKE_VIDEO");
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startIntent.putExtra("key_animate_result", true);
            startActivityFromIntent(context, startIntent);
        } else if("action.TAKE_PHOTO".equals(action)) {
            Intent startIntent = new Intent(context, WidgetActivity.class);
            startIntent.setAction("action.TAKE_PHOTO");
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startIntent.putExtra("key_animate_result", true);
            startActivityFromIntent(context, startIntent);
        } else if("action.RECORD_AUDIO".equals(action)) {
            Intent startIntent = new Intent(context, WidgetActivity.class);
            startIntent.setAction("action.RECORD_AUDIO");
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startIntent.putExtra("key_animate_result", true);
            startActivityFromIntent(context, startIntent);
        } else if("action.ADD_SKETCH".equals(action)) {
            Intent startIntent = new Intent(context, WidgetActivity.class);
            startIntent.setAction("action.ADD_SKETCH");
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startIntent.putExtra("key_animate_result", true);
            startActivityFromIntent(context, startIntent);
        } else if("action.SELECT_FILES".equals(action)) {
            Intent startIntent = new Intent(context, WidgetActivity.class);
            startIntent.setAction("action.SELECT_FILES");
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startIntent.putExtra("key_animate_result", true);
            startActivityFromIntent(context, startIntent);
        } else if("action.CREATE_NOTE".equals(action)) {
            Intent startIntent = new Intent(context, WidgetActivity.class);
            startIntent.setAction("action.CREATE_NOTE");
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startIntent.putExtra("key_animate_result", true);
            startActivityFromIntent(context, startIntent);
        } else if(AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)
                || AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action)) {
            try {
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                // The ids are read from AppWidgetManager for this ComponentName rather than from
                // the broadcast extras, so every placed instance is refreshed even if the
                // broadcast named only some.
                ComponentName name = new ComponentName(context, ExtendedWidgetWithName.class);
                onUpdate(context, manager, manager.getAppWidgetIds(name));
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * The appWidgetIds come from the system through super.onReceive or from the branch in
     * onReceive above. With an empty array the loop never runs and no update is pushed. All work
     * here sits in the background call(); both callback hooks are empty.
     */
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        AsyncTaskRunner.execute(new BackgroundTask<Boolean>() {

            @Override
            public Boolean call() {
                try {
                    // Built once outside the loop and shared by all ids, so every instance
                    // receives identical views.
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_with_name);
                    int contentTextColor = ThemeUtils.getThemeColorWithAlpha(context, 245, R.attr.colorOnPrimary);

                    try {
                        Intent intent = new Intent(context, ExtendedWidgetWithName.class);
                        intent.setAction("action.LAUNCH");
                        if (Build.VERSION.SDK_INT >= 31) {
                            remoteViews.setViewOutlinePreferredRadiusDimen(R.id.widget_container, R.dimen.dp_16);
                        }
                        remoteViews.setInt(R.id.widget_container, "setBackgroundColor", ThemeUtils.getThemeColorWithAlpha(context, 245, R.attr.colorPrimary));
                        remoteViews.setInt(R.id.horizontal_line, "setBackgroundColor", ThemeUtils.getThemeValue(context, R.attr.colorControlHighlight));
                        remoteViews.setTextColor(R.id.tv_title, contentTextColor);
                        remoteViews.setOnClickPendingIntent(R.id.tv_title, PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT > 30? PendingIntent.FLAG_IMMUTABLE : 0));
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }

                    // For each id, the same six icon blocks run as in refreshWidgets, each ending
                    // in updateAppWidget for that id. With two placed widgets that makes 12
                    // updateAppWidget calls and 12 getTintedBitmap calls. The second widget
                    // already gets all six icons in its first push, because remoteViews kept the
                    // actions from the first pass.
                    for(int i = 0; i < appWidgetIds.length; i++) {
                        int appWidgetId = appWidgetIds[i];
                        try {
                            Intent intent = new Intent(context, ExtendedWidgetWithName.class);
                            intent.putExtra("key_animate_result", true);
                            intent.setAction("action.TAKE_VIDEO");
                            remoteViews.setImageViewBitmap(R.id.iv_video, BitmapHelper.getTintedBitmap(context, R.drawable.ic_take_video, contentTextColor));
                            remoteViews.setOnClickPendingIntent(R.id.iv_video, PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT > 30? PendingIntent.FLAG_IMMUTABLE : 0));
                            // Sends the accumulated views to this single instance; the host
                            // replaces that widget's content with them.
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }

                        try {
                            Intent intent = new Intent(context, ExtendedWidgetWithName.class);
                            intent.putExtra("key_animate_result", true);
                            intent.setAction("action.TAKE_PHOTO");
                            remoteViews.setImageViewBitmap(R.id.iv_photo, BitmapHelper.getTintedBitmap(context, R.drawable.ic_take_photo, contentTextColor));
                            remoteViews.setOnClickPendingIntent(R.id.iv_photo, PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT > 30? PendingIntent.FLAG_IMMUTABLE : 0));
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }

                        try {
                            Intent intent = new Intent(context, ExtendedWidgetWithName.class);
                            intent.putExtra("key_animate_result", true);
                            intent.setAction("action.RECORD_AUDIO");
                            remoteViews.setImageViewBitmap(R.id.iv_audio, BitmapHelper.getTintedBitmap(context, R.drawable.ic_record_audio, contentTextColor));
                            remoteViews.setOnClickPendingIntent(R.id.iv_audio, PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT > 30? PendingIntent.FLAG_IMMUTABLE : 0));
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }

                        try {
                            Intent intent = new Intent(context, ExtendedWidgetWithName.class);
                            intent.setAction("action.ADD_SKETCH");
                            remoteViews.setImageViewBitmap(R.id.iv_sketch, BitmapHelper.getTintedBitmap(context, R.drawable.ic_sketch, contentTextColor));
                            remoteViews.setOnClickPendingIntent(R.id.iv_sketch, PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT > 30? PendingIntent.FLAG_IMMUTABLE : 0));
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }

                        try {
                            Intent intent = new Intent(context, ExtendedWidgetWithName.class);
                            intent.putExtra("key_animate_result", true);
                            intent.setAction("action.SELECT_FILES");
                            remoteViews.setImageViewBitmap(R.id.iv_attachments, BitmapHelper.getTintedBitmap(context, R.drawable.ic_attach, contentTextColor));
                            remoteViews.setOnClickPendingIntent(R.id.iv_attachments, PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT > 30? PendingIntent.FLAG_IMMUTABLE : 0));
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }

                        try {
                            Intent intent = new Intent(context, ExtendedWidgetWithName.class);
                            intent.putExtra("key_animate_result", true);
                            intent.setAction("action.CREATE_NOTE");
                            remoteViews.setImageViewBitmap(R.id.iv_text, BitmapHelper.getTintedBitmap(context, R.drawable.ic_text, contentTextColor));
                            remoteViews.setOnClickPendingIntent(R.id.iv_text, PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT > 30? PendingIntent.FLAG_IMMUTABLE : 0));
                            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                // Always true, even after logged failures; the result is passed to an empty
                // handleResult and never checked.
                return true;
            }
        }, new TaskCallback<Boolean>() {
            // Left empty; unlike refreshWidgets, this path does its work in call().
            @Override
            public void onPreExecute() {

            }

            @Override
            public void handleResult(Boolean result) {

            }
        });
    }

}
