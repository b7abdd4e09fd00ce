/*
 * Shows the cloud drives available for synchronization and lets the user pick one of them and
 * start or stop a sync run. The list holds three built-in providers followed by the drives kept by
 * DriveManager. Switching one drive on switches every other row off. A drive with an empty URL
 * goes through Google sign-in or a provider authorization flow, and the outcome is written into
 * AppSettings flags. The floating button either starts SynchronizationService or cancels the
 * shared SynchronizeExecutor. fabAnimator shows a run in progress: it resumes when a run starts,
 * stops on a "synchronized" message event, and refreshes the last-sync text when it ends.
 */
package com.telvira.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.DriveAdapter2;
import app.animation.LevelAnimatorHolder;
import app.base.ItemViewHolder;
import app.cloud.CloudAuthenticator;
import app.cloud.SynchronizeTask;
import app.cloud.SynchronizeExecutor;
import app.cloudauth.DropboxAuthenticator;
import app.cloudauth.GoogleAuthenticator;
import app.cloudauth.MicrosoftAuthenticator;
import app.dialog.AddDriveServerDialog;
import app.dialog.AuthenticationDialog;
import app.dialog.DeleteAccountDialog;
import app.dialog.SyncTaskDialog;
import app.notes.text.DriveManager;
import app.notes.text.ThemeUtils;
import app.premium.PremiumHelper;
import app.settings.AppSettings;
import app.util.ViewHelper;
import app.log.AppLog;
import app.util2.DateFormatUtils;
import app.util.InternetUtils;
import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.DriveEntity;
import com.telvira.android.service.SynchronizationService;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import app.event.MessageEvent;

import app.task.AsyncTaskRunner;

import signin.GoogleSignInHelper;
import app.play.PlayServices;

import app.util.PreferenceUtils;

import app.callback.DialogCallback;
import app.listener.SyncListener;

import callback.SignInCallback;
import callback.SignInResult;

import org.apache.commons.lang3.StringUtils;

public class SynchronizationActivity extends AuthenticationActivity {

    /**
     * Holds Google Drive, OneDrive and Dropbox at positions 0 to 2, in that order, followed by the
     * stored drives appended in initViews.
     */
    private DriveAdapter2 driveAdapter;
    /**
     * One authenticator per provider, kept for the activity's lifetime; each authorize call sets a
     * new listener on it, replacing the previous one.
     */
    private GoogleAuthenticator googleDriveService = new GoogleAuthenticator();
    private MicrosoftAuthenticator oneDriveService = new MicrosoftAuthenticator();
    private DropboxAuthenticator dropboxService = new DropboxAuthenticator();
    private DriveManager cloudDriveManager = DriveManager.getInstance();
    /**
     * Process-wide executor whose state (auto-sync, running, last date) outlives this screen, so
     * onResume and the FAB read it rather than keeping a local flag.
     */
    private SynchronizeExecutor synchronizationManager = SynchronizeExecutor.getInstance();
    private ExtendedFloatingActionButton fab;
    private TextView lastSyncText;
    private RecyclerView recyclerView;

