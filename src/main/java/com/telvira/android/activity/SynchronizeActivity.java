/*
 * Shows the cloud synchronization settings and a floating button that starts or cancels a sync
 * run. Three provider switches (Google Drive, Dropbox, OneDrive) are kept mutually exclusive.
 * Turning one on unchecks the other two and starts that provider's authorization path. With no
 * provider chosen, sync goes to the configured WebDAV drives. The button starts
 * SynchronizationService and an endlessly repeating icon animator, which runs until a
 * "synchronized" MessageEvent arrives on EventBus or the shared SyncExecutor is cancelled. Google
 * sign-in results come back through onActivityResult, and a menu action wipes the app's data on
 * the selected drive on a background thread.
 */
package com.telvira.android.activity;

import android.accounts.Account;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.telvira.android.R;
import app.settings.AppSettings;
import com.telvira.android.application.PurchaseManager;
import com.telvira.android.base.ExtendedActivity;
import com.telvira.android.entity.DriveEntity;
import com.telvira.android.helper.ArrowDrawables;
import com.telvira.android.service.SynchronizationService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import app.dialog.ConfirmDialog;
import app.dialog.SynchronizeDialogFragment;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.notes.text.DriveManager;
import app.event.MessageEvent;
import app.play.PlayServices;
import app.sync.SyncExecutor;
import app.cloud.drive.GoogleDriveAccessor;
import app.cloud.drive.OneDriveAccessor;
import app.cloud.drive.SardineAccessor;
import app.cloud.dropbox.DropboxAuthenticator;
import app.cloud.google.GoogleAuthenticator;
import app.cloud.onedrive.OneDriveAuthenticator;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.util2.DateFormatUtils;
import app.util.InternetUtils;
import app.util2.EmptyUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * All clicks on the button, the server row and the last-sync row go through the single onClick
 * below.
 */
public class SynchronizeActivity extends ExtendedActivity implements View.OnClickListener
{
    private ExtendedFloatingActionButton syncFab;
    private TextView serverText;
    private TextView lastSyncText;
    /**
     * Moves the button icon's drawable level from 0 to 10000, the full Drawable level range, and
     * so serves as the sync spinner. Its repeat count decides whether it keeps going.
     */
    private ObjectAnimator iconAnimator;
    private SwitchCompat googleDriveSwitch;
    private SwitchCompat oneDriveSwitch;
    private SwitchCompat dropboxSwitch;
    /**
     * Both authenticators are shared instances, so token and sign-in state persist beyond this
     * activity.
     */
    private OneDriveAuthenticator oneDriveAuth = OneDriveAuthenticator.getInstance();
    private DropboxAuthenticator dropboxAuth =  DropboxAuthenticator.getInstance();
    private SynchronizeDialogFragment dialogFragment = new SynchronizeDialogFragment();
    /**
     * Sync state shared with the rest of the app. isRunning, cancel and getLastSyncDate all read
     * or change this one instance.
     */
    private SyncExecutor syncTracker = SyncExecutor.getInstance();

    @Override
    public void onBackPressed()
    {
        // Only closes the screen. A running sync is not cancelled here, because it is tracked by
        // the service and the shared SyncExecutor.
        finish();
    }

