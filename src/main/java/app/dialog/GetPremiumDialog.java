/*
 * Offers premium with two buttons: Learn more closes the dialog and opens the purchase page, and
 * Not now only closes it. The buttons are wired in onCreate after the layout is inflated.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvira.android.R;

import app.base.BaseDialog;
import app.log.AppLog;
import app.premium.PremiumHelper;

public class GetPremiumDialog extends BaseDialog {

    public GetPremiumDialog(Context context) {
        super(context);
    }

    private void setupViews() {
        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.get_premium);

        TextView positiveButton = findViewById(R.id.button_positive);
        positiveButton.setText(getStringById(R.string.learn_more));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is not left open behind the purchase page.
                dismiss();
                PremiumHelper.openPurchasePage(context);
            }
        });

        TextView negativeButton = findViewById(R.id.button_negative);
        negativeButton.setText(getStringById(R.string.not_now));
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_get_premium);
        // A missing view or other setup failure is logged, leaving the dialog shown without wired
        // buttons.
        try {
            setupViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
