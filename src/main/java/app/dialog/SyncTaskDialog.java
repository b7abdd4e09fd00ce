/*
 * Shows the live progress of the tasks run by the shared SynchronizeExecutor. syncListener is
 * registered in onStart and removed in onStop, so updates arrive only while the dialog is started.
 * Task start and finish events rebind one adapter row, and the overall finish event closes the
 * dialog. The Stop button cancels the executor and closes the dialog. The header image's drawable
 * is animated by LevelAnimatorHolder between onStart and onStop, and the window background is a
 * rounded inset drawable whose insets depend on screen orientation.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FileTransferAdapter;
import app.animation.LevelAnimatorHolder;
import app.base.BaseDialog;
import app.cloud.CloudProvider;
import app.cloud.SynchronizeExecutor;
import app.cloud.SynchronizeTask;
import app.listener.SyncListener;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util.ViewHelper;

import com.telvira.android.R;

public class SyncTaskDialog extends BaseDialog {

    private RecyclerView recyclerView;
    private TextView titleView;
    private TextView negativeButton;
    private TextView positiveButton;
    private ImageView primaryImageView;
    private FileTransferAdapter adapter;
    /**
     * This is a shared singleton, so the dialog watches whatever sync the executor is currently
     * running.
     */
    private SynchronizeExecutor syncManager = SynchronizeExecutor.getInstance();
    private LevelAnimatorHolder progressAnimator = new LevelAnimatorHolder();
    /**
     * onTaskStart, onTaskFinish and onFinish post their work through runOnUi, so the adapter and
     * the dialog are only touched on the UI thread.
     */
    private SyncListener syncListener = new SyncListener() {
        @Override
        public void onTaskStart(SynchronizeTask task) {
            postToDecor(new Runnable() {
                @Override
                public void run() {
                    // The value from task.getProgress() is used as the adapter position of the row
                    // to rebind.
                    adapter.notifyItemChanged(task.getProgress());
                }
            });
        }

        @Override
        public void onTaskFinish(SynchronizeTask task) {
            postToDecor(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemChanged(task.getProgress());
                }
            });
        }

        @Override
        public void onFinish() {
            postToDecor(new Runnable() {
                @Override
                public void run() {
                    // Closing the dialog runs onStop, which detaches the listener and stops the
                    // animation.
                    dismiss();
                }
            });
        }

        @Override
        public void onStart() {
            // Unlike the other callbacks, this one runs directly without being posted. It
            // refreshes the title and icon from the executor's current drive and replaces the
            // adapter contents with the executor's task list.
            CloudProvider cloudProvider = syncManager.getCloudDrive();
            titleView.setText(cloudProvider.getTitle());
            titleView.setCompoundDrawables(cloudProvider.getIcon(), null, null, null);
            adapter.replaceAll(syncManager.getTasks());
        }
    };

    public SyncTaskDialog(Context context) {
        super(context);
        // Back can close the dialog, but a touch outside it cannot.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    private void setupViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getStringById(R.string.synchronization));
        primaryImageView = findViewById(R.id.iv_primary_button);
        primaryImageView.setImageResource(R.drawable.layer_list_synchronize);
        primaryImageView.setVisibility(View.VISIBLE);

        adapter = new FileTransferAdapter(context, R.layout.item_synchronization_task);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(ViewHelper.createSpacingItemDecoration(ThemeUtils.getDimenPixelSize(R.dimen.dp_4)));
        recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        negativeButton = findViewById(R.id.button_negative);
        // With the negative button hidden, Stop is the only button.
        negativeButton.setVisibility(View.GONE);

        positiveButton = findViewById(R.id.button_positive);
        positiveButton.setText(R.string.stop);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The executor is cancelled before the dialog is dismissed, so the sync stops even
                // though the listener is removed as soon as the dialog stops.
                syncManager.cancel();
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_synchronization_task);
        try {
            setupViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }

        // Posting with no delay runs this after the current message. It fills the title and task
        // list from the executor even when the sync started before the listener was attached.
        postDelayedToDecor(new Runnable() {
            @Override
            public void run() {
                CloudProvider cloudProvider = syncManager.getCloudDrive();
                titleView.setText(cloudProvider.getTitle());
                titleView.setCompoundDrawablePadding(getResourcesSafely().getDimensionPixelSize(R.dimen.dp_2));
                // setCompoundDrawables draws the icon only if its bounds are already set; here it
                // is placed above the text.
                titleView.setCompoundDrawables(null, cloudProvider.getIcon(), null, null);
                adapter.replaceAll(syncManager.getTasks());
            }
        }, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps executor callbacks from reaching a
        // dialog that is not shown.
        syncManager.addListener(syncListener);
        // primaryImageView comes from setupViews, so this relies on onCreate having built the
        // views first.
        progressAnimator.attach(primaryImageView.getDrawable());
        progressAnimator.resume();
        try {
            int radius = getResourcesSafely().getDimensionPixelSize(R.dimen.dialog_radius);
            View toolbar = findViewById(R.id.material_toolbar);
            int colorPrimary = ThemeUtils.getThemeValue(context, R.attr.colorPrimary);
            // Round only the top corners of the toolbar
            toolbar.setBackground(createRoundedDrawableWithRadii(colorPrimary, new float[] {radius, radius, radius, radius, 0, 0, 0, 0}));
            // The toolbar is raised slightly above the list beneath it.
            toolbar.setElevation(ThemeUtils.getDimenPixelSize(R.dimen.dp_2));
            int margin = getResourcesSafely().getDimensionPixelSize(R.dimen.item_margin);
            // The list gets the same item margin on all four sides.
            recyclerView.setPaddingRelative(margin, margin, margin, margin);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        syncManager.removeListener(syncListener);
        // The animator is stopped here to match the resume in onStart.
        progressAnimator.stop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void applyInsetBackground(View view, int backgroundColor) {
        int elevation = getResourcesSafely().getDimensionPixelSize(R.dimen.dialog_elevation);
        int radius = getResourcesSafely().getDimensionPixelSize(R.dimen.dialog_radius);
        Configuration configuration = context.getResources().getConfiguration();
        if (Configuration.ORIENTATION_LANDSCAPE == configuration.orientation) {
            // In landscape, inset the sides so the dialog keeps a portrait-like width
            DisplayMetrics displayMetrics = getResourcesSafely().getDisplayMetrics();
            // For example, a 2400 by 1080 landscape display gives abs(2400 - 1080) / 2 = 660 px on
            // each side, which leaves 1080 px of width.
            int inset = Math.abs(displayMetrics.widthPixels - displayMetrics.heightPixels) / 2;
            view.setBackground(new InsetDrawable(createRoundedDrawable(backgroundColor, radius), inset, elevation * 2, inset, elevation * 2));
        } else {
            // In portrait, the dialog is inset by the elevation on three sides and by four times
            // the elevation at the bottom.
            view.setBackground(new InsetDrawable(createRoundedDrawable(backgroundColor, radius), elevation, elevation, elevation, elevation * 4));
        }
        // ViewCompat applies the elevation so the rounded background casts a shadow.
        ViewCompat.setElevation(view, elevation);
    }
}
