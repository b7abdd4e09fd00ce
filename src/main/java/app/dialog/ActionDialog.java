package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvira.android.R;
import com.telvira.android.entity.FolderEntity;

import app.base.BaseDialog;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.util2.DateFormatUtils;
import app.util2.EmptyUtils;

/**
 * Actions for the folder of the current home tab, titled with the folder's name and the time it
 * was opened: the positive button opens the preview-list settings, the negative one unpins the
 * folder (getResult). The buttons do not dismiss; the DialogCallback does.
 */
public class ActionDialog extends BaseDialog {

    private DialogCallback callback;
    private FolderEntity folder;
    private long time;

    public ActionDialog(Context context) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_action);
        ((TextView) findViewById(R.id.tv_title)).setText(folder.getName());
        ((TextView) findViewById(R.id.tv_message)).setText(DateFormatUtils.formatDateAndTime(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT, time));
        findViewById(R.id.button_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EmptyUtils.isNotNull(callback)) {
                    try {
                        callback.onPositiveClick(ActionDialog.this);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
        findViewById(R.id.button_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EmptyUtils.isNotNull(callback)) {
                    try {
                        callback.onNegativeClick(ActionDialog.this);
                    } catch (Exception e) {
                        AppLog.logException(e);
                    }
                }
            }
        });
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public void setFolder(FolderEntity folder) {
        this.folder = folder;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * The folder the actions are for.
     */
    public FolderEntity getResult() {
        return folder;
    }
}
