/*
 * Also provides helpers for empty lists, padding changes, posting to the container and notifying
 * an ExtendedActivity host, and it starts activities with a fade when the transition setting is
 * on. The empty onMessageEvent subscriber gives every subclass at least one subscribed method, so
 * the EventBus register call in onViewCreated does not fail for subclasses that declare none.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;

import app.event.MessageEvent;
import app.log.AppLog;
import app.settings.AppSettings;
import app.util.BackgroundHelper;
import app.util2.EmptyUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Base fragment that records its attach context, container and title, and ties EventBus calls to the
 * view lifecycle.
 */
public class BaseFragment extends Fragment {

    /**
     * Static and shared: holds the simple name of the subclass whose onCreate ran last.
     */
    public static String className;

    /**
     * Parent passed to onCreateView; null before that call or when the fragment has no parent.
     */
    protected ViewGroup container;

    protected Context attachedContext;

    protected int viewHeight;

    protected CharSequence title;

    protected int viewWidth;


    public void updateEmptyState(RecyclerView recyclerView) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        // Passes true when the adapter is reported empty or has zero items; getItemCount is only
        // asked when the first check is false.
        BackgroundHelper.applyTransparentBackground(recyclerView, EmptyUtils.isEmptyArray(adapter) || adapter.getItemCount() == 0);
    }


    public void setViewHeight(int height) {
        this.viewHeight = height;
    }

    public int getDimenPixelSize(int id) {
        return getResources().getDimensionPixelSize(id);
    }

    public CharSequence getTitle() {
        return title;
    }

    public void notifyActivityShown() {
        // Does nothing unless the host is an ExtendedActivity, which includes when detached and
        // getActivity returns null.
        FragmentActivity activity = getActivity();
        if (activity instanceof ExtendedActivity) {
            ((ExtendedActivity) activity).notifyShown();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.attachedContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        className = getClass().getSimpleName();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept for post, which queues work on this container.
        this.container = container;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the EventBus call in onViewCreated, so the two bracket the view's lifetime.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Does nothing here; subclasses override it to handle MessageEvent on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered only while a view exists; onDestroyView reverses it.
        EventBus.getDefault().register(this);
    }

    public void post(Runnable runnable) {
        // Requires onCreateView to have stored a non-null container.
        container.post(runnable);
    }

    public void postEvent(Object object) {
        try {
            EventBus.getDefault().post(object);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void setViewWidth(int width) {
        this.viewWidth = width;
    }

    public void notifyActivityHidden() {
        // Does nothing unless the host is an ExtendedActivity, including when getActivity returns
        // null.
        FragmentActivity activity = getActivity();
        if (activity instanceof ExtendedActivity) {
            ((ExtendedActivity) activity).notifyHidden();
        }
    }


    public void setPaddingIfChanged(View view, int left, int top, int right, int bottom) {
        if (view.getPaddingLeft() != left || view.getPaddingTop() != top
                || view.getPaddingRight() != right || view.getPaddingBottom() != bottom) {
            // Requests layout only when some value changed, avoiding extra layout passes when the
            // same padding is set again.
            view.setPaddingRelative(left, top, right, bottom);
            view.requestLayout();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // With the setting on, a fade-in and fade-out pair goes as options to the two-argument
        // overload, which this class does not override, so there is no recursion.
        if (AppSettings.isTransitionAnimation()) {
            Bundle options = ActivityOptionsCompat.makeCustomAnimation(getContext(), R.anim.fade_in, R.anim.fade_out).toBundle();
            startActivity(intent, options);
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same fade handling for result requests, sent through the three-argument overload.
        if (AppSettings.isTransitionAnimation()) {
            Bundle options = ActivityOptionsCompat.makeCustomAnimation(getContext(), R.anim.fade_in, R.anim.fade_out).toBundle();
            startActivityForResult(intent, requestCode, options);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }
}
