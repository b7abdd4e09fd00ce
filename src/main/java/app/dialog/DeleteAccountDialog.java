/*
 * Presents a bottom sheet that lists three cloud drives. Tapping an enabled entry asks for
 * confirmation; confirming turns off that drive's sync setting and then runs the provider in the
 * background, initialising it if needed, syncing and listing its files. After that a done
 * animation plays and the sheet closes. Disabled entries shake their state label instead. Control
 * runs from onCreate through setupAccountList to the item click, then through ConfirmDialog to
 * deleteAccount and AsyncTaskRunner.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import app.adapter.DriveAdapter;
import app.base.BaseBottomSheetDialog;
import app.cloud.CloudProvider;
import app.cloud2.DropboxAccessor;
import app.cloud2.GoogleDriveAccessor;
import app.cloud2.OneDriveAccessor;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.popup.DoneAnimationPopup;
import app.settings.AppSettings;
import app.task.AsyncTaskRunner;
import app.task.BackgroundTask;
import app.task.TaskCallback;
import app.util.ViewHelper;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;
import com.telvira.android.entity.DriveEntity;

import java.util.Collections;
import java.util.List;

public class DeleteAccountDialog extends BaseBottomSheetDialog {

    public DeleteAccountDialog(Context context) {
        super(context);
    }

    /**
     * Despite its name, the shown body only prepares the provider, syncs it and lists its files in
     * the background, then shows the done popup on completion. The context and provider are
     * captured by the anonymous task and callback.
     */
    private void deleteAccount(Context context, CloudProvider cloudProvider) {
        AsyncTaskRunner.execute(new BackgroundTask<List>() {
            @Override
            public List doInBackground() {
                try {
                    // Initialises only a provider that reports itself as not enabled; an enabled
                    // one is synced directly.
                    if (!cloudProvider.isEnabled()) {
                        cloudProvider.initialize(context);
                    }
                    cloudProvider.sync();
                    return cloudProvider.listFiles();
                } catch (Exception e) {
                    AppLog.logException(e);
                }
                // Any exception from initialise, sync or list is logged, and an empty list is
                // returned instead of an error.
                return Collections.emptyList();
            }
        }, new TaskCallback<List>() {
            @Override
            public void onStart() {
                // The indeterminate progress bar stays visible until showResult hides it.
                findViewById(R.id.progress_bar_indeterminate).setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(List list) {
                showResult(list);
            }

            public void showResult(List list) {
                // The progress bar is hidden before the popup appears so the two never show at
                // once.
                findViewById(R.id.progress_bar_indeterminate).setVisibility(View.GONE);
                DoneAnimationPopup popup = new DoneAnimationPopup(context);
                popup.setAnimationCallback(new Animatable2Compat.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(Drawable drawable) {
                        // Waits 500 ms after the animation ends before dismissing, so the finished
                        // state stays on screen briefly.
                        postDelayed3(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        }, 500);
                    }
                });
                // The popup is centred over the account list.
                popup.showAtLocation((View) findViewById(R.id.recycler_view), Gravity.CENTER, 0, 0);
            }
        });
    }

    private void setupAccountList() {
        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.delete_account);

        BaseListAdapter adapter = new DriveAdapter(context, R.layout.item_drive_account);
        // onItemClick only delegates to onDriveClick, which holds the actual branching.
        adapter.setClickListener(new BaseListAdapter.OnItemClickListener<DriveEntity>() {
            public void onDriveClick(View itemView, DriveEntity driveEntity) {
                // Only enabled entries lead to a confirmation; the else branch shakes the entry's
                // state label.
                if (driveEntity.isEnabled()) {
                    // Entries are matched by comparing their name, case-insensitively, with the
                    // same localized strings used to create them below. An enabled entry whose
                    // name matches none of the three drives does nothing.
                    if (getString2(R.string.google_drive).equalsIgnoreCase(driveEntity.getName())) {
                        // All three branches build the same confirmation dialog; they differ only
                        // in which sync setting is turned off and which accessor is created.
                        ConfirmDialog confirmDialog = new ConfirmDialog(context);
                        confirmDialog.setTitle(getString2(R.string.delete_account));
                        confirmDialog.setIconResId(R.drawable.ic_warn);
                        confirmDialog.setMessage(getString2(R.string.delete_account_confirmation));
                        confirmDialog.setPositiveText(getString2(R.string.delete));
                        confirmDialog.setListener(new DialogCallback<ConfirmDialog>() {
                            @Override
                            public void onNegative(ConfirmDialog confirmDialog) {
                                dismissDialog(confirmDialog);
                            }

                            @Override
                            public void onPositive(ConfirmDialog confirmDialog) {
                                confirmDelete(confirmDialog);
                            }

                            public void dismissDialog(ConfirmDialog confirmDialog) {
                                confirmDialog.dismiss();
                            }

                            public void confirmDelete(ConfirmDialog confirmDialog) {
                                // The confirmation closes and the sync setting is turned off
                                // before the background work starts, so the setting stays off even
                                // if that work fails.
                                confirmDialog.dismiss();
                                AppSettings.setSynchronizeWithGoogleDrive(false);
                                // Each confirmation creates a new accessor instead of reusing one.
                                GoogleDriveAccessor googleDriveAccessor = new GoogleDriveAccessor();
                                deleteAccount(context, googleDriveAccessor);
                            }
                        });
                        confirmDialog.show();
                    } else if (getString2(R.string.dropbox).equalsIgnoreCase(driveEntity.getName())) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(context);
                        confirmDialog.setTitle(getString2(R.string.delete_account));
                        confirmDialog.setIconResId(R.drawable.ic_warn);
                        confirmDialog.setMessage(getString2(R.string.delete_account_confirmation));
                        confirmDialog.setPositiveText(getString2(R.string.delete));
                        confirmDialog.setListener(new DialogCallback<ConfirmDialog>() {
                            @Override
                            public void onNegative(ConfirmDialog confirmDialog) {
                                dismissDialog(confirmDialog);
                            }

                            @Override
                            public void onPositive(ConfirmDialog confirmDialog) {
                                confirmDelete(confirmDialog);
                            }

                            public void dismissDialog(ConfirmDialog confirmDialog) {
                                confirmDialog.dismiss();
                            }

                            public void confirmDelete(ConfirmDialog confirmDialog) {
                                confirmDialog.dismiss();
                                // This is the Dropbox counterpart of the Google Drive branch, with
                                // its own setting and accessor.
                                AppSettings.setSynchronizeWithDropbox(false);
                                DropboxAccessor dropboxAccessor = new DropboxAccessor();
                                deleteAccount(context, dropboxAccessor);
                            }
                        });
                        confirmDialog.show();
                    } else if (getString2(R.string.onedrive).equalsIgnoreCase(driveEntity.getName())) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(context);
                        confirmDialog.setTitle(getString2(R.string.delete_account));
                        confirmDialog.setIconResId(R.drawable.ic_warn);
                        confirmDialog.setMessage(getString2(R.string.delete_account_confirmation));
                        confirmDialog.setPositiveText(getString2(R.string.delete));
                        confirmDialog.setListener(new DialogCallback<ConfirmDialog>() {
                            @Override
                            public void onNegative(ConfirmDialog confirmDialog) {
                                dismissDialog(confirmDialog);
                            }

                            @Override
                            public void onPositive(ConfirmDialog confirmDialog) {
                                confirmDelete(confirmDialog);
                            }

                            public void dismissDialog(ConfirmDialog confirmDialog) {
                                confirmDialog.dismiss();
                            }

                            public void confirmDelete(ConfirmDialog confirmDialog) {
                                confirmDialog.dismiss();
                                // This is the OneDrive counterpart, with its own setting and
                                // accessor.
                                AppSettings.setSynchronizeWithOneDrive(false);
                                OneDriveAccessor oneDriveAccessor = new OneDriveAccessor();
                                deleteAccount(context, oneDriveAccessor);
                            }
                        });
                        confirmDialog.show();
                    }
                } else {
                    // Shaking the state label shows that a disabled drive cannot be chosen.
                    ViewHelper.shakeView(itemView.findViewById(R.id.tv_state));
                }
            }

            @Override
            public void onItemClick(View itemView, DriveEntity driveEntity) {
                onDriveClick(itemView, driveEntity);
            }
        });
        // The list order is Google Drive, OneDrive, Dropbox; the names here must match the strings
        // checked in onDriveClick.
        adapter.add(new DriveEntity(getString2(R.string.google_drive)));
        adapter.add(new DriveEntity(getString2(R.string.onedrive)));
        adapter.add(new DriveEntity(getString2(R.string.dropbox)));

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(context));
        recyclerView.setItemAnimator(ViewHelper.createItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delete_account);
        // A setup failure is logged and leaves the sheet open without a working list.
        try {
            setupAccountList();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
