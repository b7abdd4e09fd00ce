/*
 * Full-screen lock that unlocks notes either with a four-digit passcode typed on the inherited
 * PasscodeDialog keypad or through a BiometricPrompt. show and showNow attach the fragment
 * synchronously. Then, if biometrics are enabled in AppSettings, they either launch the prompt or
 * first request the USE_BIOMETRIC permission, whose grant comes back through
 * onRequestPermissionsResult and PermissionHelper to onPermissionsGranted. Keypad presses arrive
 * through onItemClick and onKeyPressed, which fill dots, handle backspace and the biometric key,
 * and compare a full entry with the stored passcode. Every outcome goes to the optional
 * UnlockCallback, and nothing here dismisses the fragment; while it is shown, it consumes the back
 * key and locks the screen orientation.
 */
package app.dialog;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.BaseDialogFragment;
import app.callback.UnlockCallback;
import app.model.KeyInput;
import app.log.AppLog;
import app.notes.text.ThemeManager;
import app.util.PreferenceUtils;
import app.settings.AppSettings;
import app.settings.PermissionHelper;
import app.util.DeviceUtils;
import app.util.ViewHelper;
import app.util2.EmptyUtils;

import com.telvira.android.R;

import java.util.List;
import java.util.concurrent.Executor;

public class UnlockDialogFragment extends PasscodeDialog implements PermissionHelper.PermissionCallback {

    /**
     * Checked for null before every report, so while it is unset, successes and failures go
     * unreported.
     */
    private UnlockCallback callback;

