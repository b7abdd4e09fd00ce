/*
 * Asks for a new file name, editing only the base name while the extension is shown apart from it.
 * The dialog never closes itself. The rename button and the keyboard's Done key both call
 * onPositive, and cancel calls onNegative. The caller reads getName and getExtension and can call
 * showMessage to explain a rejected name while the dialog stays open. setInitialName must come
 * before the dialog is shown, and the getters and showMessage need the views that onCreate builds.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telvira.android.R;

import app.base.BaseDialog;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.util.FileNameUtils;
import app.util.KeyboardUtils;
import app.util2.EmptyUtils;

public class RenameFileDialog extends BaseDialog {

    private TextView messageView;
    private EditText nameInput;
    private TextView extensionView;
    private TextView negativeButton;
    private TextView positiveButton;
    private DialogCallback listener;
    private boolean focusRequested;
    private String initialName;

    public RenameFileDialog(Context context) {
        super(context);
        setFocusable2(true);
        setCancelable(true);
        // Outside taps do not cancel, so a stray tap beside the field keeps the typed name;
        // cancelling with back still works.
        setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(getStringById(R.string.rename_file));
        extensionView = (TextView) findViewById(R.id.tv_extensions);
        nameInput = (EditText) findViewById(R.id.et_name);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Done submits like the rename button; returning true consumes it, and other
                // editor actions return false for default handling.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    if (EmptyUtils.isNotNull(listener)) {
                        listener.onPositive(RenameFileDialog.this);
                    }
                    return true;
                }
                return false;
            }
        });

        // With no initial name both fields keep their layout text; otherwise FileNameUtils splits
        // it into the editable base and the extension label.
        if (!TextUtils.isEmpty(initialName)) {
            nameInput.setText(FileNameUtils.getBaseName(initialName));
            // Selecting the whole base name lets the first keystroke replace it.
            nameInput.selectAll();
            extensionView.setText(FileNameUtils.getExtension(initialName));
        }
        messageView = (TextView) findViewById(R.id.tv_message);
        negativeButton = (TextView) findViewById(R.id.button_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (EmptyUtils.isNotNull(listener)) {
                    listener.onNegative(RenameFileDialog.this);
                }
            }
        });
        positiveButton = (TextView) findViewById(R.id.button_positive);
        positiveButton.setText(R.string.rename);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (EmptyUtils.isNotNull(listener)) {
                    listener.onPositive(RenameFileDialog.this);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_rename_file);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // focusRequested makes the keyboard open only on the first focus gain, not each time focus
        // returns from another window.
        if (hasFocus && !focusRequested) {
            focusRequested = true;
            KeyboardUtils.showKeyboard(nameInput);
        }
    }

    public CharSequence getExtension() {
        // Returns the extension as displayed; the user cannot edit it in this dialog.
        return extensionView.getText();
    }

    public CharSequence getName() {
        return nameInput.getText();
    }

    public void setInitialName(String name) {
        this.initialName = name;
    }

    public void setListener(DialogCallback listener) {
        this.listener = listener;
    }

    public void showMessage(String message) {
        // Reveals the message view in place while the dialog stays open.
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

}
