/*
 * DialogFragment that shows a full-width progress bar the user can't cancel, either determinate or
 * indeterminate. The flag from setIndeterminate and the max and progress fields are read while the
 * views are created and attached, so they must be set before the fragment is shown. show and
 * showNow first remove any fragment already registered under the same tag, which keeps one
 * instance per tag. dismiss tolerates being called after state is saved or before the fragment is
 * added.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;

import com.telvira.android.R;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * Cached in onCreate and used in onCreateView to resolve the accent colour from the theme.
     */
    private Context context;
    private ProgressBar indeterminateBar;
    private ProgressBar progressBar;
    private View rootView;
    private int progress;
    private int max;
    private boolean indeterminate = false;

    public ProgressDialogFragment() {

    }

    @Override
    public void dismiss() {
        // A fragment that was never added, or was already removed, is skipped, so dismiss may be
        // called at any time.
        if (isAdded()) {
            try {
                // Allowing state loss keeps a dismiss that comes after onSaveInstanceState from
                // throwing IllegalStateException.
                dismissAllowingStateLoss();
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    public void setIndeterminate(boolean enable) {
        this.indeterminate = enable;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        // Neither the back key nor a touch outside closes the dialog; only dismiss does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        try {

            Window window = getDialog().getWindow();

            // Dimming is cleared and the window background made transparent, so only the layout's
            // own content is drawn over the screen behind.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            window.setGravity(Gravity.CENTER);

            DisplayMetrics displayMetrics = new DisplayMetrics();

            window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.alpha = 1.0f;
            // The width is forced to the display's pixel width through the attributes, on top of
            // the MATCH_PARENT layout set above.
            lp.width = displayMetrics.widthPixels;

            // This assignment replaces the whole flags value, so FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            // is the only flag left set on the window.
            lp.flags = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;

            window.setAttributes(lp);

        } catch (Exception e) {
            AppLog.logException(e);
        }


        // Both bars were inflated in onCreateView, which runs before this callback, so exactly one
        // of them is made visible here.
        if (this.indeterminate) {
            progressBar.setVisibility(View.GONE);
            indeterminateBar.setVisibility(View.VISIBLE);
        } else {
            indeterminateBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.context = getContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dialog_progress, container, false);
        indeterminateBar = rootView.findViewById(R.id.progress_bar_indeterminate);
        progressBar = rootView.findViewById(R.id.progress_bar);


        try {
            // If resolving the theme accent throws, the catch falls back to a plain black progress
            // drawable on a white background.
            indeterminateBar.setIndeterminateTintList(ColorStateList.valueOf(ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
            progressBar.setProgressTintList(ColorStateList.valueOf(ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)));
            progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        } catch (Exception e) {
            progressBar.setProgressDrawable(new ColorDrawable(Color.BLACK));
            progressBar.setBackgroundColor(Color.WHITE);
        }


        // Only positive values are applied; zero or a negative value leaves the ProgressBar
        // defaults in place (max 100, progress 0).
        if (this.max > 0) progressBar.setMax(max);
        if (this.progress > 0) progressBar.setProgress(progress);

        return rootView;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            Fragment fragment = manager.findFragmentByTag(tag);
            if (!EmptyUtils.isNull(fragment)) {
                // The removal is committed synchronously, so the old instance is gone before
                // super.show adds this one under the same tag.
                manager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }
            super.show(manager, tag);
        } catch (Exception e) {
            AppLog.logException(e);
        }

    }

    @Override
    public void showNow(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            Fragment fragment = manager.findFragmentByTag(tag);
            if (!EmptyUtils.isNull(fragment)) {
                manager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
            }
            super.showNow(manager, tag);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }
}
