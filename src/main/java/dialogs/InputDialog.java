/*
 * Shows a dialog with one line of text input. The layout is set and wired up in onCreate, not in
 * the constructor. The positive and negative buttons pass the dialog itself to the callback and do
 * nothing else, so closing the dialog is left to the callback. setInputMode and setCallback are
 * meant to be called before the dialog is shown. getInputText can only be called once onCreate has
 * set up the input view.
 */
package dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvira.android.R;

import app.base.BaseDialog;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.util2.EmptyUtils;

/**
 * One line of text input under a title; the buttons report to the callback's onPositive or
 * onNegative, and the callback reads the text with getInputText.
 */
public class InputDialog extends BaseDialog {

    private EditText inputView;
    private DialogCallback callback;
    /**
     * -1 means no mode was set; only values of 0 or more reach the window in onCreate.
     */
    private int inputMode = -1;

    public InputDialog(Context context) {
        super(context);
        setFocusable2(true);
        setCancelable(true);
    }

    private void initViews() {
        TextView titleView = findViewById(R.id.tv_title);
        // A null or empty title falls back to the new_folder string, so a dialog shown without a
        // title reads as a new-folder prompt.
        titleView.setText(TextUtils.isEmpty(title) ? getStringById(R.string.new_folder) : title);
        inputView = findViewById(R.id.et_input);
        findViewById(R.id.button_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no callback set, a tap does nothing; the click handlers never dismiss the
                // dialog themselves.
                if (EmptyUtils.isNotNull(callback)) {
                    callback.onNegative(InputDialog.this);
                }
            }
        });
        findViewById(R.id.button_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (EmptyUtils.isNotNull(callback)) {
                    callback.onPositive(InputDialog.this);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initViews, whose findViewById calls look up views in this layout.
        setContentView(R.layout.dialog_input);
        // Read only here, so setInputMode has no effect once the dialog has been created.
        if (inputMode >= 0) {
            getWindow().setSoftInputMode(inputMode);
        }
        // A failure while wiring up the views is logged, and the dialog still shows, possibly
        // without working buttons.
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public Editable getInputText() {
        // inputView is assigned only in initViews, during onCreate; called before the dialog has
        // been shown, it is still null.
        return inputView.getText();
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    /**
     * A WindowManager.LayoutParams soft input mode for the dialog's window.
     */
    public void setInputMode(int inputMode) {
        this.inputMode = inputMode;
    }
}
