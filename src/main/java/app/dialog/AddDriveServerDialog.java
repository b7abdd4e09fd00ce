/*
 * Edits the URL, account and password of a drive entry, pre-filled from an existing DriveEntity
 * when one was set. The buttons only forward to the DialogCallback, and saveDrive turns the field
 * contents into a new or updated entity and persists it. setDrive must be called before the dialog
 * is created for the fields and the button label to reflect it. saveDrive reads the input views,
 * so it can only run after onCreate.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.base.BaseDialog;
import app.callback.DialogCallback;
import app.log.AppLog;
import app.note.query.GreenDaoManager;
import app.notes.text.DriveManager;
import app.util.KeyboardUtils;
import app.util2.EmptyUtils;

import com.telvira.android.R;
import com.telvira.android.entity.DriveEntity;

import org.apache.commons.lang3.StringUtils;

public class AddDriveServerDialog extends BaseDialog {

  private EditText urlInput;
  private EditText accountInput;
  private EditText passwordInput;
  private TextView negativeButton;
  private TextView positiveButton;
  private DriveEntity drive;
  private DialogCallback callback;

  public AddDriveServerDialog(Context context) {
    super(context);
    setFocusable2(true);
    setCanceledOnTouchOutside(false);
  }

  private void initViews() {
    TextView titleView = findViewById(R.id.tv_title);
    // The title field inherited from BaseDialog is used when non-empty; otherwise the default
    // server title is shown.
    titleView.setText(TextUtils.isEmpty(title) ? getStringById(R.string.add_web_dav_server) : title);

    urlInput = findViewById(R.id.et_url);
    urlInput.setText(EmptyUtils.isNull(drive) ? "" : drive.getUrl());
    urlInput.setSelection(urlInput.length());

    accountInput = findViewById(R.id.et_account);
    accountInput.setText(EmptyUtils.isNull(drive) ? "" : drive.getAccount());

    passwordInput = findViewById(R.id.et_password);
    passwordInput.setText(EmptyUtils.isNull(drive) ? "" : drive.getPassword());

    negativeButton = findViewById(R.id.button_negative);
    // Neither button dismisses the dialog itself; with no callback set, both taps do nothing.
    negativeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (EmptyUtils.isNotNull(callback)) {
          callback.onCancel(AddDriveServerDialog.this);
        }
      }
    });

    positiveButton = findViewById(R.id.button_positive);
    positiveButton.setText(EmptyUtils.isNull(drive) ? R.string.add : R.string.save);
    positiveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (EmptyUtils.isNotNull(callback)) {
          callback.onConfirm(AddDriveServerDialog.this);
        }
      }
    });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_add_server_drive);
    try {
      initViews();
    } catch (Exception e) {
      AppLog.logException(e);
    }

    // With a delay of 0 the keyboard request runs as a posted task after onCreate returns, not
    // while the layout is still being set up.
    postDelayedToDecor(new Runnable() {
      @Override
      public void run() {
        KeyboardUtils.showKeyboard(urlInput);
      }
    }, 0);
  }

  public DriveEntity saveDrive() {
    String url = StringUtils.trim(String.valueOf(urlInput.getText()));
    if (!url.endsWith("/")) {
      url += "/";
    }
    String account = String.valueOf(accountInput.getText());
    String password = String.valueOf(passwordInput.getText());

    if (EmptyUtils.isNull(drive)) {
      drive = DriveManager.getInstance().addDrive(url, StringUtils.trim(account), StringUtils.trim(password));
    } else {
      drive.setUrl(url);
      drive.setAccount(StringUtils.trim(account));
      drive.setPassword(StringUtils.trim(password));
    }

    GreenDaoManager.insertOrReplaceEntities(drive);
    return drive;
  }

  public void setDrive(DriveEntity drive) {
    this.drive = drive;
  }

  public void setCallback(DialogCallback callback) {
    this.callback = callback;
  }
}
