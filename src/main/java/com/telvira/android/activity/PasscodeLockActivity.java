/*
 * Lets the user turn a four-digit passcode lock on or off, change it, and toggle the biometric and
 * blurred-background options that depend on it. setupViews loads the saved settings into three
 * switches and attaches listeners that write preferences back. Turning the passcode switch on, or
 * picking the change menu item, opens showPasscodeDialog, which collects digits over two confirm
 * taps. The stored passcode, the switch states and the options menu must stay in step, so each
 * path that changes the passcode also updates the dependent switches or calls
 * invalidateOptionsMenu.
 */
package com.telvira.android.activity;

import android.Manifest;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.telvira.android.R;
import com.telvira.android.base.ExtendedActivity;

import app.base.BaseDialogFragment;
import app.dialog.PasscodeDialog;
import app.log.AppLog;
import app.util.PreferenceUtils;
import app.premium.PremiumHelper;
import app.settings.AppSettings;
import app.settings.PermissionHelper;
import app.util.DeviceUtils;

import java.util.LinkedList;

public class PasscodeLockActivity extends ExtendedActivity {

    /**
     * Kept as fields because the passcode switch listener and the dialog listeners enable, disable
     * or reset these switches after setupViews has returned.
     */
    private SwitchCompat blurrySwitch;
    private SwitchCompat biometricSwitch;
    private SwitchCompat passcodeSwitch;

    @Override
    public void onBackPressed() {
        // Back closes the screen directly instead of going through the default back handling.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode_lock);
        // A failure while wiring the views is logged rather than thrown, so the screen still
        // opens, possibly with some switches left without listeners.
        try {
            setupViews();
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_passcode_lock, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The true argument makes closing the dialog leave the passcode switch on, since this item
        // is only visible while a passcode exists.
        if (R.id.action_change == item.getItemId()) {
            // mode 3: change the existing passcode
            showPasscodeDialog(3, true);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu call, so the change item appears only while
        // a passcode is enabled.
        menu.findItem(R.id.action_change).setVisible(AppSettings.isPasscodeEnabled());
        return super.onPrepareOptionsMenu(menu);
    }

    private void setupViews() {
        setToolbarTitle(R.string.passcode_lock);

        passcodeSwitch = findViewById(R.id.switch_passcode);
        // The saved state is applied before the listener is attached, so loading it does not fire
        // the listener, write preferences or open a dialog; the other two switches follow the same
        // order.
        passcodeSwitch.setChecked(AppSettings.isPasscodeEnabled());
        passcodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Switching on passes false as the restore value, so closing the dialog before
                // finishing flips the switch back off, and that re-enters this listener's off
                // branch.
                if (isChecked) {
                    // mode 2: set a new passcode
                    showPasscodeDialog(2, false);
                } else {
                    // Turning the lock off also unchecks and greys out both dependent options;
                    // their setChecked(false) calls fire their own listeners as well.
                    biometricSwitch.setChecked(false);
                    biometricSwitch.setEnabled(false);
                    blurrySwitch.setChecked(false);
                    blurrySwitch.setEnabled(false);
                    // The stored passcode is cleared by writing an empty string under its key, and
                    // the change item is then hidden by re-running onPrepareOptionsMenu.
                    PreferenceUtils.putString("key_passcode_enabled", "");
                    invalidateOptionsMenu();
                }

            }
        });

