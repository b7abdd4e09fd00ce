/*
 * Lists the premium features and offers an upgrade. The feature string resource is split into rows
 * for a RecyclerView. Learn more closes the dialog and opens the purchase page, and Not now only
 * closes it. Everything is wired in onCreate after the layout is inflated.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvira.android.R;
import com.telvira.android.base.BaseListAdapter;

import java.util.Arrays;

import app.adapter.TextAdapter2;
import app.base.BaseDialog;
import app.log.AppLog;
import app.premium.PremiumHelper;
import app.util.StringUtil;
import app.util.ViewHelper;

public class UpgradePremiumDialog extends BaseDialog {

    public UpgradePremiumDialog(Context context) {
        super(context);
    }

    private void setupFeatureViews() {
        // Each line of the features string becomes one row, so a resource holding three lines
        // shows three rows. The split uses StringUtil.lineSeparator, and the resource must use
        // that same separator.
        String[] features = getStringById(R.string.premium_features).split(StringUtil.lineSeparator);
        BaseListAdapter adapter = new TextAdapter2(context, R.layout.item_feature);
        adapter.addAll(Arrays.asList(features));
        RecyclerView recyclerView = findViewById(R.id.recycler_view_features);
        recyclerView.setLayoutManager(ViewHelper.createLinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        TextView negativeButton = findViewById(R.id.button_negative);
        negativeButton.setText(getStringById(R.string.not_now));
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView positiveButton = findViewById(R.id.button_positive);
        positiveButton.setText(getStringById(R.string.learn_more));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the purchase page opens, so it is not left behind it.
                dismiss();
                PremiumHelper.openPurchasePage(context);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_upgrade_premium);
        // A setup failure is logged instead of crashing, leaving the dialog shown without its list
        // or buttons.
        try {
            setupFeatureViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    protected void onStart() {
        // Adds nothing beyond the inherited onStart.
        super.onStart();
    }

}
