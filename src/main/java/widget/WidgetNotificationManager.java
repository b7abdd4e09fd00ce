/*
 * Posts and removes a notification whose expanded view holds six tinted shortcut buttons, each
 * opening WidgetActivity with its own action, while tapping the body opens LaunchActivity. A
 * single eagerly created instance owns the application context and a NotificationManagerCompat;
 * building it also registers a receiver that removes a different notification (tag
 * "NotificationNote", id 10002). showNotification builds the view, creates channel "10001" and
 * posts under tag "NotificationWidgets" with id 10001; refreshNotification and cancel remove by
 * that same tag. Every failure goes to AppLog.logException, which does nothing, so errors never
 * reach callers.
 */
package widget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.telvira.android.R;
import com.telvira.android.activity.LaunchActivity;
import com.telvira.android.activity.WidgetActivity;
import com.telvira.android.application.BaseApplication;

import app.util.BitmapHelper;
import app.log.AppLog;
import app.notes.text.ThemeUtils;

/**
 * Shows the notification with shortcuts for creating notes.
 */
public class WidgetNotificationManager {
    /**
     * Created when the class is first used, so the constructor and its receiver registration run
     * then, and BaseApplication.getInstance() must already return a context at that point.
     */
    private static WidgetNotificationManager INSTANCE = new WidgetNotificationManager();
    private NotificationManagerCompat notificationManager;
    /**
     * Application context from BaseApplication, kept for the life of the singleton and used for
     * every view, intent and permission check.
     */
    private Context context;
    /**
     * Reacts only to "remove_notification_note" and removes the "NotificationNote"/10002
     * notification, not the shortcut notification posted by showNotification.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("remove_notification_note".equals(action)) {
                getInstance().cancelNotification("NotificationNote", 10002);
            }
        }
    };

    private WidgetNotificationManager() {
        context = BaseApplication.getInstance();
        notificationManager = NotificationManagerCompat.from(context);
        IntentFilter intentFilter = new IntentFilter();
        // The highest priority places this receiver first when the action arrives as an ordered
        // broadcast.
        intentFilter.setPriority(Integer.MAX_VALUE);
        intentFilter.addAction("remove_notification_note");
        // The overload taking RECEIVER_NOT_EXPORTED exists from API 33 and stops other apps from
        // sending this action to the receiver; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, intentFilter);
        }
    }

    public static WidgetNotificationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Any failure, such as an unknown tag and id, is caught here, so callers never see an
     * exception.
     */
    public void cancelNotification(String tag, int id) {
        try {
            notificationManager.cancel(tag, id);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void showNotification() {
        try {
            // Everything below sits in one outer try: a failure outside the inner blocks skips
            // posting entirely.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_navigation);
            // This one color tints the title and every shortcut icon.
            int themeColor = ThemeUtils.getThemeValue(context, R.attr.colorAccent);
            try {
                remoteViews.setTextColor(R.id.tv_title, themeColor);
                // Black at alpha 0x0F (about 6% opacity) gives a faint divider line.
                remoteViews.setInt(R.id.horizontal_line, "setBackgroundColor", Color.argb(0x0F, 0x00, 0x00, 0x00));
            } catch (Exception e) {
                AppLog.logException(e);
            }
            // Each shortcut has its own try, so a failing icon or intent leaves the other buttons
            // bound.
            try {
                Intent intent = new Intent(context, WidgetActivity.class);
                intent.setAction("action.TAKE_VIDEO");
                // NEW_TASK is required to start an activity from a non-activity context;
                // CLEAR_TASK drops whatever that task already held.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("key_animate_result", true);
                intent.putExtra("key_collapse_status_bar", true);
                remoteViews.setImageViewBitmap(R.id.iv_video, BitmapHelper.getTintedBitmap(context, R.drawable.ic_take_video, themeColor));
                // All six shortcuts share request code 0, but their actions differ, so each
                // PendingIntent stays distinct instead of replacing another. The immutable flag is
                // set only above API 30, where a mutability flag is required.
                remoteViews.setOnClickPendingIntent(R.id.iv_video, PendingIntent.getActivity(context, 0, intent, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE : 0));
            } catch (Exception e) {
                AppLog.logException(e);
            }
            try {
                Intent intent = new Intent(context, WidgetActivity.class);
                // Same pattern as the video shortcut; only the action, view id and icon differ.
                intent.setAction("action.TAKE_PHOTO");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("key_animate_result", true);
                intent.putExtra("key_collapse_status_bar", true);
                remoteViews.setImageViewBitmap(R.id.iv_photo, BitmapHelper.getTintedBitmap(context, R.drawable.ic_take_photo, themeColor));
                remoteViews.setOnClickPendingIntent(R.id.iv_photo, PendingIntent.getActivity(context, 0, intent, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE : 0));
            } catch (Exception e) {
                AppLog.logException(e);
            }
            try {
                Intent intent = new Intent(context, WidgetActivity.class);
                intent.setAction("action.RECORD_AUDIO");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("key_animate_result", true);
                intent.putExtra("key_collapse_status_bar", true);
                remoteViews.setImageViewBitmap(R.id.iv_audio, BitmapHelper.getTintedBitmap(context, R.drawable.ic_record_audio, themeColor));
                remoteViews.setOnClickPendingIntent(R.id.iv_audio, PendingIntent.getActivity(context, 0, intent, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE : 0));
            } catch (Exception e) {
                AppLog.logException(e);
            }
            try {
                Intent intent = new Intent(context, WidgetActivity.class);
                intent.setAction("action.ADD_SKETCH");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("key_animate_result", true);
                intent.putExtra("key_collapse_status_bar", true);
                remoteViews.setImageViewBitmap(R.id.iv_sketch, BitmapHelper.getTintedBitmap(context, R.drawable.ic_sketch, themeColor));
                remoteViews.setOnClickPendingIntent(R.id.iv_sketch, PendingIntent.getActivity(context, 0, intent, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE : 0));
            } catch (Exception e) {
                AppLog.logException(e);
            }
            try {
                Intent intent = new Intent(context, WidgetActivity.class);
                intent.setAction("action.SELECT_FILES");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("key_animate_result", true);
                intent.putExtra("key_collapse_status_bar", true);
                remoteViews.setImageViewBitmap(R.id.iv_attachments, BitmapHelper.getTintedBitmap(context, R.drawable.ic_attach, themeColor));
                remoteViews.setOnClickPendingIntent(R.id.iv_attachments, PendingIntent.getActivity(context, 0, intent, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE : 0));
            } catch (Exception e) {
                AppLog.logException(e);
            }
            try {
                Intent intent = new Intent(context, WidgetActivity.class);
                intent.setAction("action.CREATE_NOTE");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("key_animate_result", true);
                intent.putExtra("key_collapse_status_bar", true);
                remoteViews.setImageViewBitmap(R.id.iv_text, BitmapHelper.getTintedBitmap(context, R.drawable.ic_text, themeColor));
                remoteViews.setOnClickPendingIntent(R.id.iv_text, PendingIntent.getActivity(context, 0, intent, Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_IMMUTABLE : 0));
            } catch (Exception e) {
                AppLog.logException(e);
            }
            // The body tap uses request code 1 and no action, so it never matches a shortcut's
            // PendingIntent.
            Intent intent = new Intent(context, LaunchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_IMMUTABLE);
            // The channel id string "10001" must equal the id of the channel created below, or the
            // notification would not be attached to it.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, Integer.toString(10001))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setSmallIcon(R.drawable.ic_logo_for_notification)
                    .setCustomBigContentView(remoteViews)
                    .setContentIntent(pendingIntent)
                    .setSilent(true)
                    .setShowWhen(false)
                    .setOngoing(false)
                    .setAutoCancel(false);
            notification.setCategory(NotificationCompat.CATEGORY_STATUS);
            notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notification.setGroupSummary(false);
            // Re-creating a channel whose id already exists keeps settings the user has changed,
            // so the values below mainly apply when the channel is first created.
            NotificationChannel notificationChannel = new NotificationChannel(Integer.toString(10001),
                    context.getString(R.string.create_notes_from_notification_bar),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            // Importance is raised to HIGH before the channel is registered, so DEFAULT from the
            // constructor never takes effect.
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification noti = notification.build();
            // Posts only before API 33 or with POST_NOTIFICATIONS granted, and only while the
            // app's notifications are enabled; otherwise it returns without asking for permission.
            if ((Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) && notificationManager.areNotificationsEnabled()) {
                try {
                    // The tag and id pair identifies the notification; cancelling or replacing it
                    // needs the same pair.
                    notificationManager.notify("NotificationWidgets", 10001, noti);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Removes the current shortcut notification, then posts a freshly built one; if posting is not
     * allowed, the notification simply ends up removed.
     */
    public void refreshNotification() {
        cancelNotification("NotificationWidgets", 10001);
        showNotification();
    }

    /**
     * The General setting's switch: on shows the shortcut notification.
     */
    public void showCreateNoteNotification() {
        // Behaves exactly like showNotification.
        showNotification();
    }

    /**
     * The General setting's switch: off removes the shortcut notification with this id.
     */
    public void cancel(int id) {
        // Passing 10001 removes the shortcut notification; other ids affect only notifications
        // posted under the "NotificationWidgets" tag.
        cancelNotification("NotificationWidgets", id);
    }
}