        biometricSwitch = findViewById(R.id.switch_biometric);
        // Usable only when a passcode exists and the device reports biometric support; shown as on
        // only if both the saved flag and premium status are true.
        biometricSwitch.setEnabled(AppSettings.isPasscodeEnabled() && DeviceUtils.isBiometricSupported(this));
        biometricSwitch.setChecked(AppSettings.isBiometricEnabled() && PremiumHelper.isPremium());
        biometricSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Non-premium users cannot keep this on: the switch is forced off, the flag is
                // saved as false and the activation prompt is shown.
                if (PremiumHelper.isPremium()) {

                    String permission = Manifest.permission.USE_FINGERPRINT;
                    // Without the permission, a request is made with request code 0 and the flag
                    // is not written on this path.
                    if (PermissionHelper.hasPermissions(PasscodeLockActivity.this, permission)) {
                        PreferenceUtils.putBoolean("key_biometric_enabled", isChecked);
                    } else {
                        PermissionHelper.requestPermissions(PasscodeLockActivity.this, 0, permission);
                    }

                } else {
                    biometricSwitch.setChecked(false);
                    PreferenceUtils.putBoolean("key_biometric_enabled", false);
                    PremiumHelper.showActivationDialog(PasscodeLockActivity.this);
                }

            }
        });
        DeviceUtils.checkBiometric(this);

        blurrySwitch = findViewById(R.id.switch_blurry);
        // Enabled only when a passcode exists; its checked state comes straight from the saved
        // flag.
        blurrySwitch.setEnabled(AppSettings.isPasscodeEnabled());
        blurrySwitch.setChecked(AppSettings.isBlurryBackgroundOnLockScreenEnabled());
        blurrySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtils.putBoolean("key_blurry_background_on_lock_screen_enabled", isChecked);
            }
        });
    }

    /**
     * mode selects the dialog flow (2 sets a new passcode, 3 changes it), and checked is the
     * passcode switch state restored when the dialog is closed.
     */
    private void showPasscodeDialog(int mode, boolean checked) {
        // Shared by every confirm tap on this dialog instance; while it is empty, the next entry
        // is treated as the first of the pair.
        StringBuilder originPasscode = new StringBuilder();
        PasscodeDialog dialog = new PasscodeDialog();
        dialog.setMode(mode);
        dialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passcodeSwitch.setChecked(checked);
                dialog.dismissAllowingStateLoss();
            }
        });
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LinkedList<Integer> digits = dialog.getDigits();
                // Exactly four digits are required; any other count shows a toast and leaves the
                // dialog waiting for input.
                if (4 != digits.size()) {
                    DeviceUtils.showToast(DeviceUtils.DEFAULT_MESSAGE);
                    return;
                }

                if (dialog.getMode() == 2) {

                    // When setting a new passcode, digits 1,2,3,4 become "1234" and the user is
                    // asked to repeat them. Entering 1,2,4,3 next fails the match, shakes the
                    // dialog and keeps "1234", so only the repeat is asked for again.
                    if (TextUtils.isEmpty(originPasscode)) {

                        for (Integer digit : digits) {
                            originPasscode.append(digit);
                        }
                        dialog.resetDots();
                        dialog.setDescription(getString(R.string.enter_passcode_again));

                    } else {

                        StringBuilder secondPasscode = new StringBuilder();
                        for (Integer digit : digits) {
                            secondPasscode.append(digit);
                        }

                        if (TextUtils.equals(secondPasscode, originPasscode)) {

                            // After a match, the passcode is saved, the change item is shown, and
                            // both dependent switches are unlocked, the biometric one only if the
                            // device supports it.
                            PreferenceUtils.putString("key_passcode_enabled", secondPasscode.toString());
                            invalidateOptionsMenu();
                            biometricSwitch.setEnabled(DeviceUtils.isBiometricSupported(PasscodeLockActivity.this));
                            blurrySwitch.setEnabled(true);
                            dialog.dismissAllowingStateLoss();

                        } else {
                            DeviceUtils.showToast(DeviceUtils.DEFAULT_MESSAGE);
                            dialog.setDescription(getString(R.string.wrong_passcode_try_again));
                            dialog.shake();
                            dialog.resetDots();
                        }

                    }

                } else if (dialog.getMode() == 3) {

                    // In change mode the first entry must equal the stored passcode; the log line
                    // records only whether a passcode is stored, not its digits.
                    String currentPasscode = PreferenceUtils.getString("key_passcode_enabled");
                    AppLog.logMessage(TAG, "current passcode is " + (TextUtils.isEmpty(currentPasscode) ? "empty" : "set"));

                    if (TextUtils.isEmpty(originPasscode)) {

                        for (Integer digit : digits) {
                            originPasscode.append(digit);
                        }

                        if (TextUtils.equals(currentPasscode, originPasscode)) {
                            dialog.resetDots();
                            dialog.setDescription(getString(R.string.enter_new_passcode));
                        } else {
                            DeviceUtils.showToast(DeviceUtils.DEFAULT_MESSAGE);
                            // Clearing the builder on a mismatch makes the next entry be checked
                            // against the stored passcode again, rather than taken as the new one.
                            originPasscode.setLength(0);
                            dialog.resetDots();
                            dialog.setDescription(getString(R.string.wrong_passcode_try_again));
                        }

                    } else {

                        // Once the current passcode has been verified, the next four digits are
                        // saved at once as the new passcode and the dialog closes.
                        StringBuilder secondPasscode = new StringBuilder();
                        for (Integer digit : digits) {
                            secondPasscode.append(digit);
                        }
                        PreferenceUtils.putString("key_passcode_enabled", secondPasscode.toString());
                        dialog.dismissAllowingStateLoss();

                    }

                }


            }
        });

        dialog.show(getSupportFragmentManager(), BaseDialogFragment.className);
    }

}
