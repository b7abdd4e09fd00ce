/*
 * Modal user agreement that only its two buttons can close: back presses and outside touches are
 * ignored. Refuse stores the key_first_tap_prompt flag and finishes every activity through the
 * application. Accept stores key_accept_privacy_policy and dismisses. A dim background is added
 * when the window attaches.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.telvira.android.R;
import com.telvira.android.application.BaseApplication;

import app.base.BaseDialog;
import app.log.AppLog;
import app.util.PreferenceUtils;

public class UserAgreementDialog extends BaseDialog {

    private TextView agreementView;
    private TextView negativeButton;
    private TextView positiveButton;
    private TextView titleView;

    public UserAgreementDialog(Context context) {
        super(context);
        // Both flags are needed: the first blocks outside touches and the second blocks the back
        // key, so the user must choose.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
    }

    private void setupViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getStringById(R.string.user_agreement));

        agreementView = findViewById(R.id.tv_agreement);
        // LinkMovementMethod makes links inside the agreement text clickable.
        agreementView.setMovementMethod(LinkMovementMethod.getInstance());

        negativeButton = findViewById(R.id.button_negative);
        negativeButton.setText(R.string.refuse);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refusing stores key_first_tap_prompt, leaves the acceptance flag unset and
                // closes every activity.
                PreferenceUtils.putBoolean("key_first_tap_prompt", true);
                BaseApplication.getInstance().finishAllActivities();
            }
        });

        positiveButton = findViewById(R.id.button_positive);
        positiveButton.setText(R.string.accept);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acceptance is stored before the dialog closes.
                PreferenceUtils.putBoolean("key_accept_privacy_policy", true);
                dismiss();
            }
        });

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // The dim is added once the window exists. A failure is logged, and the dialog shows
            // without the dim.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_user_agreement);
        try {
            setupViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

}