    /**
     * Allows strong biometrics, or weak ones when no strong biometric is available. The
     * negative button leads back to the keypad.
     * onAuthenticationFailed fires on every rejected attempt while the prompt stays open, so
     * onFailure can be reported several times. Errors, including cancel, are ignored and the
     * keypad stays in place.
     */
    private void authenticateWithBiometric() {

        FragmentActivity activity = getActivity();

        BiometricManager biometricManager = BiometricManager.from(activity);
        // Trace: if canAuthenticate(BIOMETRIC_STRONG) returns anything other than
        // BIOMETRIC_SUCCESS, the prompt is built for BIOMETRIC_WEAK without checking that class.
        int authenticators = BiometricManager.BIOMETRIC_SUCCESS == biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                ? BiometricManager.Authenticators.BIOMETRIC_STRONG
                : BiometricManager.Authenticators.BIOMETRIC_WEAK;

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.unlock_notes))
                .setAllowedAuthenticators(authenticators)
                .setNegativeButtonText(getString(R.string.use_passcode))
                .build();


        // The main executor delivers every authentication callback on the UI thread.
        Executor executor = ContextCompat.getMainExecutor(activity);

        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {

                if (EmptyUtils.isNotNull(callback)) {
                    callback.onSuccess(UnlockDialogFragment.this);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if (EmptyUtils.isNotNull(callback)) {
                    callback.onFailure(UnlockDialogFragment.this);
                }

            }
        });
        biometricPrompt.authenticate(promptInfo);

    }


    /**
     * Prompts for the device PIN, pattern or password only. AndroidX rejects a negative button
     * when DEVICE_CREDENTIAL is allowed, so none is set. As in the biometric path, errors are
     * ignored and each failed attempt reports onFailure.
     */
    private void authenticateWithDeviceCredential() {

        // Authenticate only via device password credential

        FragmentActivity activity = getActivity();

        BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(getString(R.string.unlock_notes))
                        .setAllowedAuthenticators(BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                        .build();

        Executor executor = ContextCompat.getMainExecutor(activity);

        BiometricPrompt biometricPrompt = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              @NonNull CharSequence errString) {
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {

                if (EmptyUtils.isNotNull(callback)) {
                    callback.onSuccess(UnlockDialogFragment.this);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                if (EmptyUtils.isNotNull(callback)) {
                    callback.onFailure(UnlockDialogFragment.this);
                }

            }
        });
        biometricPrompt.authenticate(promptInfo);

    }

    private void requestBiometricPermission() {

        // With the biometric setting off, nothing happens and only the keypad is offered.
        if (AppSettings.isBiometricEnabled()) {
            String[] permissions = new String[]{Manifest.permission.USE_BIOMETRIC};
            // If the permission is already held, the prompt starts immediately; otherwise it waits
            // for onPermissionsGranted.
            if (PermissionHelper.hasPermissions(getActivity(), permissions)) {
                authenticateWithBiometric();
            } else {
                // 10036: request code of the biometric permission
                PermissionHelper.requestPermissions(getActivity(), 10036, permissions);
            }
        }
    }

    public void setCallback(UnlockCallback callback) {
        this.callback = callback;
    }

    /**
     * A denial is ignored, and the keypad stays usable.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
    }

    @Override
    public void onItemClick(View view, Object o) {
        // The keypad adapter's items are KeyInput values, and the cast assumes no other type is
        // reported.
        onKeyPressed(view, (KeyInput) o);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions) {

        // Results for any other request code are ignored.
        if (10036 == requestCode) {
            authenticateWithBiometric();
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // LOCKED keeps the current orientation while the lock is shown; onDestroyView switches
        // back to SCREEN_ORIENTATION_USER.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Frameless style using the app's current theme, so no dialog frame is drawn around the
        // keypad.
        setStyle(DialogFragment.STYLE_NO_FRAME, ThemeManager.getThemeId());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionHelper turns the raw result into onPermissionsGranted or onPermissionsDenied
        // on this fragment.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Installed in onStart, once the dialog exists. Every key is logged, and since only the
        // back key returns true, other keys go through normal handling.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                AppLog.logMessage(BaseDialogFragment.className, "key code is " + keyCode);
                return (KeyEvent.KEYCODE_BACK == keyCode); // 防止按下后退键而关闭此对话框

            }


        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // Hiding the toolbar and the close button leaves no on-screen control for closing the
        // lock.
        view.findViewById(R.id.material_toolbar).setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        descriptionView.setText(getString(R.string.unlock_notes));
        descriptionView.setTextColor(dotColor);

        // The keypad mode follows the biometric setting: 1 when it is enabled, 0 otherwise.
        passcodeAdapter.setMode(AppSettings.isBiometricEnabled() ? 1 : 0);

        updateLayout(view);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {

        // This adds the fragment directly with commitNowAllowingStateLoss instead of calling
        // super.show. The commit is synchronous, so the dialog is attached before the biometric
        // request below runs.
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitNowAllowingStateLoss();

        requestBiometricPermission();

    }

    @Override
    public void showNow(@NonNull FragmentManager manager, @Nullable String tag) {

        // super.showNow also commits synchronously, so here too the prompt starts only after the
        // fragment is attached.
        super.showNow(manager, tag);
        requestBiometricPermission();

    }

    @Override
    public void onKeyPressed(View view, KeyInput key) {

        // 10: biometric key, 11: backspace key
        if (10 == key.getValue()) {

            // With biometrics turned off in settings, this key does nothing.
            if (!AppSettings.isBiometricEnabled()) return;

            BiometricManager biometricManager = BiometricManager.from(context);

            // Checked in the order strong, weak, device credential. The first that returns
            // BIOMETRIC_SUCCESS wins, and if none does the press is ignored; strong and weak both
            // go to authenticateWithBiometric, which picks its own authenticator.
            if (BiometricManager.BIOMETRIC_SUCCESS == biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
                authenticateWithBiometric();
            } else if (BiometricManager.BIOMETRIC_SUCCESS == biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
                authenticateWithBiometric();
            } else if (BiometricManager.BIOMETRIC_SUCCESS == biometricManager.canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL)) {
                authenticateWithDeviceCredential();
            }


        } else if (11 == key.getValue()) {

            // Backspace redraws the last filled dot as an outline and drops its digit; with
            // nothing entered, it only vibrates.
            if (digits.size() > 0) {
                drawDot((ImageView) passcodeLayout.getChildAt(digits.size() - 1), dotColor, Paint.Style.STROKE);
                digits.removeLast();
            } else {
                DeviceUtils.vibrate(DeviceUtils.VIBRATE_DURATION);
            }

        } else if (4 > digits.size()) {
            // The dot at index digits.size() is filled before the digit is added, so dot i always
            // mirrors digit i.
            drawDot((ImageView) passcodeLayout.getChildAt(digits.size()), dotColor, Paint.Style.FILL_AND_STROKE);
            digits.add(key.getValue());


            if (4 == digits.size()) {
                // The stored passcode is a string under key_passcode_enabled, and the digits are
                // joined in order, so 1, 0, 2, 4 becomes "1024". TextUtils.equals is null-safe,
                // and a missing stored value never matches a four-digit entry.
                String passcode = PreferenceUtils.getString("key_passcode_enabled");

                StringBuilder sb = new StringBuilder();
                for (int value : digits) sb.append(value);
                String inputPasscode = sb.toString();

                if (TextUtils.equals(passcode, inputPasscode)) {

					// The four digits stay in place after a success, so later digit presses
					// vibrate until the caller reacts.
					if (EmptyUtils.isNotNull(callback)) {
						callback.onSuccess(this);
					}

                } else {
                    // A mismatch shakes the row of dots, vibrates and then calls resetDots.
                    ViewHelper.shakeView(passcodeLayout);
                    DeviceUtils.vibrate(DeviceUtils.VIBRATE_DURATION);
                    resetDots();
                }


            }

        } else {
            // Here the vibration signals that the entry already holds four digits.
            DeviceUtils.vibrate(DeviceUtils.VIBRATE_DURATION);
        }
    }
}