    @Override
    public void onClick(View v)
    {
        if(v == syncFab)
        {
            AppSettings.performHapticFeedback(v);

            // A tap while a sync runs acts as stop rather than starting a second run.
            if(syncTracker.isRunning())
            {
                // Doubling the cycle from 1000 ms to 2000 ms slows the spinner while cancellation
                // is under way. It keeps repeating until stopSyncAnimation runs.
                iconAnimator.setDuration(2000);
                syncTracker.cancel();
                syncFab.setText(R.string.stopping);
                // Collapsing and then re-extending the button replays its expand animation, so the
                // new "stopping" label shows at full width.
                syncFab.shrink();
                syncFab.extend();
            }
            else
            {
                // The provider is checked in this order: Google Drive, then no cloud provider
                // (WebDAV), then Dropbox or OneDrive.
                if(AppSettings.isSynchronizeWithGoogleDrive() )
                {
                    Account account = GoogleAuthenticator.getAccount(this);
                    // With no stored Google account, the tap only launches sign-in. The result
                    // returns to onActivityResult with request code 0, and the user must tap again
                    // to sync.
                    if(EmptyUtils.isNull(account))
                    {
                        GoogleAuthenticator.startSignIn(this);
                    }
                    else
                    {
                        Intent intent = new Intent(this, SynchronizationService.class);
                        // The service receives the Google account in the "key_account" extra. The
                        // other branches start it with no extras.
                        intent.putExtra("key_account", account);
                        startService(intent);

                        startSyncAnimation();
                    }
                }
                else if(!AppSettings.isSynchronizeWithDropbox() && !AppSettings.isSynchronizeWithOneDrive())
                {
                    DriveManager driveManager = DriveManager.getInstance();
                    // WebDAV sync needs at least one configured server. With none, a notice is
                    // shown instead of starting a run.
                    if(driveManager.isEmpty())
                    {
                        showMessageDialog(getString(R.string.no_cloud_drives), getString(R.string.got_it));
                    }
                    else
                    {
                        startService(new Intent(this, SynchronizationService.class));

                        startSyncAnimation();
                    }
                }
                else
                {
                    // Dropbox or OneDrive is selected here. No account extra is passed for either.
                    startService(new Intent(this, SynchronizationService.class));
                    startSyncAnimation();
                }
            }
        }
        else if(R.id.tv_server == v.getId())
        {
            startActivity(new Intent(this, WebDAVServersActivity.class));
        }
        else if(R.id.layout_last_synchronize == v.getId())
        {
            // Tapping the last-sync row behaves exactly like tapping the button, so it starts or
            // stops a sync by the rules above.
            syncFab.performClick();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronize);

        setupToolbar(R.string.synchronize);

        syncFab = (ExtendedFloatingActionButton) findViewById(R.id.fab);
        syncFab.setOnClickListener(this);
        // ObjectAnimator drives the "level" property by calling setLevel on the drawable. The
        // duration and repeat count are set on each run in startSyncAnimation.
        iconAnimator = ObjectAnimator.ofInt(syncFab.getIcon(), "level", 0, 10000);

        SwitchCompat autommaticBtn = (SwitchCompat) findViewById(R.id.switch_automatic);
        autommaticBtn.setChecked(AppSettings.isAutomaticallySynchronizeEnabled());
        autommaticBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppSettings.performHapticFeedback(buttonView);
                // Automatic sync is a paid feature. Unpaid users are sent to the purchase screen
                // and the switch is forced back off, so the setting is written only for paid
                // users.
                if(PurchaseManager.isPaidVersion())
                {
                    AppSettings.setAutomaticallySynchronizeEnabled(isChecked);
                }
                else
                {
                    PurchaseManager.startPurchaseActivity(SynchronizeActivity.this);
                    buttonView.setChecked(false);
                }
            }
        });

        SwitchCompat mobileBtn = (SwitchCompat) findViewById(R.id.switch_mobile);
        // The switch shows "allow mobile data", which is the inverse of the stored Wi-Fi-only
        // flag. Both the read and the write therefore negate it.
        mobileBtn.setChecked(!AppSettings.isAutomaticallySynchronizeOnlyOnWifiEnabled());
        mobileBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppSettings.performHapticFeedback(buttonView);
                AppSettings.setAutomaticallySynchronizeOnlyOnWifiEnabled(!isChecked);
            }
        });

        lastSyncText = (TextView) findViewById(R.id.tv_last_synchronize);
        lastSyncText.setCompoundDrawables(null, null, ArrowDrawables.getArrowDrawable(this), null);
        // A last-sync timestamp of 0 means no sync has finished yet, and it is shown as "never".
        lastSyncText.setText(syncTracker.getLastSyncDate() == 0 ? getString(R.string.never) : DateFormatUtils.formatDateTime(syncTracker.getLastSyncDate()));
        findViewById(R.id.layout_last_synchronize).setOnClickListener(this);

        serverText = (TextView) findViewById(R.id.tv_server);
        serverText.setCompoundDrawables(null, null, ArrowDrawables.getArrowDrawable(this), null);
        serverText.setOnClickListener(this);

        googleDriveSwitch = (SwitchCompat) findViewById(R.id.switch_google_drive);
        googleDriveSwitch.setChecked(AppSettings.isSynchronizeWithGoogleDrive());
        googleDriveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppSettings.performHapticFeedback(buttonView);

                // Changing provider mid-run cancels the current sync first, so that run does not
                // keep going against the previous provider.
                if(syncTracker.isRunning())
                {
                    syncTracker.cancel();
                    stopSyncAnimation();
                }

                // Google Drive needs Play Services. Without them the switch is reverted and
                // nothing is stored.
                if(PlayServices.isAvailable(SynchronizeActivity.this))
                {
                    if(isChecked)
                    {
                        // Unchecking the other two fires their own listeners, but only if they
                        // were on. Those listeners store the off state and sign out or drop the
                        // token, which keeps at most one provider on.
                        dropboxSwitch.setChecked(false);
                        oneDriveSwitch.setChecked(false);

                        // The confirmation dialog appears only when GoogleAuthenticator reports a
                        // signed-in user. The Google setting itself is stored only after sign-in
                        // completes in onActivityResult.
                        if(GoogleAuthenticator.isSignedIn(SynchronizeActivity.this))
                        {
                            ConfirmDialog confirmationDialog = new ConfirmDialog(SynchronizeActivity.this);
                            confirmationDialog.setTitleText(getString(R.string.access_authorization));
                            confirmationDialog.setMessage(getString(R.string.authorization_description));
                            confirmationDialog.setListener(new DialogCallback<ConfirmDialog>()
                            {
                                @Override
                                public void onStart(ConfirmDialog data)
                                {
                                    // onStart is the dialog's decline path. Unchecking re-enters
                                    // this listener with false, which signs out of Google.
                                    data.dismiss();
                                    googleDriveSwitch.setChecked(false);
                                }

                                @Override
                                public void onChange(ConfirmDialog data)
                                {
                                    data.dismiss();
                                    GoogleAuthenticator.startSignIn(SynchronizeActivity.this);
                                }
                            });
                            confirmationDialog.show();
                        }
                    }
                    else
                    {
                        // The Google setting is cleared only once sign-out succeeds.
                        GoogleAuthenticator.signOut(SynchronizeActivity.this).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                AppSettings.setSynchronizeWithGoogleDrive(false);
                            }
                        });
                    }
                }
                else
                {
                    googleDriveSwitch.setChecked(false);
                }

            }
        });

        dropboxSwitch = (SwitchCompat) findViewById(R.id.switch_dropbox);
        dropboxSwitch.setChecked(AppSettings.isSynchronizeWithDropbox());
        dropboxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppSettings.performHapticFeedback(buttonView);

                if(syncTracker.isRunning())
                {
                    syncTracker.cancel();
                    stopSyncAnimation();
                }

                // Unlike the other providers, Dropbox's setting is written at once, before
                // authorization. Declining unchecks the switch, which re-enters here with false
                // and clears both the setting and the stored token.
                AppSettings.setSynchronizeWithDropbox(isChecked);

                if(isChecked)
                {
                    googleDriveSwitch.setChecked(false);
                    oneDriveSwitch.setChecked(false);

                    ConfirmDialog confirmationDialog = new ConfirmDialog(SynchronizeActivity.this);
                    confirmationDialog.setTitleText(getString(R.string.access_authorization));
                    confirmationDialog.setMessage(getString(R.string.authorization_description));
                    confirmationDialog.setListener(new DialogCallback<ConfirmDialog>()
                    {
                        @Override
                        public void onStart(ConfirmDialog data)
                        {
                            data.dismiss();
                            dropboxSwitch.setChecked(false);
                        }

                        @Override
                        public void onChange(ConfirmDialog data)
                        {
                            data.dismiss();
                            // The access token is reloaded in onStart, which runs again when the
                            // user returns to this screen.
                            dropboxAuth.startAuthentication(SynchronizeActivity.this);
                        }
                    });
                    confirmationDialog.show();
                }
                else
                {
                    dropboxAuth.clearAccessToken(SynchronizeActivity.this);
                }
            }
        });

        oneDriveSwitch = (SwitchCompat) findViewById(R.id.switch_one_drive);
        oneDriveSwitch.setChecked(AppSettings.isSynchronizeWithOneDrive());
        oneDriveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppSettings.performHapticFeedback(buttonView);

                if(syncTracker.isRunning())
                {
                    syncTracker.cancel();
                    stopSyncAnimation();
                }

                if(isChecked)
                {
                    googleDriveSwitch.setChecked(false);
                    dropboxSwitch.setChecked(false);

                    ConfirmDialog confirmationDialog = new ConfirmDialog(SynchronizeActivity.this);
                    confirmationDialog.setTitleText(getString(R.string.access_authorization));
                    confirmationDialog.setMessage(getString(R.string.authorization_description));
                    confirmationDialog.setListener(new DialogCallback<ConfirmDialog>()
                    {
                        @Override
                        public void onStart(ConfirmDialog data)
                        {
                            data.dismiss();
                            oneDriveSwitch.setChecked(false);
                        }

                        @Override
                        public void onChange(ConfirmDialog data)
                        {
                            data.dismiss();

                            oneDriveAuth.signIn(SynchronizeActivity.this, new AuthenticationCallback()
                            {
                                @Override
                                public void onSuccess(IAuthenticationResult authenticationResult)
                                {
                                    // OneDrive is stored as chosen only after MSAL reports a
                                    // successful sign-in. setChecked(true) leaves the already-on
                                    // switch unchanged, so the listener does not fire again.
                                    AppSettings.setSynchronizeWithOneDrive(true);
                                    oneDriveSwitch.setChecked(true);
                                }

                                @Override
                                public void onError(MsalException exception)
                                {
                                    // Failure or cancellation turns the switch off, which
                                    // re-enters the listener's off branch and calls signOut.
                                    oneDriveSwitch.setChecked(false);
                                    showMessage(exception.getMessage());
                                }

                                @Override
                                public void onCancel()
                                {
                                    oneDriveSwitch.setChecked(false);
                                }
                            });
                        }
                    });
                    confirmationDialog.show();
                }
                else
                {
                    oneDriveAuth.signOut(SynchronizeActivity.this, new ISingleAccountPublicClientApplication.SignOutCallback()
                    {
                        @Override
                        public void onError(@NonNull MsalException exception)
                        {
                            showMessage(exception.getMessage());
                        }

                        @Override
                        public void onSignOut()
                        {
                            // The OneDrive setting is cleared only on a confirmed sign-out. On
                            // error the message is shown and the setting stays set.
                            AppSettings.setSynchronizeWithOneDrive(false);
                        }
                    });
                }
            }
        });

        // If a sync is still running when the activity is created again, for example after
        // rotation, the spinner resumes so the button still offers stop.
        if(syncTracker.isRunning())
        {
            startSyncAnimation();
        }

        // Receives MessageEvent events from the sync. The registration is undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_synchronize, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // result of the Google sign-in request
            case 0:

            {
                // The sign-in result is built from the returned intent. The result code is not
                // checked; the task's success alone decides the outcome.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        try {
                            boolean isSucessful = task.isSuccessful();
                            AppLog.logMessage(TAG, "is successful? " + isSucessful);

                            if(isSucessful)
                            {
                                GoogleSignInAccount googleSignInAccount = task.getResult(ApiException.class);
                                // On success the signed-in account is passed to
                                // GoogleAuthenticator.ensurePermissions before the setting is
                                // stored.
                                GoogleAuthenticator.ensurePermissions(SynchronizeActivity.this, googleSignInAccount);
                            }
                            else
                            {
                                AppLog.logException(task.getException());
                            }

                            // The setting and the switch both mirror the sign-in outcome, so a
                            // failed or cancelled sign-in leaves Google Drive off. The menu
                            // refresh recomputes the clear action's state.
                            AppSettings.setSynchronizeWithGoogleDrive(isSucessful);
                            googleDriveSwitch.setChecked(isSucessful);
                            supportInvalidateOptionsMenu();
                        } catch(Exception e) {
                            // Any exception, including the ApiException from getResult, is logged
                            // and leaves the setting and the switch as they were.
                            AppLog.logException(e);
                        }

                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Dropping the repeat count to 0 lets an infinite spinner stop after its current cycle
        // instead of running on after the activity is gone.
        iconAnimator.setRepeatCount(0);
        // This pairs with the register call in onCreate, so a destroyed activity stops receiving
        // events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * ThreadMode.MAIN delivers the event on the UI thread, so stopSyncAnimation can touch views
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent fileRef)
    {
        // Only a MessageEvent named "synchronized" ends the spinner; other events are ignored.
        if("synchronized".equals(fileRef.getName()))
        {
            stopSyncAnimation();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(R.id.action_clear == item.getItemId())
        {
            // Clearing deletes remote data, so it is confirmed first. Declining (onStart) only
            // dismisses the dialog.
            ConfirmDialog confirmationDialog = new ConfirmDialog(this);
            confirmationDialog.setTitleText(getString(R.string.clear_cloud_driver));
            confirmationDialog.setMessage(getString(R.string.reset_cloud_driver_hint));
            confirmationDialog.setListener(new DialogCallback<ConfirmDialog>()
            {
                @Override
                public void onStart(ConfirmDialog data)
                {
                    data.dismiss();
                }

                @Override
                public void onChange(ConfirmDialog data)
                {
                    data.dismiss();
                    clearCloudData();
                }
            });
            confirmationDialog.show();
        }

        // The super call runs for every item, action_clear included.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.action_clear);
        // Clearing needs a network connection. This check reruns on each
        // supportInvalidateOptionsMenu call, which the spinner triggers on every cycle, so the
        // enabled state follows connectivity while a sync runs.
        item.setEnabled(InternetUtils.isNetworkAvailable(this));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        syncFab.show();

        // The Dropbox token is reloaded each time the screen becomes visible, so a token stored
        // while the screen was hidden, such as after startAuthentication, is picked up.
        dropboxAuth.loadAccessToken();
    }

    private void clearCloudData()
    {
        // The work runs off the UI thread through AsyncTaskRunner. Progress is shown in onStart
        // and hidden in onResult.
        AsyncTaskRunner.executeTask(new BackgroundTask<Boolean>()
        {
            @Override
            public Boolean doInBackground()
            {
                // The provider is chosen in the order Google Drive, OneDrive, then WebDAV. Any
                // other selection, Dropbox included, takes the WebDAV branch.
                if(AppSettings.isSynchronizeWithGoogleDrive())
                {
                    // When GoogleAuthenticator reports a signed-in user, this starts sign-in and
                    // deletes nothing. Only the not-signed-in case creates the accessor and clears
                    // the app data.
                    if(GoogleAuthenticator.isSignedIn(SynchronizeActivity.this))
                    {
                        GoogleAuthenticator.startSignIn(SynchronizeActivity.this);
                    }
                    else
                    {
                        GoogleDriveAccessor googleDrive = new GoogleDriveAccessor();
                        googleDrive.setContext(SynchronizeActivity.this);

                        try
                        {
                            googleDrive.login(SynchronizeActivity.this);
                            googleDrive.clearAppData();
                        }
                        catch (Exception e)
                        {
                            // Failures here are only logged. The task still returns true and no
                            // error reaches the user.
                            AppLog.logException(e);
                        }
                    }
                }
                else if(AppSettings.isSynchronizeWithOneDrive())
                {
                    OneDriveAccessor oneDrive = new OneDriveAccessor();
                    oneDrive.setContext(SynchronizeActivity.this);
                    try
                    {
                        oneDrive.login(SynchronizeActivity.this);
                        oneDrive.deleteAll();
                    }
                    catch (Exception e)
                    {
                        AppLog.logException(e);
                    }
                }
                else
                {
                    DriveManager driveManager = DriveManager.getInstance();
                    if(!driveManager.isEmpty())
                    {
                        // Only the first configured WebDAV drive is cleared, and its account
                        // string becomes the accessor's title.
                        DriveEntity driveEntity = (DriveEntity) driveManager.getDrives().get(0);
                        SardineAccessor sardineAccessor = new SardineAccessor(driveEntity);
                        sardineAccessor.setTitle(driveEntity.getAccount());
                        try
                        {
                            sardineAccessor.login(SynchronizeActivity.this);
                            sardineAccessor.deleteAll();
                        }
                        catch (Exception e)
                        {
                            AppLog.logException(e);
                        }
                    }
                }

                // The result is always true and onResult ignores it, so the progress is hidden
                // either way.
                return true;
            }
        }, new TaskCallback<Boolean>()
        {
            @Override
            public void onStart()
            {
                showProgress();
            }

            @Override
            public void onResult(Boolean result)
            {
                hideProgress();
            }
        });
    }

    private void startSyncAnimation()
    {
        // Infinite repeats keep the spinner going until stopSyncAnimation or onDestroy sets the
        // count back to 0.
        iconAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // Removing the old listeners first stops repeated starts from stacking duplicate start,
        // repeat and end handlers.
        iconAnimator.removeAllListeners();
        // Each cycle lasts 1000 ms. A stop tap in onClick raises it to 2000 ms for the remaining
        // cycles.
        iconAnimator.setDuration(1000).addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // When the animation ends, the menu is refreshed and the button collapses back to
                // icon-only.
                supportInvalidateOptionsMenu();
                syncFab.shrink();
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
                // Each repeat refreshes the menu, so onPrepareOptionsMenu re-checks the network
                // for the clear action.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onAnimationStart(Animator animation)
            {
                // The label becomes "tap to stop" as spinning starts, which matches onClick
                // treating a tap during a running sync as cancel.
                syncFab.setText(getString(R.string.tap_to_stop));
                syncFab.extend();
            }
        });
        iconAnimator.start();
    }

    private void stopSyncAnimation()
    {
        iconAnimator.setRepeatCount(0);
        // end() jumps the level to its final value and fires onAnimationEnd, so the button shrinks
        // and the menu refreshes immediately.
        iconAnimator.end();
        // The last-sync text is refreshed here because a finished run updates the date held by
        // syncTracker.
        lastSyncText.setText(syncTracker.getLastSyncDate() == 0 ? getString(R.string.never) : DateFormatUtils.formatDateTime(syncTracker.getLastSyncDate()));
    }

}
