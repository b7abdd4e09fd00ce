/*
 * Dialog that explains how to buy an activation code and forwards its two buttons to a
 * DialogCallback. Its text is either a message set beforehand through setMessage or, when none is
 * set, a description built from a string resource with the regular price filled in and a contact
 * string tinted in the accent colour.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.base.BaseDialog;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.notes.text.ThemeUtils;
import app.util2.EmptyUtils;
import com.telvira.android.R;

public class PurchaseCodeDialog extends BaseDialog {

    private DialogCallback listener;
    private CharSequence message;

    public PurchaseCodeDialog(@NonNull Context context) {
        super(context);
        // Back cancels the dialog, but a touch outside does not.
        setCanceledOnTouchOutside(false);
        setCancelable(true);
    }

    private CharSequence buildDescription() {
        String originalText = getStringById(R.string.purchase_activation_code_description);
        // The price placeholder is substituted before HTML parsing, so it has to match the
        // resource text exactly to take effect.
        SpannableString text = new SpannableString(Html.fromHtml(originalText.replace("¥00.00", "¥79.00"), Html.FROM_HTML_MODE_LEGACY));
        int index = TextUtils.indexOf(text, "contact@noteapp.example");
        // Skipped when the contact string is absent (-1); a failure to resolve the accent colour
        // is logged and the text stays plain.
        if (index > 0) {
            try {
                text.setSpan(new ForegroundColorSpan(ThemeUtils.getThemeValue(context, androidx.biometric.R.attr.colorAccent)), index, index + "contact@noteapp.example".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return text;
    }

    private void initViews() {

        TextView textView = findViewById(R.id.tv_description);
        // Read once in onCreate, so setMessage must be called before the dialog is shown.
        textView.setText(EmptyUtils.isNull(message) ? buildDescription() : message);
        // LinkMovementMethod lets the link spans produced by Html.fromHtml respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // The view with the negative-button id is relabelled as the copy action and reports
        // through onNegative.
        TextView neutralButton = findViewById(R.id.button_negative);
        neutralButton.setText(R.string.copy_alipay_account);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Neither button dismisses the dialog, and with no listener set, clicks do
                // nothing.
                if (!EmptyUtils.isNull(listener)) listener.onNegative(PurchaseCodeDialog.this);
            }
        });

        TextView positiveButton = findViewById(R.id.button_positive);
        positiveButton.setText(getStringById(R.string.learn_more));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!EmptyUtils.isNull(listener)) listener.onPositive(PurchaseCodeDialog.this);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_purchase_activation_code);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void setListener(DialogCallback listener) {
        this.listener = listener;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }
}