    /**
     * Registered in onCreate and removed in onDestroy; only onStart acts, opening the progress
     * dialog whenever the executor reports a start.
     */
    private SyncListener syncListener = new SyncListener() {
        @Override
        public void onTaskStart(SynchronizeTask task) {

        }

        @Override
        public void onTaskFinish(SynchronizeTask task) {

        }

        @Override
        public void onFinish() {

        }

        @Override
        public void onStart() {
            // The dialog is opened through AsyncTaskRunner.post rather than directly inside the
            // executor's callback.
            AsyncTaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    new SyncTaskDialog(SynchronizationActivity.this).show();
                }
            });
        }
    };
    /**
     * Animates the FAB icon; its listener extends the button with a stop hint on start and shrinks
     * it again on end.
     */
    private LevelAnimatorHolder fabAnimator = new LevelAnimatorHolder();

    /**
     * The other two provider flags are cleared first, so at most this provider can end up flagged.
     * The Dropbox flag is set only from the result: a null or empty result marks failure, turns
     * the flag and the row off and redraws the list, while any other string turns the flag on. An
     * exception from startAuthentication is only logged, and the Dropbox flag keeps its old value.
     */
    private void authorizeDropbox(DriveEntity drive) {
        AppSettings.setSynchronizeWithGoogleDrive(false);
        AppSettings.setSynchronizeWithOneDrive(false);
        dropboxService.setListener(new CloudAuthenticator.Listener() {
            @Override
            public void onResult(String result) {
                if (StringUtils.isEmpty(result)) {
                    AppSettings.setSynchronizeWithDropbox(false);
                    drive.setEnabled(false);
                    driveAdapter.refresh();
                } else {
                    AppSettings.setSynchronizeWithDropbox(true);
                }
            }
        });
        try {
            startAuthentication(dropboxService);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Same sequence as authorizeDropbox, for Google Drive: the OneDrive and Dropbox flags are
     * cleared, and the Google Drive flag follows the result.
     */
    private void authorizeGoogleDrive(DriveEntity drive) {
        AppSettings.setSynchronizeWithOneDrive(false);
        AppSettings.setSynchronizeWithDropbox(false);
        googleDriveService.setListener(new CloudAuthenticator.Listener() {
            @Override
            public void onResult(String result) {
                if (StringUtils.isEmpty(result)) {
                    AppSettings.setSynchronizeWithGoogleDrive(false);
                    drive.setEnabled(false);
                    driveAdapter.refresh();
                } else {
                    AppSettings.setSynchronizeWithGoogleDrive(true);
                }
            }
        });
        try {
            startAuthentication(googleDriveService);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Same sequence as authorizeDropbox, for OneDrive: the Google Drive and Dropbox flags are
     * cleared, and the OneDrive flag follows the result.
     */
    private void authorizeOneDrive(DriveEntity drive) {
        AppSettings.setSynchronizeWithGoogleDrive(false);
        AppSettings.setSynchronizeWithDropbox(false);
        oneDriveService.setListener(new CloudAuthenticator.Listener() {
            @Override
            public void onResult(String result) {
                if (StringUtils.isEmpty(result)) {
                    AppSettings.setSynchronizeWithOneDrive(false);
                    drive.setEnabled(false);
                    driveAdapter.refresh();
                } else {
                    AppSettings.setSynchronizeWithOneDrive(true);
                }
            }
        });
        try {
            startAuthentication(oneDriveService);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * Must run after setContentView, because every view here is looked up by id. The listeners
     * read recyclerView only when they fire, which is after it is assigned further down.
     */
    private void initViews() {
        setToolbarTitle(R.string.synchronization);
        SwitchCompat switchAutomaticallySynchronize = findViewById(R.id.switch_automatically_synchronize);
        switchAutomaticallySynchronize.setChecked(AppSettings.isAutomaticallySynchronizeEnabled());
        switchAutomaticallySynchronize.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // For a non-premium user the switch is forced back off and the setting is left
                // unwritten.
                if (PremiumHelper.isPremium()) {
                    AppSettings.setAutomaticallySynchronizeEnabled(isChecked);
                } else {
                    buttonView.setChecked(false);
                    PremiumHelper.showActivationDialog(SynchronizationActivity.this);
                }
            }
        });
        SwitchCompat switchOnlyOnWifi = findViewById(R.id.switch_only_on_wifi);
        switchOnlyOnWifi.setChecked(AppSettings.isAutomaticallySynchronizeOnlyOnWifiEnabled());
        switchOnlyOnWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setAutomaticallySynchronizeOnlyOnWifiEnabled(isChecked);
            }
        });
        lastSyncText = findViewById(R.id.tv_last_synchronized);
        // A stored date of 0 means no sync has finished yet, so the "never" text replaces a
        // formatted date.
        lastSyncText.setText(synchronizationManager.getSynchronizationDate() == 0 ? getString(R.string.never) : DateFormatUtils.formatDateAndTime(1, 3, synchronizationManager.getSynchronizationDate()));
        driveAdapter = new DriveAdapter2(this, R.layout.item_drive);
        driveAdapter.setMenuListener(new BaseListAdapter.OnItemActionListener<DriveEntity>() {
            @Override
            public void onItemAction(View v, DriveEntity drive) {
                if (R.id.iv_menu == v.getId()) {
                    showDriveMenu(v, drive);
                }
            }
        });
        driveAdapter.setSwitchListener(new BaseListAdapter.OnItemCheckListener<DriveEntity>() {
            @Override
            public void onItemCheckChanged(View v, DriveEntity drive, boolean isChecked) {
                handleCheckChanged(v, drive, isChecked);
            }

            private void handleCheckChanged(View v, DriveEntity drive, boolean isChecked){
                // Any running sync is cancelled before the drive selection changes, so a run never
                // continues against a drive that was just switched.
                if (synchronizationManager.isSynchronizing()) {
                    synchronizationManager.cancel();
                    fabAnimator.stop();
                }
                if (isChecked) {
                   // only the drive whose switch was toggled stays enabled
                   for (int i = 0; i< driveAdapter.getSize(); i++){
                       ItemViewHolder viewHolder = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                       // Finds the toggled row by comparing the switch view itself with v; rows
                       // are matched by widget identity, not by entity.
                       if (viewHolder.findViewCached(R.id.switch_state) == v){
                           driveAdapter.getItem(i).setEnabled(true);
                       } else {
                           viewHolder.setChecked(R.id.switch_state, false);
                           driveAdapter.getItem(i).setEnabled(false);
                       }
                   }
                    // An empty URL marks a provider that needs authorization. A drive with a URL
                    // (the server dialog only accepts entries whose URL matches WEB_URL) just
                    // becomes the sync account by its identifier.
                    if (TextUtils.isEmpty(drive.getUrl())) {
                        AppSettings.setSynchronizeAccount("");
                        // Google Drive with Play Services present uses native sign-in. Every other
                        // case shows a consent dialog first and then picks an authenticator by
                        // display name.
                        if (StringUtils.equalsIgnoreCase(getString(R.string.google_drive), drive.getName()) && PlayServices.isAvailable(SynchronizationActivity.this)) {
                            GoogleSignInHelper.signIn(SynchronizationActivity.this);
                        } else {
                            AuthenticationDialog dialog = new AuthenticationDialog(SynchronizationActivity.this);
                            dialog.setTitle(getString(R.string.access_authorization));
                            dialog.setMessage(Html.fromHtml(getString(R.string.authorization_prompt), Html.FROM_HTML_MODE_LEGACY));
                            dialog.setCallback(new DialogCallback<AuthenticationDialog>() {
                                @Override
                                public void onConfirm(AuthenticationDialog dialog) {
                                    dialog.dismiss();
                                    // Names are compared case-insensitively with the localized
                                    // resource strings; a drive matching none of the three
                                    // triggers no authorization, though the dialog is still
                                    // dismissed.
                                    if (StringUtils.equalsIgnoreCase(getString(R.string.google_drive), drive.getName())) {
                                        authorizeGoogleDrive(drive);
                                    } else if (StringUtils.equalsIgnoreCase(getString(R.string.onedrive), drive.getName())) {
                                        authorizeOneDrive(drive);
                                    } else if (StringUtils.equalsIgnoreCase(getString(R.string.dropbox), drive.getName())) {
                                        authorizeDropbox(drive);
                                    }
                                }

                                @Override
                                public void onCancel(AuthenticationDialog dialog) {
                                    dialog.dismiss();
                                    // Cancelling the consent dialog unchecks the switch of every
                                    // row, not just the toggled one.
                                    for (int i = 0; i< driveAdapter.getSize(); i++){
                                        ItemViewHolder viewHolder = (ItemViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                                       viewHolder.setChecked(R.id.switch_state, false);
                                    }
                                }
                            });
                            dialog.show();
                        }
                    } else {
                        // This identifier is what the FAB relies on when no provider flag is set.
                        AppSettings.setSynchronizeAccount(drive.getIdentifier());
                    }
                } else {
                    // Switching off disables the entity and drops that provider's credentials. For
                    // Google Drive with Play Services, the stored flag is cleared and the user is
                    // signed out, and the sign-out result is ignored. A drive that is not a
                    // built-in provider only clears the sync account.
                    drive.setEnabled(false);
                    if (StringUtils.equalsIgnoreCase(getString(R.string.google_drive), drive.getName())) {
                        if (PlayServices.isAvailable(SynchronizationActivity.this)) {
                            PreferenceUtils.putBoolean("key_synchronize_with_google_drive", false);
                            GoogleSignInHelper.signOut(SynchronizationActivity.this, new SignInCallback() {
                                @Override
                                public void onResult(SignInResult result) {

                                }
                            });
                        } else {
                            googleDriveService.clearCredentials();
                        }
                    } else if (StringUtils.equalsIgnoreCase(getString(R.string.onedrive), drive.getName())) {
                        oneDriveService.clearCredentials();
                    } else if (StringUtils.equalsIgnoreCase(getString(R.string.dropbox), drive.getName())) {
                        dropboxService.clearCredentials();
                    } else {
                        AppSettings.setSynchronizeAccount("");
                    }
                }
            }
        });
        // Each built-in row starts switched on or off from its stored AppSettings flag.
        driveAdapter.add(new DriveEntity(getString(R.string.google_drive), AppSettings.isSynchronizeWithGoogleDrive()));
        driveAdapter.add(new DriveEntity(getString(R.string.onedrive), AppSettings.isSynchronizeWithOneDrive()));
        driveAdapter.add(new DriveEntity(getString(R.string.dropbox), AppSettings.isSynchronizeWithDropbox()));
        driveAdapter.addAll(cloudDriveManager.getDrives());
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(ViewHelper.createGridItemDecoration(this, R.drawable.shape_decoration));
        recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(this));
        recyclerView.setItemAnimator(ViewHelper.createItemAnimator());
        recyclerView.setAdapter(driveAdapter);
        // The FAB doubles as start and stop button; its mode depends on the executor's state at
        // the moment of the tap.
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PremiumHelper.isPremium()) {
                    PremiumHelper.showActivationDialog(SynchronizationActivity.this);
                    return;
                }
                // While auto-sync is on or a run is active, a tap cancels it: the animator
                // duration is set to 2000 ms and the label becomes the stop text followed by an
                // ellipsis character.
                if (synchronizationManager.isAutoSync() || synchronizationManager.isSynchronizing()) {
                    fabAnimator.setDuration2(2000L);
                    synchronizationManager.cancel();
                    fab.setText(TextUtils.concat(getText(R.string.stop), String.valueOf((char) 0x2026)));
                    fab.shrink();
                    fab.extend();
                } else if (AppSettings.isSynchronizeWithGoogleDrive() || AppSettings.isSynchronizeWithDropbox() || AppSettings.isSynchronizeWithOneDrive()) {
                    startSynchronization();
                } else if (DriveManager.getInstance().isEmpty()) {
                    showMessageDialog(getString(R.string.no_cloud_drives), getString(R.string.got_it));
                } else if (!TextUtils.isEmpty(AppSettings.getSynchronizeAccount())) {
                    startSynchronization();
                }
            }
        });
        // The start listener fires when resume begins the animation; the end listener fires after
        // stop and re-reads the last-sync date, which may have changed during the run.
        fabAnimator.attach(fab.getIcon());
        fabAnimator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                fab.setText(getString(R.string.tap_to_stop));
                fab.extend();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                lastSyncText.setText(synchronizationManager.getSynchronizationDate() == 0 ? getString(R.string.never) : DateFormatUtils.formatDateAndTime(1, 3, synchronizationManager.getSynchronizationDate()));
                fab.shrink();
            }
        });
    }

    /**
     * Menu items are told apart by their title text. Open is disabled for a drive that is switched
     * off, while Edit and Remove appear only for deletable drives, which hides them for the three
     * built-in entries if those report not deletable.
     */
    private void showDriveMenu(View v, DriveEntity drive) {
        PopupMenu popupMenu = new PopupMenu(ThemeUtils.wrapContext(this, R.style.PopupMenuStyle), v, Gravity.BOTTOM);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (getString(R.string.open).equals(item.getTitle())) {
                    Intent intent = new Intent(SynchronizationActivity.this, CloudFilesActivity.class);
                    intent.putExtra("key_drive_entity", drive);
                    startActivity(intent);
                } else if (getString(R.string.edit).equals(item.getTitle())) {
                    AddDriveServerDialog dialog = new AddDriveServerDialog(SynchronizationActivity.this);
                    dialog.setTitle(SynchronizationActivity.this.getString(R.string.edit_web_dav_service));
                    dialog.setDrive(drive);
                    dialog.setCallback(new DialogCallback<AddDriveServerDialog>() {
                        @Override
                        public void onConfirm(AddDriveServerDialog dialog) {
                            // An edited entry replaces the row at the drive's own position only
                            // when its URL matches Patterns.WEB_URL; otherwise the dialog stays
                            // open and a toast is shown.
                            DriveEntity driveEntity = dialog.saveDrive();
                            String url = driveEntity.getUrl();
                            if (Patterns.WEB_URL.matcher(url).matches()) {
                                dialog.dismiss();
                                driveAdapter.set(drive.getPosition(), driveEntity);
                            } else {
                                showToast(getString(R.string.invalid_url));
                            }
                        }

                        @Override
                        public void onCancel(AddDriveServerDialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else if (getString(R.string.remove).equals(item.getTitle())) {
                    // Removed from the stored drives first and then from the list, so the two stay
                    // in step.
                    cloudDriveManager.removeDrive(drive);
                    driveAdapter.remove(drive);
                }
                return true;
            }
        });
        Menu menu = popupMenu.getMenu();
        MenuItem menuItemOpen = menu.add(getString(R.string.open));
        menuItemOpen.setEnabled(drive.isEnabled());
        MenuItem menuItemEdit = menu.add(getString(R.string.edit));
        menuItemEdit.setVisible(drive.isDeletable());
        MenuItem menuItemRemove = menu.add(getString(R.string.remove));
        menuItemRemove.setVisible(drive.isDeletable());
        popupMenu.show();
    }

    /**
     * Without a network connection nothing happens and the user gets no feedback. Otherwise
     * auto-sync is marked first, which puts the FAB into stop mode, before the animator resumes
     * and the service is started.
     */
    private void startSynchronization() {
        if (InternetUtils.isNetworkAvailable(this)) {
            synchronizationManager.setAutoSync(true);
            fabAnimator.resume();
            startService(new Intent(this, SynchronizationService.class));
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronization);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // The listener is registered even when initViews threw, because that exception is only
        // logged.
        synchronizationManager.addListener(syncListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_synchronization, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the animation and the listener are released; a sync still running in the executor
        // is not cancelled here.
        fabAnimator.stop();
        synchronizationManager.removeListener(syncListener);
    }

    @Override
    public void onMessageEvent(MessageEvent event) {
        // The service's "synchronized" message stops the animator, whose end listener then
        // refreshes the last-sync date and shrinks the FAB.
        if (StringUtils.equalsIgnoreCase("synchronized", event.getMessage())) {
            this.fabAnimator.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The delete-account item is hidden in onPrepareOptionsMenu, so in practice only the
        // add-server branch is reached from the menu.
        if (R.id.action_delete_account == item.getItemId()) {
            DeleteAccountDialog dialog = new DeleteAccountDialog(this);
            dialog.show();
        } else if (R.id.action_add_webdav_server == item.getItemId()){
            AddDriveServerDialog dialog = new AddDriveServerDialog(this);
            dialog.setTitle(getString(R.string.add_web_dav_server));
            dialog.setCallback(new DialogCallback<AddDriveServerDialog>() {
                @Override
                public void onConfirm(AddDriveServerDialog dialog) {
                    DriveEntity driveEntity = dialog.saveDrive();
                    String url = driveEntity.getUrl();
                    // The new drive is added to the list only if its URL matches Patterns.WEB_URL;
                    // an invalid URL keeps the dialog open.
                    if (Patterns.WEB_URL.matcher(url).matches()){
                        dialog.dismiss();
                        driveAdapter.add(driveEntity);
                    } else {
                        showToast(getString(R.string.invalid_url));
                    }
                }

                @Override
                public void onCancel(AddDriveServerDialog dialog) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Always hidden on this screen, whatever the menu resource declares.
        MenuItem menuItem = menu.findItem(R.id.action_delete_account);
        menuItem.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the progress animation when the user returns while the shared executor is still
        // in auto-sync or running.
        if (synchronizationManager.isAutoSync() || synchronizationManager.isSynchronizing()) {
            fabAnimator.resume();
        }
    }
}
