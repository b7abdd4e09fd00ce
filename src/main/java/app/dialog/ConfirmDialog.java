/*
 * Shows a confirmation dialog with a title, an optional message and icon, and up to three buttons
 * whose labels and visibility come from fields set before the dialog is created. bindViews reads
 * those fields once from onCreate, so setters called after the first show do not change the views.
 * Each button only forwards to the listener, catching and logging anything it throws, and the
 * buttons do not dismiss the dialog themselves. Tapping outside or pressing back does cancel it.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.callback.DialogCallback;
import com.telvira.android.R;
import app.util2.EmptyUtils;
import app.log.AppLog;
import app.base.BaseDialog;
import app.util.DrawableHelper;

public class ConfirmDialog extends BaseDialog {

    private DialogCallback listener;
    private CharSequence message;
    private int iconResId;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private CharSequence neutralText;
    private boolean hideNegative;

    public ConfirmDialog(Context context) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    private void bindViews() {
        TextView titleView = ((TextView) findViewById(R.id.tv_title));
        // Without a title, the layout's own title text is kept.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        TextView messageView = ((TextView) findViewById(R.id.tv_message));
        // An empty or null message removes the message view from the layout instead of leaving a
        // blank gap.
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(message);
        }
        // 0 is never a valid resource id, so it means no icon; when set, the icon is drawn at the
        // start of the message at dp_36 size.
        if (this.iconResId != 0) {
            messageView.setCompoundDrawablesRelative(DrawableHelper.createSizedDrawable(context, iconResId, context.getResources().getDimensionPixelSize(R.dimen.dp_36)), null, null, null);
        }
        TextView neutralButton = (TextView) findViewById(R.id.button_neutral);
        neutralButton.setText(neutralText);
        // The neutral button is shown only when it has a label.
        neutralButton.setVisibility(TextUtils.isEmpty(neutralText) ? View.GONE : View.VISIBLE);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exceptions from the callback are caught and logged, so a failing handler does
                // not propagate out of the click.
                if (EmptyUtils.isNotNull(listener)) {
                    try {
                        listener.onNeutralClick(ConfirmDialog.this);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
        TextView negativeButton = (TextView) findViewById(R.id.button_negative);
        // An unset or empty label keeps the text from the layout.
        negativeButton.setText(TextUtils.isEmpty(negativeText) ? negativeButton.getText() : negativeText);
        negativeButton.setVisibility(hideNegative ? View.GONE : View.VISIBLE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EmptyUtils.isNotNull(listener)) {
                    try {
                        listener.onNegativeClick(ConfirmDialog.this);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
        TextView positiveButton = (TextView) findViewById(R.id.button_positive);
        positiveButton.setText(TextUtils.isEmpty(positiveText) ? positiveButton.getText() : positiveText);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EmptyUtils.isNotNull(listener)) {
                    try {
                        listener.onPositiveClick(ConfirmDialog.this);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm);
        // Binding failures are logged and the dialog is still shown.
        try {
            bindViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void setListener(DialogCallback listener) {
        this.listener = listener;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    /**
     * Hides the negative button, leaving the positive button and any neutral button.
     */
    public void setNegativeHidden(boolean hideNegative) {
        this.hideNegative = hideNegative;
    }

    public void setTitleText(String title) {
        // Forwards to setTitle; as with the other setters, call it before the dialog is first
        // shown.
        setTitle(title);
    }
}
