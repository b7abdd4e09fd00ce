/*
 * Shows a dialog that asks the user to grant the draw-over-other-apps permission before going on.
 * A switch is shown only while that permission is missing, and turning it on opens the system
 * overlay settings for this package. The OK button dismisses the dialog and reports a positive
 * click only once the permission is granted; until then it resets the switch and long-clicks it
 * instead. The cancel button reports a negative click but does not dismiss the dialog itself.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvira.android.R;

import org.apache.commons.lang3.StringUtils;

import app.base.BaseDialog;
import app.log.AppLog;
import app.util2.EmptyUtils;
import app.callback.DialogCallback;

public class AuthenticationDialog extends BaseDialog {
	
    /**
     * Set through setMessage before the dialog is created; initViews reads it once in onCreate, so
     * later calls do not change the shown text.
     */
    private CharSequence message;
    private DialogCallback callback;
    private SwitchCompat overlaySwitch;
    private TextView titleView, messageView, positiveButton, negativeButton;

    public AuthenticationDialog(Context context) {
        super(context);
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title);
        titleView.setText(title);
        messageView = findViewById(R.id.tv_message);
        messageView.setText(message);
        overlaySwitch = findViewById(R.id.switch_overlays);
        // Visibility is decided once here, so granting the permission while the dialog is open
        // does not hide the switch.
        overlaySwitch.setVisibility(Settings.canDrawOverlays(context) ? View.GONE : View.VISIBLE);
        overlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch off, or on when the permission already exists, does nothing.
				if (isChecked && !Settings.canDrawOverlays(context)) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(StringUtils.join("package:", context.getPackageName())));
		            startActivitySafely(intent);
				}
			}
		});
        
        negativeButton = findViewById(R.id.button_negative);
        negativeButton.setText(getStringById(R.string.cancel));
        negativeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Exceptions thrown by the callback are logged, so a failing callback does not
                // propagate out of the click handler.
                if (!EmptyUtils.isNull(callback)) {
                    try {
                        callback.onNegativeClick(AuthenticationDialog.this);
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
                }
            }
        });
        positiveButton = findViewById(R.id.button_positive);
        positiveButton.setText(getStringById(R.string.ok));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// The permission is checked again on each click, so a grant made in settings while
            	// the dialog is open is picked up here.
            	if (Settings.canDrawOverlays(context)) {
            		dismiss();
                    if (!EmptyUtils.isNull(callback)) {
                        try {
                            callback.onPositiveClick(AuthenticationDialog.this);
                        } catch (Exception ex) {
                            AppLog.logException(ex);
                        }
                    }
            	} else {
            		// Without the permission this sets the switch back to false, so turning it on
            		// again fires the listener a second time.
            		overlaySwitch.setChecked(Settings.canDrawOverlays(context));
					overlaySwitch.performLongClick();
            	}
            }
        });
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_authentication);
        try {
			initViews();
		} catch (Exception ex) {
			AppLog.logException(ex);
		}
	}

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }
}
