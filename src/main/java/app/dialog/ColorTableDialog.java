/*
 * Shows a translucent dialog with a 13-column grid of color swatches from ColorPalette and
 * highlights the color given to setColor. Call setColor and setListener before show. onCreate
 * builds the adapter once and reads the color at that point, while the listener field is read only
 * when a swatch is tapped. A tap dismisses the dialog first and then hands the swatch's string to
 * the listener. Exceptions from the listener are logged, not propagated.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ColorSwatchAdapter;
import app.base.BaseDialog;
import app.log.AppLog;
import app.util.ViewHelper;
import app.util2.ColorPalette;
import app.util2.EmptyUtils;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

public class ColorTableDialog extends BaseDialog
{
    /**
     * Color to highlight in the grid. It stays 0 unless setColor runs before onCreate, and it is
     * read only once, when the adapter is built.
     */
    private int color;
    private BaseListAdapter.OnItemClickListener listener;
    private RecyclerView recyclerView;

    public ColorTableDialog(Context context)
    {
        super(context, R.style.DialogTranslucent);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sketch_color_table);
        try
        {
            // If building the grid fails, the error is logged and the dialog stays open with only
            // what the layout itself provides.
            initColorList();
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    private void initColorList()
    {
        final ColorSwatchAdapter adapter = new ColorSwatchAdapter(context, R.layout.item_color);
        adapter.setSelectedColor(color);
        adapter.addAll(ColorPalette.getColors());
        adapter.setClickListener(new BaseListAdapter.OnItemClickListener<String>()
        {
            @Override
            public void onItemClick(View view, String s)
            {
                dismiss();
                // The listener is optional: with none set, a tap only closes the dialog.
                if (!EmptyUtils.isNull(listener))
                {
                    try
                    {
                        listener.onItemClick(view, s);
                    }
                    catch (Exception e)
                    {
                        AppLog.logException(e);
                    }
                }
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(ViewHelper.createGridLayoutManager(context, 13));
        recyclerView.setAdapter(adapter);
    }


    public void setListener(BaseListAdapter.OnItemClickListener listener)
    {
        this.listener = listener;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

}
