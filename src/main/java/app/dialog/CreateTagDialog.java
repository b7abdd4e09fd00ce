/*
 * Collects a tag name in one text field and reports the user's choice through a DialogCallback.
 * The dialog never closes itself on confirm or cancel; the callback decides. Call setFolder and
 * setCallback before show. A non-null folder pre-fills and selects its name and labels the
 * positive button "rename"; a null folder gives an empty field and a "create" button. The positive
 * button and the keyboard's Done action both call onPositive. That handler can read the trimmed
 * text through getInputText and call showInputKeyboard to shake the field when it rejects the
 * input.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.base.BaseDialog;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.util.KeyboardUtils;
import app.util.ViewHelper;
import app.util2.EmptyUtils;

import com.telvira.android.R;
import com.telvira.android.entity.FolderEntity;

import org.apache.commons.lang3.StringUtils;

public class CreateTagDialog extends BaseDialog
{
    private TextView negativeButton;
    private TextView positiveButton;
    private DialogCallback callback;
    private EditText nameInput;
    private FolderEntity folder;
    /**
     * Set the first time the window gains focus, so later focus changes do not raise the keyboard
     * again.
     */
    private boolean focusRequested;

    public CreateTagDialog(Context context)
    {
        super(context);
        setFocusable2(true);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_create_tag);
        try
        {
            initViews();
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    /**
     * 初始化视图
     */
    private void initViews()
    {
        TextView titleView = findViewById(R.id.tv_title);
        // A title set on the base dialog takes priority; otherwise the new-tag string is shown.
        titleView.setText(TextUtils.isEmpty(title) ? getStringById(R.string.new_tag) : title);

        nameInput = findViewById(R.id.et_content);
        // Filters run in array order: the character check first, then a cap of 128 characters.
        nameInput.setFilters(new InputFilter[]{nameFilter, new InputFilter.LengthFilter(128)});
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (EditorInfo.IME_ACTION_DONE == actionId)
                {
                    if (EmptyUtils.isNotNull(callback))
                    {
                        callback.onPositive(CreateTagDialog.this);
                    }
                    // Returning true consumes Done, so the editor's default Done handling is
                    // skipped. Any other action returns false and falls through to it.
                    return true;
                }
                return false;
            }
        });
        nameInput.setText(EmptyUtils.isNull(folder) ? "" : folder.getName());
        nameInput.setCursorVisible(true);
        // The cursor is placed at the end first. A pre-filled name is then fully selected, so
        // typing replaces it instead of appending.
        nameInput.setSelection(nameInput.getText().length());
        if (nameInput.getText().length() > 0)
        {
            nameInput.selectAll();
        }

        negativeButton = findViewById(R.id.button_negative);
        negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The keyboard is hidden before the callback runs, whatever the callback does
                // next.
                KeyboardUtils.hideKeyboard(nameInput);
                if (EmptyUtils.isNotNull(callback))
                {
                    callback.onNegative(CreateTagDialog.this);
                }
            }
        });

        positiveButton = findViewById(R.id.button_positive);
        positiveButton.setText(EmptyUtils.isNull(folder) ? R.string.create : R.string.rename);
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                KeyboardUtils.hideKeyboard(nameInput);
                if (EmptyUtils.isNotNull(callback))
                {
                    callback.onPositive(CreateTagDialog.this);
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Focus can come and go many times; the flag limits the keyboard call to the first gain.
        if (hasFocus && !focusRequested)
        {
            focusRequested = true;
            KeyboardUtils.showKeyboard(nameInput);
        }
    }

    /**
     * 获取输入框文字
     */
    public String getInputText()
    {
        // String.valueOf turns the Editable into a String. trimToEmpty strips surrounding
        // whitespace, so input of only spaces, such as "   ", comes back as "".
        return StringUtils.trimToEmpty(String.valueOf(nameInput.getText()));
    }

    /**
     * 震动提示输入
     */
    public void showInputKeyboard()
    {
        // Only shakes the field as a prompt to enter a name; the keyboard itself is not changed
        // here.
        ViewHelper.shakeView(nameInput);
    }


    public void setFolder(FolderEntity folder)
    {
        this.folder = folder;
    }

    public void setCallback(DialogCallback callback)
    {
        this.callback = callback;
    }

    // 只允许字母、数字和空白字符，否则拒绝整段输入
    private InputFilter nameFilter = new InputFilter()
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            for (int i = start; i < end; i++)
            {
                // Space separators and other whitespace both pass, so spaces, tabs and newlines
                // can be typed along with letters and digits.
                if (!Character.isLetterOrDigit(source.charAt(i)) && !Character.isSpaceChar(source.charAt(i)) && !Character.isWhitespace(source.charAt(i)))
                {
                    // One bad character drops the whole inserted range. For example, pasting
                    // "ab-c" inserts nothing, not "abc".
                    return "";
                }
            }
            // Null tells the framework to keep the source text unchanged.
            return null;
        }
    };


}
