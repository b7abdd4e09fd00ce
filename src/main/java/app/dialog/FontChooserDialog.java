/*
 * Bottom-anchored dialog that lists the font files FontManager finds and offers a customize action
 * and a negative button. Both buttons call the DialogCallback with the dialog itself, and row
 * clicks go to the item listener handed to the adapter. Exceptions thrown by the callback are
 * logged rather than propagated.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

import app.adapter.FontAdapter;
import app.base.BaseDialog;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.notes.text.FontManager;
import app.util.ViewHelper;
import app.util2.EmptyUtils;

public class FontChooserDialog extends BaseDialog {

    private RecyclerView recyclerView;
    private FontAdapter adapter;
    private TextView actionView;
    private DialogCallback actionListener;
    private BaseListAdapter.OnItemClickListener itemListener;

    public FontChooserDialog(Context context) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setGravity(Gravity.BOTTOM);
    }

    private void initViews() {
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.font_family);
        actionView = (TextView) findViewById(R.id.tv_action);
        actionView.setText(R.string.customize);
        actionView.setVisibility(View.VISIBLE);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // actionListener is read at click time, so it can be set after the dialog is
                // shown; with none set, both buttons do nothing.
                if (!EmptyUtils.isNull(actionListener)) {
                    try {
                        actionListener.onPositive(FontChooserDialog.this);
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
                }
            }
        });
        findViewById(R.id.button_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!EmptyUtils.isNull(actionListener)) {
                    try {
                        actionListener.onNegative(FontChooserDialog.this);
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
                }
            }
        });
        adapter = new FontAdapter(context, R.layout.item_font);
        // The font list is read once when the views are built and is not reloaded while the dialog
        // stays open.
        adapter.addAll(FontManager.getFontFiles(context));
        // Handed to the adapter once here, so setItemListener only takes effect if called before
        // the dialog is shown; row clicks are not wrapped in the try block the buttons use.
        adapter.setClickListener(itemListener);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_font);
        try {
            // A failure while building the views is logged and the dialog still shows, with
            // whatever part was set up.
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void setActionListener(DialogCallback listener) {
        this.actionListener = listener;
    }

    public void setItemListener(BaseListAdapter.OnItemClickListener listener) {
        this.itemListener = listener;
    }

}
