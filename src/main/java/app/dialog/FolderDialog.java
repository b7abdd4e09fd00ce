/*
 * Shows a dialog for entering a folder name, prefilled from an existing folder when one is set, so
 * it serves both for creating and for renaming. initViews runs once from onCreate and reads the
 * folder and title then, so setFolder and setListener belong before the first show. Positive,
 * negative and the keyboard's Done key only notify the listener, which reads getInputText and
 * dismisses the dialog if it accepts the name.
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

import app.callback.DialogCallback;
import com.telvira.android.R;
import com.telvira.android.entity.FolderEntity;
import app.util2.EmptyUtils;
import app.log.AppLog;
import app.base.BaseDialog;
import app.util.KeyboardUtils;
import app.util.ViewHelper;

import org.apache.commons.lang3.StringUtils;

public class FolderDialog extends BaseDialog {

    private FolderEntity folder;
    private boolean focusRequested;
    private DialogCallback listener;
    private TextView negativeButton;
    private EditText nameInput;
    private TextView positiveButton;

    public FolderDialog(Context context) {
        // Uses the translucent dialog style; touches outside do not cancel, so a half-typed name
        // is kept.
        super(context, R.style.DialogTranslucent);
        setFocusable2(true);
        setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setText(TextUtils.isEmpty(title) ? getStringById(R.string.new_folder) : title);
        nameInput = (EditText) findViewById(R.id.et_content);
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done submits like the positive button; other editor actions return false and
                // keep their default handling.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    if (EmptyUtils.isNotNull(listener)) {
                        listener.onPositiveClick(FolderDialog.this);
                    }
                    return true;
                }
                return false;
            }
        });
        nameInput.setText(EmptyUtils.isNull(folder) ? "" : folder.getName());
        nameInput.setCursorVisible(true);
        nameInput.setSelection(nameInput.getText().length());
        // With a current name, the whole text is selected so typing replaces it; an empty field
        // keeps the cursor at 0.
        if (nameInput.getText().length() > 0) {
            nameInput.selectAll();
        }
        negativeButton = (TextView) findViewById(R.id.button_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(nameInput);
                if (EmptyUtils.isNotNull(listener)) {
                    listener.onNegativeClick(FolderDialog.this);
                }
            }
        });
        positiveButton = (TextView) findViewById(R.id.button_positive);
        // The label reads create for a new folder and rename when a folder is being edited.
        positiveButton.setText(EmptyUtils.isNull(folder) ? R.string.create : R.string.rename);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first, so it is gone whether or not the listener closes
                // the dialog.
                KeyboardUtils.hideKeyboard(nameInput);
                if (EmptyUtils.isNotNull(listener)) {
                    listener.onPositiveClick(FolderDialog.this);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_create_folder);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // focusRequested limits the automatic keyboard to the first time the window gains focus.
        if (hasFocus && !focusRequested) {
            focusRequested = true;
            KeyboardUtils.showKeyboard(nameInput);
        }
    }

    public String getInputText() {
        // Trims surrounding whitespace, turning a blank entry into an empty string.
        return StringUtils.trimToEmpty(String.valueOf(nameInput.getText()));
    }

    public void showKeyboard() {
        ViewHelper.shakeView(nameInput);
    }

    public void setFolder(FolderEntity folder) {
        this.folder = folder;
    }

    public void setListener(DialogCallback listener) {
        this.listener = listener;
    }
}
