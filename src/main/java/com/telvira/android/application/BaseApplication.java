/*
 * Keeps a static handle to the running application, tracks the activities that are alive, and runs
 * the app's startup sequence. Activities are added to the list when created and removed when
 * destroyed, so finishAllActivities and recreateAllActivities act on that set. onCreate sets up
 * preferences, settings and theme at once. It then ends the process if a debugger is attached or
 * the integrity check fails; otherwise, after a delay, it starts crash logging, premium
 * validation, a connectivity receiver and an optional notification. The receiver starts
 * synchronization when a network appears, subject to the auto-sync settings, and cancels it when
 * the network is lost.
 */
package com.telvira.android.application;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Process;

import app.task.AsyncTaskRunner;
import app.cloud.SynchronizeExecutor;
import app.util.InternetUtils;
import app.log.AppLog;
import app.premium.PremiumHelper;
import app.settings.AppInitializer;
import app.settings.AppSettings;
import app.notes.text.ThemeManager;
import app.util.CrashLogger;
import util.IntegrityChecker;
import app.util.PreferenceUtils;
import widget.WidgetNotificationManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseApplication extends Application implements Application.ActivityLifecycleCallbacks {

  /**
   * Assigned in onCreate, so getInstance returns null until then.
   */
  private static BaseApplication instance;
  /**
   * Raw list of Activity objects in creation order; the capacity of 24 only sizes the backing
   * array and is not a limit.
   */
  private List activities = new ArrayList(24);

  /**
   * Created with the application, but install runs only in the delayed startup task.
   */
  private CrashLogger startupHelper = new CrashLogger();

  public static BaseApplication getInstance() {
    return instance;
  }

  @Override
  protected void attachBaseContext(Context context) {
    super.attachBaseContext(context);
    // attachBaseContext runs before onCreate, so the callbacks are in place before any activity
    // can be created.
    registerActivityLifecycleCallbacks(this);
  }

  public void finishAllActivities() {
    // finishAffinity also finishes the activities below each tracked one in the same task.
    for (Iterator iterator = activities.iterator(); iterator.hasNext(); ) {
      ((Activity) iterator.next()).finishAffinity();
    }
  }

  public void recreateAllActivities() {
    for (Iterator iterator = activities.iterator(); iterator.hasNext(); ) {
      ((Activity) iterator.next()).recreate();
    }
  }

  @Override
  public void onActivityCreated(Activity outState, Bundle bundle) {
    // The parameter named outState is the newly created activity.
    activities.add(outState);
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Without this removal the list would keep references to destroyed activities.
    activities.remove(activity);
  }

  @Override
  public void onActivityPaused(Activity outState) {}

  @Override
  public void onActivityResumed(Activity outState) {}

  @Override
  public void onActivitySaveInstanceState(Activity outState, Bundle bundle) {}

  @Override
  public void onActivityStarted(Activity outState) {}

  @Override
  public void onActivityStopped(Activity outState) {}

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before the initializers run, so anything they reach through getInstance already sees
    // this object.
    instance = this;
    PreferenceUtils.initPreferences(this);
    AppInitializer.initialize(this);
    try {
      Resources.Theme theme = getTheme();
      // The font style is applied first and the theme second, both with force true, so where both
      // define an attribute the theme's value wins.
      theme.applyStyle(ThemeManager.getFontId(), true);
      theme.applyStyle(ThemeManager.getThemeId(), true);
    } catch (Exception exception) {
      AppLog.logException(exception);
    }
    // Checked on every start: an attached debugger ends this process at once.
    if (Debug.isDebuggerConnected()) {
      Process.killProcess(Process.myPid());
    }
    // The deferred startup work is scheduled only when the integrity check passes; otherwise the
    // process ends.
    if (IntegrityChecker.isTampered(this)) {
      Process.killProcess(Process.myPid());
    } else {
      // Runs 3000 ms after onCreate, so the connectivity receiver and the notification are absent
      // during the first three seconds.
      AsyncTaskRunner.runDelayed(
          new Runnable() {

            @Override
            public void run() {
              startupHelper.install();
              PremiumHelper.validatePremium(instance);
              IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
              // On API 33 and above the overload with a flags argument is used.
              if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(networkReceiver, intentFilter, 4);
              } else {
                registerReceiver(networkReceiver, intentFilter);
              }
              // The setting is read once, at the time the delayed task runs.
              if (AppSettings.isCreateNoteFromNotificationBar()) {
                WidgetNotificationManager.getInstance().showNotification();
              }
            }
          },
          3000L);
    }
  }

  /**
   * Field initializer, so the receiver exists once the object is built and before the delayed task
   * registers it.
   */
  private BroadcastReceiver networkReceiver =
      new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          AppLog.logMessage("BaseApplication", "action is " + intent.getAction());
          if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean hasNetwork = InternetUtils.isNetworkConnected(context);
            AppLog.logMessage("BaseApplication", "is network connected? " + hasNetwork);
            if (hasNetwork) {
              if (AppSettings.isAutomaticallySynchronizeEnabled()) {
                // With auto-sync on, a mobile connection combined with the Wi-Fi-only setting
                // skips the sync; Wi-Fi, or mobile with Wi-Fi-only off, starts it.
                if (InternetUtils.isMobileNetwork(context)
                    && AppSettings.isAutomaticallySynchronizeOnlyOnWifiEnabled()) {
                  AppLog.logMessage(
                      "BaseApplication",
                      "current mobile network, automatically synchronize only on WiFi, so not"
                          + " synchronize...");
                } else {
                  try {
                    // Start failures are logged so one failure does not escape onReceive.
                    SynchronizeExecutor.getInstance().startService(context);
                  } catch (Exception exception) {
                    AppLog.logException(exception);
                  }
                }
              }
            } else {
              // Losing the network cancels synchronization whatever the auto-sync settings are.
              SynchronizeExecutor.getInstance().cancel();
            }
          }
        }
      };
}
