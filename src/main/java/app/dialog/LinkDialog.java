package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.telvira.android.R;

import app.base.BaseDialog;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.markdown.MarkdownParser;
import app.util.KeyboardUtils;
import app.util2.EmptyUtils;

public class LinkDialog extends BaseDialog {

    private TextView errorView;
    private TextView negativeButton;
    private TextView positiveButton;
    private EditText titleEdit;
    private EditText urlEdit;
    /**
     * Also selects the mode: null or empty means insert, anything else means edit.
     */
    private CharSequence url;
    private DialogCallback callback;
    /**
     * Ensures the keyboard is opened only on the first focus gain, not each time focus returns to
     * the dialog.
     */
    private boolean focusRequested;

    public LinkDialog(Context context) {
        super(context);
        setFocusable2(true);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(getStringById(TextUtils.isEmpty(url) ? R.string.insert_link : R.string.edit_link));
        titleEdit = findViewById(R.id.et_title);
        titleEdit.setText(title);
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard in the title field runs the same checks as the positive
                // button.
                if (EditorInfo.IME_ACTION_DONE == actionId) {
                    positiveButton.performClick();
                    return true;
                }
                return false;
            }
        });
        urlEdit = findViewById(R.id.et_url);
        urlEdit.setText(url);
        errorView = findViewById(R.id.tv_message);
        errorView.setVisibility(View.GONE);

        negativeButton = findViewById(R.id.button_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The negative button only notifies onAlternative; the dialog stays open until the
                // callback closes it.
                if (EmptyUtils.isNotNull(callback)) {
                    callback.onAlternative(LinkDialog.this);
                }
            }
        });
        positiveButton = findViewById(R.id.button_positive);
        positiveButton.setText(getStringById(TextUtils.isEmpty(url) ? R.string.insert : R.string.save));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getTitleInput();
                String link = getUrlInput();
                // Empty fields are checked first, so the later checks always see non-empty
                // strings.
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(link)) {
                    showError(getStringById(R.string.invalid_link));
                    return;
                }
                // filter markdown's link syntax
                if (title.contains("[") || title.contains("]") || title.contains("(") || title.contains(")")) {
                    showError(getStringById(R.string.invalid_title) + " '[' or ')' ");
                    return;
                }
                // A URL passes if it fully matches either a web address or MarkdownParser's
                // note-link pattern. Text that only contains a match somewhere inside it fails.
                if (!Patterns.WEB_URL.matcher(link).matches() && !MarkdownParser.noteLinkPattern.matcher(link).matches()) {
                    showError(getStringById(R.string.invalid_link));
                    return;
                }
                // Reached only after every check above has passed. Each failed check returns early
                // with its own error shown.
                if (EmptyUtils.isNotNull(callback)) {
                    callback.onConfirm(LinkDialog.this);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_web_link);
        try {
            initViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !focusRequested) {
            focusRequested = true;
            KeyboardUtils.showKeyboard(titleEdit);
        }
    }

    public String getTitleInput() {
        Editable text = titleEdit.getText();
        // An empty field yields an empty string rather than null, so callers can use the result
        // directly.
        return TextUtils.isEmpty(text) ? "" : String.valueOf(text);
    }

    public String getUrlInput() {
        Editable text = urlEdit.getText();
        return TextUtils.isEmpty(text) ? "" : String.valueOf(text);
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public void setUrl(CharSequence url) {
        this.url = url;
    }

    public void showError(String errorText) {
        // Each call replaces the previous message. The error view is hidden again only when
        // initViews runs.
        errorView.setText(errorText);
        errorView.setVisibility(View.VISIBLE);
    }
}
