package com.telvira.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.telvira.android.R;
import com.telvira.android.entity.DriveEntity;

import app.cloud.CloudProvider;
import app.cloud.SynchronizeExecutor;
import app.cloud2.DropboxAccessor;
import app.cloud2.GoogleDriveAccessor;
import app.cloud2.OneDriveAccessor;
import app.cloud2.WebDavAccessor;
import app.log.AppLog;
import app.notes.text.DriveManager;
import app.settings.AppSettings;

import java.util.List;

/**
 * Runs one synchronization in the foreground with the drive chosen on the synchronization screen:
 * Google Drive, OneDrive or Dropbox when its switch is on, else the WebDAV drive of the sync
 * account. Started by SynchronizeExecutor.startService and by the synchronization screens; runs
 * one start at a time and does nothing while a synchronization is running.
 */
public class SynchronizationService extends IntentService {

    private static final String CHANNEL_ID = "synchronization";
    private static final int NOTIFICATION_ID = 10002;

    public SynchronizationService() {
        super("SynchronizationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SynchronizeExecutor.startService starts this with startForegroundService, which needs
        // startForeground within a few seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.synchronization), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cloud)
                .setContentTitle(getString(R.string.synchronization))
                .setOngoing(true)
                .build();
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SynchronizeExecutor executor = SynchronizeExecutor.getInstance();
        if (executor.isSynchronizing()) {
            return;
        }
        try {
            CloudProvider cloudDrive = createCloudDrive();
            if (cloudDrive == null) {
                return;
            }
            executor.setCancelled(false);
            cloudDrive.setContext(this);
            cloudDrive.initialize(this);
            executor.setCloudDrive(cloudDrive);
            executor.createTasks(cloudDrive.listFiles());
            selectTasks(executor.getTasks(), intent);
            executor.synchronize(this);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            // The synchronization screen sets this before starting a manual run.
            executor.setAutoSync(false);
        }
    }

    @Override
    public void onDestroy() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * Keeps the tasks this start should run; all of them here.
     */
    protected void selectTasks(List tasks, Intent intent) {
    }

    // The same choice, in the same order, as SynchronizeExecutor.startService; null when no drive
    // is chosen.
    private CloudProvider createCloudDrive() {
        CloudProvider cloudDrive;
        int icon;
        if (AppSettings.isSynchronizeWithGoogleDrive()) {
            cloudDrive = new GoogleDriveAccessor();
            cloudDrive.setTitle(getString(R.string.google_drive));
            icon = R.drawable.ic_google_drive;
        } else if (AppSettings.isSynchronizeWithDropbox()) {
            cloudDrive = new DropboxAccessor();
            cloudDrive.setTitle(getString(R.string.dropbox));
            icon = R.drawable.ic_dropbox;
        } else if (AppSettings.isSynchronizeWithOneDrive()) {
            cloudDrive = new OneDriveAccessor();
            cloudDrive.setTitle(getString(R.string.onedrive));
            icon = R.drawable.ic_one_drive;
        } else {
            DriveEntity driveEntity = DriveManager.getInstance().getCurrentDrive();
            if (driveEntity == null) {
                return null;
            }
            cloudDrive = new WebDavAccessor(driveEntity);
            cloudDrive.setTitle(driveEntity.getAccount());
            icon = R.drawable.ic_webdav;
        }
        // The task dialog shows the icon with setCompoundDrawables, which needs bounds.
        Drawable drawable = ContextCompat.getDrawable(this, icon);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        cloudDrive.setIcon(drawable);
        return cloudDrive;
    }
}
