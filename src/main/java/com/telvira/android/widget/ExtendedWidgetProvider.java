/*
 * Runs a home-screen widget made of a title and five icon buttons. Each button click comes back to
 * this same receiver as a broadcast with its own action string. onReceive maps each action to an
 * activity launched in a new, cleared task, and it handles the widget update broadcast by calling
 * onUpdate. onUpdate rebuilds the views through updateAppWidgets on AsyncTaskRunner. The static
 * refreshWidgets does the same rebuild on the calling thread for all placed instances at once.
 * createIconBitmap turns each icon into a bitmap tinted with the accent colour.
 */
package com.telvira.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.appearance.ThemeColors;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.task.AsyncTaskRunner;

import com.telvira.android.R;
import com.telvira.android.activity.HomeActivity;
import com.telvira.android.activity.InternalEditorActivity;
import com.telvira.android.activity.SearchActivity;
import com.telvira.android.activity.WidgetPrepareActivity;
import com.telvira.android.entity.NoteEntity;

public class ExtendedWidgetProvider extends AppWidgetProvider {

    /**
     * mutate keeps the accent tint off other users of the same drawable resource. The bitmap takes
     * the drawable's intrinsic size, and the canvas-sized bounds replace the first 20dp bounds
     * before drawing. If anything throws, the method returns null; an intrinsic size of -1, as for
     * a colour drawable, does this, because createBitmap rejects sizes that are not positive.
     */
    private static Bitmap createIconBitmap(int drawableId) {
        Bitmap bitmap = null;
        try {
            int w = ThemeUtils.getDimenPixelSize(R.dimen.dp_20);
            Drawable drawable = DrawableCompat.wrap(ThemeUtils.getDrawable(drawableId)).mutate();
            ColorStateList tintList = ColorStateList.valueOf(ThemeColors.resolveColor(R.attr.colorAccent));
            DrawableCompat.setTintList(drawable, tintList);
            drawable.setBounds(0, 0, w, w);
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        return bitmap;
    }

    /**
     * Starts an activity with basic {@link ActivityOptionsCompat} options.
     *
     * @param context The context.
     * @param intent The intent.
     */
    private void launchActivity(Context context, Intent intent) {
        // Basic options carry no custom animation; ContextCompat passes the bundle on to
        // startActivity.
        Bundle bundle = ActivityOptionsCompat.makeBasic().toBundle();
        ContextCompat.startActivity(context, intent, bundle);
    }

    /**
     * Updates every placed instance in one call through the ComponentName rather than per id, so
     * all instances get identical views. When no instance is placed, nothing is built.
     */
    public static void refreshWidgets(Context context) {
        try {
            ComponentName componentName = new ComponentName(context, ExtendedWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            if (appWidgetIds.length > 0) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_provider);
                // No update is pushed in this block. The title colour and click reach the widget
                // with the next block's updateAppWidget, because all blocks record into the same
                // RemoteViews.
                try {
                    Intent intent1 = new Intent(context, ExtendedWidgetProvider.class);
                    intent1.setAction("widget.action.OPEN");
                    remoteViews.setTextColor(R.id.tv_title, ThemeColors.resolveColor(R.attr.colorAccent));
                    // Every button uses request code 0, but PendingIntent matching compares the
                    // action and not the extras. Each distinct action therefore keeps its own
                    // broadcast instead of overwriting another.
                    remoteViews.setOnClickPendingIntent(R.id.tv_title, PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE));
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                try {
                    Intent intent1 = new Intent(context, ExtendedWidgetProvider.class);
                    intent1.putExtra("key_animate_result", true);
                    intent1.setAction("widget.action.CREATE");
                    remoteViews.setImageViewBitmap(R.id.iv_create, createIconBitmap(R.drawable.ic_widget_edit));
                    remoteViews.setOnClickPendingIntent(R.id.iv_create, PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE));
                    // Each block sends the whole shared RemoteViews again. If a block throws
                    // partway, the actions it had already recorded still go out with the next
                    // block's update.
                    appWidgetManager.updateAppWidget(componentName, remoteViews);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                try {
                    Intent intent1 = new Intent(context, ExtendedWidgetProvider.class);
                    intent1.setAction("widget.action.SKETCH");
                    remoteViews.setImageViewBitmap(R.id.iv_sketch, createIconBitmap(R.drawable.ic_widget_sketch));
                    remoteViews.setOnClickPendingIntent(R.id.iv_sketch, PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE));
                    appWidgetManager.updateAppWidget(componentName, remoteViews);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                try {
                    Intent intent1 = new Intent(context, ExtendedWidgetProvider.class);
                    intent1.putExtra("key_animate_result", true);
                    intent1.setAction("widget.action.TAKE_PHOTO");
                    remoteViews.setImageViewBitmap(R.id.iv_take_photo, createIconBitmap(R.drawable.ic_widget_photo));
                    remoteViews.setOnClickPendingIntent(R.id.iv_take_photo, PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE));
                    appWidgetManager.updateAppWidget(componentName, remoteViews);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                try {
                    Intent intent1 = new Intent(context, ExtendedWidgetProvider.class);
                    intent1.putExtra("key_animate_result", true);
                    intent1.setAction("widget.action.TAKE_VIDEO");
                    remoteViews.setImageViewBitmap(R.id.iv_take_video, createIconBitmap(R.drawable.ic_widget_video));
                    remoteViews.setOnClickPendingIntent(R.id.iv_take_video, PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE));
                    appWidgetManager.updateAppWidget(componentName, remoteViews);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                try {
                    Intent intent1 = new Intent(context, ExtendedWidgetProvider.class);
                    intent1.setAction("widget.action.SEARCH");
                    remoteViews.setImageViewBitmap(R.id.iv_search, createIconBitmap(R.drawable.ic_widget_search));
                    remoteViews.setOnClickPendingIntent(R.id.iv_search, PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE));
                    appWidgetManager.updateAppWidget(componentName, remoteViews);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Builds a fresh RemoteViews for each id and pushes it after every block, so a widget shows
     * what was added so far even if a later block throws. Each block catches its own exceptions,
     * so one failing icon does not stop the other icons or the remaining widgets.
     */
    private void updateAppWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_provider);
            try {
                Intent intent1 = new Intent(context, ExtendedWidgetProvider.class);
                intent1.setAction("widget.action.OPEN");
                remoteViews.setTextColor(R.id.tv_title, ThemeColors.resolveColor(R.attr.colorAccent));
                remoteViews.setOnClickPendingIntent(R.id.tv_title, PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE));
                // Unlike refreshWidgets, the title block pushes its own update here.
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            try {
                Intent intent1 = new Intent(context, ExtendedWidgetProvider.class);
                intent1.putExtra("key_animate_result", true);
                intent1.setAction("widget.action.CREATE");
                remoteViews.setImageViewBitmap(R.id.iv_create, createIconBitmap(R.drawable.ic_widget_edit));
                remoteViews.setOnClickPendingIntent(R.id.iv_create, PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE));
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            try {
                Intent intent1 = new Intent(context, ExtendedWidgetProvider.class);
                intent1.setAction("widget.action.SKETCH");
                remoteViews.setImageViewBitmap(R.id.iv_sketch, createIconBitmap(R.drawable.ic_widget_sketch));
                remoteViews.setOnClickPendingIntent(R.id.iv_sketch, PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE));
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            try {
                Intent intent1 = new Intent(context, ExtendedWidgetProvider.class);
                intent1.putExtra("key_animate_result", true);
                intent1.setAction("widget.action.TAKE_PHOTO");
                remoteViews.setImageViewBitmap(R.id.iv_take_photo, createIconBitmap(R.drawable.ic_widget_photo));
                remoteViews.setOnClickPendingIntent(R.id.iv_take_photo, PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE));
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            try {
                Intent intent1 = new Intent(context, ExtendedWidgetProvider.class);
                intent1.putExtra("key_animate_result", true);
                intent1.setAction("widget.action.TAKE_VIDEO");
                remoteViews.setImageViewBitmap(R.id.iv_take_video, createIconBitmap(R.drawable.ic_widget_video));
                remoteViews.setOnClickPendingIntent(R.id.iv_take_video, PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE));
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            } catch (Exception e) {
                AppLog.logException(e);
            }
            try {
                Intent intent1 = new Intent(context, ExtendedWidgetProvider.class);
                intent1.setAction("widget.action.SEARCH");
                remoteViews.setImageViewBitmap(R.id.iv_search, createIconBitmap(R.drawable.ic_widget_search));
                remoteViews.setOnClickPendingIntent(R.id.iv_search, PendingIntent.getBroadcast(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE));
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // For the update broadcast, the superclass already calls onUpdate with the ids in the
        // extras when they are present. The last branch below then calls onUpdate again for every
        // placed instance.
        super.onReceive(context, intent);
        String action = intent.getAction();
        AppLog.logMessage("ExtendedWidgetProvider", "action is " + action);
        // The constant comes first in each comparison, so a null action matches no branch and
        // nothing is launched.
        if ("widget.action.OPEN".equals(action)) {
            Intent intent1 = new Intent(context, HomeActivity.class);
            // A broadcast receiver has no activity task, so NEW_TASK is needed to start an
            // activity from here. CLEAR_TASK also removes any activities already in that task, so
            // the launched screen becomes its root.
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchActivity(context, intent1);
        } else if ("widget.action.CREATE".equals(action)) {
            Intent intent1 = new Intent(context, InternalEditorActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent1.putExtra("key_editable", true);
            intent1.putExtra("key_animate_result", true);
            // The new entity gets the current time in milliseconds, and the editable and animate
            // flags go with it to the editor.
            intent1.putExtra("key_note_entity", new NoteEntity(System.currentTimeMillis()));
            launchActivity(context, intent1);
        } else if ("widget.action.SKETCH".equals(action)) {
            Intent intent1 = new Intent(context, WidgetPrepareActivity.class);
            // The sketch, photo and video buttons open the same activity and differ only in the
            // action string it receives.
            intent1.setAction("action.ADD_SKETCH");
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchActivity(context, intent1);
        } else if ("widget.action.TAKE_PHOTO".equals(action)) {
            Intent intent1 = new Intent(context, WidgetPrepareActivity.class);
            intent1.setAction("action.TAKE_PHOTO");
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchActivity(context, intent1);
        } else if ("widget.action.TAKE_VIDEO".equals(action)) {
            Intent intent1 = new Intent(context, WidgetPrepareActivity.class);
            intent1.setAction("action.TAKE_VIDEO");
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchActivity(context, intent1);
        } else if ("widget.action.SEARCH".equals(action)) {
            Intent intent1 = new Intent(context, SearchActivity.class);
            intent1.putExtra("key_check_passcode", true);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchActivity(context, intent1);
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            try {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // The ids are queried afresh rather than read from the broadcast extras, so every
                // placed instance is rebuilt; a failure in the lookup is logged.
                onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, ExtendedWidgetProvider.class)));
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The rebuild runs on AsyncTaskRunner, off the broadcast call. Errors are logged, never
        // thrown.
        AsyncTaskRunner.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    // updateAppWidgets catches each block's errors itself, so this catch sees only
                    // failures outside those blocks, such as a null ids array reaching the loop.
                    updateAppWidgets(context, appWidgetManager, appWidgetIds);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        });
    }
}
