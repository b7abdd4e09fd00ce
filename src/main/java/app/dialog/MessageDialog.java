package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvira.android.R;

import app.base.BaseDialog;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.util.IntentUtils;
import app.util2.EmptyUtils;

public class MessageDialog extends BaseDialog {

    private TextView titleView;
    private TextView messageView;
    private TextView sendButton;
    private TextView doneButton;
    private CharSequence message;
    private DialogCallback callback;

    public MessageDialog(Context context) {
        super(context);
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(title);
        messageView = findViewById(R.id.tv_message);
        messageView.setText(message);

        sendButton = findViewById(R.id.button_negative);
        sendButton.setText(getStringById(R.string.send));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentUtils.sendFeedbackEmail(context, getStringById(R.string.logs), String.valueOf(message));
                // Callback exceptions are logged, so a failing handler does not crash after the
                // email intent was already started.
                if (!EmptyUtils.isNull(callback)) {
                    try {
                        callback.onAlternative(MessageDialog.this);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
        doneButton = findViewById(R.id.button_positive);
        doneButton.setText(getStringById(R.string.done));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal comes before onConfirm, so the callback runs with the dialog already
                // closing.
                dismiss();
                if (!EmptyUtils.isNull(callback)) {
                    try {
                        callback.onConfirm(MessageDialog.this);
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
        setContentView(R.layout.dialog_message);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    public void setMessage(CharSequence text) {
        this.message = text;
    }
}
