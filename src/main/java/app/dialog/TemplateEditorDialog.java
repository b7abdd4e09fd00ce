/*
 * Shows a dialog for creating or editing a template's name and formatted content, with a
 * formatting keypad bound to the content field. If setTemplate was called before creation, both
 * fields are prefilled and the button reads Save; otherwise they start empty and the button reads
 * Create. The positive button shakes the content field when it is empty. Otherwise it passes the
 * template, which may be null, together with both texts to TemplateUtils.updateTemplate and closes
 * the dialog. Discard closes without saving, and the premium button appears only for users without
 * the premium edition.
 */
package app.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.base.BaseDialog;
import app.log.AppLog;
import app.notes.text.TemplateUtils;
import app.notes.text.ThemeUtils;
import app.premium.PremiumHelper;
import app.util.ViewHelper;
import app.util.KeyboardUtils;
import app.util2.EmptyUtils;

import com.telvira.android.R;
import com.telvira.android.edit.keyboard.FormatKeypad;
import com.telvira.android.entity.TemplateEntity;
import com.telvira.android.view.ExtendedEditText;

public class TemplateEditorDialog extends BaseDialog {

    private EditText nameEdit;
    private ExtendedEditText contentEdit;

    private TextView titleView;
    private ImageView primaryImageView;
    private TextView negativeButton;
    private TextView positiveButton;

    private FormatKeypad keyboard;

    private TemplateEntity template;

    public TemplateEditorDialog(Context context) {
        super(context);
        // Being non-cancelable means back or an outside touch cannot close the editor; only
        // Discard or a successful save can.
        setCancelable(false);
    }

    private void setupViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(R.string.new_template);
        // This overrides the line above: the inherited title wins, and new_template is used only
        // when the title is null or empty.
        titleView.setText(TextUtils.isEmpty(title) ? getStringById(R.string.new_template) : title);
        primaryImageView = findViewById(R.id.iv_primary_button);
        primaryImageView.setImageResource(R.drawable.ic_premium_edition);
        primaryImageView.setImageTintList(ColorStateList.valueOf(ThemeUtils.getThemeValue(context, R.attr.colorAccent)));
        // The purchase shortcut is hidden for users who already have the premium edition.
        primaryImageView.setVisibility(PremiumHelper.isPremium() ? View.GONE : View.VISIBLE);
        primaryImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PremiumHelper.openPurchasePage(context);
            }
        });

        contentEdit = findViewById(R.id.et_content);
        contentEdit.setFocusable(true);
        contentEdit.setFocusableInTouchMode(true);
        contentEdit.setCursorVisible(true);
        contentEdit.setLinksClickable(true);
        // The SPANNABLE buffer keeps the formatting spans produced by TemplateUtils.toEditable.
        contentEdit.setText(EmptyUtils.isNull(template) ? "" : TemplateUtils.toEditable(template), TextView.BufferType.SPANNABLE);
        // Places the cursor at the end of the loaded content.
        contentEdit.setSelection(contentEdit.getText().length());

        nameEdit = findViewById(R.id.et_name);
        nameEdit.setText(EmptyUtils.isNull(template) ? "" : template.getName(), TextView.BufferType.NORMAL);

        negativeButton = findViewById(R.id.button_negative);
        negativeButton.setText(R.string.discard);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        positiveButton = findViewById(R.id.button_positive);
        positiveButton.setText(EmptyUtils.isNull(template)? R.string.create : R.string.save);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Editable content = contentEdit.getText();
                // A name is not required, but empty content blocks saving.
                if (TextUtils.isEmpty(content)) {
                    ViewHelper.shakeView(contentEdit);
                    return;
                }
                // The template field is passed as it stands, so a new template is handled by
                // passing null.
                TemplateUtils.updateTemplate(template, nameEdit.getText(), content);
                dismiss();
            }
        });

        // The keypad is built after contentEdit is assigned because it is bound to that field.
        keyboard = new FormatKeypad(context, findViewById(R.id.layout_extended_keyboard), contentEdit);
        keyboard.setTracking(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_template_editor);
        try {
            setupViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // The keyboard is requested after setupViews so that it targets the content field.
        KeyboardUtils.showKeyboard(contentEdit);
    }

    public void setTemplate(TemplateEntity template) {
        this.template = template;
    }
}
