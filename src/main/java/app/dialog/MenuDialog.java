package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;

import app.base.BaseDialog;
import app.log.AppLog;
import app.util.ViewHelper;
import app.util2.EmptyUtils;
import com.telvira.android.base.BaseListAdapter;

public class MenuDialog extends BaseDialog {

    /**
     * Attached only in initViews, so a setAdapter call after the dialog is created does not reach
     * the list.
     */
    private BaseListAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView recyclerView;
    private View.OnClickListener actionListener;
    private String actionText;

    public MenuDialog(Context context) {
        super(context);
        setFocusable2(true);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setGravity(Gravity.BOTTOM);
    }

    private void initViews() {
        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(title);
        // The subtitle view is shown and filled only when there is subtitle text; otherwise it
        // keeps its layout visibility.
        if (!TextUtils.isEmpty(subtitle)) {
            TextView subtitleView = findViewById(R.id.tv_subtitle);
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(subtitle);
        }
        TextView actionView = findViewById(R.id.tv_action);
        actionView.setText(actionText);
        // An empty or null action text hides the action view, though its click listener is still
        // attached.
        actionView.setVisibility(TextUtils.isEmpty(actionText) ? View.GONE : View.VISIBLE);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exceptions thrown by the caller's listener are logged, so a failing action does
                // not crash the menu.
                if (!EmptyUtils.isNull(actionListener)) {
                    try {
                        actionListener.onClick(view);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });

        ImageView closeButton = findViewById(R.id.iv_primary_button);
        closeButton.setImageResource(R.drawable.ic_dismiss);
        // The close button is wired to dismiss but kept hidden; the menu closes through back or an
        // outside touch.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // When no layout manager is held, a linear one from ViewHelper is used.
        if (EmptyUtils.isNull(layoutManager)) {
            layoutManager = ViewHelper.createLinearLayoutManager(context);
        }
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_menu);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public void setAdapter(BaseListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setActionListener(View.OnClickListener actionListener) {
        this.actionListener = actionListener;
    }
}
