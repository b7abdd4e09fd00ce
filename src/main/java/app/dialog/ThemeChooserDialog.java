/*
 * Shows the free theme accent colors as a four-column grid and hands the tapped color to the item
 * listener. The colors are the keys of ThemeManager.getThemeColors, read once when the views are
 * built. Each click casts the item to Integer and forwards it, logging any exception the listener
 * throws.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

import app.adapter.ColorAdapter;
import app.base.BaseDialog;
import app.log.AppLog;
import app.notes.text.ThemeManager;
import app.util.ViewHelper;
import app.util2.EmptyUtils;

public class ThemeChooserDialog extends BaseDialog {

    private RecyclerView recyclerView;
    private ColorAdapter adapter;
    /**
     * Read at click time, so it may be set before or after the dialog is shown; when null, clicks
     * do nothing.
     */
    private BaseListAdapter.OnItemClickListener itemListener;

    public ThemeChooserDialog(Context context) {
        super(context, R.style.DialogTranslucent);
        setCanceledOnTouchOutside(true);
    }

    private void initViews() {
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.free_themes);
        adapter = new ColorAdapter(context, R.layout.item_theme);
        // Only the map's keys are used, in the order its key set returns them.
        adapter.addAll(ThemeManager.getThemeColors().keySet());
        adapter.setClickListener(new BaseListAdapter.OnItemClickListener() {

            public void onThemeClick(View view, Integer accent) {
                if (!EmptyUtils.isNull(itemListener)) {
                    try {
                        itemListener.onItemClick(view, accent);
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
                }
            }

            @Override
            public void onItemClick(View view, Object item) {
                // The cast assumes every item is an Integer accent, which holds because the
                // adapter was filled only from the key set above.
                onThemeClick(view, (Integer) item);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(ViewHelper.createGridLayoutManager(context, 4));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choose_theme);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void setItemListener(BaseListAdapter.OnItemClickListener listener) {
        this.itemListener = listener;
    }

}
