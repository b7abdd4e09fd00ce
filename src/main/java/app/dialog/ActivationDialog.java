/*
 * Collects an activation code, sends it through ActivationApi and reports the outcome to an
 * ActivationListener. Pressing activate trims the input and checks its length. A valid code shows
 * the progress bar, disables the button and calls activate. Both callback branches post their view
 * changes through postToDecor and re-enable the button. A failure or a status other than 1 shows a
 * message. Status 1 plays a done animation, dismisses the dialog, stores the code entity and
 * notifies the listener. setListener must be called before a request completes, since both
 * branches call the listener.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import app.base.BaseDialog;
import app.callback.ActivationCallback;
import app.log.AppLog;
import app.network.ActivationApi;
import app.popup.DoneAnimationPopup;
import app.util.IntentUtils;
import app.util.KeyboardUtils;

import com.telvira.android.R;
import com.telvira.android.network.entity.ActivationCodeEntity;

public class ActivationDialog extends BaseDialog {

    /**
     * Each default method forwards to another: onActivated calls onSuccess and onError calls
     * onFailure, so an implementer may override either name of each pair; the dialog itself only
     * calls onActivated and onError.
     */
    public interface ActivationListener {
        default void onActivated(String code) {
            onSuccess(code);
        }

        default void onError(String msg) {
            onFailure(msg);
        }

        default void onSuccess(String code) {
        }

        default void onFailure(String msg) {
        }
    }

    private EditText codeInput;
    private TextView titleView;
    private TextView actionView;
    private TextView negativeButton;
    private TextView positiveButton;
    private TextView messageView;
    private ActivationListener listener;
    private ProgressBar progressBar;
    private boolean focusRequested;

    /**
     * Back and outside touches cannot cancel the dialog, so inside this class it closes only
     * through the cancel button or after the success animation ends.
     */
    public ActivationDialog(Context context) {
        super(context);
        setFocusable2(true);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Every callback path hides the progress bar and re-enables the activate button that the click
     * handler disabled before this call.
     */
    private void activate(String code) {
        ActivationApi.activate(code, new ActivationCallback() {
            @Override
            public void onFailure(String msg) {
                // A failed request also makes the contact action visible, which the status branch
                // in onSuccess does not do.
                postToDecor(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        positiveButton.setEnabled(true);
                        listener.onError(msg);
                        actionView.setVisibility(View.VISIBLE);
                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText(getStringById(R.string.activation_failed));
                    }
                });

            }

            @Override
            public void onSuccess(ActivationCodeEntity entity) {
                postToDecor(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        positiveButton.setEnabled(true);
                        // Only a status of 1 counts as activated; any other status, for example 0,
                        // keeps the dialog open and shows the generic failed text.
                        if (1 == entity.getStatus()) {
                            DoneAnimationPopup popup = new DoneAnimationPopup(context);
                            popup.setAnimationCallback(new Animatable2Compat.AnimationCallback() {
                                @Override
                                public void onAnimationEnd(Drawable drawable) {
                                    // Once the animation finishes, the dialog is dismissed first,
                                    // then the entity is saved, and only then is the listener
                                    // told; an exception from the listener is logged so it does
                                    // not escape the animation callback.
                                    dismiss();
                                    // save activation code.
                                    ActivationApi.saveActivationCode(entity);
                                    // activate successfully!
                                    try {
                                        listener.onActivated(code);
                                    } catch (Exception e) {
                                        AppLog.logException(e);
                                    }
                                }
                            });
                            popup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                        } else {
                            messageView.setText(getStringById(R.string.failed));
                            messageView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(getStringById(R.string.activate_with_activation_code));

        actionView = findViewById(R.id.tv_action);
        actionView.setText(getStringById(R.string.contact_us));
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentUtils.sendFeedbackEmail(context, getStringById(R.string.help), "");
            }
        });

        progressBar = findViewById(R.id.pb_wait);

        codeInput = findViewById(R.id.et_content);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field hides any earlier failure message, while typing new text
                // leaves the message as it was.
                if (TextUtils.isEmpty(s)) {
                    messageView.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        messageView = findViewById(R.id.tv_message);

        negativeButton = findViewById(R.id.button_negative);
        negativeButton.setText(getStringById(R.string.cancel));
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        positiveButton = findViewById(R.id.button_positive);
        positiveButton.setText(getStringById(R.string.activate));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Editable editable = codeInput.getText();
                // Input is trimmed before the length check, so "  ABCDEFGHIJKL " passes as 12
                // characters, while 11 or 13 characters after trimming do nothing and show no
                // message.
                if (!TextUtils.isEmpty(editable)) {
                    String code = String.valueOf(editable).trim();
                    if (12 == code.length()) {
                        // The button stays disabled until a callback arrives, so a second request
                        // cannot start while one is pending.
                        progressBar.setVisibility(View.VISIBLE);
                        positiveButton.setEnabled(false);
                        activate(code);
                    }
                }
            }
        });
    }

    public void setListener(ActivationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every view is looked up from it; errors
        // while binding views are logged rather than thrown.
        setContentView(R.layout.dialog_activate);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // focusRequested limits the keyboard request to the first time the window gains focus;
        // later focus changes leave the keyboard alone.
        if (hasFocus && !focusRequested) {
            focusRequested = true;
            KeyboardUtils.requestFocusAndShowKeyboard(codeInput);
        }
    }

}
