/*
 * Collects a feedback subject and message and hands them to an email intent. The subject is
 * prefilled with the dialog title or the app name, and once the window is laid out the message
 * field takes focus. Send checks the subject first and then the message, focusing and shaking the
 * first empty field. Only when both have text does it start the email and dismiss.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvira.android.R;
import app.log.AppLog;
import app.base.BaseDialog;
import app.util.IntentUtils;
import app.util.ViewHelper;

public class FeedbackDialog extends BaseDialog {

    private EditText contentInput;
    private TextView cancelButton;
    private TextView sendButton;
    private TextView subtitleView;
    private EditText titleInput;
    private TextView titleView;

    public FeedbackDialog(Context context) {
        super(context);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.send_feedback);
        subtitleView = (TextView) findViewById(R.id.tv_subtitle);
        subtitleView.setVisibility(View.VISIBLE);
        subtitleView.setText("feedback@mail.example");
        titleInput = (EditText) findViewById(R.id.et_title);
        titleInput.setText(TextUtils.isEmpty(title) ? getStringById(R.string.app_name) : title);
        contentInput = (EditText) findViewById(R.id.et_content);
        // Lets a long message scroll inside the field.
        contentInput.setMovementMethod(new ScrollingMovementMethod());
        cancelButton = (TextView) findViewById(R.id.button_negative);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        sendButton = (TextView) findViewById(R.id.button_positive);
        sendButton.setText(getStringById(R.string.send));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable title = titleInput.getText();
                Editable content = contentInput.getText();
                // TextUtils.isEmpty does not trim, so a subject of only spaces passes this check.
                if (TextUtils.isEmpty(title)) {
                    titleInput.requestFocus();
                    ViewHelper.shakeView(titleInput);
                } else if (TextUtils.isEmpty(content)) {
                    contentInput.requestFocus();
                    ViewHelper.shakeView(contentInput);
                } else {
                    // Dismisses only after the email intent is handed off; a failed check leaves
                    // the dialog open for correction.
                    IntentUtils.sendFeedbackEmail(context, String.valueOf(title), String.valueOf(content));
                    dismiss();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_send_feedback);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Posted to the decor view so the focus request runs after the views are attached, which
        // puts focus on the message rather than the prefilled subject.
        postToDecor(new Runnable() {
            @Override
            public void run() {
                contentInput.requestFocus();
            }
        });
    }

}
