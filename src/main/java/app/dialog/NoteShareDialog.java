/*
 * The note and the action title must be set before the dialog is shown, because onCreate reads
 * both without null checks. The title is shown at the top and also labels the action button. The
 * action button compares its title with the localized copy string to choose between clipboard and
 * share, and both buttons dismiss first.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.telvira.android.R;
import com.telvira.android.entity.NoteEntity;

import app.base.BaseDialog;
import app.util.ClipboardHelper;
import app.util.IntentUtils;

/**
 * Shows a note's text with one action button: labelled "copy" it copies the text to the
 * clipboard, any other label shares the text through the system chooser.
 */
public class NoteShareDialog extends BaseDialog {

    private NoteEntity note;
    private String actionTitle;

    public NoteShareDialog(Context context) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_note_share);
        ((TextView) findViewById(R.id.tv_title)).setText(actionTitle);
        ((TextView) findViewById(R.id.tv_message)).setText(note.getText());
        TextView positiveButton = findViewById(R.id.button_positive);
        positiveButton.setText(actionTitle);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before acting means the dialog is already closed even if the copy or
                // share call throws.
                dismiss();
                // Example: with actionTitle set to the same text as R.string.copy, the note text
                // goes to the clipboard. Any other title, null included, opens the share chooser.
                if (TextUtils.equals(getStringById(R.string.copy), actionTitle)) {
                    ClipboardHelper.copyTextToClipboard(context, note.getText());
                } else {
                    IntentUtils.shareText(context, note.getText());
                }
            }
        });
        findViewById(R.id.button_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setNote(NoteEntity note) {
        this.note = note;
    }

    public void setActionTitle(String actionTitle) {
        this.actionTitle = actionTitle;
    }

    /**
     * setActionLabel and setAction are other names for setActionTitle.
     */
    public void setActionLabel(String actionLabel) {
        setActionTitle(actionLabel);
    }

    public void setAction(String action) {
        setActionTitle(action);
    }
}
