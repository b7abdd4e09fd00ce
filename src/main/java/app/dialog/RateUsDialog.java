/*
 * Asks the user to rate the app and sends them to a store listing. Tapping the stars opens the
 * Play Store listing when PremiumHelper reports a Google Play build and the market listing
 * otherwise. OK always opens the market listing, and the negative button only closes. Every
 * handler dismisses the dialog before doing anything else.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvira.android.R;

import app.base.BaseDialog;
import app.log.AppLog;
import app.premium.PremiumHelper;
import app.util.IntentUtils;

public class RateUsDialog extends BaseDialog {

    public RateUsDialog(Context context) {
        super(context, R.style.DialogTranslucent);
    }

    private void initViews() {
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.rate_us);
        ImageView starsView = (ImageView) findViewById(R.id.iv_stars);
        starsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before the intent starts, so the dialog is already gone when the user
                // comes back from the store.
                dismiss();
                if (PremiumHelper.isGooglePlay()) {
                    IntentUtils.openPlayStoreListing(context);
                } else {
                    IntentUtils.openMarketListing(context);
                }
            }
        });
        TextView negativeButton = (TextView) findViewById(R.id.button_negative);
        negativeButton.setText(getStringById(R.string.not_now));
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        TextView okButton = (TextView) findViewById(R.id.button_positive);
        okButton.setText(getStringById(R.string.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // Unlike the stars, this button does not check PremiumHelper.
                IntentUtils.openMarketListing(context);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rate_us);
        try {
            // A failure in initViews is logged, and the dialog still shows with whatever was set
            // up.
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
